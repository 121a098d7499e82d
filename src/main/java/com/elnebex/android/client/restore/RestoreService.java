/*
 * Restores the backed-up data types of one device as a foreground service that keeps the device
 * awake. onStartCommand turns a comma-separated list of type names into a queue of tasks,
 * refreshes the access token off the main thread, and then StartNextSyncType works through the
 * queue one type at a time. For each type, a changelog task streams the file list and starts one
 * download per row. sendUpdateViewMessage counts each finished download, and once a type's count
 * reaches its total, the next type is scheduled a second later. A periodic stall check and a
 * network-error check broadcast a kill request, and the run ends in restoreDone or, after a cancel
 * broadcast, in cancelOngoingRestore.
 */
package com.elnebex.android.client.restore;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.backup.contacts.ContactsReaderWriter;
import com.elnebex.android.client.backup.contacts.ContactsUtil;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.AbortNetworkTask;
import com.elnebex.android.client.communicate.httptask.BetterDownloadFileTask;
import com.elnebex.android.client.communicate.httptask.BetterSaxParsingChangelogTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncStatus;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.AwakeService;
import com.elnebex.android.client.utility.Utility;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestoreService extends AwakeService {

    /**
     * Used only by startNextSyncTypeLater. It is created per accepted start command and shut down
     * in onDestroy, so the next type always starts on this scheduler's thread rather than inside a
     * download callback.
     */
    private ScheduledExecutorService startNextSyncTypeDelayedSched;
    /**
     * Lets cancelOngoingRestore run its teardown at most once per restore, because getAndSet(true)
     * returns true on every call after the first. Each accepted start command replaces it with a
     * fresh false flag.
     */
    private static AtomicBoolean __currentRestoreCanceledLock;
    /**
     * Device whose backup is restored; it is passed to every changelog task.
     */
    private String _currentRestoringDeviceName;
    /**
     * Only StartNextSyncType advances this cursor, so each queued type is started once, in list
     * order.
     */
    private Iterator<SyncTaskInfo> _currentActiveRestoreTaskListIterator;
    /**
     * Changelog task of the type now running. It is kept so onRow can cancel it and the teardown
     * methods can abort its request.
     */
    private BetterSaxParsingChangelogTask _getFullChangelogTask = null;
    private ScheduledExecutorService timeoutCheckScheduledExecService;

    /**
     * Time in milliseconds of the last download progress. The checker compares it with the clock
     * every 2 seconds.
     */
    private long _lastProgessUpdate = 0;
    /**
     * After 30 seconds without download progress, the checker sends the kill request.
     */
    private static final long MAX_PROGRESS_WAIT_TIMEOUT = 30 * 1000;


    /**
     * Matches running services against the fully qualified class name held as a string literal, so
     * that literal must change if this class is renamed or moved.
     */
    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.elnebex.android.client.restore.RestoreService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public RestoreService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        JottaLog.e("onDestroy");
        if (startNextSyncTypeDelayedSched != null) {
            startNextSyncTypeDelayedSched.shutdown();
        }
        // Unregisters the same receiver instance, on the same application context, that onCreate
        // registered.
        MyApplicationAbstract.getAppContext().unregisterReceiver(onCancelRestoreListener);
        stopForegroundCompat(R.string.synching_started_title);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        JottaLog.e("onCreate");
        super.onCreate();
        // Registered for the service's whole life, so a cancel broadcast is heard from creation
        // until onDestroy.
        MyApplicationAbstract.getAppContext().registerReceiver(onCancelRestoreListener, new IntentFilter(SyncConstants.ACTION_CANCEL_RESTORE));
        initForegroundCompat();

    }

    /**
     * Refreshes the access token and retries once after 2 seconds if the first attempt throws
     * IOException. If the second attempt also fails, the error is only printed, and the restore
     * still starts from onPostExecute.
     */
    private class UpdateTokenAndStartTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                TokenManager.getInstance().refreshAccessToken();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(2000);
                    TokenManager.getInstance().refreshAccessToken();
                } catch (InterruptedException | IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Starting the first type here means the token refresh has finished, successfully or
            // not, before any changelog request is made.
            StartNextSyncType();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // A start is accepted only when the intent carries a device name. Otherwise the else
        // branch stops the service without restoring anything.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString(SyncConstants.DEVICE_NAME) != null) {

            this._currentRestoringDeviceName = intent.getExtras().getString(SyncConstants.DEVICE_NAME);
            String restoreTypeList = intent.getExtras().getString(SyncConstants.SYNCTYPES_TO_RESTORE_LIST);
            JottaLog.e("restoreTypeList:" + restoreTypeList);
            CopyOnWriteArrayList<SyncTaskInfo> _listOfActiveRestoreTypes = new CopyOnWriteArrayList<>();
            // Each name must match a SyncType constant exactly. valueOf throws
            // IllegalArgumentException for anything else, which is logged and skipped, so
            // "IMAGE,FOO, VIDEO" yields a queue with IMAGE only, because of the space before
            // VIDEO.
            for (String rt : restoreTypeList.split(",")) {
                try {
                    SyncType typeToRestore = SyncType.valueOf(rt);

                    SyncTaskInfo syncTaskInfo = new SyncTaskInfo(typeToRestore.getLocalizedName(), typeToRestore, SyncAction.RESTORE);
                    syncTaskInfo.include = true;    //all included
                    _listOfActiveRestoreTypes.add(syncTaskInfo);
                } catch (IllegalArgumentException e) {
                    JottaLog.ex(e);
                }
            }

            // The list is local and the iterator is a snapshot of it, so the queue is fixed from
            // here on.
            _currentActiveRestoreTaskListIterator = _listOfActiveRestoreTypes.iterator();

            //restore timeout checker
            _lastProgessUpdate = Calendar.getInstance().getTimeInMillis() + 10 * 1000; //give service 10 seconds pause time

            timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);
            // Runs at once and then every 2 seconds. It shuts itself down after one kill request,
            // and restoreDone or cancelOngoingRestore stops it with shutdownNow.
            timeoutCheckScheduledExecService.scheduleAtFixedRate(new Runnable() {


                @Override
                public void run() {
                    JottaLog.w("scheduled progress check!!!");
                    // Because the start time was set 10 seconds in the future, the first alert
                    // comes 40 seconds after start if no progress arrives. For example, with a
                    // start at t, progress is recorded as t+10s, and t+40s minus t+10s reaches
                    // 30000 ms.
                    if (Calendar.getInstance().getTimeInMillis() - _lastProgessUpdate >= MAX_PROGRESS_WAIT_TIMEOUT) {
                        JottaLog.w("TIMEOUT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT ALERT v");
                        // The service does not stop itself here; the kill request is only
                        // broadcast for a receiver outside this class to act on.
                        MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(SyncConstants.ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST));
                        timeoutCheckScheduledExecService.shutdown();
                    }
                }
            }, 0, 2, TimeUnit.SECONDS);


            startNextSyncTypeDelayedSched = Executors.newScheduledThreadPool(2);
            Configuration.setSyncing(SyncAction.RESTORE);


            // The wake lock is held until restoreDone or cancelOngoingRestore releases it.
            setWakeLock(true);

            new UpdateTokenAndStartTask().execute();


            // A new flag for each accepted start lets a later restore be cancelled again after an
            // earlier cancel.
            __currentRestoreCanceledLock = new AtomicBoolean();

            return START_STICKY;
        } else {
            JottaLog.e("NO DEVICE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // A sticky restart by the system delivers a null intent, which ends up here and stops
            // the service instead of restoring with no device.
            stopSelf();
            return START_STICKY;
        }
    }

    /**
     * Called from every download progress callback, this pushes the stall deadline 30 seconds past
     * the current time.
     */
    private void updateProgress() {
        _lastProgessUpdate = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Starts at most one type per call and returns at once while a cancel is recorded in
     * Configuration. A task with include false is skipped by recursing straight to the next one,
     * without any delay, and an exhausted queue ends the run through restoreDone. After the first
     * call, further calls come only from startNextSyncTypeLater.
     */
    private void StartNextSyncType() {
        if (Configuration.isCanceledRestore()) {
            return;
        }
        if (_currentActiveRestoreTaskListIterator != null && _currentActiveRestoreTaskListIterator.hasNext()) {
            final SyncTaskInfo task = _currentActiveRestoreTaskListIterator.next();
            if (task.include) {
                // The status is chosen from the count held before this type's changelog has been
                // requested; onStart sets the real count afterwards.
                if (task.totalNumberOfFiles == 0) {
                    task.syncStatus = SyncStatus.DONE;
                } else {
                    task.syncStatus = SyncStatus.SYNCHING;
                }

                //create the notitication
                Configuration.setSyncing(SyncAction.RESTORE);
                // The foreground notification is replaced for each type so that it names the type
                // currently being restored.
                startForegroundCompat(R.string.synching_started_title, SyncNotificationManager.getRestoreNotification(task.type));
                //get files for this type
                executeRestoreTask(task);

            } else {
                StartNextSyncType();
            }
        } else {
            //RESTOREDONE!!!
            restoreDone();
        }

    }


    //******************************************************************************************************************************
    //Restore tasks that is downloading info from server
    //******************************************************************************************************************************
    private void executeRestoreTask(final SyncTaskInfo task) {
        _getFullChangelogTask = new BetterSaxParsingChangelogTask(_currentRestoringDeviceName, task.type) {
            @Override
            public void onStart(int totalRows, long totalSize) {
                JottaLog.e("onStart totalSizeInBytes>" + totalSize);
                JottaLog.e("onStart totalRows>" + totalRows);
                // sendUpdateViewMessage compares against these totals. With totalRows 3, the type
                // ends once successes plus failures reach 3.
                task.totalNumberOfFiles = totalRows;
                task.totalSizeInBytes = totalSize;
            }

            @Override
            public void onRow(FileItemInfo fileInfo) {
                if (Configuration.isCanceledRestore()) {
                    // The list task is cancelled from inside its own row callback, and this row
                    // starts no download.
                    _getFullChangelogTask.cancel(true);
                    return;
                }
                if (fileInfo != null && !Configuration.isCanceledRestore()) {

                    // IMAGE, VIDEO, AUDIO and CAMERA_UPLOADS share the media download, and
                    // CONTACTS writes contacts. A row of any other type starts no download and is
                    // never counted.
                    if (task.type.equals(SyncType.IMAGE)) {
                        doMediaDownloadWork(fileInfo, task).executeBlockUntilHasCapacity();
                    } else if (task.type.equals(SyncType.VIDEO)) {
                        doMediaDownloadWork(fileInfo, task).executeBlockUntilHasCapacity();
                    } else if (task.type.equals(SyncType.AUDIO)) {
                        doMediaDownloadWork(fileInfo, task).executeBlockUntilHasCapacity();
                    } else if (task.type.equals(SyncType.CONTACTS)) {
                        downloadContact(fileInfo, task).executeBlockUntilHasCapacity();
                    } else if (task.type.equals(SyncType.CAMERA_UPLOADS)) {
                        doMediaDownloadWork(fileInfo, task).executeBlockUntilHasCapacity();
                    }
                }
            }

            @Override
            public void onFinished(Boolean result) {
                JottaLog.e("onFinished success>" + result);
                // A type with no files gets no per-file callback, so the list's end moves on.
                if (task.totalNumberOfFiles == 0) {
                    startNextSyncTypeLater(task);
                }
            }

            @Override
            public void onFail(Exception ex) {
                JottaLog.e("FAIL >>>>>>>>>" + ex.getMessage());
                JottaLog.ex(ex);
                // Without its list this type has nothing to restore; the next one starts.
                startNextSyncTypeLater(task);
            }

        };

        _getFullChangelogTask.execute();
    }


    //******************************************************************************************************************************
    //Restore tasks that is downloading files
    //******************************************************************************************************************************
    protected BetterDownloadFileTask doMediaDownloadWork(final AbstractFileItemInfo remoteFile, final SyncTaskInfo syncTaskInfo) {
        return new BetterDownloadFileTask(remoteFile) {
            @Override
            protected String onProcessResultFile(String result) throws PostProcessResultException {
                JottaLog.e("doMediaDownloadWork onProcessResultFile>>>" + result);
                MyApplicationAbstract.scanExternalMediaUri(MyApplicationAbstract.getAppContext(), result, null);
                return result;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // Any progress event resets the stall timer; the progress values themselves are
                // not read.
                updateProgress();
            }

            @Override
            public void onResultReady(String fileName) {
                JottaLog.e("result:" + fileName);
                sendUpdateViewMessage(syncTaskInfo, true);
            }

            @Override
            public void onFail(Exception fail) {
                JottaLog.ex(fail);
                checkRestoreNetworkExceptions(fail);
                sendUpdateViewMessage(syncTaskInfo, false);
            }
        };
    }

    /**
     * Counts one finished download and broadcasts the type name so the screen can refresh. After a
     * cancel it changes nothing, so the counts stay frozen at that moment.
     */
    private void sendUpdateViewMessage(final SyncTaskInfo task, boolean successfull) {
        if (Configuration.isCanceledRestore()) {
            JottaLog.e("Do nothing we have stopped!");
        } else {
            if (successfull) {
                task.incrementSuccessful();
            } else {
                task.incrementFailed();
            }

            JottaLog.e("\t\t task.getFilesUploaded():" + task.filesUploaded.get() + " -- getTotalNumberOfFiles():" + task.totalNumberOfFiles);
            Intent intent = new Intent(SyncConstants.RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT);
            intent.putExtra(SyncConstants.RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY, task.type.name());
            MyApplicationAbstract.getAppContext().sendBroadcast(intent);

            // Each download reports exactly once, success or failure. With a total of 2, one
            // success plus one failure gives 1 + 1 = 2, so the next type is scheduled.
            if (task.filesUploaded.get() + task.filesFailed.get() >= task.totalNumberOfFiles) {
                startNextSyncTypeLater(task);
            }
        }
    }

    private void startNextSyncTypeLater(final SyncTaskInfo task) {
        // Waits one second, marks the task DONE, and then starts the next type on this scheduler's
        // thread.
        startNextSyncTypeDelayedSched.schedule(new Runnable() {
            @Override
            public void run() {
                task.syncStatus = SyncStatus.DONE;
                RestoreService.this.StartNextSyncType();
            }
        }, 1, TimeUnit.SECONDS);
    }


    //******************************************************************************************************************************
    //Contacts
    //******************************************************************************************************************************
    private BetterDownloadFileTask downloadContact(final AbstractFileItemInfo remoteFile, final SyncTaskInfo syncTaskInfo) {
        return new BetterDownloadFileTask(remoteFile) {
            @Override
            protected String onProcessResultFile(String result) throws PostProcessResultException {
                try {
                    ContactsReaderWriter.writeContact(ContactsUtil.convertFileToContact(result));
                } catch (IOException e) {
                    JottaLog.ex(e);
                    throw new PostProcessResultException(e);
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                updateProgress();
            }

            @Override
            public void onResultReady(String fileName) {
                sendUpdateViewMessage(syncTaskInfo, true);
            }

            @Override
            public void onFail(Exception fail) {

                checkRestoreNetworkExceptions(fail);
                sendUpdateViewMessage(syncTaskInfo, false);
            }
        };
    }


    /**
     * Teardown after a user cancel: it stops the download pool and the checker, removes the
     * temporary directory, shows the aborted notification, aborts a running list request, clears
     * the device name, releases the wake lock and stops the service. Unlike restoreDone, it leaves
     * the Configuration syncing state, the cancel flag and RestoreCounterHolder unchanged.
     */
    private void cancelOngoingRestore() {
        if (!__currentRestoreCanceledLock.getAndSet(true)) {
            BetterDownloadFileTask.shutdownThreadPool();
            Utility.removeTempDir();
            SyncNotificationManager.notifySynchingAborted(true);
            if (timeoutCheckScheduledExecService != null) {
                timeoutCheckScheduledExecService.shutdownNow();
            }

            if (_getFullChangelogTask != null && _getFullChangelogTask.isRunning()) {
                // The abort is run on the shared thread-pool executor instead of the receiver's
                // thread.
                new AbortNetworkTask(_getFullChangelogTask).executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
            Configuration.setCurrentRestoreDeviceName(null);
            setWakeLock(false);
            stopSelf();
        }
    }

    /**
     * Normal end once the queue is exhausted. It does the same resource teardown as a cancel, then
     * resets the global syncing state, the cancel flag and RestoreCounterHolder, and broadcasts
     * RESTORE_SYNC_DONE.
     */
    public void restoreDone() {
        BetterDownloadFileTask.shutdownThreadPool();
        Utility.removeTempDir();
        SyncNotificationManager.notifySynchingDone(SyncAction.RESTORE);
        if (timeoutCheckScheduledExecService != null) {
            timeoutCheckScheduledExecService.shutdownNow();
        }
        if (_getFullChangelogTask != null && _getFullChangelogTask.isRunning()) {
            new AbortNetworkTask(_getFullChangelogTask).executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        Configuration.setSyncing(null);
        // While the cancel flag stays set, StartNextSyncType returns at once, so it is cleared
        // here for the next restore.
        Configuration.setCancelRestore(false);
        Configuration.setCurrentRestoreDeviceName(null);
        RestoreCounterHolder.reset();
        MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(SyncConstants.RESTORE_SYNC_DONE));
        setWakeLock(false);
        stopSelf();
    }

    private final BroadcastReceiver onCancelRestoreListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JottaLog.e("onCancelRestoreListener  !!! onReceive ");
            // The filter admits only this action; the check is a second guard against other
            // actions.
            if (intent.getAction().equals(SyncConstants.ACTION_CANCEL_RESTORE)) {
                cancelOngoingRestore();
            }
        }
    };

    /**
     * Classifies a failure by substrings of its message. For example, "Connection refused"
     * contains "refused" and triggers the kill-request broadcast, while any other message only
     * counts as a failed download.
     */
    private void checkRestoreNetworkExceptions(Exception e) {
        if (e != null && e.getMessage() != null) {
            String e_message = e.getMessage();
            if (e_message.contains("Connection reset by peer") || e_message.contains("The target server failed to respond") || e_message.contains("Network is unreachable") || e_message.contains("refused")) {
                JottaLog.e("* Critical server error KILL ME NOW!!! ***************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************");

                Context context = MyApplicationAbstract.getAppContext();
                if (context != null) {
                    Intent i = new Intent(SyncConstants.ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST);
                    context.sendBroadcast(i);
                }
            }
        }
    }
}
