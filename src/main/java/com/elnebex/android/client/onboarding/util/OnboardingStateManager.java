/*
 * Persists the phone signup state (pre-subscription, username, number, verification id and
 * verified flag) in the app's default shared preferences. Static accessors reach them through one
 * eagerly built instance. Each setter writes one key with apply(), so the value can be read at
 * once from memory while the disk write finishes in the background. String getters return "" and
 * the flag returns false when a key was never set or was cleared by reset.
 */
package com.elnebex.android.client.onboarding.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnebex.android.client.ElneBexApp;

/**
 * This class is used to save the information in this onboarding sequence
 */
public class OnboardingStateManager {

	/**
	 * The instance is created when the class loads, so ElneBexApp.getAppContext() must already
	 * be available at first use.
	 */
	private static OnboardingStateManager instance = new OnboardingStateManager();

	private SharedPreferences prefs;

	/**
	 * These key strings are what is stored on disk; renaming one makes values saved under the old
	 * name unreachable.
	 */
	private static final String PHONE_PRE_SUBSCRIPTION = "PHONE_PRE_SUBSCRIPTION";
	private static final String PHONE_USERNAME = "PHONE_USERNAME";
	private static final String PHONE_NUMBER = "PHONE_NUMBER";
	private static final String PHONE_VERIFICATION_ID = "PHONE_VERIFICATION_ID";
	private static final String PHONE_IS_VERIFIED = "PHONE_IS_VERIFIED";

	private OnboardingStateManager() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ElneBexApp.getAppContext());
	}

	public static void setNumLoginPreSubscription(String preSubscription) {
		SharedPreferences.Editor editor = instance.prefs.edit();
		editor.putString(PHONE_PRE_SUBSCRIPTION, preSubscription);
		editor.apply();
	}

	public static String getNumLoginPreSubscription() {
		return instance.prefs.getString(PHONE_PRE_SUBSCRIPTION, "");
	}

	public static void setNumLoginUsername(String username) {
		SharedPreferences.Editor editor = instance.prefs.edit();
		editor.putString(PHONE_USERNAME, username);
		editor.apply();
	}

	public static String getNumLoginUsername() {
		return instance.prefs.getString(PHONE_USERNAME, "");
	}

	public static void setNumLoginNumber(String phoneNumber) {
		SharedPreferences.Editor editor = instance.prefs.edit();
		editor.putString(PHONE_NUMBER, phoneNumber);
		editor.apply();
	}

	public static String getNumLoginNumber() {
		return instance.prefs.getString(PHONE_NUMBER, "");
	}

	public static void setNumLoginVerificationId(String verificationId) {
		SharedPreferences.Editor editor = instance.prefs.edit();
		editor.putString(PHONE_VERIFICATION_ID, verificationId);
		editor.apply();
	}

	public static String getNumLoginVerificationId() {
		return instance.prefs.getString(PHONE_VERIFICATION_ID, "");
	}

	public static void setNumLoginNumberIsVerified(boolean isVerified) {
		SharedPreferences.Editor editor = instance.prefs.edit();
		editor.putBoolean(PHONE_IS_VERIFIED, isVerified);
		editor.apply();
	}

	public static boolean isNumLoginNumberVerified() {
		return instance.prefs.getBoolean(PHONE_IS_VERIFIED, false);
	}

	/**
	 * Removes all five keys in one edit, so afterwards every getter returns its default, for
	 * example isNumLoginNumberVerified reads false.
	 */
	public static void reset() {
		SharedPreferences.Editor editor = instance.prefs.edit();
		editor.remove(PHONE_VERIFICATION_ID);
		editor.remove(PHONE_IS_VERIFIED);
		editor.remove(PHONE_NUMBER);
		editor.remove(PHONE_USERNAME);
		editor.remove(PHONE_PRE_SUBSCRIPTION);
		editor.apply();
	}

}
