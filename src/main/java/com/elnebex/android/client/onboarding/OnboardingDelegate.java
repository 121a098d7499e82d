/*
 * Screen changes and login completion that onboarding fragments request from their host activity.
 */
package com.elnebex.android.client.onboarding;

public interface OnboardingDelegate {
    void showWelcome();
    void showSignup();
    void showLogin(String username);
    void showOTPValidation(String phoneNumber, String verificationId);
    void updateSignupState();
    void onLogin();
}
