/*
 * Starts ContentObserverService for any broadcast it receives, without checking the action. If the
 * service is already running, the start reaches its onStartCommand instead.
 */
package com.elnebex.android.client.contentobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartDataObserversBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context,ContentObserverService.class));
	}


}
