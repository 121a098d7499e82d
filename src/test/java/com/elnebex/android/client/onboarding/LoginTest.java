package com.elnebex.android.client.onboarding;

import android.app.Activity;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Landing -> log in -> username and password -> home screen.
     */
    @Test
    public void logInWithUsernameAndPassword() throws Exception {
        String username = newAccount(newNumber());
        final Activity onboarding = next(Robolectric.buildActivity(MainActivity.class).setup().get());

        tap(onboarding, R.id.loginBtn);
        type(onboarding, R.id.username, username);
        type(onboarding, R.id.password, PASSWORD);
        tap(onboarding, R.id.login);
        waitFor("the home screen", () -> Shadows.shadowOf(onboarding).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertEquals(username, SettingManager.getInstance().getUsername());
        assertNotNull(TokenManager.getInstance().getAccessToken());
        assertTrue(onboarding.isFinishing());
    }
}
