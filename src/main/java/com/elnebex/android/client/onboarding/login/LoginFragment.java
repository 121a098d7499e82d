/*
 * Shows the login form, checks the typed username, email or phone number and password, and runs a
 * LoginTask whose result goes to the onboarding delegate. A tap on login or the password field's
 * done or Enter action leads to handleLogin, which validates the input. It then either looks the
 * phone number up to find a username or logs in directly. mWaitingForResult blocks repeat
 * submissions while a request is running. Between onStart and onStop the fragment also watches
 * global layout changes to guess whether the soft keyboard is up, enlarging the input area and
 * moving the bottom view into it while it is.
 */
package com.elnebex.android.client.onboarding.login;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.elnebex.android.client.utility.validators.UsernameValidator;
import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.forgotpassword.ForgotPasswordDialog;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;
import com.elnebex.android.client.onboarding.util.OnboardingValidator;
import com.elnebex.android.client.onboarding.util.PhoneCountryManager;
import com.elnebex.android.client.onboarding.util.TelephoneCountryCode;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;

public class LoginFragment extends OnboardingBaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {
    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * These fields are package-private so the view binder can assign them in bind and null them in
     * unbind.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(R.id.login) Button loginButton;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.username) AppCompatEditText usernameField;
    @BindView(R.id.password) AppCompatEditText passwordField;

    /**
     * This is the arguments key under which newInstance(String) stores a username to prefill.
     */
    private static final String USERNAME = "USERNAME";

    /**
     * Set true when a phone lookup or login starts and cleared only in the onLogin callback; while
     * it is true handleLogin does nothing.
     */
    private boolean mWaitingForResult;

    private Animation shakeAnimation;

    /**
     * Taken once, on the first layout pass, from the scroll view's first child; removeScroll
     * restores the input wrapper to this height.
     */
    private int heightOfRoot;
    /**
     * The last measured keyboard height, updated only when the height difference is above 1 px.
     */
    private int heightOfKeyBoard;
    private boolean heightOfRootInit = false;
    private View mRootView;
    /**
     * These two flags make addScroll and removeScroll each act once per switch; both start false,
     * so whichever runs first takes effect.
     */
    private boolean scrollAdded = false;
    private boolean scrollRemoved = false;

    public LoginFragment() {}

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }
    /**
     * The stored username makes setupViews prefill the field and move focus to the password.
     */
    public static LoginFragment newInstance(String username) {
        Bundle arguments = new Bundle();
        arguments.putString(USERNAME, username);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must happen before setupViews, which uses the bound fields.
        mRootView = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, mRootView);
        setupViews();
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout listener added here is removed in onStop, so keyboard detection runs only
        // while the fragment is started.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mRootView is cleared so that a late onGlobalLayout call returns early instead of
        // touching released views.
        if(mRootView!=null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mRootView = null;
        }
        shakeAnimation = null;
    }

    private void setupViews() {
        KeyboardHelper.openKeyboard(usernameField, getContext());

        toolbar.setTitle(R.string.login);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.showWelcome();
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The handler accepts either a hardware Enter key event or the IME done action;
                // returning true consumes the event so no other handling follows.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || id == EditorInfo.IME_ACTION_DONE) {
                    KeyboardHelper.closeKeyboard(passwordField);
                    handleLogin();
                    return true;
                }
                return false;
            }
        });

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(USERNAME)) {
            // The default of "" means a stored null still yields a string for setText.
            String usernameString = arguments.getString(USERNAME, "");
            usernameField.setText(usernameString);

            //If we have a previous username, we probably want a password.
            passwordField.requestFocus();
        }

        // One animation instance is shared by every invalid-field shake; it is released in
        // onDestroy.
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
    }

    @OnClick(R.id.login)
    void login(View v) {
        Log.d(TAG, "login: ");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The keyboard is hidden through the clicked view's window token; the system service
            // is only reachable when an activity is attached.
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        KeyboardHelper.closeKeyboard(passwordField);
        handleLogin();
    }

    private void handleLogin() {
        // Input is ignored while a lookup or login is already in progress.
        if (!mWaitingForResult) {
            String email = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            // Input containing "@" must pass email validation. Input without "@" goes to phone
            // login if it validates as a phone, otherwise it must pass the username validator.
            // Input that passes reaches login with a null number, which marks it as a username
            // login.
            if(Utility.isEmptyString(email) || (email.contains("@") && !OnboardingValidator.validateEmail(email))) {
                usernameField.startAnimation(shakeAnimation);
                usernameField.requestFocus();
                usernameField.setError(getString(R.string.invalid_email));
            }else {
                if(Utility.isEmptyString(password)) {
                    passwordField.startAnimation(shakeAnimation);
                    passwordField.requestFocus();
                    passwordField.setError(getString(R.string.invalid_password));
                } else {
                    if (!email.contains("@") && OnboardingValidator.validatePhone(email)) {
                        loginWithPhoneNumber(email, password);
                    } else if (!email.contains("@") && !UsernameValidator.validate(email)) {
                        usernameField.startAnimation(shakeAnimation);
                        usernameField.requestFocus();
                        usernameField.setError(getString(R.string.invalid_username));
                    } else {
                        login(email, password, null);
                    }
                }
            }
        }
    }

    /**
     * Turns the number into + form before looking it up. "+4712345678" is kept as is,
     * "004712345678" becomes "+4712345678", and "12345678" gets the device country's code, or
     * "+47" when none is known. The lookup's username is used on HTTP 200; on any other code or on
     * failure the raw typed number is tried as the username.
     */
    private void loginWithPhoneNumber(final String number, final String password) {
        // The form is locked here, before the network call, so nothing can be resubmitted during
        // the lookup.
        mWaitingForResult = true;
        setProgressbar(true);
        setClickableState(false);

        String cleanNumber;
        if(number.startsWith("+")) {
            cleanNumber = number;
        } else if(number.startsWith("00")) {
            cleanNumber = number.replaceFirst("00", "+");
        } else {
            TelephoneCountryCode myCC = PhoneCountryManager.getMyCountry();
            if(myCC != null) {
                cleanNumber = "+" + myCC.getTelephoneCode() + number;
            } else {
                cleanNumber = "+47" + number;
            }
        }
        final String brand = getString(R.string.brand);

        Log.d(TAG, "loginWithPhoneNumber: Clean number: " + cleanNumber);
        // The server number swaps the leading + for 00, e.g. "+4712345678" becomes "004712345678";
        // replaceFirst takes a regex, hence the escaped plus.
        final String serverNumber = cleanNumber.replaceFirst("\\+", "00");
        Log.d(TAG, "loginWithPhoneNumber: Server number: " + serverNumber);

        // A final copy is needed because the anonymous callback captures this value.
        final String finalCleanNumber = cleanNumber;
        Opin.phoneService().findNumber(serverNumber, brand).enqueue(new Callback<FindPhoneNumberResponse>() {
            @Override
            public void onResponse(Call<FindPhoneNumberResponse> call, Response<FindPhoneNumberResponse> response) {
                if(response.code() == HttpURLConnection.HTTP_OK) {
                    FindPhoneNumberResponse body = response.body();
                    login(body.username, password, finalCleanNumber);
                } else {
                    login(number, password, finalCleanNumber);
                }
            }

            @Override
            public void onFailure(Call<FindPhoneNumberResponse> call, Throwable t) {
                login(number, password, finalCleanNumber);
            }
        });
    }

    /**
     * Locks the form and runs a LoginTask with no OTP code. Its callbacks arrive on the main
     * thread, since AsyncTask delivers onPostExecute there. cleanNumber is non-null only on the
     * phone path.
     */
    private void login(final String email, final String password, final String cleanNumber) {
        mWaitingForResult = true;
        setProgressbar(true);
        setClickableState(false);
        new LoginTask(email, password, null, new LoginTask.Callback() {
            @Override
            public void onOTPNeeded() {
                // The delegate takes over with the same credentials so the OTP step can repeat the
                // login; the waiting flag is not cleared on this path.
                delegate.showOTPValidation(email, password);
            }

            @Override
            public void onLogin(boolean success) {
                Log.d(TAG, "onLogin: " + success);
                // The waiting flag and clickability are restored for both success and failure.
                mWaitingForResult = false;
                setClickableState(true);
                if (success) {
                    String username = SettingManager.getInstance().getUsername();
                    // A non-null cleanNumber means the login came through the phone path, which
                    // sets the method reported to Answers.
                    String method = cleanNumber != null ? "Phone" : "Username";

                    Answers.getInstance().logLogin(new LoginEvent()
                            .putMethod(method)
                            .putSuccess(true)
                            .putCustomAttribute("Username", username));

                    if(!Utility.isEmptyString(OnboardingStateManager.getNumLoginVerificationId()) && getArguments() != null) {
                        Utility.isEmptyString(getArguments().getString(USERNAME));
                    }
                    delegate.onLogin();
                } else {
                    // Returns early when the fragment is detached or its activity is finishing,
                    // because the dialog and animations below need a live activity.
                    if (getActivity() == null || !isAdded() || getActivity().isFinishing())
                        return;
                    usernameField.startAnimation(shakeAnimation);
                    passwordField.startAnimation(shakeAnimation);
                    OnboardingUtils.showDialog(getActivity(), R.string.login_invalid);
                    setProgressbar(false);
                    // The + form of the number goes back into the field, so a retry keeps it
                    // unchanged in loginWithPhoneNumber.
                    if(cleanNumber!=null){
                        usernameField.setText(cleanNumber);
                    }
                }
            }

        }).execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener added in onStart and hides the keyboard as the fragment leaves the
        // screen.
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        KeyboardHelper.hideKeyboard(getActivity());
    }

    /**
     * Turns off the button's clicks and the fields' touch focus while a request runs, and turns
     * them back on afterwards.
     */
    private void setClickableState(boolean state) {
        loginButton.setClickable(state);
        usernameField.setFocusableInTouchMode(state);
        passwordField.setFocusableInTouchMode(state);
    }

    @OnClick(R.id.forgot_password_wrapper)
    void resetPassword() {
        ForgotPasswordDialog.newInstance().show(getActivity().getSupportFragmentManager(), "FORGOT_PASSWORD");
    }

    private void setProgressbar(boolean show) {
        if(progressBar!=null) {
            // Shows or hides the progress bar as a cross-fade with the form. Showing fades the bar
            // in and the form out over 200 ms, and hiding reverses it over 100 ms. The null checks
            // allow calls after the views are unbound.
            progressBar.animate().alpha(show ? 1f : 0f).setDuration(show ? 200 : 100).start();
        }
        float alpha = show ? 0 : 1;
        int duration = show ? 200 : 100;
        if(usernameField!=null) {
            usernameField.animate().alpha(alpha).setDuration(duration).start();
        }
        if(passwordField!=null) {
            passwordField.animate().alpha(alpha).setDuration(duration).start();
        }
        if(loginButton!=null) {
            loginButton.animate().alpha(alpha).setDuration(duration).start();
        }
    }

    private void hideProgressBar() {
        if(progressBar!=null) {
            progressBar.animate().alpha(0f).setDuration(200).start();
        }
    }

    @Override
    public void onGlobalLayout() {
        //Detect if keyboard is shown, add extra scroll
        if(mRootView == null) {
            Log.w(TAG, "onGlobalLayout: rootView is null. ");
            return;
        }
        // Compares the full root height with the visible frame's bottom to guess the keyboard
        // height. With a 2000 px root and a visible bottom at 1200, the difference is 800, above
        // the 15% mark of 300, so addScroll runs. A difference of 0 runs removeScroll.
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);

        int heightDiff = mRootView.getRootView().getHeight() - r.bottom;
        if (heightDiff > 1) {
            heightOfKeyBoard = heightDiff;
        }
        // The content height is captured only on the first layout, while the keyboard state has
        // not yet resized anything, so removeScroll has a baseline.
        if(!heightOfRootInit) {
            heightOfRootInit = true;
            heightOfRoot = scrollView.getChildAt(0).getHeight();
            Log.d(TAG, "onGlobalLayout: " + heightOfRoot);
        }

        if (heightDiff <= mRootView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard...
            removeScroll();
        } else {
            addScroll();
        }
    }

    /**
     * Sets the input wrapper's height to half its current height plus the keyboard height, e.g.
     * 800 / 2 + 700 = 1100, so the inputs can scroll above the keyboard. It then moves the bottom
     * view into the wrapper. The casts require inputWrapper to be a LinearLayout placed in a
     * FrameLayout.
     */
    private void addScroll() {
        if(!scrollAdded) {
            scrollAdded = true;
            scrollRemoved = false;
            LinearLayout viewById = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewById.getLayoutParams();
            int offset = viewById.getHeight() / 2;
            layoutParams.height = offset + heightOfKeyBoard;
            viewById.setLayoutParams(layoutParams);
            replaceBottomView();
        }
    }

    /**
     * Restores the wrapper to the height from the first layout and returns the bottom view to its
     * frame.
     */
    private void removeScroll() {
        if (!scrollRemoved){
            scrollRemoved = true;
            scrollAdded = false;
            LinearLayout viewById = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewById.getLayoutParams();
            layoutParams.height = heightOfRoot;
            viewById.setLayoutParams(layoutParams);
            replaceBottomViewBackToDefault();
        }
    }

    /**
     * The bottom view is detached from its current parent first, because a view can have only one
     * parent. Its layout params are cast to LinearLayout's type only after addView, once it is
     * inside the LinearLayout wrapper, and then get equal margins on all sides.
     */
    private void replaceBottomView() {
        LinearLayout bottomView = (LinearLayout) mRootView.findViewById(R.id.bottomView);
        LinearLayout inputWrapper = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);
        ViewGroup parent = (ViewGroup) bottomView.getParent();
        parent.removeView(bottomView);
        inputWrapper.addView(bottomView);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
        int margin = (int) getResources().getDimension(R.dimen.onboarding_margin_btn);
        params.setMargins(margin,margin,margin,margin);
        bottomView.setLayoutParams(params);

    }
    /**
     * Moves the bottom view only when it is not already in a FrameLayout, i.e. when addScroll
     * placed it in the wrapper. Back in the frame it is pinned to the bottom with no top margin.
     */
    private void replaceBottomViewBackToDefault() {
        LinearLayout bottomView = (LinearLayout) mRootView.findViewById(R.id.bottomView);
        if(!(bottomView.getParent() instanceof FrameLayout)) {
            LinearLayout inputWrapper = (LinearLayout) mRootView.findViewById(R.id.inputWrapper);
            FrameLayout frameLayout = (FrameLayout) mRootView.findViewById(R.id.frameLayout);
            inputWrapper.removeView(bottomView);
            frameLayout.addView(bottomView);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
            int margin = (int) getResources().getDimension(R.dimen.onboarding_margin_btn);
            params.setMargins(margin,0,margin,margin);
            params.gravity = Gravity.BOTTOM;
            bottomView.setLayoutParams(params);
        }
    }
}
