/*
 * With the new phone logged in and nothing uploaded, opening the device list is expected to end in
 * a dialog titled "No device".
 */
package com.elnebex.android.client.restore;

import android.app.AlertDialog;

import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;

public class RestoreDeviceListTest extends RestoreBase {

    @Test
    public void anAccountWithoutAnAndroidDeviceIsTold() throws Exception {
        Robolectric.buildActivity(RestoreDeviceListActivity.class).setup();
        // The dialog can appear after the activity is set up, so the test waits for it before
        // reading its title.
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No device", Shadows.shadowOf(dialog).getTitle().toString());
    }
}
