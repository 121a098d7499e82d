package com.elnebex.android.client.sync;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.AndroidHost;
import com.elnebex.android.client.DeviceProvider;
import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.onboarding.login.LoginTask;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.service.ServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
