package com.elnebex.android.client.onboarding.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elnebex.android.client.R;

public class KeyboardHelper {

	/**
	 * A throwaway View is used only for its window token when nothing has focus.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.showSoftInput(view, 0);
	}

	public static void openKeyboard(EditText editText, Context context) {
		if (editText != null) editText.requestFocus();
		// open keyboard manually
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current keyboard state, so calling this while the keyboard is
		// already shown can hide it.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * editText must not be null, since its context and window token are used directly.
	 */
	public static void closeKeyboard(EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Enlarges the inputWrapper to allow the user to scroll
	 * in case the keyboard obstructs views from view.
	 *
	 * @param keyboardHeight the amount of pixel needed to scroll up
	 */
	public static void addScroll(Context context, ScrollView mScrollView, int keyboardHeight) {
		// The layout must hold a LinearLayout inputWrapper with FrameLayout parameters and a
		// LinearLayout bottomView, or the casts fail.
		LinearLayout inputWrapper = (LinearLayout) mScrollView.findViewById(R.id.inputWrapper);
		FrameLayout.LayoutParams inputWrapperLayoutParams = (FrameLayout.LayoutParams) inputWrapper.getLayoutParams();
		// Grows from the current measured height, e.g. 800 + 600 = 1400 px. Calling this twice
		// without removeScroll adds the keyboard height twice.
		inputWrapperLayoutParams.height = inputWrapper.getHeight() + keyboardHeight;
		inputWrapper.setLayoutParams(inputWrapperLayoutParams);

		// bring and regularize view
		replaceBottomView(mScrollView, context.getResources());
	}

	/**
	 * Restores the inputWrapper to its default height and moves
	 * the bottom view back to its default place.
	 *
	 * @param heightDefault the default height of the inputWrapper when keyboard is hidden
	 */
	public static void removeScroll(Context context, ScrollView mScrollView, int heightDefault) {
		LinearLayout inputWrapper = (LinearLayout) mScrollView.findViewById(R.id.inputWrapper);
		FrameLayout.LayoutParams inputWrapperLayoutParams = (FrameLayout.LayoutParams) inputWrapper.getLayoutParams();
		inputWrapperLayoutParams.height = heightDefault;
		inputWrapper.setLayoutParams(inputWrapperLayoutParams);

		// bring and regularize view
		replaceBottomViewBackToDefault(mScrollView, context.getResources());
	}

	/**
	 * Replace bottomView, when keyboard is showing take the view
	 * out of FrameLayout, and put it in the inputWrapper to take
	 * the view out of bottom area.
	 */
	private static void replaceBottomView(ScrollView mainScrollView, Resources resources) {

		// No parent check here, so a bottomView already in inputWrapper is removed and appended
		// again at its end.
		LinearLayout bottomView = (LinearLayout) mainScrollView.findViewById(R.id.bottomView);
		LinearLayout inputWrapper = (LinearLayout) mainScrollView.findViewById(R.id.inputWrapper);
		//Remove bottom view from frame layout parent
		((ViewGroup)bottomView.getParent()).removeView(bottomView);
		//Add bottomView to inputWrapper
		inputWrapper.addView(bottomView);

		// Parameters are read after re-parenting, so they are of the new parent's LinearLayout
		// type.
		LinearLayout.LayoutParams bottomViewLayoutParams = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
		int marginAroundBtns = (int) resources.getDimension(R.dimen.onboarding_margin_btn);
		bottomViewLayoutParams.setMargins(marginAroundBtns, marginAroundBtns, marginAroundBtns, marginAroundBtns);
		bottomView.setLayoutParams(bottomViewLayoutParams);
	}

	private static void replaceBottomViewBackToDefault(ScrollView mainScrollView, Resources resources) {
		LinearLayout bottomView = (LinearLayout) mainScrollView.findViewById(R.id.bottomView);

		// The early return lets this run safely when the view is already back in the FrameLayout.
		if (bottomView.getParent() instanceof FrameLayout) {
			return; // already default
		}

		LinearLayout inputWrapper = (LinearLayout) mainScrollView.findViewById(R.id.inputWrapper);
		FrameLayout frameLayout = (FrameLayout) mainScrollView.findViewById(R.id.frameLayout);
		//Remove bottom view from linear wrapper
		inputWrapper.removeView(bottomView);
		//Add bottomView to FrameLayout
		frameLayout.addView(bottomView);

		FrameLayout.LayoutParams bottomViewLayoutParams = (FrameLayout.LayoutParams) bottomView.getLayoutParams();
		int marginAroundBtns = (int) resources.getDimension(R.dimen.onboarding_margin_btn);
		// The default placement has no top margin and is pinned to the bottom of the frame.
		bottomViewLayoutParams.setMargins(marginAroundBtns, 0, marginAroundBtns, marginAroundBtns);
		bottomViewLayoutParams.gravity = Gravity.BOTTOM;
		bottomView.setLayoutParams(bottomViewLayoutParams);
	}
}
