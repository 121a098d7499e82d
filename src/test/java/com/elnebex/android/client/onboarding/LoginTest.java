package com.elnebex.android.client.onboarding;

import android.app.Activity;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.onboarding.login.Login2FACodeFragment;
import com.elnebex.android.client.onboarding.login.LoginFragment;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * With no one logged in, MainActivity starts onboarding, which next builds and returns.
     */
    static Activity landing() {
        return next(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * peekNextStartedActivity only looks, so polling leaves the intent queued;
     * getNextStartedActivity then takes it for the assert.
     */
    static void waitForHome(final Activity onboarding) throws Exception {
        waitFor("the home screen", () -> Shadows.shadowOf(onboarding).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    /**
     * The landing screen's log-in button, then the form filled in and sent.
     */
    static void logInOnTheForm(Activity onboarding, String user, String password) {
        // The landing button opens the form; the text is typed straight into the fields before the
        // form is sent.
        tap(onboarding, R.id.loginBtn);
        type(onboarding, R.id.username, user);
        type(onboarding, R.id.password, password);
        tap(onboarding, R.id.login);
    }

    /**
     * Identifies which onboarding screen is showing by the fragment in the container.
     */
    static Object current(Activity onboarding) {
        return ((OnboardingActivity) onboarding).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Landing -> log in -> username and password -> home; the next start goes straight home.
     */
    @Test
    public void logInWithUsernameAndPasswordAndStayLoggedIn() throws Exception {
        // Each test signs up its own account, so the tests do not share login state on the
        // service.
        String username = newAccount(newNumber());
        Activity onboarding = landing();
        logInOnTheForm(onboarding, username, PASSWORD);
        waitForHome(onboarding);
        assertEquals(username, SettingManager.getInstance().getUsername());
        assertNotNull(TokenManager.getInstance().getAccessToken());

        // the next start goes on to the first-run wizard, not to the landing screen
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WizardActivity.class.getName(), lastStarted(home).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndBadFieldsStayOnTheForm() throws Exception {
        String username = newAccount(newNumber());
        Activity onboarding = landing();
        tap(onboarding, R.id.loginBtn);
        TextView user = (TextView) onboarding.findViewById(R.id.username);
        TextView password = (TextView) onboarding.findViewById(R.id.password);

        // An empty username is refused before anything is sent to the service.
        tap(onboarding, R.id.login);
        assertEquals("Invalid e-mail address", String.valueOf(user.getError()));
        // Clearing the error means the next check proves the error was set again.
        user.setError(null);
        // An address without a dot in its domain is also refused.
        type(onboarding, R.id.username, "someone@nowhere");
        tap(onboarding, R.id.login);
        assertEquals("Invalid e-mail address", String.valueOf(user.getError()));
        type(onboarding, R.id.username, username);
        // With a valid username but no password, the password field gets the error.
        tap(onboarding, R.id.login);
        assertEquals("Invalid password", String.valueOf(password.getError()));

        // Both fields now pass the form's checks, so this reaches the service, which rejects the
        // password.
        type(onboarding, R.id.password, "wrong-password");
        tap(onboarding, R.id.login);
        waitFor("the login invalid dialog", () -> "Wrong username or password.".equals(dialogMessage()));
        // After the refusal the app stays on the form and stores no token.
        assertTrue(current(onboarding) instanceof LoginFragment);
        assertTrue(TokenManager.getInstance().isLoggedOut());
    }

    /**
     * The password grant asks for a code; Back leaves the code screen, a wrong code is refused, the
     * one sent to the phone logs in.
     */
    @Test
    public void oneTimeCode() throws Exception {
        String number = newNumber();
        String username = newAccount(number);
        // This account's password logins now also need a code sent to its phone.
        service().accounts.get(username).oneTimeCodes = true;
        Activity onboarding = landing();
        logInOnTheForm(onboarding, username, PASSWORD);
        waitFor("the code screen", () -> current(onboarding) instanceof Login2FACodeFragment);
        // Back goes from the code screen to the landing screen, not to the form, so the form is
        // filled in again.
        onboarding.onBackPressed();
        waitFor("the landing screen", () -> current(onboarding) instanceof com.elnebex.android.client.onboarding.LandingFragment);
        logInOnTheForm(onboarding, username, PASSWORD);
        waitFor("the code screen", () -> current(onboarding) instanceof Login2FACodeFragment);
        // The code is read from the service's record of what it sent to this number.
        String code = service().accounts.lastCodeSentTo(number);

        // The wrong code differs in its first digit: for example, a code of 934512 gets 111111,
        // and any code not starting with 9 gets 999999.
        String wrong = code.startsWith("9") ? "111111" : "999999";
        // The six digits are split three and three across the two fields.
        type(onboarding, R.id.validation_code_1, wrong.substring(0, 3));
        type(onboarding, R.id.validation_code_2, wrong.substring(3));
        tap(onboarding, R.id.submit_code);
        // A wrong code leaves the user logged out.
        waitFor("the invalid code dialog", () -> "Invalid code".equals(dialogMessage()));
        assertTrue(TokenManager.getInstance().isLoggedOut());

        type(onboarding, R.id.validation_code_1, code.substring(0, 3));
        type(onboarding, R.id.validation_code_2, code.substring(3));
        tap(onboarding, R.id.submit_code);
        waitForHome(onboarding);
        assertEquals(username, SettingManager.getInstance().getUsername());
    }

    @Test
    public void logInWithPhoneNumber() throws Exception {
        String number = newNumber();
        String username = newAccount(number);
        Activity onboarding = landing();
        // The phone number is entered in the username field, and the login stores the account's
        // username.
        logInOnTheForm(onboarding, number, PASSWORD);
        waitForHome(onboarding);
        assertEquals(username, SettingManager.getInstance().getUsername());
        assertFalse(TokenManager.getInstance().isLoggedOut());
    }

    /**
     * Ends the app's process after each test, as the other test classes do.
     */
    @org.junit.After
    public void theProcessEnds() {
        processEnds();
    }
}
