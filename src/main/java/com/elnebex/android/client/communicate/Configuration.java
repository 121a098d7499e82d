package com.elnebex.android.client.communicate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.elnebex.android.client.setting.ModeOfApplication;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static endpoints, preference access and app-wide sync state shared by all components. Every
 * member is static, so values are process-wide.
 */
public final class Configuration {
	private static volatile Resources res;

	public static final String HTTPS_SCHEME = "https";
	
	public static final String SERVER_HOST = "jfs.cloudstore.example";

	public static final String SERVER_HOST_UPLOAD = "up.cloudstore.example";
	public static final String SERVER_HOST_DOWNLOAD = "www.cloudstore.example";

	public static final String JOTTA_DEVICE = "Jotta";
	public static final String ARCHIVE_NAME = "Archive";
	/**
	 * Query parameters are embedded, so this must be the last path segment. It asks for the 25
	 * most recently updated entries, newest first.
	 */
	public static final String RECENT_FILES = "Latest?sort=updated&asc=false&first=0&max=25&web=true";
  public static final String SHARED_FILES = "Links";
  public static final String SHARED_FOLDERS = "SharedFolders";
	/**
	 * Embedded query returns at most 50 trash entries, ordered by deletion.
	 */
	public static final String TRASH = "Trash?sort=deleted&max=50&web=true";
  
	public static final String JOTTA_ARCHIVE_PATH = "/Jotta/Archive";

	public static final String CREATE_TOKEN = "/createToken";

	public static final String SERVER_ERROR_MESSAGE_KEY = "SERVER_ERROR_MESSAGE_KEY";
	public static final String NET_ERROR_NO_CONNECTION = "NET_ERROR_NO_CONNECTION";

	public static final String LINKS_BY_USERNAME = "linksByUsername/";
	
	public static final String APPNAME_PLACE_HOLDER_STRING = "[APPNAME]";

  public static final int HTTPS_PORT = 443; 
	
  public static final String SYNC_FOLDER = "Sync";
  
	public static final String THUMBS_CACHE_DIR = "thumbs_cache";

	public static final String DEFAULT_TAG = "CLOUDSTORE";

	public static final String JOTTA_DEVICE_TYPE = "JOTTA";
	public static final int DEVELOPER_SERVER_HOST_PORT = 443;

	public static final String INITIAL_SERVER_PATH2 = "https://jfs.cloudstore.example/jfs";
  public static String INITIAL_CLIENT_PATH = "/Elnebex/"; 
  /**
   * Evaluated once at class load. Later changes to INITIAL_CLIENT_PATH do not update it; with the
   * default it is "/Elnebex/temp/".
   */
  public static String TEMP_PATH = Configuration.INITIAL_CLIENT_PATH+"temp/";
	public static final String INITIAL_SERVER_PATH = "https://jfs.cloudstore.example/jfs/";
	public static final String USER_API_URL = "https://jfs.cloudstore.example/api2/rest/mobile";

	public static final String PREFS_NAME = "JottaPrefsFile";
	public static final String HTTPS_WWW_ELNEBEX_COM_REST_INFO = "https://jfs.cloudstore.example/rest/info/";
	public static final String HTTPS_WWW_ELNEBEX_COM_REST_TOKEN = "https://jfs.cloudstore.example/rest/token/";

	public static final String SLASH = "/";
	/**
	 * A new instance per call because SimpleDateFormat is not thread-safe. "Z" yields a numeric
	 * offset such as +0100.
	 */
	public static SimpleDateFormat getISO8601() {
       return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    }
	
	/**
	 * Also a fresh instance per call, fixed to UTC.
	 */
	public static SimpleDateFormat getISO8601UTC() {
	   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
	   sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
       return sdf;
    }
	
	public static final int TOTAL_SYNC_TASKS = 6;

	private static volatile   SharedPreferences references;


	/**
	 * Must run before anything reads the preferences. Mode 0 is Context.MODE_PRIVATE.
	 */
	public static void prepareConfiguration(Context context){
		Configuration.setReferences(context.getSharedPreferences(Configuration.PREFS_NAME, 0));		
	}

	private static void setReferences(SharedPreferences ref) {
		references = ref;
	}

	/**
	 * Defaults to FULL_OPTION until setModeOfApplication is called.
	 */
	private static volatile ModeOfApplication modeOfApplication = ModeOfApplication.FULL_OPTION;
	
	private static volatile SyncAction currentSyncAction = null;

	private static boolean  cancelRestore = false;

	private static HashMap<String, ArrayList<SyncTaskInfo>> restoreTaskMap = new HashMap<String, ArrayList<SyncTaskInfo>> ();

	private static String currentOngoingTaskListKey =null;

	private static volatile boolean    syncDoneAlertShowNext = false;

	public static void setModeOfApplication(ModeOfApplication moda){
		modeOfApplication = moda;
	}

	public static ModeOfApplication getModeOfApplication(){
		return modeOfApplication;
	}
	
	/**
	 * This marks the app as syncing or not. It is not related to wherever there is actually files pending for sync.
	 * 
	 * @param sync the current sync action, or null when not syncing
	 */
	public static synchronized void setSyncing(SyncAction sync) {
		currentSyncAction = sync;
	}

	/**
	 * This returns true if syncing is currently active. It is not related to wherever there is actually files pending for sync.
	 * 
	 * @return true if a sync action is set
	 */
	public static boolean isSyncing() {
		return currentSyncAction != null;
	}		
	/**
	 * This returns true if the current sync action is a restore.
	 * 
	 * @return true if restoring
	 */
	public static boolean isRestoring() {
		// The null check comes first so equals is never called on a missing action.
		return currentSyncAction != null && currentSyncAction.equals(SyncAction.RESTORE);
	}

	/**
	 * This returns the current sync action, or null when not syncing.
	 * 
	 * @return the current sync action
	 */
	public static SyncAction getCurrentSyncAction() {
		return currentSyncAction;
	}
  

	public static void setCancelRestore(boolean b) {
		cancelRestore = b;

	}
	public static boolean isCanceledRestore() {
		return cancelRestore;
	}

	private static String currentRestoreDeviceName = null;
	public static String getCurrentRestoreDeviceName() {
		return currentRestoreDeviceName;
	}

	public static void setCurrentRestoreDeviceName(String currentRestoreDeviceName) {
		Configuration.currentRestoreDeviceName = currentRestoreDeviceName;
	}
	public static void setShowSyncDoneAlertNext(boolean show) {
		syncDoneAlertShowNext = show;
		
	}
	public static String defaultSMSApp;     

}
