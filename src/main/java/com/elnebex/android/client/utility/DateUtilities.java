package com.elnebex.android.client.utility;

import android.content.Context;
import android.text.format.DateUtils;

public class DateUtilities {

    /**
     * Date and time in the device's format, e.g. "March 4, 2015, 10:20".
     */
    public static String getFriendlyDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
    }
}
