/*
 * Receives connectivity broadcasts and re-broadcasts CONNECTED or DISCONNECTED. When the upload
 * policy allows, it also asks SyncQueueNotifierService to check all types. Process-wide volatile
 * flags (no storage, locked account, kill in progress) are read by isUploadAllowed, which combines
 * them with the user's Wi-Fi and mobile settings and the current network type.
 * setNoMoreStorageState and setAccountLocked empty the upload queue, disable auto-backup types and
 * broadcast their state. The storage path then schedules a kill of running sync work, and a later
 * SYNC_KILLED_SIGNAL broadcast clears triggerKillSync.
 */
package com.elnebex.android.client.contentobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.utility.SizedFIFOScheduledExecutorService;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Set true at the end of the kill task and cleared by onKilledRecived. It is volatile because
     * scheduler threads write it and receiver threads read it.
     */
    public static volatile boolean triggerKillSync = false;
    /**
     * Set by setNoMoreStorageState and reset by its delayed task about six seconds later. While it
     * is true, isUploadAllowed returns false on every network.
     */
    public static volatile boolean hasNoMoreStorage = false;
    /**
     * Set by setAccountLocked; once set, isUploadAllowed refuses every upload while any network is
     * connected.
     */
    public static volatile boolean accountIsLocked = false;
    /**
     * One-thread scheduler that runs the six-second follow-up task of setNoMoreStorageState.
     */
    private static final SizedFIFOScheduledExecutorService scheduledStateChangeFirstTaskRunOneShotPool = new SizedFIFOScheduledExecutorService(
            new ScheduledThreadPoolExecutor(1), 1);
    /**
     * One-thread scheduler that runs the kill task 500 ms after triggerKillAllOngoingServices is
     * called.
     */
    private static final ScheduledExecutorService scheduledKillAllOneShotPool = new SizedLIFOScheduledExecutorService(
            new ScheduledThreadPoolExecutor(1), 1);
    /**
     * Registered by the kill task started from setNoMoreStorageState. On its first
     * SYNC_KILLED_SIGNAL it unregisters itself, so each kill is answered once, then clears
     * triggerKillSync.
     */
    private static final BroadcastReceiver onWaitForKilledSignalReciver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(SyncConstants.SYNC_KILLED_SIGNAL)) {
                        JottaLog.ee(
                                "SyncConstants.SYNC_KILLED_SIGNAL SyncConstants.SYNC_KILLED_SIGNAL "
                                        + "SyncConstants.SYNC_KILLED_SIGNAL "
                                        + "SyncConstants.SYNC_KILLED_SIGNAL "
                                        + "SyncConstants.SYNC_KILLED_SIGNAL");
                        MyApplicationAbstract.getAppContext().unregisterReceiver(this);
                        NetworkStateReceiver.onKilledRecived();
                    }
                }
            };

    public static void onKilledRecived() {
        triggerKillSync = false;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplicationAbstract
                .getAppContext()
                .getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        JottaLog.e("NetworkStateReceiver onReceive() called! info:" + activeNetInfo);
        // A non-null active network is enough to broadcast CONNECTED even if it is not yet
        // connected. The broadcast is sent whether or not the upload policy allowed the check-all.
        if (activeNetInfo != null) {
            if (isUploadAllowed()) {
                SyncQueueNotifierService.triggerCheckAll();
            }
            Intent connectedIntent = new Intent(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT);
            connectedIntent
                    .putExtra(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT_MSG,
                            States.CONNECTED.toString());
            MyApplicationAbstract.getAppContext().sendBroadcast(connectedIntent);
        } else {
            Intent connectedIntent = new Intent(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT);
            connectedIntent
                    .putExtra(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT_MSG,
                            States.DISCONNECTED.toString());
            MyApplicationAbstract.getAppContext().sendBroadcast(connectedIntent);
        }
    }

    /**
     * Stricter than a non-null check: the active network must also report isConnected.
     */
    public static boolean hasNetConncetion() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplicationAbstract
                .getAppContext()
                .getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.isConnected());
    }

    /**
     * True only when Wi-Fi backup is on and mobile backup is off.
     */
    public static boolean onlyWifiUploadIsAllowed() {
        return SettingManager.getInstance().getAutoBackupWifi()
                && !SettingManager.getInstance().getAutoBackup3g();
    }

    /**
     * The manual upload currently in progress, which may be null, decides whether the mobile
     * exception applies.
     */
    public static boolean isUploadAllowed() {
        return isUploadAllowed(SyncronizeService2.getUploadingManualFileUpload());
    }

    public static boolean isUploadAllowed(AbstractFileItemInfo item) {
        // Items of type SyncType.UPLOADS may use mobile data even when mobile backup is off. A
        // null item or any other type follows the auto-backup settings.
        if (item != null && SyncType.UPLOADS.equals(item.syncType)) {
            return isUploadAllowed(true);
        } else {
            return isUploadAllowed(false);
        }
    }

    public static boolean isUploadAllowed(boolean inUploadItem) {
        boolean wifiAllowed = SettingManager.getInstance().getAutoBackupWifi();
        boolean mobileAllowed = SettingManager.getInstance().getAutoBackup3g();
        boolean allowed = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplicationAbstract
                .getAppContext()
                .getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // The value -10 sits below TYPE_WIFI, so with no active network both wifi and mobile come
        // out false. For example, TYPE_ETHERNET passes the wifi test, while TYPE_MOBILE_MMS fails
        // it.
        int networkState = -10;
        if (activeNetInfo != null) {
            networkState = activeNetInfo.getType();
        }
        // Any non-mobile network type except the mobile sub-types counts as Wi-Fi
        boolean wifi = (networkState >= ConnectivityManager.TYPE_WIFI
                && networkState != ConnectivityManager.TYPE_MOBILE_MMS
                && networkState != ConnectivityManager.TYPE_MOBILE_SUPL && networkState != ConnectivityManager.TYPE_MOBILE_DUN && networkState != ConnectivityManager.TYPE_MOBILE_HIPRI
                && networkState != 10 && networkState != 11 && networkState != 12);
        boolean mobile = (networkState == ConnectivityManager.TYPE_MOBILE);
        // The storage flag refuses upload on any network.
        if (hasNoMoreStorage) {
            JottaLog.ee("No more storage!");
            return false;
        }
        // The checks run in order: storage, connection, locked account, then Wi-Fi, then mobile.
        // Example: on mobile data with mobile backup off, a manual upload (inUploadItem true) is
        // allowed, but an auto-backup returns false.
        if (!hasNetConncetion()) {
            return false;
        } else if (accountIsLocked) {
            JottaLog.ee("Account is locked!");
            return false;
        } else if (wifi && wifiAllowed) {
            allowed = true;
        } else if (mobile && (mobileAllowed || inUploadItem)) {
            allowed = true;
        } else if (triggerKillSync) {
            allowed = false;
        }
        return allowed;
    }

    /**
     * Any failure of the token refresh is logged to Crashlytics and swallowed, so callers cannot
     * tell whether the refresh succeeded.
     */
    public static void setAuthErrorState() {
        try {
            TokenManager.getInstance().refreshAccessToken();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    public static void setNoMoreStorageState() {
        // Returns early while the flag is set, so repeated out-of-storage reports within the
        // six-second window do nothing more.
        if (hasNoMoreStorage) {
            return;
        }
        hasNoMoreStorage = true;
        SyncCounterHolder.reset();
        UploadQueueProducerService.removeAllQueuedItems();
        JottaBackupPreferenceManager.disableAllAutoStoreTypes();
        Intent connectedIntent = new Intent(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT);
        connectedIntent
                .putExtra(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT_MSG,
                        States.NO_MORE_SPACE.toString());
        MyApplicationAbstract.getAppContext().sendBroadcast(connectedIntent);
        MyApplicationAbstract.getAppContext()
                .sendBroadcast(new Intent(SyncConstants.NO_MORE_SPACE_KILL_ACTIVITY));

        try {
            // After 6 s the task schedules the kill, which itself runs 500 ms later, then clears
            // hasNoMoreStorage and shows the notification. The flag is therefore reset about half
            // a second before the kill task runs.
            scheduledStateChangeFirstTaskRunOneShotPool.schedule(new Runnable() {

                @Override
                public void run() {
                    triggerKillAllOngoingServices(onWaitForKilledSignalReciver, false);
                    hasNoMoreStorage = false;
                    SyncNotificationManager.notifyNoMoreSpace();
                }
            }, 6, TimeUnit.SECONDS);
        } catch (Exception e) {
            // If scheduling throws, the task never runs and hasNoMoreStorage stays true.
            JottaLog.ex(e);
        }
    }

    /**
     * After 500 ms this optionally cancels an ongoing restore, disables auto-backup types, empties
     * the queue and registers the given receiver for SYNC_KILLED_SIGNAL. Only then does it set
     * triggerKillSync. A signal sent before the registration is not received.
     */
    public static void triggerKillAllOngoingServices(
            final BroadcastReceiver onWaitForKilledSignalReciver,
            final boolean killRestore) {
        try {
            scheduledKillAllOneShotPool.schedule(new Runnable() {
                @Override
                public void run() {
                    JottaLog.ee(
                            "---------------------------- triggerKillAllOngoingServices !!!!!!!!!!!!!!! ");
                    if (killRestore) {
                        RestoreActivity.cancelOnGoingRestore();
                    }
                    JottaBackupPreferenceManager.disableAllAutoStoreTypes();
                    UploadQueueProducerService.removeAllQueuedItems();
                    MyApplicationAbstract.getAppContext().registerReceiver(
                            onWaitForKilledSignalReciver,
                            new IntentFilter(SyncConstants.SYNC_KILLED_SIGNAL));
                    triggerKillSync = true;
                }
            }, 500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            JottaLog.e("WTF!!! e:" + e.getMessage());
            JottaLog.ex(e);
        }
    }

    /**
     * Unlike the storage path, this has no early return and nothing here clears the flag, so each
     * call repeats the queue clear and the broadcast.
     */
    public static void setAccountLocked() {
        accountIsLocked = true;
        UploadQueueProducerService.removeAllQueuedItems();
        JottaBackupPreferenceManager.disableAllAutoStoreTypes();
        Intent connectedIntent = new Intent(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT);
        connectedIntent
                .putExtra(SyncConstants.NETWORK_CONNECTION_CHANGE_EVENT_MSG,
                        States.ACCOUNT_LOCKED.toString());
        MyApplicationAbstract.getAppContext().sendBroadcast(connectedIntent);
    }

    /**
     * Sent by name through toString in the NETWORK_CONNECTION_CHANGE_EVENT_MSG extra, so renaming
     * a constant changes the broadcast value.
     */
    public enum States {

        DISCONNECTED, CONNECTED, NO_MORE_SPACE, ACCOUNT_LOCKED
    }
}
