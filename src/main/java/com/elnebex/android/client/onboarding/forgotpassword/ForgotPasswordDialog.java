/*
 * Asks for an email address and requests a password-reset mail for it. A click on the positive
 * button checks the input first, then sends the request asynchronously; the HTTP status decides
 * whether the dialog closes. An analytics event is logged before each request.
 */
package com.elnebex.android.client.onboarding.forgotpassword;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.onboarding.util.OnboardingValidator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;

public class ForgotPasswordDialog extends DialogFragment {

    public static final String TAG = ForgotPasswordDialog.class.getSimpleName();

    public static ForgotPasswordDialog newInstance() {
        ForgotPasswordDialog f = new ForgotPasswordDialog();
        return f;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // A null parent is used because the AlertDialog supplies the container for the view.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forgot_password, null);
        final TextInputEditText input = (TextInputEditText) view.findViewById(R.id.input);

        // Null listeners mean cancel just dismisses. setCancelable(false) stops back presses and
        // outside touches from closing the dialog.
        final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.JottaAlertDialog)
                .setTitle(R.string.phone_login_forgot_pw)
                .setView(view)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.phone_login_email_send, null)
                .setCancelable(false)
                .create();

        //Override the positive listener to perform custom actions (dont dismiss on click)
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown. Replacing the positive listener
                // here stops the automatic dismiss, so the dialog stays open on invalid input or
                // an unknown email.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String email = input.getText().toString();
                        if (OnboardingValidator.validateEmail(email)) {
                            sendForgotPasswordEmail(email);
                        } else {
                            // Invalid input sends no request; the field gets focus and an error
                            // message.
                            input.requestFocus();
                            input.setError(getResources().getString(R.string.invalid_email));
                        }
                    }
                });
            }
        });

        // Opens the soft keyboard together with the dialog.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return alert;
    }

    /**
     * Sends an email to the provided email address
     */
    private void sendForgotPasswordEmail(String email) {
        Log.d(TAG, "Sending email to: " + email);

        // Analytics
        Answers.getInstance().logCustom(new CustomEvent("Forgot password")
                .putCustomAttribute("Email", email));

        Opin.loginService().forgotPassword(email).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The dialog may be gone by now: cancelled, or closed by an earlier answer.
                if (getActivity() == null) return;
                // 200 confirms and closes the dialog. 404 reports an unknown email and leaves the
                // dialog open for another try. Any other code reports failure and closes it.
                int code = response.code();
                if (code == HttpURLConnection.HTTP_OK) {
                    Toast.makeText(getActivity(), R.string.phone_login_email_sent, Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    //No matching email found
                    Toast.makeText(getActivity(), R.string.phone_login_email_unknown, Toast.LENGTH_SHORT).show();
                } else {
                    //Error for some reason
                    showResetPasswordFailed();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A network failure is handled the same way as an unexpected status code.
                showResetPasswordFailed();
            }
        });
    }

    /**
     * Shows a toast for resetting password failed and dismisses dialog
     */
    private void showResetPasswordFailed() {
        // Returns early once the fragment is detached, since getActivity() is then null.
        if (getActivity() == null) return;
        // The toast reuses the unknown-email message but shows it longer, and the dialog is then
        // closed.
        Toast.makeText(getActivity(), R.string.phone_login_email_unknown, Toast.LENGTH_LONG).show();
        getDialog().dismiss();
    }

}
