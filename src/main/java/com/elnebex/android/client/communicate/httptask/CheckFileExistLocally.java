/*
 * Checks in the background whether an item's file exists at its local path with exactly the
 * recorded size. The answer goes to onResultReady(), or a thrown error goes to onFail(), on the UI
 * thread.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.io.File;

public abstract class CheckFileExistLocally extends JottaAsyncTask<Void, Void, Boolean> {

    protected AbstractFileItemInfo fileInfo;
    protected Exception exception = null;


    protected CheckFileExistLocally(AbstractFileItemInfo f) {
        this.fileInfo = f;
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        // True if the file exists locally with the expected size
        try {
            File f = new File(fileInfo.getLocalPathOfItem());

            boolean fileExistsLocally = f.exists();
            boolean saveUpload = false;

            if (fileExistsLocally) {

                // Example: a 1,024-byte file with fileSize 1024 gives true, a 1,000-byte file
                // gives false, and a missing file gives false without reading its length.
                saveUpload = f.length() == fileInfo.fileSize;
            }

            return saveUpload;
        } catch (Exception e) {
            exception = e;
            // null is returned together with the stored exception, so onPostExecute() routes to
            // onFail() and the null never reaches onResultReady().
            return null;
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {

        Exception e = exception;
        if (e == null) {
            onResultReady(result);
        } else {
            onFail(e);
        }
    }


    public abstract void onResultReady(Boolean medias);


    public abstract void onFail(Exception ex);
}
