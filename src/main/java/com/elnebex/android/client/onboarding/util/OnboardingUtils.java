/*
 * Shows a one-button alert with a string resource message. Nothing is shown for a null or
 * finishing activity, and the close button has no listener, so it only dismisses.
 */
package com.elnebex.android.client.onboarding.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.elnebex.android.client.R;

public class OnboardingUtils {

	public static final String TAG = OnboardingUtils.class.getSimpleName();

	public static void showDialog(Activity activity, int message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.JottaAlertDialog);
		builder.setMessage(message)
				.setPositiveButton(R.string.alert_close_button, null)
				.create()
				.show();
	}
}
