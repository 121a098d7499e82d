/*
 * Base Application that holds process-wide state: the app context, version and user-agent strings,
 * and single-thread schedulers for delayed sync checks and notifications. init must run first. It
 * stores the context that getAppContext hands to other classes, fills in version info and the user
 * agent, sets storage paths and the application mode, then starts analytics and Intercom. The
 * scheduled tasks read backup flags from JottaBackupPreferenceManager and the sync counters to
 * decide whether to trigger a full sync check or update the sync notification.
 */
package com.elnebex.android.client;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.setting.ModeOfApplication;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;
import com.elnebex.android.client.utility.StringUtil;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MyApplicationAbstract extends Application {

    /**
     * Overwritten by init from the package info; these values remain only if that lookup throws.
     */
    public static String APP_VERSION_NAME = "666";
    public static Integer APP_VERSION_CODE = 666;

    public static String APP_USER_AGENT_BASE_NAME = "JANDROID";

    public static String USER_AGENT = "NO-SET";

    public static boolean DEVELOPER_MODE = false;
    public static boolean EXCEPTION_LOG_MODE = false;

    public static List<SyncType> filteredRestoreSyncTypes = new ArrayList<SyncType>();
        
    private static final int MAX_NUMBER_OF_FAILED_RETRY_ATEMPTS = 5;
    
    /**
     * Counts retries scheduled after failed syncs. With a limit of 5, calls that see values 0 to 4
     * schedule a check, and the sixth and later calls only log.
     */
    private static AtomicInteger __scheduledRetryOnFailedFinishCounter = new AtomicInteger(0);

    public static void scheduleLimitedSyncRetryInFuture() {
        
        if (__scheduledRetryOnFailedFinishCounter.get() < MAX_NUMBER_OF_FAILED_RETRY_ATEMPTS) {
            JottaLog.e("Schedule a sync retry in future! This is attempt nr. >:" + __scheduledRetryOnFailedFinishCounter.get());
            // Each retry runs the full sync check 10 seconds later.
            MyApplicationAbstract.checkAllSyncTypesInFuture(10);
            __scheduledRetryOnFailedFinishCounter.getAndIncrement();
        } else {
            JottaLog.e("Max number og retry after sync failure reached!");
        }
    }
    
    private static Context context;

    public void init(Context appContext) {
        // Stored first because other classes, such as the JottaBackupPreferenceManager
        // constructor, read it through getAppContext.
        MyApplicationAbstract.context = appContext;

        try {
            // Loads these classes on the thread running init, so their static initialisers run
            // there; a failure is only logged.
            Class.forName("android.os.AsyncTask");
            Class.forName("com.elnebex.android.client.tasks.JottaAsyncTask");
            Class.forName("com.elnebex.android.client.tasks.JottaLinkedBlockingDeque");
        } catch (Exception e) {
            JottaLog.ex(e);
        }

        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

        try {
            // With versionName 2.1.5 and versionCode 76 the agent becomes "<http.agent>
            // JANDROID/2.1.5/76 (<app_name>)"; if any lookup throws, the earlier values stay.
            APP_VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            APP_VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            USER_AGENT =
                    System.getProperty("http.agent") + " " + APP_USER_AGENT_BASE_NAME + "/" + APP_VERSION_NAME + "/" + APP_VERSION_CODE + " (" + StringUtil.getString(R.string.app_name)
                            + ")";
        } catch (Exception e) {
            JottaLog.ex(e);
        }

        // Initialize Configuration parameters

        Configuration.INITIAL_CLIENT_PATH = "/" + StringUtil.getString(R.string.app_name) + "/";
        // TEMP_PATH is built from INITIAL_CLIENT_PATH, so that assignment must come first: app
        // name X gives "/X/" and "/X/temp/". Both are set before prepareConfiguration is called.
        Configuration.TEMP_PATH = Configuration.INITIAL_CLIENT_PATH + "temp/";

        Configuration.prepareConfiguration(this);

        // If external storage is mounted use full mode, otherwise browse only
        if (DataAccess.getInstance().checkSDCardIsMounted()) {
            Configuration.setModeOfApplication(ModeOfApplication.FULL_OPTION);
        } else {
            Configuration.setModeOfApplication(ModeOfApplication.BROWSE);
        }

        // Analytics
        Analytics.init(this);

        Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id));
    }

    public static Context getAppContext() {
        return MyApplicationAbstract.context;
    }

    /**
     * Asks the media scanner to index one file. The listener logs the result and bumps
     * scanCompleteCounter on every completion, even with a null uri, so a caller can wait until
     * the count matches the files it submitted. A null counter is allowed.
     */
    public static void scanExternalMediaUri(final Context context, final String filePath, final AtomicInteger scanCompleteCounter) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null && path != null) {
                    JottaLog.w(String.format("******************************** Scanned path %s -> URI = %s", path, uri.toString()));
                }
                if (scanCompleteCounter != null) {
                    scanCompleteCounter.incrementAndGet();
                }
            }
        });
    }

    /**
     * One-thread scheduler for the delayed full sync check, wrapped in
     * SizedLIFOScheduledExecutorService with a limit argument of 1.
     */
    private static final ScheduledExecutorService __scheduledOneShotPool = new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);

    /**
     * Triggers a check of all types only when some backup type is on and the counters report that
     * not everything is in sync.
     */
    private static final Runnable __checkAllSyncTypesInFutureTask = new Runnable() {
        public void run() {
            if (JottaBackupPreferenceManager.hasAnySyncEnabled() && !SyncCounterHolder.isAllInSync()) {
                SyncQueueNotifierService.triggerCheckAll();
            }
        }
    };

    /**
     * Schedules one run after delaySecs seconds; scheduleLimitedSyncRetryInFuture passes 10.
     */
    public static void checkAllSyncTypesInFuture(int delaySecs) {
        __scheduledOneShotPool.schedule(__checkAllSyncTypesInFutureTask, delaySecs, TimeUnit.SECONDS);
    }

    /**
     * Shared by the delayed sync-done check and the auth-error notice, so both run on the same
     * single thread.
     */
    private static final ScheduledExecutorService __scheduledNotification = new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);

    private static final Runnable __checkIfShouldNotify = new Runnable() {
        public void run() {
            // Verify if sync is disabled?
            if (!JottaBackupPreferenceManager.hasAnySyncEnabled()) {
                SyncNotificationManager.cancelNotification(); // Remove notification when sync is disabled
            } else {
                // When sync is on but not finished, nothing is posted and any existing
                // notification stays.
                if (SyncCounterHolder.isAllInSync()) {
                    SyncNotificationManager.notifySynchingDone(SyncAction.BACKUP);
                }
            }
        }
    };

    public static void checkSyncAndNotifyInFuture(int delaySecs) {
        __scheduledNotification.schedule(__checkIfShouldNotify, delaySecs, TimeUnit.SECONDS);
    }

    private static final Runnable __authErrorNotify = new Runnable() {
        public void run() {
            SyncNotificationManager.notifyAuthError();
        }
    };

    public static void notifyAuthErrorInFuture(int delaySecs) {
        __scheduledNotification.schedule(__authErrorNotify, delaySecs, TimeUnit.SECONDS);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultSMSApp() {
        // Telephony.Sms.getDefaultSmsPackage only exists from API 19
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On API 18 and below this returns true without checking. From API 19 it is true only
            // when the default SMS package equals this app's package, ignoring case, and false
            // when the context or the default package is null.
            return true;
        }
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getAppContext());

        return getAppContext() != null && defaultSmsPackage != null && defaultSmsPackage.equalsIgnoreCase(getAppContext().getPackageName());
    }

}
