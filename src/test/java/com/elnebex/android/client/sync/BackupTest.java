/*
 * Drives one photo from the device provider through the sync screen to the service: the title must
 * read "Back up - " plus the stored device name, the bytes at Camera uploads/IMG_0001.jpg under
 * the device path must equal the photo's, and backupMediaFilesTable must hold one row.
 */
package com.elnebex.android.client.sync;

import android.widget.TextView;

import com.elnebex.android.client.DeviceProvider;
import com.elnebex.android.client.R;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;


import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BackupTest extends BackupBase {

    /**
     * The first open registers the phone; the photo switch backs the photo up, the row counts
     * it and the done notification comes.
     */
    @Test
    public void registerThePhoneAndBackUpPhotos() throws Exception {
        byte[] photo = "a photo taken on the phone".getBytes("UTF-8");
        DeviceProvider.addPhoto(app, "IMG_0001.jpg", photo);
        SyncronizeActivity sync = openSync();
        // Before any switch is turned on, nothing may be stored under the device path.
        assertTrue(service().files.list(devicePath()).isEmpty());
        assertEquals("Back up - " + SettingManager.getInstance().getDeviceName(), sync.getTitle().toString());

        toggle(sync, SyncType.IMAGE);
        String path = devicePath() + "/Camera uploads/IMG_0001.jpg";
        waitFor("the upload", () -> service().files.read(path) != null);
        assertArrayEquals(photo, service().files.read(path));
        // The row's presync_status text changes as the upload is counted, so it is polled until it
        // reads "1 of 1 photos".
        waitFor("the row's count", () -> "1 of 1 photos".equals(((TextView) row(sync, SyncType.IMAGE).findViewById(R.id.presync_status)).getText().toString()));
        assertEquals(1, rows("backupMediaFilesTable"));
        waitFor("the done notification", () -> notified("All done"));
    }
}
