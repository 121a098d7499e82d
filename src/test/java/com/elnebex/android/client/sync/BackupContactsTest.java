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

public class BackupContactsTest extends BackupBase {

    @Test
    public void contactsBecomeContactFiles() throws Exception {
        Shadows.shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceProvider.addContact(app, "Kari Nordmann", "+4791234567");
        SyncronizeActivity sync = openSync();
        toggle(sync, SyncType.CONTACTS);
        waitFor("the contact file", () -> service().files.list(devicePath() + "/Contacts").size() == 1);
        String file = new String(service().files.read(service().files.list(devicePath() + "/Contacts").get(0)), "UTF-8");
        assertTrue(file, file.contains("Kari Nordmann") && file.contains("+4791234567"));
        assertTrue(service().files.list(devicePath() + "/Contacts").get(0).endsWith(".contact"));
        waitFor("the row", () -> rows("backupContactsTable") == 1);
    }
}
