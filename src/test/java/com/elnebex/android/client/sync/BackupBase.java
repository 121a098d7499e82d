/*
 * Set-up shared by the backup tests: each test starts with a user logged in on the phone, and the
 * helpers open the sync screen, toggle a row by SyncType, build the device's folder path on the
 * service and count rows in the local database. row and toggle find a row by the index
 * SyncCounterHolder gives for a type, so they rely on openSync having waited until all four rows
 * are laid out.
 */
package com.elnebex.android.client.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static com.elnebex.android.client.TestApp.*;

/**
 * A logged-in user on a phone with media on Wi-Fi, and the sync screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackupBase {

    String username;
    Context app;

    @Before
    public void onThePhone() throws Exception {
        // username is kept because devicePath builds the service path from it.
        username = loggedInOnThePhone(STORAGE);
        app = ElneBexApp.getAppContext();
    }

    /**
     * The sync screen once the phone is registered as a device and its rows are shown.
     */
    static SyncronizeActivity openSync() throws Exception {
        SyncronizeActivity sync = Robolectric.buildActivity(SyncronizeActivity.class).setup().get();
        final ListView list = (ListView) sync.findViewById(R.id.presync_options_list);
        // The device name is set once the phone is registered as a device, and all four rows must
        // exist as children before getChildAt can be used by index.
        waitFor("the device and its rows", () -> SettingManager.getInstance().getDeviceName() != null && list.getChildCount() == 4);
        return sync;
    }

    static void toggle(SyncronizeActivity sync, SyncType type) {
        row(sync, type).findViewById(R.id.presync_checkbox).performClick();
    }

    static android.view.View row(SyncronizeActivity sync, SyncType type) {
        // getChildAt returns null for an index past the laid-out children, and findViewById on
        // that would throw.
        return ((ListView) sync.findViewById(R.id.presync_options_list)).getChildAt(SyncCounterHolder.getIndexOfType(type));
    }

    String devicePath() {
        // This is valid only once a device name exists; before that the path ends in "null".
        return "/" + username + "/" + SettingManager.getInstance().getDeviceName();
    }

    long rows(String table) {
        // Before the app has created the database file the count is 0, so no path that does not
        // exist is opened.
        if (!app.getDatabasePath("jotta").exists()) {
            return 0;
        }
        // The database is opened read-only and closed in finally, even when the count fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("jotta").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

}
