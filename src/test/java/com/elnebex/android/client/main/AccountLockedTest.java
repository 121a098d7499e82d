/*
 * Checks that a locked account is cut off on its next request.
 */
package com.elnebex.android.client.main;


import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.onboarding.OnboardingActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountLockedTest extends HomeBase {

    /**
     * A 423 from the service: the locked notification, the toast, and out to the landing screen.
     */
    @Test
    public void aLockedAccountIsLoggedOut() throws Exception {
        // The first sync screen lets the app register this phone; the wait holds until a device
        // name is stored.
        SyncronizeActivity first = Robolectric.buildActivity(SyncronizeActivity.class).setup().get();
        waitFor("the device", () -> com.elnebex.android.client.setting.SettingManager.getInstance().getDeviceName() != null);
        // Finishing the first screen leaves the second one as the activity that reacts to the
        // lock.
        first.finish();
        // The service refuses this account's requests from now on.
        service().accounts.get(username).locked = true;
        SyncronizeActivity sync = Robolectric.buildActivity(SyncronizeActivity.class).setup().get();
        waitFor("the toast", () -> "Your account is locked. You have been logged out.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(notified("Account locked"));
        assertTrue(TokenManager.getInstance().isLoggedOut());
        // lastStarted drains every intent started so far and returns the last one, which must be
        // onboarding.
        assertEquals(OnboardingActivity.class.getName(), lastStarted(sync).getComponent().getClassName());
    }
}
