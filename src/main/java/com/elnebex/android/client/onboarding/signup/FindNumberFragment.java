/*
 * Takes a phone number with a country code, checks it against the backend, and sends the user
 * either to login or to number verification. submitPhoneNumber builds a number of the form "00" +
 * code + digits and passes it to findPhoneNumber. Depending on the status code, findPhoneNumber
 * stores the result in OnboardingStateManager and calls the delegate, or it chains into
 * numberNeedsValidation, which asks for a verification code. setLoading is the shared busy flag:
 * it disables the submit button while a request is running, and the enter-key path checks that
 * flag. Every network callback returns early once the fragment is no longer added.
 */
package com.elnebex.android.client.onboarding.signup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.opin.Opin;
import com.elnebex.android.client.backend.opin.models.ErrorResponse;
import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.backend.opin.models.VerifyResponse;
import com.elnebex.android.client.onboarding.OnboardingBaseFragment;
import com.elnebex.android.client.onboarding.util.KeyboardHelper;
import com.elnebex.android.client.onboarding.util.OnboardingStateManager;
import com.elnebex.android.client.onboarding.util.OnboardingUtils;
import com.elnebex.android.client.onboarding.util.PhoneCountryManager;
import com.elnebex.android.client.onboarding.util.TelephoneCountryCode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Enter phone number.
 */
