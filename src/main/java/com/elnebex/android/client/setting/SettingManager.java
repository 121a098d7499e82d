/*
 * Stores user, account, link and device settings in the app's default SharedPreferences through a
 * lazily created singleton, mostly as one setter and one getter per key. Every setter writes with
 * apply(), so getters see the new value at once while the disk write happens in the background. It
 * also derives storage figures. Server free space comes from the stored capacity and usage. Local
 * usage, capacity and free space come from the size of the DataAccess home folder and from
 * external storage statistics.
 */
package com.elnebex.android.client.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.dataaccess.DataAccess;

import java.io.File;

public class SettingManager {
    /**
     * These strings are the stored keys; renaming one makes the value saved under the old key
     * unreachable.
     */
    private static final String FIRST_TIME_STARTUP = "FIRST_TIME_STARTUP";
    private static final String NO_SYNC_ON_3G_WARN_DIALOG = "NO_SYNC_ON_3G_WARN_DIALOG";
    private static final String AUTO_BACKUP_3G = "AUTO_BACKUP_3G";
    private static final String AUTO_BACKUP_WIFI = "AUTO_BACKUP_WIFI";
    private static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFICATIONS";

    private static final String USER_NAME = "jotta_user_name";
    private static final String CUSTOMER_GROUP = "jotta_customer_group";
    private static final String LAST_USER_NAME = "jotta_last_user_name";
    private static final String PASSWORD = "jotta_password";

    private static final String SERVER_USAGE ="jotta_usage";
    private static final String SERVER_CAPACITY ="jotta_capacity";
    private static final String LOCAL_STORAGE_CAPACITY ="local_capacity";
    private static final String MAX_DEVICES ="max_mobile_devices";

    private static final String SID_PREFERENCE = "SID";
    private static final String CID_PREFERENCE = "CID";

    private static final String DEVICE_IS_INITED_PREFERENCE="DEVICE_IS_INITED_PREFERENCE";

    private static final String DEVICE_NAME_PREFERENCE = "DEVICE_NAME";


    private static final String FACEBOOK_LINK = "FACEBOOK_LINK";
    private static final String FAQ_LINK = "FAQ_LINK";
    private static final String SUPPORT_LINK = "SUPPORT_LINK";
    private static final String HOMEPAGE_LINK = "HOMEPAGE_LINK";
    private static final String UPGRADE_LINK = "UPGRADE_LINK";
    private static final String FORUM_LINK = "FORUM_LINK";



    private SharedPreferences prefs;
    private static SettingManager instance;

    /**
     * Created on first call; MyApplicationAbstract must already supply an app context by then.
     */
    public static SettingManager getInstance() {
        if(instance == null){
            instance = new SettingManager();
        }
        return instance;
    }

    public SettingManager() {
        Context ctx = MyApplicationAbstract.getAppContext();
        // The default preferences are shared by the whole package, so instances made through the
        // public constructor read the same store as the singleton.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public boolean isFirstStartup() {
        // True until setFirstStartup(false) has been stored.
        return prefs.getBoolean(FIRST_TIME_STARTUP, true);
    }

