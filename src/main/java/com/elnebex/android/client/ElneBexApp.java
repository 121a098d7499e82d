/*
 * Starts the application: the base class's onCreate runs first, then init with the application
 * context. The token manager instance is created and image loading is set up before the content
 * observer and watchdog services start.
 */
package com.elnebex.android.client;

import android.content.Intent;

import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.contentobserver.ContentObserverService;
import com.elnebex.android.client.sync.WatchdogService;
import com.elnebex.android.client.utility.PicassoHelper;

public class ElneBexApp extends MyApplicationAbstract {

    @Override
    public void onCreate() {
        super.onCreate();
        init(getApplicationContext());
        TokenManager.createInstance(this);
        PicassoHelper.setup(this);
        // new photos, videos, audio and contacts are noticed, and backup is checked regularly
        startService(new Intent(this, ContentObserverService.class));
        startService(new Intent(this, WatchdogService.class));
    }
}
