/*
 * Checks and requests Android runtime permissions for reading and writing external storage and for
 * writing contacts. Each request method returns the current grant state and starts the system
 * dialog only when the permission is not granted, passing one of the class's request codes. The
 * user's answer arrives later in the activity's onRequestPermissionsResult with that code. A false
 * return therefore means the caller must wait for that callback.
 */
package com.elnebex.android.client.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    /**
     * These codes come back in onRequestPermissionsResult to show which request a result belongs
     * to, so each should differ from other request codes the activity uses.
     */
    public static final int WRITE_CONTACTS_CODE = 2303;
    public static final int READ_SMS_CODE = 2304;
    public static final int READ_STORAGE_CODE = 2300;
    public static final int WRITE_STORAGE_CODE = 2301;

    public static boolean hasWriteExternalStoragePermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadExternalStoragePermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks WRITE_CONTACTS only, the same permission requestWriteContactsPermission asks for.
     */
    public static boolean hasContactsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestReadExternalStoragePermission(Activity activity) {
        boolean result = hasReadExternalStoragePermission(activity);

        if (!result) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_CODE);
        }

        return result;
    }

    public static boolean requestWriteExternalStoragePermission(Activity activity) {
        boolean result = hasWriteExternalStoragePermission(activity);

        if (!result) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_CODE);
        }

        return result;
    }

    public static boolean requestWriteContactsPermission(Activity activity) {
        boolean result = hasContactsPermission(activity);
        if (!result) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, WRITE_CONTACTS_CODE);
        }
        return result;
    }
}
