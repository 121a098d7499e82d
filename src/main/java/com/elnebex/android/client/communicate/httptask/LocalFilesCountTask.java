/*
 * Counts, for one sync type, how many items exist on the device and how many rows the app's local
 * database holds for that type, and writes both counts and a description into the task's
 * SyncTaskInfo. doInBackground takes a lock per sync type, waiting up to 10 seconds, so only one
 * count for a given type runs at a time; if the wait times out, the info is left untouched. Device
 * counts come from MediaStore queries (external plus internal stores) or from the contacts
 * provider. Database counts use a static readable database that all instances share; open() opens
 * it lazily and closeStaticDB() closes it.
 */
package com.elnebex.android.client.communicate.httptask;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalFilesCountTask extends JottaAsyncTask<Void, Void, Void> {

    private static DBAdapter.DatabaseHelper DBHelper = new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());
    private static SQLiteDatabase db;

    protected SyncTaskInfo task;

    public static Map<SyncType, Lock> mLocks = new HashMap<>();

    /**
     * Creates one lock per sync type on first use; the method is synchronized so two callers
     * cannot each create and store a different lock for the same type.
     */
    private static synchronized Lock getLock(final SyncType syncType) {
        Lock l = mLocks.get(syncType);
        if (l == null) {
            l = new ReentrantLock();
            mLocks.put(syncType, l);
        }

        return l;
    }

    public LocalFilesCountTask(SyncTaskInfo item) {
        this.task = item;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JottaLog.d("doInBackground!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (!isCancelled()) {

            SyncType syncType = task.type;

            final Lock lock = getLock(syncType);
            boolean success = false;

            try {
                // tryLock returns false after 10 seconds without the lock, and the counting block
                // is skipped; an interrupt while waiting goes to the outer catch instead.
                success = lock.tryLock(10l, TimeUnit.SECONDS);
                JottaLog.e("<<!>> acquired lock>" + success);
                if (success) {
                    try {
                        // If either count throws, including IllegalStateException for an unhandled
                        // type, the error is logged and the task fields that were not yet assigned
                        // keep their previous values.
                        int totalNumberOfFilesOnPhone = countAllOnLocalDevice(syncType);
                        int totaluploadedFromPhone = getLocalDbCountOfType(syncType);

                        JottaLog.w("S" + syncType + "-----------------totalOnPhone->" + totalNumberOfFilesOnPhone);
                        JottaLog.w("S" + syncType + "-----------------totalUploaded->" + totaluploadedFromPhone);

                        task.totalNumberOfFiles = totalNumberOfFilesOnPhone;
                        task.filesUploaded.set(totaluploadedFromPhone);

                        // For example, a total of 120 with typeName "photos" gives the description
                        // "120 photos".
                        task.description = task.totalNumberOfFiles + " " + task.typeName;

                    } catch (Exception e) {
                        JottaLog.ex(e);
                    } finally {
                        // Runs only after tryLock succeeded and releases the lock even when
                        // counting throws, so the next task for this type is not blocked.
                        lock.unlock();
                    }
                }
            } catch (InterruptedException ie) {
                JottaLog.ex(ie);
            }


        }

        return null;
    }

    /**
     * Media types filter the type's table by a type column equal to the lowercased enum name, for
     * example IMAGE gives "image"; other types count every row of their table. The method returns
     * 0 if the database cannot be opened, the cursor is null or reading it fails.
     */
    public static int getLocalDbCountOfType(SyncType syncType) {

        String selection = null;
        String[] selectionArgs = null;

        if (syncType.isMediaType) {
            selection = "type=?";
            selectionArgs = new String[]{syncType.toString().toLowerCase()};
        }


        try {
            open();
        } catch (SQLException s) {
            JottaLog.ex(s);
            return 0;
        }

        int totalNumberOfPhoneUploads = 0;
        Cursor c = queryForTypeCount(syncType, selection, selectionArgs);
        if (c != null) {
            try {
                // The result of moveToFirst is not checked; if getInt then fails, the exception is
                // logged and the count stays 0.
                c.moveToFirst();
                totalNumberOfPhoneUploads = c.getInt(0);
            } catch (Exception e) {
                JottaLog.d(e.getMessage());
            } finally {
                c.close();
            }
        }
        return totalNumberOfPhoneUploads;

    }

    /**
     * Returns a single-row count(*) cursor that the caller must close; open() has to run first,
     * because db stays null until it does.
     */
    public static Cursor queryForTypeCount(SyncType mType, String selection, String[] selectionArgs) {
        String[] projection = new String[]{"count(*) AS count"};
        return db.query(mType.dbTableName, projection, selection, selectionArgs, null, null, null);
    }

    /**
     * Opens the database again when it was never opened or has been closed, so a call after
     * closeStaticDB gets a fresh handle.
     */
    public static void open() throws SQLException {
        if (db == null || !db.isOpen()) {
            db = DBHelper.getReadableDatabase();
        }
    }

    /**
     * Closes the database and the helper only while the database is open; each close has its own
     * try, so a failure in the first still lets the second run.
     */
    public static void closeStaticDB() {

        if (db != null && db.isOpen()) {
            try {
                db.close();
            } catch (Exception e) {
                JottaLog.ex(e);
            }
            try {
                DBHelper.close();
            } catch (Exception e) {
                JottaLog.ex(e);
            }
        }

    }

    /**
     * Returns 0 without querying when the type lacks permissions. Media types add the distinct
     * _data paths from the external and internal stores, for example 300 external plus 12 internal
     * images gives 312. Contacts counts raw contacts whose deleted flag is 0, and any other type
     * throws IllegalStateException.
     */
    public static int countAllOnLocalDevice(final SyncType type) {

        if (!type.hasPermissions()) {
            return 0;
        }

        int count = 0;
        if (type.equals(SyncType.AUDIO)) {

            String[] projection = {"count(distinct _data) AS count "};

            Uri externalContent = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri deviceContent = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

            count += countQueryContentUri(externalContent, projection, null, null);
            count += countQueryContentUri(deviceContent, projection, null, null);

        } else if (type.equals(SyncType.VIDEO)) {

            String[] projection = {"count(distinct _data) AS count "};

            Uri externalContent = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Uri deviceContent = android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI;

            count += countQueryContentUri(externalContent, projection, null, null);
            count += countQueryContentUri(deviceContent, projection, null, null);


        } else if (type.equals(SyncType.IMAGE)) {

            String[] projection = {"count(distinct _data) AS count "};

            Uri externalContent = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri deviceContent = android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;

            count += countQueryContentUri(externalContent, projection, null, null);
            count += countQueryContentUri(deviceContent, projection, null, null);

        } else if (type.equals(SyncType.CONTACTS)) {

            String where = ContactsContract.RawContacts.DELETED + " = ?";
            String[] selectionArgs = {"0"};

            Cursor c = null;
            try {

                // Contacts also need the READ_CONTACTS runtime permission; without it the count
                // stays 0.
                if ( ContextCompat.checkSelfPermission(MyApplicationAbstract.getAppContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    c = MyApplicationAbstract.getAppContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, where, selectionArgs, null);
                    // When moveToFirst is false the cursor is empty and nothing is added;
                    // otherwise getCount supplies the number of matching raw contacts.
                    if (c != null && c.moveToFirst()) {
                        count += c.getCount();
                    }
                }

            } catch (Exception e) {
                JottaLog.ex(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }


        } else {
            JottaLog.w("Missing sync type");
            throw new IllegalStateException("Missing sync type");
        }

        return count;
    }


    /**
     * Reads the first column of the first row of one aggregate query; a null or empty cursor, or
     * any exception, yields 0, so a store that fails adds nothing to the sum.
     */
    private static int countQueryContentUri(Uri contentUri, String[] projection, String where, String[] selectionArgs) {
        Cursor avOnPhoneCursor = null;
        int count = 0;
        try {
            avOnPhoneCursor = MyApplicationAbstract.getAppContext().getContentResolver().query(contentUri, projection, where, selectionArgs, null);
            if (avOnPhoneCursor != null && avOnPhoneCursor.moveToFirst()) {
                count += avOnPhoneCursor.getInt(0);
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (avOnPhoneCursor != null) {
                avOnPhoneCursor.close();
            }
        }

        return count;

    }

}