public class FindNumberFragment extends OnboardingBaseFragment {
    public static final String TAG = "FindNumberFragment";
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.country_spinner) AppCompatSpinner spinner;
    @BindView(R.id.phone_number) AppCompatEditText phoneNumber;
    @BindView(R.id.phone_number_send) AppCompatButton submitButton;
    /**
     * The spinner adapter and submitPhoneNumber share this list, so a spinner position is also an
     * index into it.
     */
    private ArrayList<TelephoneCountryCode> countries;

    public static FindNumberFragment newInstance() {
        FindNumberFragment fragment = new FindNumberFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_number, container, false);
        // Binding must happen before setupViews, which uses the bound toolbar, spinner and field.
        ButterKnife.bind(this, view);
        setupViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupViews() {
        toolbar.setTitle(R.string.landing_sign_up);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes the keyboard and returns to the welcome screen.
                KeyboardHelper.closeKeyboard(phoneNumber);
                delegate.showWelcome();
            }
        });

        countries = PhoneCountryManager.getCountries();
        spinner.setAdapter(new CountryCodeAdapter(getActivity(), countries));
        if (PhoneCountryManager.getMyCountry() != null) {
            // The spinner starts on the device's country when one is known, and otherwise keeps
            // its default position.
            spinner.setSelection(countries.indexOf(PhoneCountryManager.getMyCountry()));
        }

        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // keyEvent is null for IME actions, so both a hardware Enter and the Done action
                // submit. Returning false leaves the event unconsumed for default handling.
                // A second Enter or Done while the number is being sent is ignored.
                if (((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) && submitButton.isEnabled()) {
                    submitPhoneNumber();
                }
                return false;
            }
        });

        KeyboardHelper.openKeyboard(phoneNumber, getContext());
    }

    @OnClick(R.id.phone_number_send)
    public void submitPhoneNumber() {
        // Only the code is taken from the list; the typed digits are used as entered, without
        // trimming or formatting.
        String countryCode = countries.get(spinner.getSelectedItemPosition()).getTelephoneCode();
        String number = phoneNumber.getText().toString();

        // An empty field sets an inline error and sends nothing; any non-empty text passes this
        // check.
        if (number.length() < 1) {
            phoneNumber.requestFocus();
            phoneNumber.setError(getString(R.string.phone_number_invalid));
            return;
        }

        // For example, code "47" and digits "12345678" give "004712345678".
        findPhoneNumber("00" + countryCode + number);
    }

    private void findPhoneNumber(final String number) {
        Log.d(TAG, "Phone number: " + number);
        setLoading(true);
        String brand = getString(R.string.brand);
        Opin.phoneService().findNumber(number, brand).enqueue(new Callback<FindPhoneNumberResponse>() {

            @Override
            public void onResponse(Call<FindPhoneNumberResponse> call, Response<FindPhoneNumberResponse> response) {
                // A response can arrive after the fragment is detached, and getString or the views
                // would then fail.
                if (!isAdded()) return;
                int status = response.code();
                Log.d(TAG, "Status code: " + status);
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Number not registered, send verification code.
                    numberNeedsValidation(number);
                } else if (status == HttpURLConnection.HTTP_OK) {
                    FindPhoneNumberResponse data = response.body();
                    Log.d(TAG, "Username: " + data.username + ", Pre subscription: " + data.preSubscription);
                    OnboardingStateManager.setNumLoginUsername(data.username);
                    OnboardingStateManager.setNumLoginNumber(number);
                    OnboardingStateManager.setNumLoginPreSubscription(data.preSubscription);
                    if (data.username != null) {
                        setLoading(false);
                        // Number is registered, proceed to login
                        String nationalNumber = number.replaceFirst("00", "+");
                        delegate.showLogin(nationalNumber);
                    } else {
                        // Number is registered but not associated with any user, send verification code.
                        numberNeedsValidation(number);
                    }
                } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // A 400 is shown as a bad number on the field itself; any other status shows a
                    // generic retry dialog.
                    phoneNumber.requestFocus();
                    phoneNumber.setError(getString(R.string.phone_number_invalid));
                    setLoading(false);
                } else {
                    OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                    setLoading(false);
                }

                if (response.errorBody() != null) {
                    ErrorResponse.parseErrorBody(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<FindPhoneNumberResponse> call, Throwable error) {
                if (!isAdded()) return;
                OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                setLoading(false);
            }
        });
    }

    /**
     * Second step for numbers without an account: requests a verification code in the device
     * language, such as "en", and stores the returned verificationId for the signup screen.
     */
    private void numberNeedsValidation(final String number) {
        String language = Locale.getDefault().getLanguage();
        String brand = getString(R.string.brand);
        Opin.phoneService().verifyNumber(number, brand, language).enqueue(new Callback<VerifyResponse>() {

            @Override
            public void onResponse(Call<VerifyResponse> call, Response<VerifyResponse> response) {
                if (!isAdded()) return;
                int status = response.code();
                Log.d(this.getClass().getSimpleName(), "Status code: " + status);

                // A 2xx status with no body is handled as an error.
                if (response.isSuccessful() && response.body() != null) {
                    OnboardingStateManager.setNumLoginVerificationId(response.body().verificationId);
                    OnboardingStateManager.setNumLoginNumber(number);
                    // The number is stored again here, because the 404 path reaches this method
                    // without having stored it.
                    delegate.updateSignupState();
                } else {
                    if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
                        phoneNumber.requestFocus();
                        phoneNumber.setError(getString(R.string.phone_number_invalid));
                    } else {
                        OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                    }
                }

                if (response.errorBody() != null) {
                    ErrorResponse.parseErrorBody(response.errorBody());
                }

                // Every response path re-enables the button, including the ones started from
                // findPhoneNumber.
                setLoading(false);
            }

            @Override
            public void onFailure(Call<VerifyResponse> call, Throwable error) {
                if (!isAdded()) return;
                OnboardingUtils.showDialog(getActivity(), R.string.phone_error_try_again);
                setLoading(false);
            }
        });
    }

    private void setLoading(boolean loading) {
        // The button label doubles as the progress text: the loading string while busy, the next
        // string otherwise.
        int nextText = loading ? R.string.phone_loading : R.string.phone_next;
        submitButton.setEnabled(!loading);
        submitButton.setText(getString(nextText));
    }

    /** Adapter for phone number countries spinner. */
    private class CountryCodeAdapter extends ArrayAdapter<TelephoneCountryCode> {
        private ArrayList<TelephoneCountryCode> countries;

        CountryCodeAdapter(Context context, ArrayList<TelephoneCountryCode> countries) {
            super(context, R.layout.spinner_country_code, countries);
            this.countries = countries;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView,  @NonNull ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            TextView label;

            // Any TextView passed in for reuse is recycled; anything else is replaced by a freshly
            // inflated one.
            if (convertView instanceof TextView) {
                label = (TextView) convertView;
            } else {
                label = (TextView) inflater.inflate(R.layout.spinner_country_code, parent, false);
            }

            // The closed spinner shows only the bare code, such as "47".
            label.setText(countries.get(position).getTelephoneCode());
            return label;
        }

        @Override
        public View getDropDownView(final int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view;

            // Drop-down rows show the country name and the code with a plus sign, such as "+47".
            if (convertView == null) {
                view = inflater.inflate(R.layout.spinner_country_code_dropdown, parent, false);
            } else {
                view = convertView;
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(countries.get(position).getCountryName());
            TextView code = (TextView) view.findViewById(R.id.code);
            code.setText("+" + countries.get(position).getTelephoneCode());

            return view;
        }
    }
}
