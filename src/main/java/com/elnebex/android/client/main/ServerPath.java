/*
 * Builds server paths under the current user's home. userHome is "/" plus the stored username, and
 * each folder path appends "/Jotta/" and a name from Configuration. For example, username "u" and
 * path "p" give "/u/Jotta/p".
 */
package com.elnebex.android.client.main;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.setting.SettingManager;

public class ServerPath {

    public static String userHome() {
        return "/" + SettingManager.getInstance().getUsername();
    }

    public static String virtualPath(String path) {
        return userHome() + "/Jotta/" + path;
    }

    public static String syncFolder() {
        return virtualPath(Configuration.SYNC_FOLDER);
    }

    public static String archive() {
        return virtualPath(Configuration.ARCHIVE_NAME);
    }

    public static String sharedFolders() {
        return virtualPath(Configuration.SHARED_FOLDERS);
    }

    public static String trash() {
        return virtualPath(Configuration.TRASH);
    }
}
