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

/**
 * A logged-in user on a phone with media on Wi-Fi, and the sync screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackupBase {

    String username;
    Context app;

    @Before
    public void loggedInOnThePhone() throws Exception {
        AndroidHost.installDevice();
        app = ElneBexApp.getAppContext();
        Shadows.shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        username = logIn(newAccount(newNumber()));
    }

    /**
     * The sync screen once the phone is registered as a device and its rows are shown.
     */
    static SyncronizeActivity openSync() throws Exception {
        SyncronizeActivity sync = Robolectric.buildActivity(SyncronizeActivity.class).setup().get();
        final ListView list = (ListView) sync.findViewById(R.id.presync_options_list);
        waitFor("the device and its rows", () -> SettingManager.getInstance().getDeviceName() != null && list.getChildCount() == 4);
        return sync;
    }

    static void toggle(SyncronizeActivity sync, SyncType type) {
        row(sync, type).findViewById(R.id.presync_checkbox).performClick();
    }

    static android.view.View row(SyncronizeActivity sync, SyncType type) {
        return ((ListView) sync.findViewById(R.id.presync_options_list)).getChildAt(SyncCounterHolder.getIndexOfTtype(type));
    }

    String devicePath() {
        return "/" + username + "/" + SettingManager.getInstance().getDeviceName();
    }

    long rows(String table) {
        if (!app.getDatabasePath("jotta").exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("jotta").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    boolean notified(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

}
