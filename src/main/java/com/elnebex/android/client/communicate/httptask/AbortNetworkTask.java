/*
 * Calls abortAndCancel on the given network task on a background thread, so the abort's network
 * work stays off the calling thread.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public class AbortNetworkTask extends JottaAsyncTask<Void, Void, Void> {

	private BetterHttpBaseTask networkTask=null;

	public AbortNetworkTask(BetterHttpBaseTask networkTask){
		this.networkTask=networkTask;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Any exception from the abort is logged and dropped, so this task always finishes
			// normally.
			networkTask.abortAndCancel();
		} catch (Exception e) {
			JottaLog.e("Ignoring cancel exception... ",e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		JottaLog.e("!!!onPostExecute!!!");
	}

}
