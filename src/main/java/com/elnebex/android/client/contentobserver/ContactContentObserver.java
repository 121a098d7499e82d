/*
 * Reports contact changes to SyncQueueNotifierService as SyncType.CONTACTS. The Uri overload
 * forwards the changed Uri; the other reports only the type. ContentObserverService registers two
 * instances of this class, one for contact data rows and one for raw contacts, each on its
 * observer thread.
 */
package com.elnebex.android.client.contentobserver;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

public class ContactContentObserver extends ContentObserver {


	public ContactContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		JottaLog.d("CONTACTS CONTENT OBSERVER TRIGGERED");
		SyncQueueNotifierService.notifyDataTypeChanged(SyncType.CONTACTS);
		super.onChange(selfChange);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		JottaLog.d("CONTACTS CONTENT OBSERVER TRIGGERED uri>"+uri.toString());
        SyncQueueNotifierService.notifyDataTypeChanged(SyncType.CONTACTS, uri);
		super.onChange(selfChange);
	}
}
