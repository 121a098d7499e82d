package com.elnebex.android.client.sync;


import com.elnebex.android.client.DeviceProvider;

import org.junit.Test;


import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;

public class BackupAutomaticTest extends BackupBase {

    /**
     * With backup on, a new photo is uploaded without the screen; once it is off, nothing more is.
     */
    @Test
    public void newPhotosFollowTheSwitch() throws Exception {
        SyncronizeActivity sync = openSync();
        toggle(sync, SyncType.IMAGE);
        waitFor("the switch", () -> com.elnebex.android.client.JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));
        sync.finish();

        DeviceProvider.addPhoto(app, "IMG_0002.jpg", new byte[]{9, 9});
        waitFor("the new photo's upload", () -> service().files.read(devicePath() + "/Camera uploads/IMG_0002.jpg") != null);

        sync = openSync();
        toggle(sync, SyncType.IMAGE);
        waitFor("the switch", () -> !com.elnebex.android.client.JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));
        int uploads = service().files.uploads;
        DeviceProvider.addPhoto(app, "IMG_0003.jpg", new byte[]{8});
        long end = System.currentTimeMillis() + 6000;
        waitFor("a while", () -> System.currentTimeMillis() > end);
        assertEquals(uploads, service().files.uploads);
    }
}
