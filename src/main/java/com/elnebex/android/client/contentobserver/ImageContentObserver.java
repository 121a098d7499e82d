/*
 * Reports image changes from the internal and external media stores to SyncQueueNotifierService as
 * SyncType.IMAGE. The Uri overload forwards the changed Uri; the other reports only the type.
 * Callbacks arrive on the looper of the Handler supplied when ContentObserverService constructs
 * and registers each instance.
 */
package com.elnebex.android.client.contentobserver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

public class ImageContentObserver extends ContentObserver {

    public ImageContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        JottaLog.d("IMAGE CONTENT OBSERVER TRIGGERED");
        SyncQueueNotifierService.notifyDataTypeChanged(SyncType.IMAGE);
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        JottaLog.d("IMAGE CONTENT OBSERVER TRIGGERED uri>" + uri.toString());
        SyncQueueNotifierService.notifyDataTypeChanged(SyncType.IMAGE, uri);
        super.onChange(selfChange);
    }
}
