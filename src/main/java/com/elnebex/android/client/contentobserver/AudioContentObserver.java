/*
 * Reports audio media changes to SyncQueueNotifierService as SyncType.AUDIO. The overload that
 * receives a Uri passes that Uri along; the other reports only the type. Callbacks run on the
 * looper of the Handler given to the constructor, which ContentObserverService creates on its own
 * background thread.
 */
package com.elnebex.android.client.contentobserver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

public class AudioContentObserver extends ContentObserver {


	public AudioContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		JottaLog.d("AUDIO CONTENT OBSERVER TRIGGERED");
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.AUDIO);
		super.onChange(selfChange);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		JottaLog.d("AUDIO CONTENT OBSERVER TRIGGERED uri>"+uri.toString());
        SyncQueueNotifierService.notifyDataTypeChanged(SyncType.AUDIO, uri);
        super.onChange(selfChange);
	}
}