    public void setFirstStartup(boolean firstTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME_STARTUP, firstTime);
        // apply() updates the in-memory map at once and writes to disk asynchronously.
        editor.apply();
    }

    public boolean hasShownNo3GSyncDialog() {
        return prefs.getBoolean(NO_SYNC_ON_3G_WARN_DIALOG, false);
    }

    public void setHasShownNo3GSyncDialog(boolean shown) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NO_SYNC_ON_3G_WARN_DIALOG, shown);
        editor.apply();
    }

    void setAutoBackup3g(boolean autoBackup) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AUTO_BACKUP_3G, autoBackup);
        editor.apply();
    }

    public boolean getAutoBackup3g() {
        return prefs.getBoolean(AUTO_BACKUP_3G, false);
    }

    void setAutoBackupWifi(boolean autoBackup) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AUTO_BACKUP_WIFI,autoBackup);
		editor.apply();
	}

    public boolean showNotification() {
        return prefs.getBoolean(SHOW_NOTIFICATIONS, true);
    }

    void setShowNotification(boolean show) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_NOTIFICATIONS, show);
        editor.apply();
    }

	public boolean getAutoBackupWifi() {
		// Wi-Fi backup defaults to on, while the 3G default above is off.
		return prefs.getBoolean(AUTO_BACKUP_WIFI, true);
	}

    public void setUsername(String username) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(USER_NAME, username);
		editor.apply();
	}

	public String getUsername() {
		// A missing username reads as "", which hasUsernameAndPassword treats as absent.
		return prefs.getString(USER_NAME, "");
	}

    public void setCustomerGroup(String customerGroup) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CUSTOMER_GROUP, customerGroup);
        editor.apply();
    }

    public String getCustomerGroup() {
        // Unlike the username, a missing customer group reads as null.
        return prefs.getString(CUSTOMER_GROUP, null);
    }

    /**
     * Only updateLastUserLoggedIn writes this key.
     */
    private void setPreviousUsername(String username) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LAST_USER_NAME, username);
		editor.apply();
	}

	public String getPreviousUsername() {
		return prefs.getString(LAST_USER_NAME, "");
	}

	public void setSID(String sid) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SID_PREFERENCE,sid);
		editor.apply();
	}

	public String getSID() {
		return prefs.getString(SID_PREFERENCE,null);
	}

	/**
	 * This class writes CID but never reads it.
	 */
	public void setCID(String cid) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(CID_PREFERENCE,cid);
		editor.apply();
	}

	public void setDeviceName(String deviceName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICE_NAME_PREFERENCE,deviceName);
		editor.apply();
	}

	public String getDeviceName() {
		return prefs.getString(DEVICE_NAME_PREFERENCE,null);
	}

	/**
	 * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
	 */
	public void setCurrentDeviceInited(Boolean isInitiated) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DEVICE_IS_INITED_PREFERENCE,isInitiated);
		editor.apply();
	}

	public void setPassword(String password) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PASSWORD, password);
		editor.apply();

	}

	public String getPassword() {
		return prefs.getString(PASSWORD, "");
	}

    public void setFacebookLink(String facebookLink) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FACEBOOK_LINK, facebookLink);
        editor.apply();
    }

    /**
     * The link getters are package-private and return "" when nothing was stored.
     */
    String getFacebookLink() {
        return prefs.getString(FACEBOOK_LINK, "");
    }

    public void setFaqLink(String faqLink) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FAQ_LINK, faqLink);
        editor.apply();
    }

    String getFaqLink() {
        return prefs.getString(FAQ_LINK, "");
    }

    public void setSupportLink(String supportLink) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SUPPORT_LINK, supportLink);
        editor.apply();
    }

    String getSupportLink() {
        return prefs.getString(SUPPORT_LINK, "");
    }

    public void setHomePageLink(String homePageLink) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HOMEPAGE_LINK, homePageLink);
        editor.apply();
    }

    String getHomePageLink() {
        return prefs.getString(HOMEPAGE_LINK, "");
    }

    public void setUpgradeLink(String upgradeLink) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UPGRADE_LINK, upgradeLink);
        editor.apply();
    }

    public String getUpgradeLink() {
        return prefs.getString(UPGRADE_LINK, "");
    }

    public void setForumLink(String forumLink) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FORUM_LINK, forumLink);
        editor.apply();
    }

    String getForumLink() {
        return prefs.getString(FORUM_LINK, "");
    }

    public long getServerUsage() {
        return prefs.getLong(SERVER_USAGE, 0);
    }

    public void setServerUsage(long usage) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SERVER_USAGE, usage);
        editor.apply();
    }

    public long getMaxDevices() {
        // Reads as 0 until setMaxDevices has stored a value.
        return prefs.getLong(MAX_DEVICES, 0);
    }

    public void setMaxDevices(long devices) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(MAX_DEVICES, devices);
        editor.apply();
    }

    public void setServerCapacity(long serverCapacity) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SERVER_CAPACITY, serverCapacity);
        editor.apply();
    }

    public long getServerCapacity() {
        return prefs.getLong(SERVER_CAPACITY, 0);
    }

    /**
     * A stored capacity of -1 is passed through as -1. Otherwise usage is subtracted and the
     * result clamped at 0: capacity 500 and usage 120 give 380, while capacity 100 and usage 120
     * give -20, then 0.
     */
    long getServerFreeSpace() {
        if (getServerCapacity() == -1){
           return -1;
        }
        long free_space = getServerCapacity() - getServerUsage();
        return (free_space < 0) ? 0 : free_space;
    }

    long getLocalUsage() {
        // Reads as 0 when no SD card is mounted or the home folder does not exist; otherwise
        // DataAccess measures the folder's size.
        if (!DataAccess.getInstance().checkSDCardIsMounted()) {
            return 0;
        }
        final File dir = DataAccess.getInstance().getHomeFolder();
        if (!dir.exists()) {
            return 0;
        } else {
            return DataAccess.getInstance().getFileSize(dir);
        }
    }

    void setLocalStorageCapacity(long localStorageCapacity) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LOCAL_STORAGE_CAPACITY, localStorageCapacity);
        editor.apply();
    }

    long getLocalStorageCapacity() {
        // With nothing stored, the default is the current maximum. The value is then clamped to at
        // least local usage and at most the maximum. For example, stored 2 GB with 3 GB used gives
        // 3 GB, and stored 10 GB with an 8 GB maximum gives 8 GB. Each helper call rescans the
        // folder.
        long maxSize = prefs.getLong(LOCAL_STORAGE_CAPACITY, getMaxSizeOfStorage());
        if (maxSize < getLocalUsage()) {
            maxSize = getLocalUsage();
        } else if (maxSize > getMaxSizeOfStorage()) {
            maxSize = getMaxSizeOfStorage();
        }
        return maxSize;
    }

    @SuppressWarnings("deprecation")
    long getMaxSizeOfStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes on external storage plus what the home folder already holds. The long cast
        // comes before multiplying so that 4096-byte blocks times 1,000,000 blocks, 4,096,000,000,
        // does not overflow int. Because usage is included, the result is never below
        // getLocalUsage.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks() + getLocalUsage();
    }

    public long getLocalFreeSpace() {
        // Not negative as long as the folder does not grow between the two usage reads, since
        // capacity is clamped to at least usage.
        return getLocalStorageCapacity() - getLocalUsage();
    }

    /**
     * Three separate apply() writes, not one editor commit.
     */
    public void setUserInfo(String username, String password, String customerGroup) {
        setUsername(username);
        setPassword(password);
        setCustomerGroup(customerGroup);
    }

    public boolean hasUsernameAndPassword() {
        // Reads through the singleton, which uses the same store as this instance; empty strings,
        // the default for missing keys, count as absent.
        String password = SettingManager.getInstance().getPassword();
        String username = SettingManager.getInstance().getUsername();
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }

    public void updateLastUserLoggedIn() {
        // Copies the current username, possibly "", into LAST_USER_NAME.
        setPreviousUsername(getUsername());
    }

    public static boolean isCurrentUser(String username) {
        // Null never matches; the comparison is exact and case-sensitive.
        return username != null && username.equals(getInstance().getUsername());
    }
}
