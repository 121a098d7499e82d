package com.elnebex.android.client.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.main.HomeBase;
import com.elnebex.android.client.utility.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends HomeBase {

    SettingsActivity settings;

    void click(String key) {
        Preference preference = settings.findPreference(key);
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

        click("preferences_3g_backup");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mobile data", Shadows.shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(SettingManager.getInstance().getAutoBackup3g());

        click("preferences_wifi_backup");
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
        assertNull(information.findPreference("facebook_link_key"));
        assertEquals(5, information.getPreferenceCount());
        click("support_link_key");
        assertEquals("https://www.elnebex.com/support", Shadows.shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /**
     * The limit dialog shows the current size and the range; the slider sets the limit.
     */
    @Test
    public void localStorageLimit() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingManager manager = SettingManager.getInstance();
        long current = manager.getLocalStorageCapacity();
        long min = manager.getLocalUsage();
        long max = manager.getMaxSizeOfStorage();
        click("preferences_max_space_on_device");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Utility.convertToStringRepresentation(current), ((TextView) dialog.findViewById(R.id.storage_current)).getText().toString());
        assertEquals(Utility.convertToStringRepresentation(min), ((TextView) dialog.findViewById(R.id.storage_min)).getText().toString());
        assertEquals(Utility.convertToStringRepresentation(max), ((TextView) dialog.findViewById(R.id.storage_max)).getText().toString());

        ((SeekBar) dialog.findViewById(R.id.slider)).setProgress(50);
        dialog.findViewById(R.id.Done).performClick();
        assertEquals(min + 50 * (max - min) / 100, manager.getLocalStorageCapacity());
        assertEquals(Utility.convertToStringRepresentation(manager.getLocalStorageCapacity()), settings.findPreference("preferences_max_space_on_device").getSummary());
    }
}
