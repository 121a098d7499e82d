package com.elnebex.android.client.backup.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.exception.IdGenerationException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds numeric composite ids from the Android providers so that changed items get new ids.
 */
public class MediaReader {


    /**
     * Query the android media information provider for all media files of the given type stored on
     * external or internal storage. Returns an array of composite ids built from each file's id and
     * modified date.
     *
     */
    public static Long[] queryAndroidContentResolverForMediaFiles(SyncType mediaType) {


        Uri contentUriExternal = null;
        Uri contentUriInternal = null;

        final String[] imageProjection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_ADDED
        };

        String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

        if (mediaType.equals(SyncType.AUDIO)) {
            contentUriExternal = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            contentUriInternal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        } else if (mediaType.equals(SyncType.VIDEO)) {
            contentUriExternal = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            contentUriInternal = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        } else if (mediaType.equals(SyncType.IMAGE)) {
            contentUriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            contentUriInternal = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }

        List<Long> list = new ArrayList<Long>();

        if (contentUriExternal != null) {
            // The same list is filled in place and returned, so both volumes end up in one list.
            list = getMediaContent(list, contentUriExternal, imageProjection, null, null, sortOrder);
        }

        if (contentUriInternal != null) {
            list = getMediaContent(list, contentUriInternal, imageProjection, null, null, sortOrder);
        }

        return list.toArray(new Long[list.size()]);
    }

    /*
     * Reusable private method for retrieving media files given the content uri.
     *
     * The date modified and date added information is retrieved from the media provider.
     * The modified date (in seconds) is appended to the file id to build the composite id;
     * when it is missing the date added or the current time is used instead.
     *
     */
    private static List<Long> getMediaContent(final List<Long> list, Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final long currentDateInSeconds = calendar.getTimeInMillis() / 1000;

        Cursor cursor = null;

        try {
            Context context = MyApplicationAbstract.getAppContext();
            final int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                cursor = MyApplicationAbstract.getAppContext().getContentResolver().
                        query(contentUri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(0);
                        if (Utility.isEmptyString(id)) {
                            // the composite id cannot be built without the file id
                            throw new IdGenerationException();
                        }
                        long modifiedDate = cursor.getLong(1);
                        long addedDate = cursor.getLong(2);

                        // More than 10 digits is read as milliseconds. For example, 1234567890123
                        // becomes 1234567890.
                        if (addedDate != 0 && String.valueOf(addedDate).length() > 10) {
                            addedDate = addedDate / 1000;        // milliseconds to seconds
                        }
                        if (modifiedDate != 0 && String.valueOf(modifiedDate).length() > 10) {
                            modifiedDate = modifiedDate / 1000;        // milliseconds to seconds
                        }
                        // After this block modifiedDate always has exactly 10 digits. A zero or
                        // short value, with no 10-digit added date, becomes the current time.
                        if (modifiedDate == 0 && addedDate != 0 && String.valueOf(addedDate).length() == 10) {
                            modifiedDate = addedDate;
                        } else if (String.valueOf(modifiedDate).length() != 10) {
                            // no usable date, fall back to the current time
                           modifiedDate = currentDateInSeconds;
                        }
                        // create the composite id field, where the "media id" is the first part and
                        // the date in seconds is the second part.
                        long bothparts = Long.parseLong(id + String.valueOf(modifiedDate));
                        list.add(bothparts);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Query the android ContactsContract Raw Contact information class for all non-deleted contacts
     * stored on the device.
     *
     * Each row holds a composite id in the first column and the contact id in the second.
     * The composite id is the concatenation of the contact id and the offset version number.
     *
     */

    public static long[][] queryAndroidContentResolverForContacts(int contactCount) {

        long[][] contactsFromProvider = null;

        final String[] KONTAKT_PROJECTION = new String[]{
                RawContacts._ID,
                RawContacts.VERSION,
        };
        // Rows flagged DELETED = 1 are only marked for removal and are excluded.
        final String RAW_CONTACT_SELECTION = ContactsContract.RawContacts.DELETED + " = ?";

        final Uri rawContactUri = RawContacts.CONTENT_URI;
        final  String[] selectionArgs = new String[]{"0"};
        contactsFromProvider = new long[contactCount][2];
        Cursor contactCursor = null;
        try {
            Context context = MyApplicationAbstract.getAppContext();
            final int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                contactCursor = MyApplicationAbstract.getAppContext().getContentResolver().query(rawContactUri, KONTAKT_PROJECTION,
                        RAW_CONTACT_SELECTION, selectionArgs, RawContacts._ID + " ASC");
                if (contactCursor == null || contactCursor.getCount() == 0) {
                    return contactsFromProvider;
                }
                if (contactCursor.moveToFirst()) {
                    int index = 0;
                    do {
                        long bothparts = 0;
                        int contactId = contactCursor.getInt(0);
                        // The offset makes the version part always start with a non-zero digit, so
                        // the BaseContactRecord constructor can split it back off by contactId
                        // length. For example, version 3 becomes 1000004.
                        long version = Long.parseLong(contactCursor.getString(1)) + 1000001;  // offset the version before appending it to the contact id
                        String combinedIdentifier = Integer.toString(contactId) + Long.toString(version);
                        // A combined length over 19 digits throws here and ends the loop, leaving
                        // the remaining rows zero.
                        bothparts = Long.parseLong(combinedIdentifier);

                        contactsFromProvider[index][0] = bothparts;
                        contactsFromProvider[index][1] = contactId;

                        index++;
                    } while (contactCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return contactsFromProvider;

    }

}
