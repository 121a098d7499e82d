/*
 * Checks taking over a device: the account gets an "Old phone" folder, the sync screen asks to
 * create or take over, the negative button opens RestoreDeviceListActivity, picking its one entry
 * returns to SyncronizeActivity, and the stored device name becomes "Old phone".
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.service.ServiceClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;

public class BackupTakeoverTest extends BackupBase {

    /**
     * With another Android device on the account, the phone can take it over from the device list.
     */
    @Test
    public void takeOverAnExistingDevice() throws Exception {
        new ServiceClient(service()).upload(username, PASSWORD, "/" + username + "/Old phone/Camera uploads/a.jpg", new byte[]{1});
        SyncronizeActivity sync = Robolectric.buildActivity(SyncronizeActivity.class).setup().get();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An Android device is already backed up on this account. Create a new device or take over the existing one?",
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        // In this dialog the negative button is the take-over choice, so the next activity must be
        // the device list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Activity list = next(sync);
        assertEquals(RestoreDeviceListActivity.class, list.getClass());
        ListView devices = (ListView) list.findViewById(R.id.android_device_list);
        // The list fills in after the activity opens, so the test waits for its single row before
        // clicking it.
        waitFor("the devices", () -> devices.getChildCount() == 1);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        Activity back = next(list);
        assertEquals(SyncronizeActivity.class, back.getClass());
        // Comparing from the literal side lets a still-null device name keep the wait going
        // instead of throwing.
        waitFor("the device", () -> "Old phone".equals(SettingManager.getInstance().getDeviceName()));
    }
}
