/*
 * Shows the phone number being verified and collects a six-digit code split across two fields,
 * then sends it with the stored verification id to the phone service. Focus jumps forward after
 * three characters and back on delete, and every edit recolours the submit button from
 * isCodeValid. submitCode checks the code again and locks the button with setLoading. The callback
 * then either marks the number verified and lets the delegate advance, or shows a dialog. In every
 * case it unlocks the button. back clears the verification id and returns to signup.
 */
package com.elnebex.android.client.onboarding.signup;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;

/**
 * Verification of activation code
 */
public class ValidateCodeFragment extends OnboardingBaseFragment {

	public static final String TAG = ValidateCodeFragment.class.getSimpleName();

	@BindView(R.id.phone_verify_desc) TextView description;

	@BindView(R.id.validation_code_1) AppCompatEditText validationCodeField1;
	@BindView(R.id.validation_code_2) AppCompatEditText validationCodeField2;

	@BindView(R.id.submit_code) Button submitButton;

	public static ValidateCodeFragment newInstance() {
		return new ValidateCodeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Binding must happen right after inflation, because every line below reads the bound
		// fields.
		View view = inflater.inflate(R.layout.fragment_validate_code, container, false);
		ButterKnife.bind(this, view);

		// The first "00" in the stored number becomes "+" and the number is wrapped in bold tags,
		// so "0047..." shows as a bold "+47..." inside the localized sentence rendered by
		// Html.fromHtml.
		String phoneNumber = "<b>" +
				OnboardingStateManager.getNumLoginNumber().replaceFirst("00", "+") +
				"</b>";

		description.setText(Html.fromHtml(getString(R.string.phone_validate_desc, phoneNumber)));

		setupValidationCodeField();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	private void setupValidationCodeField() {
		// Add listeners to the code fields
		validationCodeField1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int len = editable.toString().length();
				Log.d(TAG, "afterTextChanged: " + len);
				// Three or more characters in field 1 moves focus on, so after typing "123" the
				// cursor lands in field 2.
				if (len >= 3) {
					Log.d(TAG, "Jump:" + len);
					validationCodeField2.requestFocus();
				}
				updateSubmitButton();
			}
		});

		// Delete on an empty second field sends focus back to the first. Returning false still
		// lets the field handle the key itself.
		validationCodeField2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int textLen = validationCodeField2.getText().toString().length();
				if (keyCode == KeyEvent.KEYCODE_DEL && textLen == 0) {
					validationCodeField1.requestFocus();
				}
				return false;
			}
		});

		validationCodeField2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				updateSubmitButton();
			}
		});

		// Open keyboard
		if (validationCodeField1.requestFocus()) {
			// The soft keyboard is forced visible only when field 1 actually took focus.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	private void updateSubmitButton() {
		// If code is valid make button green - otherwise purple
		if (isCodeValid()) {
			submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_green_background));
		} else {
			submitButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_purple_background));
		}
	}

	/**
	 * Joins both fields and accepts the result only if it has at least six characters, all digits.
	 * "123"+"456" passes, "12"+"345" fails on length and "12a"+"456" fails on the letter. Longer
	 * all-digit input also passes.
	 */
	private boolean isCodeValid() {
		// There are 6 digits in the code - field 1 and 2 together
		String codeInput = validationCodeField1.getText().toString() + validationCodeField2.getText().toString();
		Log.d(TAG, "isCodeValid: length=" + codeInput.length());
		if (codeInput.length() < 6) {
			return false;
		} else {
			for (int i = 0; i < codeInput.length(); i++) {
				if (!Character.isDigit(codeInput.charAt(i))) {
					return false;
				}
			}
		}

		return true;
	}

	@OnClick(R.id.submit_code)
	public void submitCode() {
		// Checked again here, since the button colour only signals validity and does not block the
		// click.
		if (!isCodeValid()) {
			OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);
			return;
		}

		setLoading(true);

		String code = validationCodeField1.getText().toString() + validationCodeField2.getText().toString();
		Log.d(getClass().getSimpleName(), "Submitting code");
		Opin.phoneService()
			.validateCode(OnboardingStateManager.getNumLoginVerificationId(), code)
			.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					// The reply can arrive after the fragment is detached, and then its activity
					// and views are left untouched.
					if (!isAdded()) return;
					int statusCode = response.code();
					Log.d(TAG, "Status code: " + statusCode);
					// 403 means the server rejected the code. 200 marks the number verified and
					// moves the signup on. Any other status asks to try again.
					if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
						validationCodeField1.requestFocus();
						OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);

						// Crashlytics - logging
						Answers.getInstance().logCustom(new CustomEvent("Invalid code validation")
						.putCustomAttribute("Number", OnboardingStateManager.getNumLoginNumber()));

					} else if (statusCode == HttpURLConnection.HTTP_OK) {
						OnboardingStateManager.setNumLoginNumberIsVerified(true);
						delegate.updateSignupState();
					} else {
						OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
					}

					// Any error body is handed to ErrorResponse.parseErrorBody after the dialog is
					// chosen; its result is not used here.
					if (response.errorBody() != null) {
						ErrorResponse.parseErrorBody(response.errorBody());
					}

					// Runs for every status, including 200, so the button is unlocked whichever
					// branch was taken.
					setLoading(false);
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					// The same detach guard applies. On a transport failure focus returns to field
					// 1 and the invalid-code dialog is shown.
					if (!isAdded()) return;
					validationCodeField1.requestFocus();
					OnboardingUtils.showDialog(getActivity(), R.string.phone_invalid_code);
					setLoading(false);
				}
			});
	}

	/**
	 * While a request is pending, the button is disabled and shows the loading text, so another
	 * tap cannot submit twice. Passing false restores the "next" text and enables it.
	 */
	private void setLoading(boolean isLoading) {
		int resId;
		if (isLoading) {
			resId = R.string.phone_loading;
		} else {
			resId = R.string.phone_next;
		}
		submitButton.setEnabled(!isLoading);
		submitButton.setText(getString(resId));
	}

	@OnClick(R.id.phone_back)
	public void back() {

		// The cancel event is logged with the stored number before the verification id is cleared.
		Answers.getInstance().logCustom(new CustomEvent("Cancel code validation")
				.putCustomAttribute("Number", OnboardingStateManager.getNumLoginNumber()));

		// Clear verificationId
		OnboardingStateManager.setNumLoginVerificationId("");

		// Back to sign up
		delegate.showSignup();
	}

}
