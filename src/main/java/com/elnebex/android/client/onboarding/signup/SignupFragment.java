/*
 * Collects name, email and password to create an account for a phone number already verified in
 * the earlier step, then logs in with the new credentials. signup validates the fields locally,
 * sends them with the stored verificationId, and logs a SignUpEvent for every response. A
 * successful response starts a LoginTask, whose result comes back through onLogin. A 409 offers to
 * switch to login with the same email. showProgressBar and hideProgressBar cross-fade the form and
 * the spinner while the request runs.
 */
package com.elnebex.android.client.onboarding.signup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.backend.opin.models.SignupResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.login.LoginTask;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingValidator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Sign up for new account. */
public class SignupFragment extends OnboardingBaseFragment implements LoginTask.Callback {
    public static final String TAG = "SignupFragment";
    @BindView(R.id.signup_description) TextView signupDescription;
    @BindView(R.id.name) AppCompatEditText nameField;
    @BindView(R.id.email) AppCompatEditText emailField;
    @BindView(R.id.password) AppCompatEditText passwordField;
    @BindView(R.id.signup_button) Button submitButton;
    @BindView(R.id.input_container) LinearLayout inputContainer;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.signup_terms) TextView signupTerms;

    public static SignupFragment newInstance() {
        SignupFragment fragment = new SignupFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        ButterKnife.bind(this, view);

        // The welcome text depends on the pre-subscription flag stored by FindNumberFragment.
        signupDescription.setText(FindPhoneNumberResponse.getSignupWelcomeMessage(OnboardingStateManager.getNumLoginPreSubscription()));
        KeyboardHelper.openKeyboard(nameField, getActivity());
        // The terms string resource holds markup, so it is parsed before being shown.
        signupTerms.setText(Html.fromHtml(getResources().getString(R.string.phone_signup_terms)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @OnClick(R.id.signup_button)
    public void signup() {
        // Validation stops at the first bad field, in the order name, email, password, and focuses
        // that field.
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.requestFocus();
            nameField.setError(getString(R.string.phone_name_required));
            return;
        }

        final String email = emailField.getText().toString().trim();
        if (email.isEmpty() || !OnboardingValidator.validateEmail(email)) {
            emailField.requestFocus();
            emailField.setError(getString(R.string.invalid_email));
            return;
        }

        // The password is trimmed before the length check and before it is sent, so "  abc12 "
        // counts as 5 characters and is rejected.
        final String password = passwordField.getText().toString().trim();
        if (password.length() < 6) {
            passwordField.requestFocus();
            passwordField.setError(getString(R.string.invalid_password));
            return;
        }

        showProgressBar();
        String brand = getString(R.string.brand);
        // This id was saved by FindNumberFragment after a successful verify request.
        String verificationId = OnboardingStateManager.getNumLoginVerificationId();
        Opin.phoneService().signup(verificationId, email, password, name, brand, false).enqueue(new Callback<SignupResponse>() {

            @Override
            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {
                int status = response.code();
                Log.d(TAG, "Signup status code: " + status);
                SignUpEvent event = new SignUpEvent()
                        .putMethod("Phone")
                        .putCustomAttribute("Status code", status);
                // A 409 is not successful, so it also falls into one of the later branches. Those
                // hide the progress bar again and may set the error attributes from the server's
                // body.
                if (status == 409) {
                    hideProgressBar();
                    emailField.requestFocus();
                    emailField.setError(getString(R.string.phone_email_in_use));
                    event.putSuccess(false)
                            .putCustomAttribute("Error message", "Email already in use");
                    askForLoginInstead(email);
                }
                if (response.isSuccessful() && response.body() != null) {
                    // Signup successful. Login.
                    SignupResponse data = response.body();
                    OnboardingStateManager.reset();

                    // The new account's username and the same trimmed password are used to log in;
                    // the result arrives in onLogin.
                    new LoginTask(data.username, password, null, SignupFragment.this).execute();

                    event.putSuccess(true);
                    KeyboardHelper.closeKeyboard(passwordField);
                } else if (response.errorBody() != null) {
                    ErrorResponse error = ErrorResponse.parseErrorBody(response.errorBody());
                    if (error != null && error.isValid()) {
                        event.putSuccess(false)
                                .putCustomAttribute("Error message", error.message)
                                .putCustomAttribute("X-id", error.xid);
                    }
                    hideProgressBar();
                } else {
                    hideProgressBar();
                    event.putSuccess(false);
                }

                // The event is logged once per response, but a network failure logs nothing.
                Answers.getInstance().logSignUp(event);
            }

            @Override
            public void onFailure(Call<SignupResponse> call, Throwable error) {
                // A network failure only restores the form and shows no error.
                hideProgressBar();
            }
        });
    }

    private void showProgressBar() {
        // The progress bar fades in over 200 ms while the inputs fade out over 100 ms;
        // hideProgressBar reverses the timings.
        progressBar.animate().alpha(1f).setDuration(200).start();
        inputContainer.animate().alpha(0f).setDuration(100).start();
    }

    private void hideProgressBar() {
        progressBar.animate().alpha(0f).setDuration(100).start();
        inputContainer.animate().alpha(1f).setDuration(200).start();
    }

    private void askForLoginInstead(final String email) {
        String title = getString(R.string.phone_email_in_use);
        String msg = getString(R.string.phone_signup_login, email);
        // The dialog cannot be dismissed by tapping outside it. Cancel just closes it, and OK logs
        // the choice and opens login with the entered email.
        new AlertDialog.Builder(getActivity(), R.style.JottaAlertDialog)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Answers.getInstance().logCustom(new CustomEvent("Login instead of signup").putCustomAttribute("Email", email));
                        delegate.showLogin(email);
                    }
                }).show();
    }

    @OnClick(R.id.signup_terms)
    public void showTerms() {
        // Opens the terms address from resources in whatever app handles viewing it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.terms_url)));
        startActivity(intent);
    }

    @Override
    public void onLogin(boolean success) {
        if (success) {
            delegate.onLogin();
        } else {
            // A failed login sends the user to the login screen with no email pre-filled.
            delegate.showLogin(null);
        }
    }

    @Override
    public void onOTPNeeded() {
    }
}
