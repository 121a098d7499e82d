/*
 * Restores an item from the trash with one POST, choosing between a folder restore and a
 * single-item restore. Items whose serverPath is not in the trash make no request and yield false.
 * A sent restore yields true through onResultReady(). Errors go to onFail() after the base class's
 * retries.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.kevinsawicki.HttpRequest;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.ActionDialogBuilder;
import com.elnebex.android.client.utility.HttpPath;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterHttpRestoreFileTask extends BetterHttpBaseTask<Boolean, Object> {

    public UploadListItem uploadListItem;


    public BetterHttpRestoreFileTask(UploadListItem uploadListItem) {
        super(null);
        this.uploadListItem = uploadListItem;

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


        // The trash test uses serverPath, while the request below targets absPath.
        final boolean isHardRestore = ActionDialogBuilder.isInTrash(uploadListItem.serverPath);
        final String httpParam ;

        if (isHardRestore) {

            HttpPath httpPath = new HttpPath(uploadListItem.absPath);

            // A path with four segments is a top-level item in the trash
            boolean isTopLevelDeletedFolder = (httpPath.getPath().split("/").length == 4);

            boolean isFolder = uploadListItem instanceof FolderInfo;
            isFolder = isFolder && !isTopLevelDeletedFolder; // if the this folder is deleted at top level, use normal file restore

            // Example: a nested folder posts rsDir=true. A top-level trashed folder, or any file,
            // posts rs=true.
            httpParam = isFolder ? "rsDir" : "rs";
            httpPath.addParam(new BasicNameValuePair(httpParam, "true"));

            HttpRequest request = makePostRequest(httpPath.constructURI().toString());
            JottaLog.ee("Restore statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + request.code());

            return true;
        } else {
            // No request is sent, so this path can neither fail nor be retried.
            return false;
        }

    }

    public abstract void onFail(Exception e);

    public abstract void onResultReady(Boolean result);
}
