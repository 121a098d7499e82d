package com.elnebex.android.client.sync;

import android.provider.MediaStore;

import com.elnebex.android.client.DeviceProvider;

import org.junit.Test;


import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertTrue;

public class BackupVideoAudioTest extends BackupBase {

    @Test
    public void videosAndAudioGoToTheirOwnPaths() throws Exception {
        DeviceProvider.addMedia(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/VID_0001.mp4", new byte[]{1, 2, 3});
        DeviceProvider.addMedia(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", new byte[]{4, 5, 6, 7});
        SyncronizeActivity sync = openSync();
        toggle(sync, SyncType.VIDEO);
        toggle(sync, SyncType.AUDIO);
        String video = devicePath() + "/Camera uploads/VID_0001.mp4";
        waitFor("both uploads", () -> service().files.read(video) != null && service().files.list(devicePath() + "/Media/Audio").size() == 1);
        assertTrue(service().files.list(devicePath() + "/Media/Audio").get(0).endsWith("/Music/song.mp3"));
        waitFor("the rows", () -> rows("backupMediaFilesTable") == 2);
    }
}
