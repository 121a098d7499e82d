package com.elnebex.android.client.restore;

import android.app.AlertDialog;
import android.content.Intent;

import com.elnebex.android.client.AndroidHost;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.sync.SyncType;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RestoreRefusedTest extends RestoreBase {

    @Test
    public void noRestoreWhileABackupRuns() throws Exception {
        backedUp("Camera uploads/IMG_0001.jpg", new byte[]{1});
        RestoreActivity restore = openRestore();
        tick(restore, SyncType.CAMERA_UPLOADS);
        app.startService(new Intent(app, SyncronizeService2.class));
        AndroidHost.pump();

        restore.performSyncButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Backup running", Shadows.shadowOf(dialog).getTitle().toString());
        assertFalse(RestoreService.isServiceRunning());
    }
}
