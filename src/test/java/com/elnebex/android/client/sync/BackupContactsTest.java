/*
 * Checks contact backup: with contact permissions granted, a contact on the device and the
 * contacts switch on, the device's Contacts folder on the service must end up with exactly one
 * .contact file holding the name and number, and backupContactsTable with one row.
 */
package com.elnebex.android.client.sync;

import android.Manifest;
import android.app.Application;

import com.elnebex.android.client.DeviceProvider;

import org.junit.Test;
import org.robolectric.Shadows;


import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertTrue;

public class BackupContactsTest extends BackupBase {

    @Test
    public void contactsBecomeContactFiles() throws Exception {
        Shadows.shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceProvider.addContact(app, "Kari Nordmann", "+4791234567");
        SyncronizeActivity sync = openSync();
        toggle(sync, SyncType.CONTACTS);
        // Waiting for the count to reach one lets the next lines take entry 0 without racing the
        // backup.
        waitFor("the contact file", () -> service().files.list(devicePath() + "/Contacts").size() == 1);
        String file = new String(service().files.read(service().files.list(devicePath() + "/Contacts").get(0)), "UTF-8");
        assertTrue(file, file.contains("Kari Nordmann") && file.contains("+4791234567"));
        assertTrue(service().files.list(devicePath() + "/Contacts").get(0).endsWith(".contact"));
        waitFor("the row", () -> rows("backupContactsTable") == 1);
    }
}
