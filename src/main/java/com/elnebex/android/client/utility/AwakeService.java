/*
 * Lets a service move to the foreground and keep the device and Wi-Fi awake. initForegroundCompat
 * looks up startForeground and stopForeground by reflection, falling back to setForeground. It
 * must run before startForegroundCompat or stopForegroundCompat, because those call whichever
 * methods it found and, on the fallback path, post or cancel the notification themselves. Wake and
 * Wi-Fi locks are created on first acquire, are not reference counted, and are released in
 * onDestroy.
 */
package com.elnebex.android.client.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.elnebex.android.client.logging.JottaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base service for easing operations like startForeground/setForeground
 * and holding wake and wifi locks.
 */
public abstract class AwakeService extends Service {

	/**
	 * Also used as the tag for both locks.
	 */
	protected String TAG = "AwakeService";
	protected NotificationManager mNM;
	protected Method mSetForeground;
	protected Method mStartForeground;
	protected Method mStopForeground;
	/**
	 * Argument arrays sized to the signatures below; their slots are overwritten before each
	 * invoke.
	 */
	protected Object[] mSetForegroundArgs = new Object[1];
	protected Object[] mStartForegroundArgs = new Object[2];
	protected Object[] mStopForegroundArgs = new Object[1];
	protected PowerManager.WakeLock mWakeLock;
	protected WifiManager.WifiLock mWifiLock;
	protected static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	protected static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	protected static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	/**
	 * If startForeground is found but stopForeground is not, both are set to null, and the
	 * setForeground path is used for both starting and stopping.
	 */
	protected void initForegroundCompat() {
		mNM = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		/*
		 * Fetch the proper methods for startForeground and stopForeground if
		 * available.
		 */
		try {
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null; // Running on an older
														// platform.
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			} catch (NoSuchMethodException ex) {
				throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		}
	}

	/**
	 * Errors thrown by the called method, and access failures, are logged and not rethrown, so
	 * callers continue as if the call succeeded.
	 */
	protected void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			JottaLog.ex(e);
		} catch (IllegalAccessException e) {
			JottaLog.ex(e);
		}
	}

	/**
	 * On the fallback path the notification is posted through NotificationManager, since
	 * setForeground takes no notification.
	 */
	protected void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
		} else {
			/* Fall back on the old API. */
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
			mNM.notify(id, notification);
		}

	}

	/**
	 * stopForeground(true) also removes the notification. On the fallback path, the notification
	 * with this id is cancelled before leaving the foreground.
	 */
	protected void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		} else {
			mNM.cancel(id);
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);

		}
	}

	/**
	 * If not needed, set to false or release in time
	 * 
	 * Note: You have to release wifi lock yourself, or it will drain battery.
	 * 
	 * @param want
	 *            - set to true if want to prevent phone from sleep
	 */
	public void setWakeLock(boolean want) {
		// Locks are released in the reverse of the order in which they are taken.
		if (want) {
			acquireWakeLock();
			acquireWifiLock();
		} else {
			releaseWifiLock();
			releaseWakeLock();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Releases both locks so they do not outlive the service.
	 */
	@Override
	public void onDestroy() {
		releaseWifiLock();
		releaseWakeLock();
		super.onDestroy();
	}

	public void acquireWakeLock() {
		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWakeLock>" + mWakeLock);
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Not reference counted, so a single release undoes any number of acquires, and
			// acquiring again while held adds nothing.
			mWakeLock.setReferenceCounted(false);
		}

		mWakeLock.acquire();
	}

	public void releaseWakeLock() {

		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWakeLock>" + mWakeLock);
		if (mWakeLock != null) {
			JottaLog.eee("mWakeLock!!!!!!!! >>>>mWakeLock.isHeld()>" + mWakeLock.isHeld());
		}

		// The isHeld check stops a release without a prior acquire, or a second release, from
		// reaching the lock.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	public void acquireWifiLock() {
		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWifiLock>" + mWifiLock);
		if (mWifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			mWifiLock.setReferenceCounted(false);
		}

		mWifiLock.acquire();
	}

	public void releaseWifiLock() {

		JottaLog.eee("mWakeLock!!!!!!!! >>>>mWifiLock>" + mWifiLock);

		if (mWifiLock != null && mWifiLock.isHeld()) {
			JottaLog.eee("mWifiLock!!!!!!!! >>>>mWifiLock.isHeld()>" + mWifiLock.isHeld());
			mWifiLock.release();
		}
	}

}
