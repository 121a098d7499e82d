/*
 * Turns change notifications for sync types into one-at-a-time starts of
 * UploadQueueProducerService. notifyDataTypeChanged records each changed type once, in notifyMap
 * and in a queue ordered by timestamp, and calls checkIsRunning, which starts this service when no
 * worker thread exists. onStartCommand starts that worker. The worker polls every SLEEP_INTERVAL
 * and hands the oldest type to the producer only when sleep mode is off and the producer is not
 * running. Once it has been idle longer than IDLE_TIMEOUT, it interrupts itself and stops the
 * service. All state is static, so callers and the worker share it without binding.
 */
package com.elnebex.android.client.sync;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.restore.RestoreService;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;

import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps a queue of changed SyncTypes and starts UploadQueueProducerService for them one at a time.
 * Stops itself when it has been idle for too long.
 */
public class SyncQueueNotifierService extends Service {

	/**
	 * Length of each idle sleep in milliseconds; every idle pass adds this amount to
	 * __idleTimeOut.
	 */
	public static int SLEEP_INTERVAL = 10 * 1000;
	/**
	 * Fixed at 30000 ms when the class loads; later changes to SLEEP_INTERVAL do not move it. The
	 * counter must exceed this value, so idle passes take it through 10000, 20000, 30000 and 40000
	 * before the worker quits: about 40 s of idleness.
	 */
	public static final int IDLE_TIMEOUT = SLEEP_INTERVAL * 3;
	/**
	 * Milliseconds the worker has spent without dispatching; set to zero at thread start and after
	 * each dispatch.
	 */
	public static AtomicLong __idleTimeOut = new AtomicLong(0);
	/**
	 * The live worker thread, or null when none exists; checkIsRunning starts the service only
	 * when this is null.
	 */
	public static Thread __currentThread = null;
	/**
	 * While true, the worker dispatches nothing and counts its time as idle, so a long sleep mode
	 * ends the service.
	 */
	public static boolean isSleepMode = false;
	/**
	 * Pending types, oldest first by TimeStampComparator; the initial capacity of 10 is not a
	 * limit.
	 */
	public static PriorityBlockingQueue<SyncTypeWrapper> notifyPriQueue = new PriorityBlockingQueue<SyncQueueNotifierService.SyncTypeWrapper>(10, new TimeStampComparator());
	/**
	 * Holds one entry per type that is waiting; notifyDataTypeChanged uses it to avoid queueing
	 * the same type twice.
	 */
	public static ConcurrentHashMap<SyncType, SyncTypeWrapper> notifyMap = new ConcurrentHashMap<SyncType, SyncQueueNotifierService.SyncTypeWrapper>();
	private static final ScheduledExecutorService scheduledNotification;
	static {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

		// only keep 1 thread on hold
		scheduledNotification = new SizedLIFOScheduledExecutorService(executor, 1L);
	}

	/**
	 * Sorts ascending by timestamp, so poll returns the type that has waited longest; equal
	 * timestamps compare as 0.
	 */
	public static class TimeStampComparator implements Comparator<SyncTypeWrapper> {

