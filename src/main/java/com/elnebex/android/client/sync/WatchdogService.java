/*
 * Keeps one background loop per process that, every hour when a device name is set, checks the
 * notifier service. It triggers a full check if SyncronizeService2 is not running and any sync is
 * enabled. On Android O and later the service runs in the foreground.
 */
package com.elnebex.android.client.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.R;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;

public class WatchdogService extends Service {

	/**
	 * Milliseconds between loop passes.
	 */
	public static final int WATCHDOG_INTERVAL = 3600000; //1 hour

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startWatching();
		// START_STICKY asks the system to recreate the service after it is killed. Only the first
		// start command launches the loop thread.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getApplication().getString(R.string.app_name))
					.setContentText(getApplication().getString(R.string.syncing_notification))
					.build();
			// Notification id 1 identifies this foreground notification.
			startForeground(1, notification);
		}
	}

	/**
	 * Static, so it outlives a recreated service instance in the same process and keeps a second
	 * loop from starting.
	 */
	private static Thread watchingThread;

	private void startWatching() {
		if (watchingThread != null) {
			return;
		}
		watchingThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						String deviceName = SettingManager.getInstance().getDeviceName();
						JottaLog.w("Watchdog: startMakeMountPoints upload if not running and we have a syncing device>" + deviceName);
						if (deviceName != null) {

							SyncQueueNotifierService.checkIsRunning();

							if (!SyncronizeService2.isServiceRunning() && JottaBackupPreferenceManager.hasAnySyncEnabled()) {
								SyncQueueNotifierService.triggerCheckAll();
							}
						}
						Thread.sleep(WATCHDOG_INTERVAL);
					}
					catch (Exception e) {
						JottaLog.e("Watchdog: Exception occurred (ignoring): ", e);
						JottaLog.ex(e);
					}

				}
			}
		};
		watchingThread.start();
	}
}
