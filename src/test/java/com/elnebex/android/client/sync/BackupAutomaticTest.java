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