		@Override
		public int compare(SyncTypeWrapper e1, SyncTypeWrapper e2) {
			if (e1.timeStamp < e2.timeStamp) {
				return -1;
			}
			if (e1.timeStamp > e2.timeStamp) {
				return 1;
			}
			return 0;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JottaLog.e("************************************>onStartCommand");
		startQueueNotifier();
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		JottaLog.d("***********onCreate");
		super.onCreate();

		// From Android O on, the service must run in the foreground, so it shows a notification
		// with id 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getApplication().getString(R.string.app_name)).setContentText(getApplication().getString(R.string.syncing_notification))
					.build();
			this.startForeground(1, notification);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		JottaLog.d("***********onDestroy");
		if (__currentThread != null) {
			__currentThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Pairs a type with the moment it was queued. elapsedRealtime is monotonic since boot, so
	 * wall-clock changes do not reorder the queue.
	 */
	public static class SyncTypeWrapper {
		public SyncType syncType;
		public long timeStamp;

		private SyncTypeWrapper(SyncType type) {
			this.syncType = type;
			this.timeStamp = SystemClock.elapsedRealtime();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			SyncTypeWrapper that = (SyncTypeWrapper) o;

			if (timeStamp != that.timeStamp)
				return false;
			return syncType == that.syncType;

		}

		@Override
		public int hashCode() {
			int result = syncType != null ? syncType.hashCode() : 0;
			result = 31 * result + (int) (timeStamp ^ (timeStamp >>> 32));
			return result;
		}

		@Override
		public String toString() {
			return "SyncTypeWrapper{" +
					"syncType=" + syncType +
					", timeStamp=" + timeStamp +
					'}';
		}
	}

	/**
	 * Captures the current worker and stops the service 10 s later. If a different worker has
	 * started by then, it leaves that worker alone. Scheduling failures are only logged.
	 */
	private void stopSelfInFuture() {
		final Thread idleThread = __currentThread;
		try {
			scheduledNotification.schedule(new Runnable() {
				@Override
				public void run() {
					JottaLog.d("***********stopSelfInFuture executed !!");
					// A worker started since then has work again; it stops itself when idle.
					if (__currentThread != null && __currentThread != idleThread) {
						return;
					}

					if (__currentThread != null) {
						__currentThread.interrupt();
					}
					__currentThread = null;
					stopSelf();
				}
			}, 10, TimeUnit.SECONDS);
		} catch (Exception e) {
			JottaLog.ex(e);
		}
	}

	/**
	 * Does nothing if a worker already exists, so repeated start commands never create a second
	 * dispatcher.
	 */
	private void startQueueNotifier() {
		if (__currentThread == null) {
			__currentThread = new Thread() {
				@Override
				public void run() {
					JottaLog.d("**********startQueueNotifier***********************************!!!!!!!!!!!!:" + __idleTimeOut.get());
					__idleTimeOut.set(0);
					while (!Thread.currentThread().isInterrupted()) {
						try {
							JottaLog.d("***********isSleepMode>" + isSleepMode);
							JottaLog.d("***********notifyPriQueue.size()>" + notifyPriQueue.size());
							// Dispatching only while the producer is not running keeps uploads to
							// one type at a time.
							if (!isSleepMode && notifyPriQueue.size() > 0 && !UploadQueueProducerService.isServiceRunning()) {
								SyncTypeWrapper typeConfig = notifyPriQueue.poll();
								if (typeConfig != null) {
									// Removing the map entry lets a later change to this type be
									// queued again.
									notifyMap.remove(typeConfig.syncType);
									String syncTypeMsgStr = typeConfig.syncType.toString();

									Intent i = new Intent(MyApplicationAbstract.getAppContext(), UploadQueueProducerService.class);
									i.putExtra(SyncConstants.SYNC_TYPE_MSG, syncTypeMsgStr);
									MyApplicationAbstract.getAppContext().startService(i);
									JottaLog.d("***********SLEEP 1000!");
									// A dispatch counts as activity, so the idle count restarts
									// before the 1 s pause.
									__idleTimeOut.set(0);
									Thread.sleep(1000);
								}
							}
							else {
								if (__idleTimeOut.get() > IDLE_TIMEOUT) {
									// stopping this service; it is started again when there is new stuff to upload
									JottaLog.d("***********TIME IDLE TO LONG!!:" + __idleTimeOut.get());
									// Setting the interrupt flag ends the while loop on its next
									// check, which leads to the cleanup below. The delayed stop is
									// a second safeguard that skips a newer worker.
									Thread.currentThread().interrupt();
									stopSelfInFuture();

								} else {
									Thread.sleep(SLEEP_INTERVAL);
									__idleTimeOut.addAndGet(SLEEP_INTERVAL);
								}
							}
						} catch (InterruptedException e) {
							JottaLog.ex(e);
							Thread.currentThread().interrupt();
							break;
						}

					}

					// Clearing the reference before stopSelf lets the next checkIsRunning start a
					// fresh worker.
					__currentThread = null;

					stopSelf();
				}

			};
			__currentThread.start();
		}
	}

	/**
	 * The Uri is ignored; only the type matters for queueing.
	 */
	public static void notifyDataTypeChanged(SyncType syncType, Uri uri) {
		notifyDataTypeChanged(syncType);
	}

	/**
	 * Changes are dropped during a restore. Otherwise a type is queued when a device name exists
	 * and auto-store is on for that type; UPLOADS is queued in every case. When the type is
	 * already pending, put only refreshes the map entry and the queue keeps the older wrapper, so
	 * its place in line stays the same and no start is requested.
	 */
	public static void notifyDataTypeChanged(SyncType syncType) {
		if (RestoreService.isServiceRunning()) {
			return; // ignorer endringer for denne typen hvis vi er i en restore
		}
		// automatic backups need a registered device; single file uploads are always queued
		if ((SettingManager.getInstance().getDeviceName() != null && JottaBackupPreferenceManager.isAutoStore(syncType)) || SyncType.UPLOADS.equals(syncType)) {
			SyncTypeWrapper conf = new SyncTypeWrapper(syncType);
			SyncTypeWrapper oldConf = notifyMap.put(syncType, conf);
			if (oldConf == null) { // if oldconf is not null , it has already been scheduled for synch and syncService
									// will query for new data...
				notifyPriQueue.add(conf);
				checkIsRunning();
			}
		}
	}

	/**
	 * triggres full check for items that can be synched
	 */
	public static void triggerCheckAll() {
		if (SettingManager.getInstance().getDeviceName() == null) {
			return; // denne maskinen er ikke registrert i appen !
		}
		new JottaAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				if (!UploadQueueProducerService.hasJobs()) {
					SyncQueueNotifierService.notifyDataTypeChanged(SyncType.CONTACTS);
					SyncQueueNotifierService.notifyDataTypeChanged(SyncType.IMAGE);
					SyncQueueNotifierService.notifyDataTypeChanged(SyncType.AUDIO);
					SyncQueueNotifierService.notifyDataTypeChanged(SyncType.VIDEO);
				}
				return null;
			}
		}.execute((Void) null);
	}

	/**
	 * Decides by the worker reference alone; the system service check below feeds only the log.
	 */
	public static void checkIsRunning() {

		JottaLog.eee("<<*>>CT outside checkIsRunning isServiceRunning>" + isServiceRunning());

		JottaLog.eee("<<*>>CT checkIsRunning outside checkIsRunning __currentThread>" + __currentThread);

		if (__currentThread != null) {
			JottaLog.eee("<<*>>CT checkIsRunning outside checkIsRunning __currentThread.getState()>" + __currentThread.getState());
			JottaLog.eee("<<*>>CT checkIsRunning outside checkIsRunning __currentThread.isAlive()>" + __currentThread.isAlive());
		} else {
			MyApplicationAbstract.getAppContext().startService(new Intent(MyApplicationAbstract.getAppContext(), SyncQueueNotifierService.class));
		}
	}

	/**
	 * Scans running services for this class name. Its result is used only for logging.
	 */
	private static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.elnebex.android.client.sync.SyncQueueNotifierService".equals(service.service.getClassName())) {
				JottaLog.w("isServiceRunning?  YES!!!");
				return true;
			}
		}
		JottaLog.w("isServiceRunning?  NO!!!");
		return false;
	}

}
