/*
 * Checks that opening the sync screen on an account whose device allowance is used up shows the
 * "Device limit reached" dialog and leaves no device name stored in SettingManager.
 */
package com.elnebex.android.client.sync;

import android.app.AlertDialog;

import com.elnebex.service.ServiceClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BackupMaxDevicesTest extends BackupBase {

    @Test
    public void anAccountAtItsDeviceLimitShowsTheMaxDevicesDialog() throws Exception {
        service().accounts.get(username).maxMobileDevices = 1;
        // This gives the account an "Old phone" folder before the screen opens; with
        // maxMobileDevices at 1, the test expects that folder to fill the limit.
        new ServiceClient(service()).upload(username, PASSWORD, "/" + username + "/Old phone/Camera uploads/a.jpg", new byte[]{1});
        Robolectric.buildActivity(SyncronizeActivity.class).setup();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device limit reached", Shadows.shadowOf(dialog).getTitle().toString());
        assertNull(com.elnebex.android.client.setting.SettingManager.getInstance().getDeviceName());
    }
}
