/*
 * Tests the home screen's links and the first-run wizard. One test checks that the store and
 * read-more buttons open their pages, and that the store button falls back to the web store when
 * nothing handles market links. The other follows the wizard: it shows once after the first login,
 * and its buttons lead to backup or, when the account already has a device, to restore.
 */
package com.elnebex.android.client.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.service.ServiceClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeTest extends HomeBase {

    @Test
    public void storeAndReadMoreButtons() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains whatever MainActivity started on launch, so the next lastStarted returns only
        // what the tap starts.
        lastStarted(main);
        tap(main, R.id.playStoreButton);
        assertEquals("market://details?id=com.elnebex.android.photos", lastStarted(main).getDataString());
        tap(main, R.id.readMoreButton);
        assertEquals("https://www.elnebex.com/blog", lastStarted(main).getDataString());

        // a phone without the store app: the store's web page
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("web.browser", "web.browser.Browser"));
        // Registers a browser for https VIEW intents, so the web fallback has a handler.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("web.browser", "web.browser.Browser"), web);
        // With activity checking on, starting an intent that no activity handles fails, so the
        // market: link cannot open and the app falls back to the https page.
        Shadows.shadowOf((android.app.Application) app).checkActivities(true);
        tap(main, R.id.playStoreButton);
        assertEquals("https://play.google.com/store/apps/details?id=com.elnebex.android.photos", lastStarted(main).getDataString());
    }

    /**
     * The first start after the first login shows the wizard, once; its choices lead on.
     */
    @Test
    public void firstRunWizard() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first start after the first login opens the wizard, which next builds from the last
        // started intent.
        WizardActivity wizard = (WizardActivity) next(main);
        // A new account has no devices, so the device check hides the restore option.
        waitFor("the device check", () -> wizard.findViewById(R.id.restoreDeviceContainer).getVisibility() == android.view.View.GONE);
        tap(wizard, R.id.skipWizardButton);
        assertTrue(wizard.isFinishing());
        // A second start of MainActivity starts nothing, so the wizard is shown only once.
        assertEquals(null, lastStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));

        WizardActivity again = Robolectric.buildActivity(WizardActivity.class).setup().get();
        tap(again, R.id.backupDeviceButton);
        assertEquals(SyncronizeActivity.class.getName(), lastStarted(again).getComponent().getClassName());

        // Uploading a file under Old phone gives the account a device, so a new wizard shows the
        // restore option.
        new ServiceClient(service()).upload(username, PASSWORD, "/" + username + "/Old phone/Camera uploads/a.jpg", new byte[]{1});
        WizardActivity withDevice = Robolectric.buildActivity(WizardActivity.class).setup().get();
        waitFor("the device check", () -> withDevice.findViewById(R.id.restoreDeviceContainer).getVisibility() == android.view.View.VISIBLE);
        tap(withDevice, R.id.restoreDeviceButton);
        assertEquals(RestoreDeviceListActivity.class.getName(), lastStarted(withDevice).getComponent().getClassName());
    }
}
