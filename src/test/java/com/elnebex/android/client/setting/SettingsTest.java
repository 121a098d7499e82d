/*
 * Robolectric tests of SettingsActivity for a logged-in user from HomeBase cover the toggles,
 * whose values are read back from SettingManager, the information links, and the storage figures
 * with the local storage limit dialog. click finds a preference by key, performs its click on the
 * preference screen and idles the main looper, so any dialog or change it posts is in place before
 * the next line. The storage figures come from the fake service and from a file written to
 * external storage. The settings screen opens only after the main screen's files tab has loaded
 * the devices.
 */
package com.elnebex.android.client.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestApp;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.service.ServiceClient;
import com.elnebex.android.client.main.HomeBase;
import com.elnebex.android.client.utility.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.elnebex.android.client.TestApp.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends HomeBase {

    /**
     * Each test sets this before calling click, which reads it.
     */
    SettingsActivity settings;

    void click(String key) {
        Preference preference = settings.findPreference(key);
        // performClick takes the screen that holds the preference; a key that is not found gives
        // null and a NullPointerException here.
        preference.performClick(settings.getPreferenceScreen());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * The toggles reach SettingManager (mobile data after its warning); the account shows.
     */
    @Test
    public void togglesAndAccount() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(username, settings.findPreference("preferences_username").getSummary());
        assertEquals("2.1.5_76", settings.findPreference("preferences_version").getSummary());

        // The mobile-data switch shows a warning first, and the setting is expected to be true
        // only after its positive button.
        click("preferences_3g_backup");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mobile data", Shadows.shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled again so the button's effect reaches SettingManager before the
        // check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(SettingManager.getInstance().getAutoBackup3g());

        click("preferences_wifi_backup");
        // One click is expected to turn Wi-Fi backup off, and another to turn notifications off,
        // so both must be on before the test.
        assertFalse(SettingManager.getInstance().getAutoBackupWifi());
        click("preferences_show_notification");
        assertFalse(SettingManager.getInstance().showNotification());
    }

    /**
     * The links from the login open; the one the service has none for is not listed.
     */
    @Test
    public void informationLinks() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceGroup information = (PreferenceGroup) settings.findPreference("settings_information_key");
        // The link with no value is absent from the group, not just hidden, and the group holds
        // five entries.
        assertNull(information.findPreference("facebook_link_key"));
        assertEquals(5, information.getPreferenceCount());
        click("support_link_key");
        // Clicking the support link starts an activity whose data string is that link.
        assertEquals("https://www.elnebex.com/support", Shadows.shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /**
     * The storage figures: free and used space on the service (as the devices page last read
     * them), used space on the phone. The slider sets the limit; reopened, the limit dialog shows
     * it and the range.
     */
    @Test
    public void storageFiguresAndLocalStorageLimit() throws Exception {
        // The capacity is set before the upload: 1000000 minus the 300000 uploaded bytes gives the
        // 700000 expected as free space.
        service().accounts.get(username).capacity = 1000000;
        new ServiceClient(service()).upload(username, TestApp.PASSWORD, "/" + username + "/Old phone/Archive/a.bin", new byte[300000]);
        // The local cache figure is expected to count this 2048-byte file in the user's folder on
        // external storage.
        File downloaded = new File(Environment.getExternalStorageDirectory(), "Elnebex/" + username + "/Old phone/b.bin");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[2048]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the files tab and waiting for the device is what loads the service figures;
        // settings opens only after that.
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_files);
        TestApp.waitFor("the devices", () -> TestApp.shown(main, "Old phone") != null);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Utility.convertToStringRepresentation(1000000 - 300000), settings.findPreference("preferences_free_space_on_jotta").getSummary());
        assertEquals(Utility.convertToStringRepresentation(300000), settings.findPreference("preferences_used_space_on_jotta").getSummary());
        assertEquals(Utility.convertToStringRepresentation(2048), settings.findPreference("preferences_used_local_file_cache").getSummary());

        SettingManager manager = SettingManager.getInstance();
        // The slider's range runs from the current local usage to the maximum storage size, and
        // both are read before the dialog opens.
        long min = manager.getLocalUsage();
        long max = manager.getMaxSizeOfStorage();
        click("preferences_max_space_on_device");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.slider)).setProgress(50);
        dialog.findViewById(R.id.Done).performClick();
        // Progress 0 to 100 maps linearly onto the range, multiplying before dividing: with min
        // 2048 and max 10000, 50 gives 2048 + 50 * 7952 / 100 = 6024.
        long limit = min + 50 * (max - min) / 100;
        assertEquals(limit, manager.getLocalStorageCapacity());
        assertEquals(Utility.convertToStringRepresentation(limit), settings.findPreference("preferences_max_space_on_device").getSummary());

        // Reopening the dialog shows the stored limit, with the two ends of the range beside it.
        click("preferences_max_space_on_device");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(Utility.convertToStringRepresentation(limit), ((TextView) dialog.findViewById(R.id.storage_current)).getText().toString());
        assertEquals(Utility.convertToStringRepresentation(min), ((TextView) dialog.findViewById(R.id.storage_min)).getText().toString());
        assertEquals(Utility.convertToStringRepresentation(max), ((TextView) dialog.findViewById(R.id.storage_max)).getText().toString());
    }
}
