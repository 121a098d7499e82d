/*
 * Set-up shared by the restore tests: before each test a user is logged in on the phone with
 * storage and contacts permissions, and backedUp places files on the fake service under the device
 * folder named by OLD. openRestore walks from the device list to RestoreActivity and waits until
 * the counts and rows are loaded. tick and text find a row by its SyncType, and restore presses
 * the button and confirms. In the tests that use both, backedUp is called before openRestore.
 */
package com.elnebex.android.client.restore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.elnebex.android.client.AndroidHost;
import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.service.ServiceClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elnebex.android.client.TestApp.*;

/**
 * A user with a backed-up phone ("Old phone") logged in on a new one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RestoreBase {

    static final String OLD = "Old phone";
    String username;
    Context app;

    @Before
    public void loggedInOnANewPhone() throws Exception {
        // STORAGE is indexed here, and its first two entries are passed together with the two
        // contacts permissions; username is kept to build paths on the service and on the phone.
        username = loggedInOnThePhone(STORAGE[0], STORAGE[1], Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        app = ElneBexApp.getAppContext();
    }

    void backedUp(String path, byte[] content) throws Exception {
        // The upload path is /username/OLD/path, for example "/<user>/Old phone/Camera
        // uploads/IMG_0001.jpg", which puts the file under the old phone's folder.
        new ServiceClient(service()).upload(username, PASSWORD, "/" + username + "/" + OLD + "/" + path, content);
    }

    /**
     * Device list -> the old phone -> its restore screen with the counts loaded.
     */
    RestoreActivity openRestore() throws Exception {
        Activity list = Robolectric.buildActivity(RestoreDeviceListActivity.class).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.android_device_list);
        // Exactly one device must be listed, because the click below takes the first child.
        waitFor("the devices", () -> devices.getChildCount() == 1);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        // The click is expected to start RestoreActivity; the cast fails otherwise.
        RestoreActivity restore = (RestoreActivity) next(list);
        waitFor("the counts", RestoreCounterHolder::allTasksLoaded);
        // The adapter must hold five rows and more than two must be laid out as children, because
        // tick and text look only at children that already exist.
        waitFor("the rows", () -> restore.mListView.getAdapter().getCount() == 5 && restore.mListView.getChildCount() > 2);
        return restore;
    }

    void tick(RestoreActivity restore, com.elnebex.android.client.sync.SyncType type) {
        for (int i = 0; i < restore.mListView.getChildCount(); i++) {
            // Child i is paired with loaded task i, so this relies on the first laid-out row being
            // row 0 and on the task list having at least as many entries as there are children.
            if (RestoreCounterHolder.sLoadedCountTasks.get(i).type == type) {
                restore.mListView.getChildAt(i).findViewById(R.id.restore_row_checkbox).performClick();
            }
        }
    }

    /**
     * The restore button and OK in its confirmation.
     */
    void restore(RestoreActivity restore) {
        restore.performSyncButton.performClick();
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button of the confirmation starts the restore; AndroidHost.pump is
        // called after it, before control returns to the test.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.pump();
    }

    static void waitForRestoreCompleted() throws Exception {
        // The null check is needed because no dialog may exist yet, and the message must read
        // exactly "Restore completed".
        waitFor("the done dialog", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && "Restore completed".equals(org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    String text(RestoreActivity restore, com.elnebex.android.client.sync.SyncType type) {
        for (int i = 0; i < restore.mListView.getChildCount(); i++) {
            if (RestoreCounterHolder.sLoadedCountTasks.get(i).type == type) {
                return ((android.widget.TextView) restore.mListView.getChildAt(i).findViewById(R.id.presync_status)).getText().toString();
            }
        }
        // Returns null when no laid-out row has the type.
        return null;
    }
}
