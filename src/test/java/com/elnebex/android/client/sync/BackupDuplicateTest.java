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

public class BackupDuplicateTest extends BackupBase {

    /**
     * A photo the service already holds (same md5 and size) is not sent again; its row is written.
     */
    @Test
    public void aFileAlreadyOnTheServiceIsNotUploadedAgain() throws Exception {
        byte[] photo = "already there".getBytes("UTF-8");
        DeviceProvider.addPhoto(app, "IMG_0004.jpg", photo);
        SyncronizeActivity sync = openSync();
        new ServiceClient(service()).upload(username, PASSWORD, devicePath() + "/Camera uploads/IMG_0004.jpg", photo);
        int uploads = service().files.uploads;
        toggle(sync, SyncType.IMAGE);
        waitFor("the row", () -> rows("backupMediaFilesTable") == 1);
        assertEquals(uploads, service().files.uploads);
    }
}
