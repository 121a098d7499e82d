/*
 * Fills the account, then turns on image backup and follows what happens. The failed upload
 * switches image backup off and sends the user to the home screen. There the Storage full dialog's
 * Upgrade button opens the upgrade page with a browser token, and a notification is posted.
 */
package com.elnebex.android.client.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elnebex.android.client.DeviceProvider;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NoSpaceTest extends HomeBase {

    /**
     * A 507 stops the backup and brings the home screen's dialog; Upgrade opens the upgrade page
     * with a browser token.
     */
    @Test
    public void aFullAccountStopsBackupAndOffersTheUpgrade() throws Exception {
        // With no capacity left, any upload the backup makes is refused as storage full.
        service().accounts.get(username).capacity = 0;
        // Gives image backup a photo to upload.
        DeviceProvider.addPhoto(app, "IMG_0001.jpg", new byte[]{1, 2, 3});
        SyncronizeActivity sync = Robolectric.buildActivity(SyncronizeActivity.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) sync.findViewById(R.id.presync_options_list);
        // Waits until the options list has built all four of its rows before tapping one.
        waitFor("the rows", () -> list.getChildCount() == 4);
        // Ticks the row for images, looked up by the app's own index for that type, which starts
        // image backup.
        list.getChildAt(SyncCounterHolder.getIndexOfType(SyncType.IMAGE)).findViewById(R.id.presync_checkbox).performClick();
        waitFor("the home screen", () -> sync.isFinishing());
        // The failure turns image backup off again.
        assertFalse(com.elnebex.android.client.JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));

        // The home screen is built from the intent the sync screen started, so it gets whatever
        // that intent carries.
        Intent home = lastStarted(sync);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Storage full".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Drains earlier intents so the next lastStarted returns only the upgrade page.
        lastStarted(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] page = new Intent[1];
        waitFor("the upgrade page", () -> (page[0] = lastStarted(main)) != null);
        // The token must be present and made only of digits and lowercase letters.
        assertTrue(page[0].getDataString(), page[0].getDataString().matches("https://www.elnebex.com/upgrade\\?username=" + username + "&token=[0-9a-z]+"));

        waitFor("the notification", () -> notified("Storage full"));
    }
}
