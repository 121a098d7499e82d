/*
 * Confirms and then deletes one browser item on the server. Constructing it shows a non-cancelable
 * confirmation dialog at once. OK starts a BetterHttpDeleteFileTask; a result shows a toast saying
 * whether the item was deleted or moved to trash and reloads the browser, while a failure logs and
 * shows an alert. Nothing else needs calling after construction.
 */
package com.elnebex.android.client.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterHttpDeleteFileTask;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.StringUtil;

/**
 * FileBrowserDeleteDialog.java
 * <p/>
 * Show dialog for delete a folder/file and delete it on server
 */
public class FileBrowserDeleteDialog {
    private final Context context;
    private final FileBrowserFragment fileBrowser;

    /**
     * context must be an Activity because onFail casts it; the caller need not keep this instance,
     * since the dialog and task hold what they need.
     */
    public FileBrowserDeleteDialog(Context context, UploadListItem uploadItem, FileBrowserFragment fileBrowser) {
        this.context = context;
        this.fileBrowser = fileBrowser;

        showDeleteFileDialog(uploadItem);
    }

    /**
     * Show delete dialog
     */
    private void showDeleteFileDialog(final UploadListItem fileInfo) {
        // Not cancelable, so Back or an outside tap don't dismiss it; the cancel button's null
        // listener just closes it.
        new AlertDialog.Builder(context).setTitle(StringUtil.getString(R.string.soft_delete_file_dialog_title))
                .setMessage(StringUtil.getString(R.string.soft_delete_file_dialog_msg)).setCancelable(false)
                .setNegativeButton(StringUtil.getString(R.string.cancel_button), null)
                .setPositiveButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFileOnServer(fileInfo);
                    }
                }).show();
    }

    public interface OnDeleteFileListener {
        void onDeleteFile(UploadListItem uploadItem);
    }

    /**
     * Delete the file on server and reload the file browser
     */
    private void deleteFileOnServer(final UploadListItem fileInfo) {
        new BetterHttpDeleteFileTask(fileInfo, false) {

            @Override
            public void onResultReady(Boolean result) {
                // FolderInfo items are named as folders in the message; everything else as files.
                String name = fileInfo instanceof FolderInfo ? StringUtil.getString(R.string.folder) : StringUtil.getString(R.string.file);

                if (result) { //deleted
                    Toast.makeText(context, name + " " + StringUtil.getString(R.string.was_hard_deleted), Toast.LENGTH_LONG).show();
                } else { //soft deleted (moved to trash)
                    Toast.makeText(context, name + " " + StringUtil.getString(R.string.was_soft_deleted), Toast.LENGTH_LONG).show();
                }

                fileBrowser.reload();
            }

            @Override
            public void onFail(final Exception e) {
                JottaLog.ex(e);

                // Skips the alert while the activity is finishing, since a dialog can't be shown
                // on a closing window; the browser is not reloaded after a failure.
                if (!((Activity) context).isFinishing()) {
                    new AlertDialog.Builder(context).setTitle(StringUtil.getString(R.string.alert_title)).setMessage(R.string.something_wrong)
                            .setNegativeButton(R.string.alert_close_button, null).show();
                }
            }
        }.execute();
    }
}
