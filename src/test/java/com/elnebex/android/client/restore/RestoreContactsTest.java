/*
 * One backed-up contact file, written as JSON under Contacts, is restored, and then the phone's
 * contacts provider is queried for the name, the number and the custom labels of its phone and
 * e-mail entries.
 */
package com.elnebex.android.client.restore;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.elnebex.android.client.sync.SyncType;

import org.junit.Test;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;

public class RestoreContactsTest extends RestoreBase {

    /**
     * A backed-up .contact file becomes a contact in the phone's contacts, custom labels included.
     */
    @Test
    public void restoreContacts() throws Exception {
        // Type 0 is the custom type in the contacts provider, the one that carries a free-text
        // label, and both labels must come back as given.
        backedUp("Contacts/7.contact", ("{\"contactId\":7,\"name\":\"Kari Nordmann\",\"numbers\":[{\"phoneNumber\":\"+4791234567\",\"type\":0,\"label\":\"Cabin\"}],"
                + "\"emails\":[{\"address\":\"kari@example.no\",\"type\":0,\"label\":\"Club\"}]}").getBytes("UTF-8"));
        RestoreActivity restore = openRestore();
        tick(restore, SyncType.CONTACTS);
        restore(restore);
        waitForRestoreCompleted();
        try (Cursor phones = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.LABEL}, null, null, null)) {
            // Only the first row is checked, so the provider is expected to hold just this
            // contact; the result of moveToFirst is not tested, and reading from an empty cursor
            // would fail.
            phones.moveToFirst();
            assertEquals("Kari Nordmann", phones.getString(0));
            assertEquals("+4791234567", phones.getString(1));
            assertEquals("Cabin", phones.getString(2));
        }
        try (Cursor emails = app.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.LABEL}, null, null, null)) {
            // As with phones, the first e-mail row must be the restored one.
            emails.moveToFirst();
            assertEquals("Club", emails.getString(0));
        }
    }
}
