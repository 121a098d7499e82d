/*
 * Robolectric tests drive the onboarding screens through their views: sign-up by phone number, a
 * number that already has an account, and the forgotten-password dialog. Each test opens the
 * landing activity with LoginTest.landing, taps buttons and types into fields by resource id, and
 * waits for the fragment that current reports before acting on the next screen. State on the fake
 * service reached through service() is then read back, such as the code sent to a number or the
 * mails in its outbox. enterNumber is package-private and static, so other classes in the package
 * can call it.
 */
package com.elnebex.android.client.onboarding;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.onboarding.login.LoginFragment;
import com.elnebex.android.client.onboarding.signup.SignupFragment;
import com.elnebex.android.client.onboarding.signup.ValidateCodeFragment;
import com.elnebex.android.client.onboarding.util.TelephoneCountryCode;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.elnebex.android.client.TestApp.*;
import static com.elnebex.android.client.onboarding.LoginTest.current;
import static com.elnebex.android.client.onboarding.LoginTest.landing;
import static com.elnebex.android.client.onboarding.LoginTest.waitForHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    /**
     * The number's country is the one the spinner shows; the national part is typed.
     */
    static void enterNumber(Activity onboarding, String number) {
        // The loop keeps scanning after a match, so if several entries had the code "NO" the last
        // one would stay selected; every item must be a TelephoneCountryCode or the cast fails.
        Spinner spinner = (Spinner) onboarding.findViewById(R.id.country_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((TelephoneCountryCode) spinner.getItemAtPosition(i)).getCountryCode().equals("NO")) {
                spinner.setSelection(i);
            }
        }
        // The first four characters are dropped, which assumes the number starts with "00" and a
        // two-digit country prefix: for "004712345678" the field gets "12345678".
        type(onboarding, R.id.phone_number, number.substring(4));
        tap(onboarding, R.id.phone_number_send);
    }

    /**
     * Landing -> number -> the code sent to it -> e-mail, password, name -> logged in, home.
     */
    @Test
    public void signUpWithPhoneNumber() throws Exception {
        String number = newNumber();
        Activity onboarding = landing();
        tap(onboarding, R.id.signUpBtn);
        enterNumber(onboarding, number);
        // The code is read only after the code screen shows, so the number has been submitted by
        // the time lastCodeSentTo is asked.
        waitFor("the code screen", () -> current(onboarding) instanceof ValidateCodeFragment);
        String code = service().accounts.lastCodeSentTo(number);
        // The code is split over two fields at index 3, so "123456" goes in as "123" and "456"; a
        // code shorter than three characters would make substring throw.
        type(onboarding, R.id.validation_code_1, code.substring(0, 3));
        type(onboarding, R.id.validation_code_2, code.substring(3));
        tap(onboarding, R.id.submit_code);
        waitFor("the sign-up form", () -> current(onboarding) instanceof SignupFragment);

        type(onboarding, R.id.name, "Nina Nordmann");
        // Building the e-mail from the fresh number gives a distinct address per number, and the
        // assertion below expects the stored username to equal the part before the @.
        type(onboarding, R.id.email, "nina" + number + "@example.com");
        type(onboarding, R.id.password, "nina-secret");
        tap(onboarding, R.id.signup_button);
        waitForHome(onboarding);
        assertEquals("nina" + number, SettingManager.getInstance().getUsername());
        // Besides the stored username, the token manager must not report a logged-out state.
        assertFalse(TokenManager.getInstance().isLoggedOut());
    }

    /**
     * A number that has an account goes to the log-in form with the number filled in.
     */
    @Test
    public void knownNumberGoesToLogIn() throws Exception {
        String number = newNumber();
        // The account exists before the landing screen opens, so the number is already known when
        // it is submitted.
        newAccount(number);
        Activity onboarding = landing();
        tap(onboarding, R.id.signUpBtn);
        enterNumber(onboarding, number);
        waitFor("the log-in form", () -> current(onboarding) instanceof LoginFragment);
        // The username field is expected to hold the number in international form: only the first
        // "00" is replaced, so "004712345678" becomes "+4712345678".
        assertEquals(number.replaceFirst("00", "+"), text(onboarding, R.id.username));
    }

    @Test
    public void forgotPassword() throws Exception {
        String username = newAccount(newNumber());
        String email = username + "@example.com";
        Activity onboarding = landing();
        tap(onboarding, R.id.loginBtn);
        tap(onboarding, R.id.forgot_password_wrapper);
        // The shadow's latest dialog is taken, so it must be the one the tap just above opened.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView input = (TextView) dialog.findViewById(R.id.input);

        // An address that fails validation leaves an error on the input; the later check that the
        // dialog closed applies only after the valid address.
        input.setText("not-an-email");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid e-mail address", String.valueOf(input.getError()));

        input.setText(email);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast text is compared exactly, so any change to that message stops this wait from
        // ever succeeding.
        waitFor("the confirmation", () -> "An e-mail to reset your password has been sent".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        // The newest outbox entry is expected to begin with the address the reset was asked for.
        assertTrue(service().accounts.outbox.get(service().accounts.outbox.size() - 1).startsWith(email));
    }

    /**
     * Runs after each test, however it ended, and calls processEnds.
     */
    @org.junit.After
    public void theProcessEnds() {
        processEnds();
    }
}
