/*
 * Reports video changes from the internal and external media stores to SyncQueueNotifierService as
 * SyncType.VIDEO. The Uri overload forwards the changed Uri; the other reports only the type.
 * Callbacks run on the looper of the Handler that ContentObserverService supplies.
 */
package com.elnebex.android.client.contentobserver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

public class VideoContentObserver extends ContentObserver {


	public VideoContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		JottaLog.d("VIDEO CONTENT OBSERVER TRIGGERED");
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.VIDEO);
		super.onChange(selfChange);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		JottaLog.d("VIDEO CONTENT OBSERVER TRIGGERED uri>"+uri.toString());
        SyncQueueNotifierService.notifyDataTypeChanged(SyncType.VIDEO, uri);
        super.onChange(selfChange);
	}
}
