/*
 * Runs backup uploads as a started Android service. It moves items from UploadQueueProducerService
 * into a bounded static queue of at most five wrappers and starts an upload task for each idle
 * one. onStartCommand refreshes the access token on a worker thread, then starts a two-second
 * watchdog, takes the wake lock, broadcasts the sync start and calls popNextJob. Each finished or
 * failed task removes its wrapper and calls popNextJob again, so the queue refills itself. The
 * watchdog, the task callbacks and a broadcast receiver all share the static _lastUploadSignal
 * timestamp, and every entry point first calls abortServiceIfNeeded, which stops the service when
 * the network state forbids uploading.
 */
package com.elnebex.android.client.sync;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.communicate.httptask.BetterCheckForFileAndUploadTask;
import com.elnebex.android.client.communicate.httptask.BetterHttpBaseTask;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.AwakeService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncronizeService2 extends AwakeService {
	/**
	 * Capacity 5 matches MAX_UPLOAD_THREADS; add() on a full LinkedBlockingQueue throws
	 * IllegalStateException, which addAbstractItemToThreadUploadQueue catches and logs. Wrappers
	 * stay here from the moment they are queued until their task finishes or fails.
	 */
	public static final BlockingQueue<ItemUploadWrapper> threadUploadQueue = new LinkedBlockingQueue<ItemUploadWrapper>(5);
    /**
     * The watchdog counts any element here as pending work, so the service does not finish while
     * this queue is non-empty.
     */
    public static final BlockingQueue<ItemUploadWrapper> threadDeleteQueue = new LinkedBlockingQueue<ItemUploadWrapper>(5);

	private final static int MAX_UPLOAD_THREADS = 5;

	/**
	 * Milliseconds of SystemClock.elapsedRealtime at the last sign of upload activity; 0 means
	 * reset, and the watchdog neither finishes nor refills while it is 0.
	 */
	private static volatile long _lastUploadSignal = 0;

	public static volatile SyncType _lastSyncTypePerformed = null;

	public static volatile long _lastSingleFileUpload = -1;

	/**
	 * Idle threshold in milliseconds that the watchdog compares against the time since
	 * _lastUploadSignal.
	 */
	private static final long WAIT_BEFORE_SEND_SYNC_DONE_NOTIFICATION = 3000;

	/**
	 * Two-thread scheduler for the watchdog; shut down in onDestroy and recreated by
	 * startTimeoutWatchingThread if it is found shut down.
	 */
	private ScheduledExecutorService _timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);

	/**
	 * Set by doUpload and read by abortServiceIfNeeded; being static, it keeps the type from an
	 * earlier run of the service in the same process.
	 */
	private static SyncType lastSyncedItemType;

    /**
     * Returns the item of the first queued wrapper whose sync type is UPLOADS, or null when there
     * is none, so a non-null result means a manual upload is queued or running.
     */
    public static AbstractFileItemInfo getUploadingManualFileUpload(){
        for(ItemUploadWrapper item : threadUploadQueue){
            if(SyncType.UPLOADS.equals(item.item.syncType)){
                return item.item;
            }
        }
        return null;
    }

    /**
     * Matches running services by the fully qualified class name in a string literal, so that
     * literal must be kept in step if the class is renamed or moved.
     */
    public static boolean isServiceRunning()
    {
        JottaLog.w("isServiceRunning!!!!");
        ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if ("com.elnebex.android.client.sync.SyncronizeService2".equals(service.service.getClassName()))
            {
                JottaLog.w("YES WE ARE Running!!!!");

                return true;
            }
        }
        JottaLog.w("NO WE ARE NOT Running!!!!");

        return false;
    }

	/**
	 * The service is started only when neither the restore service nor this service is running,
	 * uploading is allowed for the manual item, and the producer has jobs; the "already running"
	 * log also covers the case where uploading is not allowed.
	 */
	public static void startServiceIfNotRunning(){
        JottaLog.i("RestoreService.isServiceRunning()>"+RestoreService.isServiceRunning());
        JottaLog.i("SyncronizeService2.isServiceRunning()>"+SyncronizeService2.isServiceRunning());
        JottaLog.i("NetworkStateReceiver.isUploadAllowed()>"+NetworkStateReceiver.isUploadAllowed(null));
        JottaLog.i("SettingManager.getInstance().getDeviceName()>"+SettingManager.getInstance().getDeviceName());
        JottaLog.i("UploadQueueProducerService.hasJobs()>"+UploadQueueProducerService.hasJobs());
        JottaLog.i("UploadQueueProducerService.elementsToUpload()>"+UploadQueueProducerService.elementsToUpload());

        if (!RestoreService.isServiceRunning() && !SyncronizeService2.isServiceRunning() && NetworkStateReceiver.isUploadAllowed(UploadQueueProducerService.getManualUploadItem())) {
            if (UploadQueueProducerService.hasJobs()) {
                JottaLog.w("Start me!!!");
                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeService2.class);
                intent.putExtra(SyncConstants.DEVICE_NAME, SettingManager.getInstance().getDeviceName());
                MyApplicationAbstract.getAppContext().startService(intent);
            } else {
                JottaLog.w("We have no uploads in the queue so we don't need to start the upload service.");
            }
        } else {
            JottaLog.w("we are already running!");
        }
	}

	/**
	 * Counts the situation as a manual upload when the previous item, the next item or a queued
	 * item has type UPLOADS, and passes that flag to isUploadAllowed. On refusal it resets the
	 * signal, shows the aborted notification, broadcasts the kill signal and stops the service;
	 * returning true tells every caller to bail out at once.
	 */
	private boolean abortServiceIfNeeded(AbstractFileItemInfo nextUploadItem){
        boolean isUpload = false;
        if(lastSyncedItemType != null && SyncType.UPLOADS.equals(lastSyncedItemType)){
            isUpload=true;
        }

        if(nextUploadItem != null&& SyncType.UPLOADS.equals(nextUploadItem.syncType)){
            isUpload=true;
        }


        AbstractFileItemInfo uploadingItem = getUploadingManualFileUpload();
        if(uploadingItem != null){
            isUpload=true;
        }

        JottaLog.eee("-------------->"+isUpload);
        if (!NetworkStateReceiver.isUploadAllowed(isUpload)) {
            _lastUploadSignal = 0;
            JottaLog.e("No upload allowed! Kill me asap>" + " item!" + nextUploadItem);
            SyncNotificationManager.notifySynchingAborted(false);

            MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(SyncConstants.SYNC_KILLED_SIGNAL));
            stopSelf();
            return true;
        }

        return false;
    }


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		JottaLog.e("Warning low mem!");
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		JottaLog.e("Warning onTrimMemory!");
	}

	/**
	 * Undoes what onCreate and onStartCommand set up: the wake lock, the watchdog scheduler and
	 * the receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		setWakeLock(false);

		JottaLog.e("onDestroy");

		_lastUploadSignal = 0;

		_timeoutCheckScheduledExecService.shutdownNow();

		MyApplicationAbstract.getAppContext().unregisterReceiver(this.onByteUploadedBroadcastReceiver);
		UpdateDbTask.closeStaticDB();

		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		MyApplicationAbstract.getAppContext().registerReceiver(onByteUploadedBroadcastReceiver, new IntentFilter(SyncConstants.DATA_UPLOADED_SIGNAL));
	}

	/**
	 * When sync is enabled and everything is in sync, the upload pool is shut down and a heartbeat
	 * check is scheduled; otherwise the notification is cancelled and a limited retry is
	 * scheduled. The done broadcast and stopSelf happen in both cases.
	 */
	private void finishSyncIsDone(){
		setWakeLock(false);
		_lastUploadSignal = 0;
		JottaLog.e("Last sync update was over timeout period, notify we are done!");
		if (JottaBackupPreferenceManager.hasAnySyncEnabled() && SyncCounterHolder.isAllInSync()) {
			BetterCheckForFileAndUploadTask.shutdownThreadPool();

			//Schedule new "heart beat"
			MyApplicationAbstract.checkSyncAndNotifyInFuture(2);

		} else {
			SyncNotificationManager.cancelNotification();
			MyApplicationAbstract.scheduleLimitedSyncRetryInFuture();
		}

		Intent intent = new Intent(SyncConstants.SYNCRONIZE_SYNC_DONE);
		MyApplicationAbstract.getAppContext().sendBroadcast(intent);

		stopSelf();
	}

	//Records the time of the last data-uploaded signal
	private final BroadcastReceiver onByteUploadedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(SyncConstants.DATA_UPLOADED_SIGNAL)) {
				JottaLog.d("Data uploaded signal received!");
				_lastUploadSignal = SystemClock.elapsedRealtime();
			}
		}

	};

	/**
	 * Example: with the signal at 10000 ms, a tick at 13500 gives 3500 > 3000 and returns true,
	 * while a tick at 13000 gives exactly 3000 and returns false.
	 */
	private boolean lastUploadSignalIsOverTimeoutPeriod(){
		return	(SystemClock.elapsedRealtime() - _lastUploadSignal) > WAIT_BEFORE_SEND_SYNC_DONE_NOTIFICATION;
	}

	/**
	 * Seeding the signal with the current time keeps the first ticks, which start at once, from
	 * treating the service as idle during its first three seconds. Each call schedules one more
	 * repeating task, and the random checkId tells their log lines apart.
	 */
	private void startTimeoutWatchingThread(){
		_lastUploadSignal = SystemClock.elapsedRealtime();
		JottaLog.e("startTimeoutWatchingThread()");

		if(_timeoutCheckScheduledExecService.isShutdown()){
			_timeoutCheckScheduledExecService = Executors.newScheduledThreadPool(2);
		}


        final String checkId= UUID.randomUUID().toString();


		_timeoutCheckScheduledExecService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {

                JottaLog.d("checkId>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+checkId);

                JottaLog.d("im alive elementsToUpload:"+UploadQueueProducerService.elementsToUpload());
                JottaLog.d("im alive threadUploadQueue:"+threadUploadQueue.size());
                JottaLog.d("im alive threadDeleteQueue:"+threadDeleteQueue.size());

                JottaLog.d("im alive _lastUploadSignal:"+_lastUploadSignal);

                // The abort check runs on every tick, so losing the allowed network stops the
                // service within about two seconds.
                AbstractFileItemInfo nextUploadItem = getUploadingManualFileUpload();
                if(abortServiceIfNeeded(nextUploadItem)){
                    return;
                }

                // When no work is left anywhere and nothing has happened for over three seconds,
                // the sync is finished. When work remains but the queue has a free slot and has
                // been quiet that long, popNextJob is called to restart a stalled queue.
                if(!UploadQueueProducerService.hasJobs() && threadUploadQueue.isEmpty() && threadDeleteQueue.isEmpty()){
                    if(_lastUploadSignal != 0 && lastUploadSignalIsOverTimeoutPeriod()){
                        finishSyncIsDone();
                    }
                }else{

                    if (threadUploadQueue.size() < MAX_UPLOAD_THREADS) {

                        if (_lastUploadSignal != 0 && lastUploadSignalIsOverTimeoutPeriod()) {
                            popNextJob();
                        }
                    }

                }

			}
		}, 0l, 2l, TimeUnit.SECONDS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        JottaLog.w("onStartCommand!");
		super.onStartCommand(intent, flags, startId);

        AbstractFileItemInfo nextUploadItem = UploadQueueProducerService.getManualUploadItem();
        if(abortServiceIfNeeded(nextUploadItem)){
            return Service.START_NOT_STICKY;
        }

        //Refresh access token in a seperate thread on startup.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The token refresh runs first, so the watchdog, the wake lock and the first
                    // popNextJob start only after it succeeds; on IOException the service stops
                    // without any of them.
                    TokenManager.getInstance().refreshAccessToken();
                    startTimeoutWatchingThread();
                    setWakeLock(true);

                    Intent intent = new Intent(SyncConstants.SYNCRONIZE_SYNC_START);
                    MyApplicationAbstract.getAppContext().sendBroadcast(intent);

                    //Start doing the actual work, until the work is done.
                    popNextJob();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "onStartCommand: Failed to refresh access token!");
                    stopSelf();
                }
            }
        };
        thread.setName("JottaUploadServiceThread");
        thread.start();

		//START_STICKY will restart the SyncronizeService if it gets killed
		return Service.START_STICKY;
	}

    /**
     * Relies on AbstractFileItemInfo.equals to recognise an item that is already queued.
     */
    private boolean isInUploadingThreadList(AbstractFileItemInfo item){
        for(ItemUploadWrapper threadUpload : threadUploadQueue){
            if(threadUpload.item.equals(item)){
                return true;
            }
        }
        return false;
    }

    /**
     * Pops exactly one item from the producer and returns true only if its wrapper was added. An
     * item whose type has auto-store turned off makes all uploads of that type be removed and
     * stopped; an item already in the queue, or one that hits a full queue, is not added and false
     * is returned.
     */
    private boolean addAbstractItemToThreadUploadQueue(){
        AbstractFileItemInfo abstractFileItemInfo = UploadQueueProducerService.popNextUpload();
        if(abstractFileItemInfo != null) {
            if (!JottaBackupPreferenceManager.isAutoStore(abstractFileItemInfo.syncType)) {
                UploadQueueProducerService.removeAndStopCurrentUploads(abstractFileItemInfo.syncType);

            } else {
                if(!isInUploadingThreadList(abstractFileItemInfo)){

                    try {
                        threadUploadQueue.add(new ItemUploadWrapper(abstractFileItemInfo));
                        return true;
                    }catch (Exception e){
                        JottaLog.ex(e);
                    }
                }

            }
        }
        return false;
    }


	/**
	 * A manual UPLOADS item is queued only when the queue is empty, so it runs alone; otherwise
	 * the loop pops items until five wrappers are queued or the producer is empty. Example: with 3
	 * wrappers queued and 4 items waiting, two are added and the loop stops at 5.
	 */
	public void popNextJob() {

        AbstractFileItemInfo nextUploadItem = UploadQueueProducerService.getManualUploadItem();
        if(abortServiceIfNeeded(nextUploadItem)){
            return;
        }

        boolean addedSomethingToWorkQueue = false;

        if (UploadQueueProducerService.hasElementsToUpload() && UploadQueueProducerService.peekAtNextUpload() != null) {
            AbstractFileItemInfo item = UploadQueueProducerService.peekAtNextUpload();

            /**
             * A manual upload is only started when nothing else is uploading.
             */
            if(item != null && SyncType.UPLOADS == item.syncType){
                if(threadUploadQueue.size()>0){
                    return;
                }

                addedSomethingToWorkQueue = addAbstractItemToThreadUploadQueue();
            }else {


                while (threadUploadQueue.size() < MAX_UPLOAD_THREADS && UploadQueueProducerService.hasElementsToUpload()) {
                    addedSomethingToWorkQueue |= addAbstractItemToThreadUploadQueue();
                }
            }
        }

        // Only wrappers still IDLE are started, so tasks already marked STARTED are not run twice;
        // nothing is started when this call added no new wrapper.
        if(addedSomethingToWorkQueue && threadUploadQueue.size()>0){

            JottaLog.w("||#|| threadUploadQueue s:->" + threadUploadQueue.size());
            for(ItemUploadWrapper uploadItemWrapper : threadUploadQueue){
                JottaLog.w("||#|| upload this-------------- abstractFileItemInfo s:->" + uploadItemWrapper);
                if(uploadItemWrapper != null){
                    if(uploadItemWrapper.state.equals(ItemUploadWrapper.STATE.IDLE)){
                        doUpload(uploadItemWrapper);
                    }

                }
            }
        }
	}

    /**
     * Records the item's type for later abort checks and updates the notification, then runs a
     * task whose callbacks keep the shared state current. Removing the wrapper before calling
     * popNextJob frees its slot for the next item.
     */
    private void doUpload(final ItemUploadWrapper uploadItemWrapper) {
        if(abortServiceIfNeeded(uploadItemWrapper.item)){
            return;
        }


            final AbstractFileItemInfo nextUploadItem  = uploadItemWrapper.item;
            JottaLog.eee("nextUploadItem>>>>>>>>>>"+nextUploadItem.localPath);

            lastSyncedItemType = nextUploadItem.syncType;
            SyncNotificationManager.setSyncNotification(nextUploadItem.syncType, nextUploadItem);


            final BetterCheckForFileAndUploadTask task = new BetterCheckForFileAndUploadTask(nextUploadItem) {
                @Override
                protected void onPreExecute() {

                    _lastUploadSignal = SystemClock.elapsedRealtime();

                    // Marking the wrapper STARTED here keeps popNextJob from starting it again
                    // while it runs.
                    uploadItemWrapper.state = ItemUploadWrapper.STATE.STARTED;
                }

                @Override
                protected void onFileIsUploaded() {

                    _lastUploadSignal = SystemClock.elapsedRealtime();

                    _lastSyncTypePerformed = nextUploadItem.syncType;

                    SyncCounterHolder.incrementUploadedFiles(nextUploadItem.syncType);
                    threadUploadQueue.remove(uploadItemWrapper);
                    popNextJob();
                }


                @Override
                protected void onResultFail(Exception e) {
                    JottaLog.ex(e);
                    _lastUploadSignal = SystemClock.elapsedRealtime();

                    threadUploadQueue.remove(uploadItemWrapper);

                    popNextJob();
                }
            };

            JottaLog.w("||%|| pre ex thread queue size!>" + BetterCheckForFileAndUploadTask.uploadThreadWorkQueue.size());

            try {
                // The task is attached to its wrapper before execution, so it can be reached
                // through the queue while it runs.
                uploadItemWrapper.runningTask = task;
                task.execute();
            } catch (Exception e) {
                JottaLog.ex(e);
                popNextJob();
            }

    }

    /**
     * Equality and hashCode come only from the wrapped item, so threadUploadQueue.remove finds a
     * wrapper by its item and two wrappers of the same item count as duplicates.
     */
    static class ItemUploadWrapper {
        enum STATE {
            IDLE,
            STARTED
        }

        ItemUploadWrapper(AbstractFileItemInfo item) {
            this.item = item;
        }

        public AbstractFileItemInfo item;

        public STATE state = STATE.IDLE;

        BetterHttpBaseTask runningTask;

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ItemUploadWrapper)) return false;

            ItemUploadWrapper that = (ItemUploadWrapper) other;

            // Two wrappers are equal when both items are null or when the items are equal.
            return !(item != null ? !item.equals(that.item) : that.item != null);
        }

        @Override
        public int hashCode() {
            return item != null ? item.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "ItemUploadWrapper{ getDbLookupValue item=" + item.getDbLookupValue() + '}';
        }
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
