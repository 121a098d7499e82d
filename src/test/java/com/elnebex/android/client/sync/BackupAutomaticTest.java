package com.elnebex.android.client.sync;


import com.elnebex.android.client.DeviceProvider;

import org.junit.Test;


import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertNull;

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

        // photos off, audio on: a song added after the next photo is backed up, the photo is not
        sync = openSync();
        toggle(sync, SyncType.IMAGE);
        toggle(sync, SyncType.AUDIO);
        waitFor("the switches", () -> !com.elnebex.android.client.JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE)
                && com.elnebex.android.client.JottaBackupPreferenceManager.isAutoStore(SyncType.AUDIO));
        sync.finish();
        DeviceProvider.addPhoto(app, "IMG_0003.jpg", new byte[]{8});
        DeviceProvider.addMedia(app, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", new byte[]{7});
        waitFor("the song's upload", () -> service().files.list(devicePath() + "/Media/Audio").size() == 1);
        assertNull(service().files.read(devicePath() + "/Camera uploads/IMG_0003.jpg"));
    }
}
