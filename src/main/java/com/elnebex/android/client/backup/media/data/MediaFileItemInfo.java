/*
 * Represents one media store entry (audio, video or image) as a backup file item, keyed by a
 * composite number that joins the media store row id with a ten-digit timestamp in seconds. The
 * two-argument constructor splits that number. makeFile then fills the path, dates and size from
 * the content resolver, trying the external media collection before the internal one.
 * prepareDelete instead reads the stored path from the local backup table. makeDBContentValues
 * turns the fields back into a row for that table, and within this class localPath is only filled
 * by those two lookups. Equality and hashing use only the composite id.
 */
package com.elnebex.android.client.backup.media.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.MediaStore;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.exception.PrepareDeleteException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;

import java.io.File;

public class MediaFileItemInfo extends AbstractFileItemInfo {
    /**
     * Decimal digits are the media store row id followed by exactly ten digits of modification
     * time in seconds; it is the local table's row id and the sole identity in equals and
     * hashCode.
     */
    public long compositeId;
    /**
     * Media store row id as text, the part of compositeId before its last ten digits; queryUri
     * uses it as its selection argument.
     */
    public String _id;

    /**
     * Leaves every field unset; callers must fill them before use.
     */
    public MediaFileItemInfo() {}

    public MediaFileItemInfo(final SyncType syncType, final Long compositeId) {
        this.syncType = syncType;
        this.compositeId = compositeId;
        String compid = compositeId.toString();
        // Example: compositeId 421234567890 gives _id "42" and modifiedDate 1234567890 * 1000 =
        // 1234567890000 ms. Exactly ten digits gives an empty _id, fewer throws
        // StringIndexOutOfBoundsException, and a null compositeId throws NullPointerException.
        this._id = compid.substring(0, compid.length() - 10);
        this.modifiedDate = Long.parseLong(compid.substring(compid.length() - 10)) * 1000;
    }

    @Override
    public File makeFile() throws Exception {
        isTempFile = false;
        // If neither collection has the row, localPath keeps its earlier value; a null there makes
        // new File throw NullPointerException.
        getContentResolverData();
        JottaLog.eee("localPath>"+localPath);
        return new File(localPath);
    }

    @Override
    public void prepareDelete() throws Exception {
        // Uses the path recorded in the local backup table, not the media store; if no row is
        // found or the database can't be opened, a still-null path aborts with
        // PrepareDeleteException.
        getLocalDbData();
        if (localPath == null) throw new PrepareDeleteException();
    }


    @Override
    public String getFilePath() {
        return localPath;
    }

    @Override
    public String getDbLookupValue() {
        // Matches the KEY_ROWID value written by makeDBContentValues, so lookups find this item's
        // row.
        return String.valueOf(compositeId);
    }

    @Override
    public ContentValues makeDBContentValues() {
        ContentValues values = new ContentValues();
        values.put(DBAdapter.KEY_ROWID, compositeId);
        values.put(DBAdapter.KEY_MODIFIED_DATE, modifiedDate);
        values.put(DBAdapter.MEDIA_FILES_KEY_CRID, _id);
        values.put(DBAdapter.KEY_FILE_TYPE, syncType.getShortName());
        values.put(DBAdapter.KEY_FILE_PATH, localPath);
        return values;
    }

    public void getContentResolverData() {
        Uri externalUri = null;
        Uri internalUri = null;

        // For any other sync type both URIs stay null and are passed on as they are.
        if (syncType.equals(SyncType.AUDIO)) {
            externalUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            internalUri = android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        } else if (syncType.equals(SyncType.VIDEO)) {
            externalUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            internalUri = android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        } else if (syncType.equals(SyncType.IMAGE)) {
            externalUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            internalUri = android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }

        // The internal collection is queried only when the external one yields no row.
        if (!queryUri(externalUri)) {
            queryUri(internalUri);
        }

    }

    /**
     * Returns true and copies path, dates and size from the first matching row; returns false on a
     * null cursor or no row, leaving the fields untouched.
     */
    private boolean queryUri(Uri uri) {
        String[] projection = new String[]{MediaStore.MediaColumns.DATA,MediaStore.MediaColumns.DATE_ADDED,MediaStore.MediaColumns.DATE_MODIFIED,MediaStore.MediaColumns.SIZE};
        String selection = "_id = ?";
        String selectionArgs[] = {_id};

        String sortOrder = "date_modified DESC";

        Cursor cursor = null;
        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver()
                    .query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {

                localPath = cursor.getString(0);
                // Media store times are in seconds; multiplying by 1000 gives the milliseconds
                // used elsewhere.
                addedDate = cursor.getLong(1) * 1000;
                // A zero modified time falls back to the added time: DATE_ADDED 100 and
                // DATE_MODIFIED 0 give 100000 for both.
                modifiedDate = cursor.getLong(2)!=0?cursor.getLong(2) * 1000:addedDate;
                fileSize = cursor.getLong(3);
                // Closing here and nulling the reference keeps the finally block from closing the
                // cursor a second time.
                if (cursor!=null) {
                    cursor.close();
                    cursor = null;
                }
                return true;
            }
        } finally {
            // Closes the cursor when no row matched or the query threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Opens the shared database through UpdateDbTask; on an open failure it only logs and returns.
     * Query errors are also logged, not thrown, so callers see only whether localPath changed.
     */
    public void getLocalDbData() {
        try {
            UpdateDbTask.open();
        } catch (SQLException e) {
            JottaLog.ex(e);
            return;
        }
        Cursor query = null;
        try {
            String[] projection = new String[]{DBAdapter.KEY_FILE_PATH};
            String selection = "_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(compositeId)};
            String sortOrder = "_id ASC";
            query = UpdateDbTask.db.query(DBAdapter.DATABASE_BACKUP_MEDIAFILES_TABLE, projection,
                    selection, selectionArgs, null, null, sortOrder);
            if (query != null && query.moveToFirst()) {
                // If several rows match, the last one in _id order sets localPath.
                do {
                    localPath = query.getString(query.getColumnIndex(DBAdapter.KEY_FILE_PATH));
                } while (query.moveToNext());
                query.close();
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaFileItemInfo that = (MediaFileItemInfo) o;
        // Two items with the same media row id but different timestamps are unequal, because the
        // timestamp is part of compositeId.
        return compositeId == that.compositeId;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, consistent with equals comparing only
        // compositeId.
        return (int) (compositeId ^ (compositeId >>> 32));
    }

    @Override
    public String toString() {
        return "MediaFileItemInfo{" +
                "compositeId=" + compositeId +
                ", _id='" + _id + '\'' +
                '}';
    }
}
