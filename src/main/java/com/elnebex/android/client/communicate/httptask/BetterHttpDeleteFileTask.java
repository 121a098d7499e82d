/*
 * Deletes an item on the server with one POST whose query flag picks the kind of delete. A backup
 * delete removes the file built from fileItemInfo and then its local database record. Otherwise an
 * uploadListItem in the trash is removed for good under its absPath, and any other item is moved
 * to the trash under its serverPath. The Boolean result reaches onResultReady(): true for a hard
 * delete, false for a soft delete, and null for a backup delete. Failures reach onFail() after the
 * base class's retries.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterHttpDeleteFileTask extends BetterHttpBaseTask<Boolean, Object> {

    public AbstractFileItemInfo fileItemInfo;
    public UploadListItem uploadListItem;
    public boolean isBackupDelete = true;

    // Backup delete: removes the file on the server and its local database record
    public BetterHttpDeleteFileTask(AbstractFileItemInfo fileItemInfo) {
        // The task takes no execution parameter, so parameterT is null.
        super(null);
        this.fileItemInfo = fileItemInfo;
        isBackupDelete = true;

    }

    public BetterHttpDeleteFileTask(UploadListItem uploadListItem, boolean isBackupDelete) {
        // Only uploadListItem is set here, so the isBackupDelete == false path is the one that can
        // use it.
        super(null);

        this.uploadListItem = uploadListItem;
        this.isBackupDelete = isBackupDelete;
    }

    @Override
    protected void handleResult(Boolean result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    @Override
    protected Boolean run(Object... requestHelper) throws Exception {
        if (isBackupDelete) {

            if (fileItemInfo instanceof MediaFileItemInfo) {
                // Media items get prepareDelete() before the request; other item types skip it.
                fileItemInfo.prepareDelete();
            }
            HttpPath httpPath =  HttpPath.buildPath(fileItemInfo);
            httpPath.addParam(new BasicNameValuePair("dl", "true"));
            HttpRequest request = makePostRequest(httpPath.constructURI().toString());
            JottaLog.ee("statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + request.code());
            // Runs after makePostRequest() has returned, so the local record is removed only once
            // the server accepted the delete. A thrown UpdateDbTaskFailedException is one the base
            // class retries.
            updateDBAndFinish();
            return null;
        }

        boolean isFolder = uploadListItem instanceof FolderInfo;
        // Mount points are treated as files and take the "rm"/"dl" flag, not the folder variant.
        isFolder = isFolder && !uploadListItem.type.equals(UploadListItem.ItemType.MOUNTPOINT);

        // Items already in the trash are removed for good, others are moved to the trash
        boolean isHardDelete = uploadListItem.isInTrash();

        if (isHardDelete) {

            HttpPath httpPath = new HttpPath(uploadListItem.absPath);
            // Example: a folder already in the trash posts rmDir=true to its absPath, and a file
            // posts rm=true.
            httpPath.addParam(new BasicNameValuePair(isFolder ? "rmDir" : "rm", "true"));

            HttpRequest request = makePostRequest(httpPath.constructURI().toString());
            JottaLog.ee("Hard-Delete statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + request.code());

            return true;
        } else {
            HttpPath httpPath = new HttpPath(uploadListItem.serverPath);
            // The soft delete addresses serverPath, not absPath, and uses dlDir or dl.
            httpPath.addParam(new BasicNameValuePair(isFolder ? "dlDir" : "dl", "true"));

            HttpRequest request = makePostRequest(httpPath.constructURI().toString());
            JottaLog.ee("Soft-Delete statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + request.code());
            return false;
        }
    }

    /**
     * Runs RemoveDbRecordTask synchronously through justDoIt(), so it completes within run().
     */
    private boolean updateDBAndFinish() throws UpdateDbTaskFailedException {
        return new RemoveDbRecordTask(this) {

            @Override
            protected void onUpdated() {

            }

            @Override
            protected void onUpdateFail(Exception e) {

            }
        }.justDoIt();
    }

    public abstract void onFail(Exception e);

    public abstract void onResultReady(Boolean result);


}
