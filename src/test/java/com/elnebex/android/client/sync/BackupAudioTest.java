/*
 * An audio file added to the phone's media store is uploaded once the audio row is toggled. It
 * goes under the device's Media/Audio folder with its path on the phone kept at the end.
 * Afterwards it is counted as one row in backupMediaFilesTable of the local database.
 */
package com.elnebex.android.client.sync;

import android.provider.MediaStore;

import com.elnebex.android.client.DeviceProvider;

import org.junit.Test;


import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertTrue;

public class BackupAudioTest extends BackupBase {

    /**
     * Audio goes to Media/Audio under its path on the phone.
     */
    @Test
    public void audioGoesToItsOwnPath() throws Exception {
        DeviceProvider.addMedia(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", new byte[]{4, 5, 6, 7});
        SyncronizeActivity sync = openSync();
        toggle(sync, SyncType.AUDIO);
        waitFor("the upload", () -> service().files.list(devicePath() + "/Media/Audio").size() == 1);
        assertTrue(service().files.list(devicePath() + "/Media/Audio").get(0).endsWith("/Music/song.mp3"));
        // The row is waited for on its own, since it may be written after the upload shows on the
        // service.
        waitFor("the row", () -> rows("backupMediaFilesTable") == 1);
    }
}
