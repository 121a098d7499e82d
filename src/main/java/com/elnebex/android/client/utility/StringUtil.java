package com.elnebex.android.client.utility;

import com.elnebex.android.client.MyApplicationAbstract;

public class StringUtil {

    /**
     * Reads from the application context, so it works where no activity is at hand, for example
     * while enum classes load.
     */
    public static String getString(int resId) {
        return MyApplicationAbstract.getAppContext().getString(resId);
    }

    /**
     * Upper-cases the first letter only: "image" gives "Image", "camera_uploads" gives
     * "Camera_uploads".
     */
    public static String capitalize(String string) {
        if (Utility.isEmptyString(string)) {
            return string;
        }
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    /**
     * Trims the string; null and a string of only white space give null.
     */
    public static String trimToNull(String string) {
        if (string == null) {
            return null;
        }
        String trimmed = string.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
