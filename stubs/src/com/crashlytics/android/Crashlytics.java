// Stand-in for the Crashlytics crash-report SDK, which no registry here serves. It reports
// nothing: it only writes what the app hands it to the log, so that the app's code runs.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }

    public static void setUserIdentifier(String identifier) {
    }
}
