// Stand-in for the phone's own media store and contacts provider, which Robolectric does not
// have: it answers, from an in-memory SQLite database, the MediaStore and ContactsContract URIs
// the app queries, inserts into and observes (images, video, audio on the external and internal
// volume; raw contacts, their data rows and groups). Tests and the start put photos and contacts
// here as the phone's camera and contacts app would.
package com.elnebex.android.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DeviceProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    /**
     * Registers the provider for the media store and contacts authorities.
     */
    public static void install() {
        DeviceProvider provider = org.robolectric.Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
    }

    /**
     * A photo taken with the camera: the file under DCIM/Camera and its media store row.
     */
    public static File addPhoto(Context context, String name, byte[] content) throws IOException {
        return addMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/" + name, content);
    }

    /**
     * A media file on the SD card (path below it) and its row in the collection.
     */
    public static File addMedia(Context context, Uri collection, String path, byte[] content) throws IOException {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, content.length);
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        context.getContentResolver().insert(collection, values);
        return file;
    }

    /**
     * A contact saved in the contacts app, with one phone number.
     */
    public static void addContact(Context context, String name, String number) {
        Uri raw = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT, _data TEXT,"
                        + " _size INTEGER, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " account_type TEXT, account_name TEXT, version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.display_name AS display_name"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_visible INTEGER,"
                        + " account_type TEXT, account_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table (or view) and the rows of it that a URI names.
     */
    private String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (uri.getAuthority().equals(MediaStore.AUTHORITY)) {
            // Only the volume and kind segments are read, so an item URI ending in a row id stands
            // for its whole collection here. The real media store answers such a URI with just
            // that row.
            return new String[]{"media", "volume = '" + path.get(0) + "' AND kind = '" + path.get(1) + "'"};
        }
        switch (path.get(0)) {
            case "raw_contacts":
                return new String[]{"raw_contacts", null};
            case "groups":
                return new String[]{"groups", null};
            default:
                if (path.size() > 1 && path.get(1).equals("phones")) {
                    return new String[]{"data_view", "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"};
                }
                if (path.size() > 1 && path.get(1).equals("emails")) {
                    return new String[]{"data_view", "mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"};
                }
                return new String[]{"data_view", null};
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(target[0]);
        if (target[1] != null) {
            query.appendWhere(target[1]);
        }
        Cursor cursor = query.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] target = target(uri);
        ContentValues row = new ContentValues(values);
        long id;
        if (target[0].equals("media")) {
            row.put("volume", uri.getPathSegments().get(0));
            row.put("kind", uri.getPathSegments().get(1));
            id = db.insert("media", null, row);
        } else if (target[0].equals("data_view")) {
            id = db.insert("data", null, row);
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[]{values.getAsString("data1"), values.getAsLong("raw_contact_id")});
            }
        } else {
            id = db.insert(target[0], "_id", row);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The collection filter from target is not applied here. Deleting through the images URI
        // can therefore remove video or audio rows as well. Raw contacts are removed outright,
        // while the real contacts provider only marks them deleted for ordinary callers.
        int deleted = helper.getWritableDatabase().delete(target(uri)[0].replace("data_view", "data"), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As in delete, the volume and kind filter is skipped, so an update through one media
        // collection's URI can change rows of the other collections too.
        int updated = helper.getWritableDatabase().update(target(uri)[0].replace("data_view", "data"), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, while the real media and contacts providers report the MIME
        // type of the collection or item.
        return null;
    }
}
