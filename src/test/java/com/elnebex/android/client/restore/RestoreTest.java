/*
 * Two photos uploaded under the old phone are listed, restored and checked on the phone. Before
 * the restore the camera row reads "0 of 2" and contacts reads "No files". After both rows are
 * ticked and the restore is confirmed, the row reaches "2 of 2", the first photo's bytes match and
 * its path was handed to the media scanner.
 */
package com.elnebex.android.client.restore;

import android.os.Environment;

import com.elnebex.android.client.sync.SyncType;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RestoreTest extends RestoreBase {

    /**
     * The device's photos: the rows count what is stored, the restore brings them to this phone.
     */
    @Test
    public void restorePhotosFromABackedUpDevice() throws Exception {
        byte[] photo = "a photo from the old phone".getBytes("UTF-8");
        backedUp("Camera uploads/IMG_0001.jpg", photo);
        backedUp("Camera uploads/IMG_0002.jpg", new byte[]{1, 2});
        RestoreActivity restore = openRestore();
        assertEquals("Restore - " + OLD, restore.getTitle().toString());
        assertEquals("0 of 2 camera uploads", text(restore, SyncType.CAMERA_UPLOADS));
        assertEquals("No files", text(restore, SyncType.CONTACTS));

        tick(restore, SyncType.CAMERA_UPLOADS);
        tick(restore, SyncType.CONTACTS);
        restore(restore);
        waitFor("the progress", () -> "2 of 2 camera uploads".equals(text(restore, SyncType.CAMERA_UPLOADS)));
        // Restored files land under the external storage directory in a folder built from the
        // username, the device name and the backed-up path.
        File restored = new File(Environment.getExternalStorageDirectory(), "Elnebex/" + username + "/" + OLD + "/Camera uploads/IMG_0001.jpg");
        // The byte check waits for the completed dialog, not just for the progress row.
        waitForRestoreCompleted();
        assertArrayEquals(photo, Files.readAllBytes(restored.toPath()));
        assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(restored.getPath()));
    }
}
