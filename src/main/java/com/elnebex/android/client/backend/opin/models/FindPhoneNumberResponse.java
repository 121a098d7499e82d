package com.elnebex.android.client.backend.opin.models;

public class FindPhoneNumberResponse {

    /**
     * Null when the number has no account.
     */
    public String username;
    public String preSubscription;

    /**
     * A number with a subscription waiting for it gets told so.
     */
    public static String getSignupWelcomeMessage(String preSubscription) {
        if (preSubscription == null || preSubscription.isEmpty()) {
            return "Create your account";
        }
        return "Your " + preSubscription + " subscription is ready: create your account to start using it";
    }
}
