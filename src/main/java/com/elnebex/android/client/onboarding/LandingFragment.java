/*
 * Shows the first onboarding screen. Its title is formatted with the app name, and its sign-up
 * button is visible only when a boolean resource allows it. The sign-up and login buttons pass
 * control to the hosting OnboardingDelegate.
 */
package com.elnebex.android.client.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;

public class LandingFragment extends OnboardingBaseFragment {
    public static final String TAG = LandingFragment.class.getSimpleName();

    @BindView(R.id.landing_title)
    TextView landingTitle;

    @BindView(R.id.signUpBtn)
    Button signUpBtn;

    public static LandingFragment newInstance() {
        return new LandingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sign_in_landing, container, false);
        // Must run before the next lines, which read the bound fields.
        ButterKnife.bind(this, v);
        landingTitle.setText(getString(R.string.landing_title, getString(R.string.app_name)));
        // GONE also removes the button from layout, so the screen reflows without it.
        signUpBtn.setVisibility(getResources().getBoolean(R.bool.showSignup) ? View.VISIBLE : View.GONE);
        return v;
    }

    @OnClick(R.id.signUpBtn)
    void showSignup() {
        // delegate is set in onAttach and cleared in onDetach, so clicks are expected only while
        // attached.
        delegate.showSignup();
    }

    @OnClick(R.id.loginBtn)
    void showLogin() {
        // Passing null makes the activity open LoginFragment without a prefilled email.
        delegate.showLogin(null);
    }
}
