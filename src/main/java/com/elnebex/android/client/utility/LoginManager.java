/*
 * Builds an explicit intent for the onboarding activity from the application-wide context, so
 * callers need no context of their own.
 */
package com.elnebex.android.client.utility;

import android.content.Context;
import android.content.Intent;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.onboarding.OnboardingActivity;

public class LoginManager {
    public static Intent getLoginIntent() {
        Context context = MyApplicationAbstract.getAppContext();
        return new Intent(context, OnboardingActivity.class);
    }
}
