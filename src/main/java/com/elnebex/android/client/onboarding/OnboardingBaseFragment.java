/*
 * Base for onboarding fragments: it makes the host activity available as an OnboardingDelegate,
 * but only while the fragment is attached.
 */
package com.elnebex.android.client.onboarding;

import android.content.Context;
import android.support.v4.app.Fragment;

public class OnboardingBaseFragment extends Fragment {

    protected OnboardingDelegate delegate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnboardingDelegate.
        delegate = (OnboardingDelegate) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Subclasses must not call the delegate after detaching.
        delegate = null;
    }
}
