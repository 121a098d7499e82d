/*
 * Application subclass whose onCreate runs the shared init with the application context.
 */
package com.elnebex.android.client;

public class ElneBexTestApp extends MyApplicationAbstract {

    @Override
    public void onCreate() {
        init(getApplicationContext());
    }
}
