package com.elnebex.android.client.restore;

import com.elnebex.android.client.AndroidHost;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.sync.SyncType;

import org.junit.Test;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RestoreCancelTest extends RestoreBase {

    @Test
    public void cancelARunningRestore() throws Exception {
        for (int i = 0; i < 20; i++) {
            backedUp("Camera uploads/IMG_" + i + ".jpg", new byte[200000]);
        }
        RestoreActivity restore = openRestore();
        tick(restore, SyncType.CAMERA_UPLOADS);
        restore(restore);
        waitFor("the restore to run", Configuration::isSyncing);

        // the home screen (or the restore notification) brings the running restore back
        restore = (RestoreActivity) next(org.robolectric.Robolectric.buildActivity(com.elnebex.android.client.main.MainActivity.class).setup().get());
        assertEquals("Restore - " + OLD, restore.getTitle().toString());
        assertFalse(restore.isFinishing());
        assertEquals("Cancel", restore.performSyncButton.getText().toString());

        restore.performSyncButton.performClick();
        RestoreActivity shown = restore;
        waitFor("the screen to close", shown::isFinishing);
        waitFor("the service to stop", () -> !RestoreService.isServiceRunning());
        AndroidHost.pump();
        assertFalse(Configuration.isSyncing());
    }
}
