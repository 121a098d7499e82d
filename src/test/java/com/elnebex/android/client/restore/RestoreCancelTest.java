/*
 * A running camera-uploads restore is cancelled from a reopened restore screen. The test then
 * checks that the screen closes, the restore service stops, syncing ends and not every file
 * arrived in full. Five 200000-byte photos are uploaded first.
 */
package com.elnebex.android.client.restore;

import com.elnebex.android.client.AndroidHost;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.sync.SyncType;

import android.os.Environment;

import org.junit.Test;

import java.io.File;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RestoreCancelTest extends RestoreBase {

    @Test
    public void cancelARunningRestore() throws Exception {
        for (int i = 0; i < 5; i++) {
            backedUp("Camera uploads/IMG_" + i + ".jpg", new byte[200000]);
        }
        RestoreActivity restore = openRestore();
        tick(restore, SyncType.CAMERA_UPLOADS);
        // a slow connection: the service answers nothing until Cancel is pressed
        synchronized (service().files) {
            restore(restore);
            waitFor("the restore to run", Configuration::isSyncing);

            // the home screen (or the restore notification) brings the running restore back
            restore = (RestoreActivity) next(org.robolectric.Robolectric.buildActivity(com.elnebex.android.client.main.MainActivity.class).setup().get());
            assertEquals("Restore - " + OLD, restore.getTitle().toString());
            assertFalse(restore.isFinishing());
            assertEquals("Cancel", restore.performSyncButton.getText().toString());
            restore.performSyncButton.performClick();
        }
        // A final copy is needed because restore was reassigned above and the lambda below cannot
        // capture it.
        RestoreActivity shown = restore;
        waitFor("the screen to close", shown::isFinishing);
        waitFor("the service to stop", () -> !RestoreService.isServiceRunning());
        AndroidHost.pump();
        assertFalse(Configuration.isSyncing());
        // the downloads stopped: not every photo is on the phone in full
        int complete = 0;
        for (int i = 0; i < 5; i++) {
            // A missing file reports length 0 and counts as incomplete, as does a partly written
            // one; only exactly 200000 bytes counts as complete.
            complete += new File(Environment.getExternalStorageDirectory(), "Elnebex/" + username + "/" + OLD + "/Camera uploads/IMG_" + i + ".jpg").length() == 200000 ? 1 : 0;
        }
        assertTrue(complete + " of 5", complete < 5);
    }
}
