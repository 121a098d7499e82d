/*
 * Represents one contact version as a backup item: it derives the version from a composite id,
 * supplies its database row values and lookup key, and writes the contact as a JSON temp file for
 * upload. makeFile calls makeContactObject, which reads the raw contact row and its phone, email
 * and address data from the contacts provider. The resulting JsonSerializeableContact is
 * serialized with Gson into the sync temp directory. Records compare equal only when their
 * compositeId matches.
 */
package com.elnebex.android.client.backup.contacts.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.google.gson.Gson;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.contacts.ContactsReaderWriter;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class BaseContactRecord extends AbstractFileItemInfo {

    /*
     * The contactId field is the unique id of the contact on the device.
     * The version field is the version number of the contact's data record on the device.
     * The compositeId field is a concatenation of the contactId and version fields.
     */

    public int genId;
    public long lastUpdated;
    public long uploaded;

    public long compositeId;
    public long contactId;   // android's contact id. Unique for each contact

    public String version;

    /**
     * Leaves compositeId, contactId, version and syncType at their defaults.
     */
    public BaseContactRecord() {
    }

    public BaseContactRecord(long compositeId, long contactId) {
        this.contactId = contactId;
        this.compositeId = compositeId;

        String contactIdString = String.valueOf(contactId);
        String compositeIdString = String.valueOf(compositeId);

        // The version is whatever digits follow the contactId prefix, e.g. contactId 42 and
        // compositeId 421000005 give version "1000005". compositeId must have at least as many
        // digits as contactId, or substring throws.
        this.version = compositeIdString.substring(contactIdString.length());

        // Only this constructor sets syncType; the no-arg constructor leaves it unset.
        syncType = SyncType.CONTACTS;
    }

    /**
     * Also stores the name in localPath. The name uses contactId alone, so every version of one
     * contact maps to the same file name, e.g. "42.contact".
     */
    public String getFilePath() {
        localPath = contactId + ".contact";
        return localPath;
    }

    /**
     * The compositeId is the key, so each version of a contact gets its own database row.
     */
    public String getDbLookupValue() {
        return String.valueOf(compositeId);
    }

    public ContentValues makeDBContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DBAdapter.KEY_ROWID, compositeId);
        cv.put(DBAdapter.CONTACTS_KEY_CONTACTID, contactId);
        cv.put(DBAdapter.CONTACTS_KEY_VERSION, version);

        return cv;
    }


    @Override
    public void prepareDelete() throws Exception {

    }

    /**
     * Creates the upload file fresh each time from the provider's current data rather than from
     * any stored copy.
     */
    @Override
    public File makeFile() throws Exception {

        this.isTempFile = true;

        // getTimeInMillis is epoch milliseconds whatever the zone, so the UTC zone does not change
        // the stored dates.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        addedDate = calendar.getTimeInMillis();
        modifiedDate = addedDate;

        JsonSerializeableContact contact = makeContactObject(this.contactId);
        if (contact == null) {
            // A raw contact that is missing or unreadable stops the upload here, before any file
            // is written.
            throw new PreProcessUploadException();
        }
        Gson gson = new Gson();

        File tempFile = new File(SyncConstants.getTempDir(), this.getFilePath());
        // tempFilePath and isTempFile are set before writing, so they are already set if the write
        // fails.
        this.tempFilePath = tempFile.getAbsolutePath();
        tempFile.deleteOnExit();

        FileWriter fileWriter = new FileWriter(tempFile);
        BufferedWriter bWriter = new BufferedWriter(fileWriter);
        try {
            String json = gson.toJson(contact);
            bWriter.write(json);
        } finally {
            // Closing the BufferedWriter also closes the FileWriter; a write failure still
            // propagates after the close.
            bWriter.close();
        }

        return tempFile;

    }

    /**
     *  select all contact fields for the specified contactId.
     *
     */
    public JsonSerializeableContact makeContactObject(long contactId) {

        // Column order fixes the cursor indexes 0 to 4 read below.
        final String[] KONTAKT_PROJECTION = new String[]{
                RawContacts._ID,
                RawContacts.DISPLAY_NAME_PRIMARY,
                RawContacts.ACCOUNT_TYPE,
                RawContacts.ACCOUNT_NAME,
                RawContacts.VERSION
        };
        // Matches on the raw contact _ID, so contactId here is a raw contact id and at most one
        // row comes back.
        final String RAW_CONTACT_SELECTION = ContactsContract.RawContacts._ID + " = ?";
        final Context context = MyApplicationAbstract.getAppContext();
        Cursor contactCursor = null;
        final  String[] selectionArgs = new String[]{Long.toString(contactId)};
        final Uri rawContactUri = RawContacts.CONTENT_URI;
        JsonSerializeableContact contact;

        try {
            contactCursor = context.getContentResolver().query(rawContactUri, KONTAKT_PROJECTION,
                    RAW_CONTACT_SELECTION, selectionArgs, RawContacts._ID + " ASC");
            if (contactCursor == null || ! contactCursor.moveToFirst()) {
                // A null result tells makeFile to throw PreProcessUploadException.
                return null;
            }
            contact = new JsonSerializeableContact();

            contact.contactId = contactCursor.getInt(0);
            contact.name = contactCursor.getString(1);
            contact.accountType = contactCursor.getString(2);
            contact.accountName = contactCursor.getString(3);

            // Each list is loaded with the row's own _ID, the same id used in the selection.
            contact.numbers = ContactsReaderWriter.getPhoneNumbersForContact(contactCursor.getInt(0));
            contact.emails = ContactsReaderWriter.getEmailsForContact(contactCursor.getInt(0));
            contact.addresses = ContactsReaderWriter.getAddressesForContact(contactCursor.getInt(0));
            // This is the provider's current VERSION value, which can differ from the version
            // string this record derived from compositeId.
            contact.version = contactCursor.getString(4);

        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return contact;
    }

    @Override
    public String toString() {
        return "BaseContactRecord{" +
                "compositeId=" + compositeId +
                ", contactId=" + contactId +
                ", version='" + version + '\'' +
                '}';
    }

    /**
     * Only compositeId counts, so two versions of the same contact are unequal, and the getClass
     * check keeps a Contact from equalling a BaseContactRecord.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BaseContactRecord that = (BaseContactRecord) o;

        return this.compositeId == that.compositeId;
    }

    @Override
    public int hashCode() {
        // The same folding as Long.hashCode, consistent with equals on compositeId.
        return (int) (compositeId ^ (compositeId >>> 32));
    }

}
