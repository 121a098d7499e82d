/*
 * Hosts the onboarding screens in a single container and acts as their OnboardingDelegate, so
 * fragments change screens by calling back into it. On creation it sends a throwaway phone lookup,
 * then resumes a signup in progress or shows the landing screen. currentFragment records what is
 * shown and drives the back-button rules; signup progress lives in OnboardingStateManager, which
 * is reset on login or when a signup is abandoned. A completed login replaces this activity with
 * MainActivity.
 */
package com.elnebex.android.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.onboarding.login.Login2FACodeFragment;
import com.elnebex.android.client.onboarding.login.LoginFragment;
import com.elnebex.android.client.onboarding.signup.FindNumberFragment;
import com.elnebex.android.client.onboarding.signup.SignupFragment;
import com.elnebex.android.client.onboarding.signup.ValidateCodeFragment;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnboardingActivity extends AppCompatActivity implements OnboardingDelegate {
    private static final String TAG = OnboardingActivity.class.getSimpleName();

    public static void startFromActivity(Activity activity) {
        Intent intent = new Intent(activity, OnboardingActivity.class);
        // Clearing the task makes onboarding the only activity, and the caller is finished as
        // well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Updated only by showFragment; onBackPressed branches on its type.
     */
    private OnboardingBaseFragment currentFragment;
    /**
     * Makes the first back press on a signup screen only warn; the second press discards the
     * signup.
     */
    private boolean warned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout_container);
        ButterKnife.bind(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        warmup();
        // Only show welcome screen if no signup is in progress
        if (!handleSignupStateUpdate()) showWelcome();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
    }

    /**
     * Reuses a fragment already registered under the tag without starting a transaction, and the
     * passed-in instance is then dropped; otherwise it replaces the container contents. A value of
     * -1 for either animation skips animations. commitAllowingStateLoss lets this run even after
     * the activity state has been saved. For example, a call to showWelcome while the landing
     * screen is already present only resets currentFragment.
     */
    public void showFragment(OnboardingBaseFragment fragment, String tag, int slideIn, int slideOut) {
        // Look for a cached fragment first
        Fragment cachedFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (cachedFragment != null && cachedFragment instanceof OnboardingBaseFragment) {
            currentFragment = (OnboardingBaseFragment) cachedFragment;
        } else {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            currentFragment = fragment;
            if(slideIn != -1 && slideOut != -1) {
                t.setCustomAnimations(slideIn, slideOut);
            }
            t.replace(R.id.container, currentFragment, tag).commitAllowingStateLoss();
        }
    }

    /**
     * Checks the state of signup and updates UI accordingly
     * @return true if signup is in progress
     */
    private boolean handleSignupStateUpdate() {
        if (signupIsInProgress()) {
            // Once the number is verified the user goes on to the registration form; before that
            // they must enter the code.
            if (OnboardingStateManager.isNumLoginNumberVerified()) {
                Log.d(TAG, "handleSignupStateUpdate: SHOW REGISTRATION FORM");
                showFragment(SignupFragment.newInstance(), SignupFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Log.d(TAG, "handleSignupStateUpdate: SHOW VALIDATE CODE");
                showFragment(ValidateCodeFragment.newInstance(), ValidateCodeFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Any other fragment type, or a null currentFragment, makes back do nothing.
        if (currentFragment instanceof FindNumberFragment) {
            showWelcome();
        } else if (currentFragment instanceof LoginFragment || currentFragment instanceof Login2FACodeFragment) {
            showWelcome();
        } else if (currentFragment instanceof ValidateCodeFragment || currentFragment instanceof SignupFragment) {
            // Trace: the first press on ValidateCodeFragment shows the toast and sets warned; the
            // second press resets state, returns to the landing screen and clears the flag.
            if (warned) {
                OnboardingStateManager.reset();
                showWelcome();
                warned = false;
            } else {
                Toast.makeText(this, R.string.signup_cancel, Toast.LENGTH_SHORT).show();
                warned = true;
            }
        } else if (currentFragment instanceof  LandingFragment) {
            // Only the landing screen gives back its default behaviour, which leaves the activity.
            super.onBackPressed();
        }
    }


    // DELEGATE

    @Override
    public void showWelcome() {
        showFragment(LandingFragment.newInstance(), LandingFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void showSignup() {
        showFragment(FindNumberFragment.newInstance(), FindNumberFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void updateSignupState() {
        // The result is ignored, so with no signup in progress the screen stays as it is.
        handleSignupStateUpdate();
    }

    @Override
    public void showLogin(String email) {
        // Login fades in, while the other screens slide in from the right.
        showFragment(email != null ? LoginFragment.newInstance(email) : LoginFragment.newInstance(), LoginFragment.TAG, R.anim.fade_in, R.anim.slide_out_left);
    }

    @Override
    public void showOTPValidation(String msisdn, String verificationId) {
        showFragment(Login2FACodeFragment.newInstance(msisdn, verificationId), Login2FACodeFragment.TAG, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onLogin() {
        // Clearing state first keeps a later onboarding from resuming an old signup.
        OnboardingStateManager.reset();
        showMainActivity();
    }

    /* Private util */
    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes onboarding from the back stack, so back from MainActivity doesn't
        // return here.
        finish();
    }


    private boolean signupIsInProgress() {
        // An empty stored verification id means no signup has started.
        return !OnboardingStateManager.getNumLoginVerificationId().isEmpty();
    }

    // Fires a throwaway lookup so the phone service is ready when signup starts
    private void warmup() {
        Opin.phoneService().findNumber("004700000000", getResources().getString(R.string.brand))
                .enqueue(new Callback<FindPhoneNumberResponse>() {
                    @Override
                    public void onResponse(Call<FindPhoneNumberResponse> call, Response<FindPhoneNumberResponse> response) {
                        // The response is only logged, and a failure is ignored, so neither
                        // changes the UI.
                        Log.d(TAG, "Warmup..." + response.isSuccessful());
                    }

                    @Override
                    public void onFailure(Call<FindPhoneNumberResponse> call, Throwable t) {

                    }
                });
    }
}
