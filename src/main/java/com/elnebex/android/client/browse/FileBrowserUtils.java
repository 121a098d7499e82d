/*
 * Static helpers that run the browser's file actions as background tasks and report the outcome
 * through dialogs and toasts: downloading, sharing links and restoring from trash. downloadFile
 * first checks whether the item already exists locally. If it does, the file is opened or the user
 * is told it is already there; otherwise free space and then write permission are checked before
 * downloadFileFromServer fetches it to the item's localPath. When permission is not yet granted, a
 * Parcelable PermissionsCallback with the item and the open flag is queued on MainActivity. The
 * share and download tasks dismiss their progress dialog before reporting success or failure.
 */
package com.elnebex.android.client.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterHttpRestoreFileTask;
import com.elnebex.android.client.communicate.httptask.CheckFileExistLocally;
import com.elnebex.android.client.communicate.httptask.MakeShareLinkTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.file.OpenFileWithApps;
import com.elnebex.android.client.file.SendShareLinkFileManipulation;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.PermissionUtils;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class FileBrowserUtils {

    /**
     * Same flow as downloadFile, but a file that is already present only triggers an "already
     * exists" notice instead of being opened.
     */
    public static void downloadFileOnly(Activity ctx, AbstractFileItemInfo fileItem) {
        downloadFile(ctx, fileItem, false);
    }

    public static void downloadFile(final Activity ctx, final AbstractFileItemInfo abstractFileItemInfo, final boolean openAfterDownload) {
        // CheckFileExistLocally exposes the item it was built with as fileInfo, and the callbacks
        // below use that field rather than the parameter.
        new CheckFileExistLocally(abstractFileItemInfo) {
            @Override
            public void onResultReady(Boolean result) {
                if (!result) {
                    //Check free space
                    if (fileInfo.fileSize > (SettingManager.getInstance().getLocalFreeSpace())) {
                        // fileSize is compared directly with the free-space figure from
                        // SettingManager; for example, a size of 500 against 400 free opens the
                        // dialog, while 300 goes on to the permission check.
                        showNotEnoughFreeSpaceDialog(ctx, fileInfo, openAfterDownload);
                    } else {
                        // On a false return nothing is downloaded here; a MainActivity gets the
                        // item and flag queued as a PermissionsCallback, and any other activity
                        // gets no follow-up.
                        if(PermissionUtils.requestWriteExternalStoragePermission(ctx)) {
                            downloadFileFromServer(ctx, fileInfo, openAfterDownload);
                        } else {
                            if (ctx instanceof MainActivity) {
                                ((MainActivity) ctx).addNewPermissionsCallbackTask(new PermissionsCallback(fileInfo, openAfterDownload));
                            }
                        }
                    }
                } else {
                    //If has down load file
                    if (openAfterDownload) {
                        // getLocalPathOfItemIgnoreStorageError supplies the local path that the
                        // file is opened from.
                        new OpenFileWithApps(ctx, fileInfo, fileInfo.getLocalPathOfItemIgnoreStorageError()).doAction();
                    } else {
                        Utility.getAlertDialog(ctx, StringUtil.getString(R.string.file_already_exists)).show();
                    }
                }
            }

            @Override
            public void onFail(Exception exception) {
                JottaLog.ex(exception);
                Utility.getAlertDialog(ctx, StringUtil.getString(R.string.something_wrong)).show();
            }
        }.execute((Void) null);
    }

    public static void showNotEnoughFreeSpaceDialog(final Activity ctx,
                                                    final AbstractFileItemInfo itemInfo,
                                                    final boolean openAfterDownload) {
        // Cancel just closes the dialog; the positive button starts the same download without
        // checking the space again.
        AlertDialog lowSpaceDialog = new AlertDialog.Builder(ctx)
                .setTitle(StringUtil.getString(R.string.not_enough_free_space_dialog_header))
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.auto_delete_free_space_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadFileFromServer(ctx, itemInfo, openAfterDownload);
                    }
                }).create();
        Utility.showDialogSafe(lowSpaceDialog);
    }

    /**
     * Downloads to fileInfo.localPath with fileSize as the expected size, and shows a progress
     * dialog from onPreExecute until a callback dismisses it.
     */
    public static void downloadFileFromServer(final Activity ctx,
                                       final AbstractFileItemInfo fileInfo,
                                       final boolean openAfterDownload){
        String path = fileInfo.localPath;
        long size = fileInfo.fileSize;
        new BetterDownloadFileTask(path, size) {
            @Override
            protected String onProcessResultFile(String filePath) throws PostProcessResultException {
                // The downloaded file needs no further processing, so its path is passed through
                // unchanged.
                return filePath;
            }

            @Override
            protected void onPreExecute() {
                JottaProgressDialog.show(ctx);
            }

            @Override
            public void onResultReady(String path) {
                JottaProgressDialog.dismissDialog();
                // Registers the new file with the media scanner first, then either opens it or
                // formats its local path into the download_successfully message.
                MyApplicationAbstract.scanExternalMediaUri(ctx, fileInfo.getLocalPathOfItemIgnoreStorageError(), null);
                if(openAfterDownload) {
                    new OpenFileWithApps(ctx, fileInfo, fileInfo.getLocalPathOfItemIgnoreStorageError()).doAction();
                } else {
                    String message = String.format(StringUtil.getString(R.string.download_successfully), fileInfo.getLocalPathOfItemIgnoreStorageError());
                    Utility.getAlertDialog(ctx, message).show();
                }
            }

            @Override
            public void onFail(Exception e1) {
                JottaProgressDialog.dismissDialog();
                JottaLog.ex(e1);
                // The failure is logged twice: once with the whole exception and once as just its
                // message under this class's tag.
                Log.d(FileBrowserUtils.class.getSimpleName(), "onFail: " + e1.getMessage());
                Utility.getAlertDialog(ctx, StringUtil.getString(R.string.download_failed)).show();
            }
        }.execute();
    }

    public static void makeShareLinkFromFile(final Context ctx, final AbstractFileItemInfo fileItemInfo) {
        new MakeShareLinkTask(fileItemInfo) {
            @Override
            protected void onPreExecute() {
                JottaProgressDialog.show(ctx);
            }

            @Override
            public void onResultReady(String shareLink) {
                JottaProgressDialog.dismissDialog();
                // The new link is handed to SendShareLinkFileManipulation, which sends it on from
                // the given context.
                new SendShareLinkFileManipulation(ctx, shareLink).doAction();
            }

            @Override
            public void onFail(Exception exception) {
                JottaProgressDialog.dismissDialog();
                JottaLog.ex(exception);
                Utility.getAlertDialog(ctx, StringUtil.getString(R.string.shareing_failed)).show();
            }
        }.execute();
    }

    /**
     * No progress dialog is shown here; on success the toast wording depends on whether the item
     * is a FolderInfo, and then fileBrowser reloads its listing.
     */
    public static void restoreFromTrash(final Context ctx, final UploadListItem fileInfo, final FileBrowserFragment fileBrowser) {
        new BetterHttpRestoreFileTask(fileInfo) {
            @Override
            public void onResultReady(Boolean aBoolean) {
                String placeholder = fileInfo instanceof FolderInfo
                        ? StringUtil.getString(R.string.folder_was_restored_toast_msg)
                        : StringUtil.getString(R.string.file_was_restored_toast_msg);
                Toast.makeText(ctx, placeholder, Toast.LENGTH_LONG).show();
                fileBrowser.reload();
            }

            @Override
            public void onFail(Exception e) {
                JottaLog.ex(e);
                Utility.getAlertDialog(ctx, StringUtil.getString(R.string.something_wrong)).show();
            }
        }.execute((Void) null);
    }

    /**
     * Holds a download that waits for a permission grant. writeToParcel and the Parcel constructor
     * must keep the same order: the item first, then the flag as one byte (1 for true, 0 for
     * false).
     */
    public static class PermissionsCallback implements Parcelable {
        public AbstractFileItemInfo fileItemInfo;
        public boolean openAfterDownload;

        PermissionsCallback(AbstractFileItemInfo fileItemInfo, boolean openAfterDownload) {
            this.fileItemInfo = fileItemInfo;
            this.openAfterDownload = openAfterDownload;
        }

        protected PermissionsCallback(Parcel in) {
            fileItemInfo = in.readParcelable(AbstractFileItemInfo.class.getClassLoader());
            openAfterDownload = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(fileItemInfo, flags);
            dest.writeByte((byte) (openAfterDownload ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable requires this field; it rebuilds instances through the Parcel constructor and
         * makes typed arrays of the requested size.
         */
        public static final Creator<PermissionsCallback> CREATOR = new Creator<PermissionsCallback>() {
            @Override
            public PermissionsCallback createFromParcel(Parcel in) {
                return new PermissionsCallback(in);
            }

            @Override
            public PermissionsCallback[] newArray(int size) {
                return new PermissionsCallback[size];
            }
        };
    }
}
