/*
 * Second login step: the user types a numeric code of at least six digits, split across two boxes,
 * and the fragment sends it with the username and password it received as arguments. Typing three
 * characters in the first box moves focus to the second. Deleting in an empty second box moves
 * focus back. Every text change recolours the submit button according to isCodeValid. submitCode
 * checks the code again, shows a loading state and runs a LoginTask, whose callback either reports
 * success to the delegate or resets the screen and shows the invalid-code dialog.
 */
package com.elnebex.android.client.onboarding.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;

public class Login2FACodeFragment extends OnboardingBaseFragment {
    public static final String TAG = "Login2FACodeFragment";

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.phone_verify_desc)
    TextView description;

    @BindView(R.id.validation_code_1)
    AppCompatEditText validationCodeField1;

    @BindView(R.id.validation_code_2)
    AppCompatEditText validationCodeField2;

    @BindView(R.id.submit_code)
    Button submitButton;

    private String username;
    private String password;

    /**
     * The credentials travel in the argument bundle, and onCreate reads them back under the same
     * keys.
     */
    public static Login2FACodeFragment newInstance(String username, String password) {
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("password", password);

        Login2FACodeFragment fragment = new Login2FACodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read without a null check, so the fragment must be created through
        // newInstance.
        this.username = getArguments().getString("username");
        this.password = getArguments().getString("password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_otp, container, false);

        // Binding must happen before the toolbar and code fields are used below, because those
        // fields are null until then.
        ButterKnife.bind(this, view);

        toolbar.setTitle(R.string.phone_login_otp_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The toolbar arrow and the phone_back view both lead to back, so the two exits behave the
        // same.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        setupValidationCodeField();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupValidationCodeField() {
        validationCodeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.toString().length();
                Log.d(TAG, "afterTextChanged: " + len);
                // Focus jumps once the length reaches three; for example, typing "123" moves the
                // cursor to the second box. Any later edit that leaves three or more characters
                // jumps again.
                if (len >= 3) {
                    Log.d(TAG, "Jump:" + len);

                    validationCodeField2.requestFocus();
                }

                updateSubmitButton();
            }
        });

        validationCodeField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                int length = validationCodeField2.getText().toString().length();
                // Only a delete on an already empty second box moves focus back. Deleting its last
                // digit clears it, and one more delete returns to the first box.
                if (keyCode == KeyEvent.KEYCODE_DEL && length == 0) {
                    validationCodeField1.requestFocus();
                }
                // Returning false leaves the key to the edit text's own handling, so deletion
                // still works normally.
                return false;
            }
        });

        validationCodeField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });

        // The keyboard is forced visible only if the first box actually takes focus.
        if (validationCodeField1.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void updateSubmitButton() {
        // Text watchers can fire while the fragment is detached, when getActivity is unavailable
        // for loading the drawable.
        if (!isAdded()) return;

        if (isCodeValid()) {
            submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_green_background));

        } else {
            submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_purple_background));
        }
    }

    private boolean isCodeValid() {
        // The two boxes are joined. For example, "123" and "456" give "123456", six digits, which
        // is valid. "12" and "3456" also pass, because only the total counts. "12a" and "456" fail
        // on the "a".
        String validationCode = "" + validationCodeField1.getText().toString() + validationCodeField2.getText().toString();
        Log.d(TAG, "isCodeValid: code length=" + validationCode.length());

        // Lengths above six are accepted as long as every character is a digit.
        if (validationCode.length() < 6) {
            return false;
        }

        for (int i = 0; i < validationCode.length(); i++) {
            if (! Character.isDigit(validationCode.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    @OnClick(R.id.submit_code)
    public void submitCode() {
        // The check is repeated here because an invalid code only changes the button's colour, not
        // whether it can be pressed.
        if (! isCodeValid()) {
            invalidCode();
            return;
        }

        // Disabling the button prevents another submission until invalidCode calls
        // setLoading(false).
        setLoading(true);

        String validationCode = "" + validationCodeField1.getText().toString() + validationCodeField2.getText().toString();
        Log.d(getClass().getSimpleName(), "Code length: " + validationCode.length());
        LoginTask loginTask = new LoginTask(this.username, this.password, validationCode,
                new LoginTask.Callback() {
                    @Override
                    public void onLogin(boolean ok) {
                        // On success the delegate takes over. On failure, or when the task reports
                        // that a code is still needed, the screen resets and shows the
                        // invalid-code dialog.
                        if (ok) {
                            delegate.onLogin();
                        } else {
                            invalidCode();
                        }
                    }

                    @Override
                    public void onOTPNeeded() {
                        invalidCode();
                    }
                });

        loginTask.execute();
    }

    private void invalidCode() {
        // Re-enables the button and restores its normal label before refocusing the first box and
        // showing the dialog.
        setLoading(false);
        validationCodeField1.requestFocus();
        OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);
    }

    private void setLoading(boolean isLoading) {
        // Loading disables the button and swaps its label; finishing re-enables it with the normal
        // label.
        int stringRes = isLoading ? R.string.phone_loading : R.string.phone_next;
        submitButton.setEnabled(!isLoading);
        submitButton.setText(getString(stringRes));
    }


    @OnClick(R.id.phone_back)
    public void back() {
        // The keyboard is hidden before the delegate returns to the login screen, which is given a
        // null argument.
        KeyboardHelper.hideKeyboard(getActivity());
        delegate.showLogin(null);
    }
}
