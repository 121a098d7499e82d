/*
 * Keeps the status-bar notification in step with sync, upload and restore work, through static
 * state shared by every caller. setSyncNotification posts an ongoing notification when the sync
 * type changes. For uploads it also registers a receiver that turns byte-count broadcasts into
 * percentage updates under the same id. notifySynchingDone and the warning notifiers clear that
 * state, unregister the receiver and post an entry that clears when tapped. Posting is skipped
 * when the notification setting is off.
 */
package com.elnebex.android.client.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.LoginManager;
import com.elnebex.android.client.utility.StringUtil;

public class SyncNotificationManager {
    /**
     * The progress, storage, auth, lock and aborted notifications all share this id, so each one
     * replaces the previous one in place; completion uses the second id.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_DONE = 2;
    private static final NotificationManager nManager = (NotificationManager) MyApplicationAbstract.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Holds the last upload notification posted; the receiver overwrites it on each progress
     * broadcast.
     */
    private static Notification currentUploadingNotification;
    /**
     * Holds the sync type currently shown. setSyncNotification returns early when asked for the
     * same type again, and cancelNotification resets it to UNKNOWN so the next call posts again.
     */
    private static SyncType currentSyncingType = SyncType.UNKNOWN;

    // Message format: "<path>;<uploadedBytes>;<totalBytes>"
    private static final BroadcastReceiver onByteUploadedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the upload signal action is handled; other intents are ignored.
            if(SyncConstants.DATA_UPLOADED_SIGNAL.equals(intent.getAction())) {
                String message = intent.getStringExtra(SyncConstants.DATA_UPLOADED_SIGNAL_MSG);
                // The raw message is kept because filePath is later replaced by its first field,
                // while the whole message is passed unchanged into the notification's intent.
                String filePath = message;
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------->"+filePath);
                if (filePath == null) {
                    return;
                }
                long uploadedBytes;
                long totalBytes;
                String[] infoArr = filePath.split(";");
                // A message with fewer than three semicolon-separated fields is dropped without
                // touching the notification.
                if (infoArr.length < 3) {
                    return;
                }
                filePath = infoArr[0];
                try {
                    uploadedBytes = Long.parseLong(infoArr[1].trim());
                    totalBytes = Long.parseLong(infoArr[2].trim());
                } catch (NumberFormatException ex) {
                    JottaLog.ex(ex);
                    return;
                }
                // This check guards the division below: a totalBytes of zero would throw, and a
                // negative count would give a meaningless percentage.
                if (totalBytes <= 0 || uploadedBytes < 0) {
                    return;
                }
                // Keeps the text after the last slash; a path without a slash gives lastIndexOf
                // -1, so the whole path is used.
                String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------filename->"+filename);
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------uploadedBytes->"+uploadedBytes);
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------totalBytes->"+totalBytes);
                if(SettingManager.getInstance().showNotification()) {
                    // Multiplying before dividing keeps integer precision, so 512 of 2048 bytes
                    // gives 51200 / 2048 = 25, shown as "25%". The long arithmetic avoids overflow
                    // for large files.
                    int progress = (int) (uploadedBytes * 100 / totalBytes);
                    JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------progress->" + progress);
                    String progressStr = String.format("%d%%", progress);
                    Intent contentIntent = new Intent(SyncConstants.DATA_UPLOADED_SIGNAL);
                    contentIntent.putExtra(SyncConstants.DATA_UPLOADED_SIGNAL_MSG, message);
                    // A new notification is built for every broadcast and posted under the same
                    // id, so the system replaces the earlier progress entry.
                    currentUploadingNotification = createNotification(R.string.uploading_file_notification, String.format("%s of %s", progressStr, filename), R.drawable.status_up, PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, contentIntent, 0));
                    // The ongoing flag keeps the progress entry from being swiped away.
                    currentUploadingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                    nManager.notify(NOTIFICATION_ID, currentUploadingNotification);
                }
            }
        }
    };


    /**
     * Posts the notification for a newly started sync type; a repeated type or disabled
     * notifications change nothing. Uploads also stamp the start time in SyncronizeService2,
     * re-register the progress receiver and open MainActivity's recent-files path when tapped.
     * Other types open SyncronizeActivity.
     */
    public static void setSyncNotification(SyncType syncingType,AbstractFileItemInfo fileItem){

        if (!SettingManager.getInstance().showNotification() ||  syncingType==currentSyncingType)
            return;

        currentSyncingType = syncingType;

        // Both entries are cleared so a stale completion entry is not shown beside the new sync.
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        if(SyncType.UPLOADS.equals(syncingType)) {
            SyncronizeService2._lastSingleFileUpload = SystemClock.elapsedRealtime();

            // The receiver is unregistered first so it is never registered twice; when it was not
            // registered the call throws, and the exception is only logged.
            try {
                MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
            } catch (Exception ex) {
                JottaLog.ex(ex);
            }

            try {
                MyApplicationAbstract.getAppContext().registerReceiver(onByteUploadedBroadcastReceiver, new IntentFilter(SyncConstants.DATA_UPLOADED_SIGNAL));
            } catch (Exception ex) {
                JottaLog.ex(ex);
            }
            String filename = syncingType.getLocalizedName();

            String messageStr;
            // With a file item, the text names the file after its last slash; without one, it
            // falls back to the sync type's localized name.
            if(fileItem != null)
                messageStr = fileItem.localPath.substring(fileItem.localPath.lastIndexOf("/")+1 );
            else
                messageStr = filename;
            Intent launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);

            launchOurAppIntent.putExtra(SyncConstants.FILE_BROWSER_START_PATH,
                    SyncConstants.FILE_BROWSER_RECENT_FILES_PATH);
            final Notification notification = createNotification(R.string.synching_started_title, StringUtil.getString(R.string.uploading_file_notification) + " " + messageStr, R.drawable.status_up,
                    PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, launchOurAppIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // This assignment replaces any flags the builder set, leaving only ongoing and
            // insistent.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
            nManager.notify(NOTIFICATION_ID, notification);
            // Only the upload branch records the posted notification in the shared field.
            currentUploadingNotification = notification;
        }else {
            Intent launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeActivity.class);
            final Notification notification = createNotification(R.string.app_name, StringUtil.getString(R.string.syncing_notification) + " " + syncingType.getLocalizedName(), R.drawable.status_up,
                    PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, launchOurAppIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
            nManager.notify(NOTIFICATION_ID, notification);
        }
    }


    /**
     * Builds the restore notification for the given type without posting it, and returns null when
     * notifications are disabled, so callers must handle null. The foreground-service flag marks
     * it for use by a foreground service.
     */
    public static Notification getRestoreNotification(SyncType syncingType) {
        Notification notification = null;
        if(SettingManager.getInstance().showNotification()) {
            // Existing progress and completion entries are cleared even though this notification
            // is only returned, not posted.
            nManager.cancel(NOTIFICATION_ID);
            nManager.cancel(NOTIFICATION_DONE);
            Intent launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), RestoreDeviceListActivity.class);
            notification = createNotification(R.string.app_name, StringUtil.getString(R.string.restoring_notification) + " " + syncingType.getLocalizedName(), R.drawable.status_down,
                    PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, launchOurAppIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        }
        return notification;
    }



    /**
     * Ends the current sync display and, if notifications are on, posts an auto-cancelling
     * completion entry under the completion id. A restore opens RestoreActivity. Otherwise the
     * last sync type recorded by SyncronizeService2 picks MainActivity's recent files for uploads,
     * or SyncronizeActivity for anything else.
     */
    public static void notifySynchingDone(SyncAction syncAction) {
        // This runs before the setting check, so the receiver is unregistered and the type reset
        // even when nothing new is posted.
        cancelNotification();
        if (!SettingManager.getInstance().showNotification()){
            return;
        }
        Notification notification = null;
        if(syncAction.equals(SyncAction.RESTORE)) {
                Intent launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
                launchOurAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchOurAppIntent.putExtra(SyncConstants.SYNC_ACTION, syncAction);
                // A unique action per call makes each intent differ from earlier ones, so each
                // completion notification gets its own pending intent.
                launchOurAppIntent.setAction(Long.toString(System.currentTimeMillis()));
                notification = createNotification(R.string.synching_complete_title, R.string.synching_complete_text, R.drawable.status_ok,
                        PendingIntent.getActivity(MyApplicationAbstract.getAppContext(),
                                0, launchOurAppIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT));
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        }else {
            SyncType type = SyncronizeService2._lastSyncTypePerformed;
            JottaLog.eee("lastSyncTypePerformed------------------>" + type);

            Intent launchOurAppIntent;
            if (type != null && type.equals(SyncType.UPLOADS)) {
                // Overwrites the elapsed-time stamp that setSyncNotification recorded when the
                // upload began.
                SyncronizeService2._lastSingleFileUpload = 1;
                launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
                launchOurAppIntent.putExtra(SyncConstants.SYNC_ACTION, syncAction);
                launchOurAppIntent.putExtra(SyncConstants.FILE_BROWSER_START_PATH, SyncConstants.FILE_BROWSER_RECENT_FILES_PATH);
            } else {
                launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeActivity.class);
                launchOurAppIntent.putExtra(SyncConstants.SYNC_ACTION, syncAction);

            }
            launchOurAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchOurAppIntent.putExtra(SyncConstants.SYNC_ACTION, syncAction);
            launchOurAppIntent.setAction(Long.toString(System.currentTimeMillis()));
            notification = createNotification(R.string.synching_complete_title, R.string.synching_complete_text, R.drawable.status_ok,
                    PendingIntent.getActivity(MyApplicationAbstract.getAppContext(),
                            PendingIntent.FLAG_CANCEL_CURRENT, launchOurAppIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT));
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        }
        // This repeats the cancel of the progress id right before the completion entry is posted.
        nManager.cancel(NOTIFICATION_ID);
        nManager.notify(NOTIFICATION_DONE, notification);
    }

    /**
     * Replaces any sync display with an insufficient-storage warning that opens MainActivity and
     * clears when tapped; the cancels and receiver cleanup run even when notifications are off.
     */
    public static void notifyNoMoreSpace() {
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();
        if (!SettingManager.getInstance().showNotification()){
            return;
        }
        Intent launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
        final Notification notification = createNotification(R.string.account_insufficient_storage_title, R.string.account_insufficient_storage_text, R.drawable.status_warn,
                PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, launchOurAppIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Same pattern as the storage warning, but tapping opens the login intent from LoginManager.
     */
    public static void notifyAuthError() {
        JottaLog.e("notifyAuthError()!!!");
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();
        if (!SettingManager.getInstance().showNotification()){
            return;
        }

        final Intent launchOurAppIntent = LoginManager.getLoginIntent();
        final Notification notification = createNotification(R.string.account_auth_error_title, R.string.account_auth_error_text, R.drawable.status_warn,
                PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, launchOurAppIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Same pattern again for a locked account, opening MainActivity.
     */
    public static void notifyAccountLocked() {
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();
        if (!SettingManager.getInstance().showNotification()){
            return;
        }
        final Intent launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
        final Notification notification = createNotification(R.string.account_locked_title, R.string.account_locked_text, R.drawable.status_warn,
                PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, launchOurAppIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Returns at once while the network receiver's no-more-storage flag is set, leaving any posted
     * notification untouched. Otherwise it posts an aborted warning that opens MainActivity for
     * restores and SyncronizeActivity for syncs.
     */
    public static void notifySynchingAborted(boolean restoring) {
        if (NetworkStateReceiver.hasNoMoreStorage){
            return;
        }
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);

        // Unlike the other notifiers, receiver cleanup and the type reset in cancelNotification
        // are skipped here when notifications are off.
        if (!SettingManager.getInstance().showNotification()){
            return;
        }
        cancelNotification();
        Intent launchOurAppIntent = new Intent(MyApplicationAbstract.getAppContext(), restoring ? MainActivity.class : SyncronizeActivity.class);
        final Notification notification = createNotification(R.string.synching_aborted_title, R.string.synching_aborted_text, R.drawable.status_warn,
                PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, launchOurAppIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Unregisters the progress receiver, only logging a failure such as when it was never
     * registered. It then resets the remembered type so the next setSyncNotification posts again,
     * and removes every notification of the app, completion entries included.
     */
    public static void cancelNotification(){
        JottaLog.e("cancelNotification()!!!");
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
        } catch (Exception ex){
            JottaLog.ex(ex);
        }
        currentSyncingType = SyncType.UNKNOWN;
        nManager.cancelAll();
    }



    /**
     * Resolves the text resource to a string and delegates to the String overload.
     */
    private static Notification createNotification(int title, int text, int icon, PendingIntent contentIntent) {
        return createNotification(title, StringUtil.getString(text), icon, contentIntent);
    }

    /**
     * setWhen stamps the moment each notification is built, so every progress update shows a fresh
     * time.
     */
    private static Notification createNotification(int title, String text, int icon, PendingIntent contentIntent) {
        return new Notification.Builder(MyApplicationAbstract.getAppContext()).setContentTitle(StringUtil.getString(title))
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis()).build();
    }

}
