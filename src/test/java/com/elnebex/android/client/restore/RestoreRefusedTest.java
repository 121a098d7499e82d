/*
 * A restore must not start while the phone's own backup is running. The test opens the restore
 * screen with camera uploads ticked and starts an image backup from the sync screen. It then
 * presses restore and expects a "Backup running" dialog and no start of RestoreService.
 */
package com.elnebex.android.client.restore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.elnebex.android.client.DeviceProvider;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.sync.SyncType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class RestoreRefusedTest extends RestoreBase {

    @Test
    public void noRestoreWhileABackupRuns() throws Exception {
        backedUp("Camera uploads/IMG_0001.jpg", new byte[]{1});
        RestoreActivity restore = openRestore();
        tick(restore, SyncType.CAMERA_UPLOADS);

        // this phone's own backup, as the user starts it: a new device, then the photo switch
        DeviceProvider.addPhoto(app, "IMG_0002.jpg", new byte[]{2});
        SyncronizeActivity sync = Robolectric.buildActivity(SyncronizeActivity.class).setup().get();
        waitFor("the device dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button of the first dialog on the sync screen accepts the new device, and
        // the rows appear only after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView rows = (ListView) sync.findViewById(R.id.presync_options_list);
        waitFor("the rows", () -> rows.getChildCount() == 4);
        rows.getChildAt(SyncCounterHolder.getIndexOfType(SyncType.IMAGE)).findViewById(R.id.presync_checkbox).performClick();
        // The restore button is pressed only once the backup service reports that it is running.
        waitFor("the backup", SyncronizeService2::isServiceRunning);

        restore.performSyncButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Backup running", Shadows.shadowOf(dialog).getTitle().toString());
        // Idling the main looper runs posted work first, so any service start the button queued is
        // recorded before the check.
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes each intent as it returns it, so the loop visits every
        // recorded start once and ends at null.
        for (Intent started; (started = Shadows.shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
            assertNotEquals(RestoreService.class.getName(), started.getComponent().getClassName());
        }
    }
}
