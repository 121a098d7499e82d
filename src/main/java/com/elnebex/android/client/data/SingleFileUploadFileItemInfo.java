/*
 * A file queued for upload under the UPLOADS sync type, keyed by its local path and paired with a
 * server base path. The local path serves as the file path, the database lookup value and the
 * equality key. makeDBContentValues turns the path and base path into a row marked as not
 * uploaded.
 */
package com.elnebex.android.client.data;

import android.content.ContentValues;

import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;

import java.io.File;

public class SingleFileUploadFileItemInfo extends AbstractFileItemInfo {

    private String uploadBasePath;

    /**
     * Leaves syncType, localPath and uploadBasePath null.
     */
    public SingleFileUploadFileItemInfo() {
    }

    public SingleFileUploadFileItemInfo(String path, String basePath) {
        super();
        this.syncType = SyncType.UPLOADS;
        uploadBasePath = basePath;
        localPath = path;
    }

    public String getUploadBasePath() {
        return uploadBasePath;
    }

    public void setUploadBasePath(String uploadBasePath) {
        this.uploadBasePath = uploadBasePath;
    }

    /**
     * Works like the base version but first logs the local path.
     */
    @Override
    public File makeFile() throws Exception {
        this.isTempFile = false;
        JottaLog.eee("localPath uri>" + localPath);
        return new File(localPath);
    }

    @Override
    public String getFilePath() {
        return localPath;
    }

    /**
     * String.valueOf turns a null localPath into the text "null", not into null.
     */
    @Override
    public String getDbLookupValue() {
        return String.valueOf(localPath);
    }

    @Override
    public ContentValues makeDBContentValues() {
        ContentValues values = new ContentValues();
        values.put(DBAdapter.KEY_FILE_URI, localPath);
        values.put(DBAdapter.KEY_SERVER_UPLOAD_BASE_PATH, uploadBasePath);
        values.put(DBAdapter.KEY_IS_UPLOADED, false);
        return values;
    }

    /**
     * Two items are equal only when they are of the exact same class and their localPath values
     * are equal or both null. uploadBasePath is ignored, so the same file queued with two base
     * paths counts as one, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SingleFileUploadFileItemInfo that = (SingleFileUploadFileItemInfo) o;

        return !(localPath != null ? !localPath.equals(that.localPath) : that.localPath != null);

    }

    @Override
    public int hashCode() {
        return localPath != null ? localPath.hashCode() : 0;
    }

    @Override
    public void prepareDelete() throws Exception {

    }


}
