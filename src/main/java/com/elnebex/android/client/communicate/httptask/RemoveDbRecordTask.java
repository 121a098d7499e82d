/*
 * Deletes the local database row for the item carried by a delete-file task. The row is found by
 * matching its row id against the composite id taken from that item. It uses the static writable
 * database that UpdateDbTask shares. doInBackground performs the delete, and onPostExecute calls
 * onUpdated when a row was removed or onUpdateFail otherwise.
 */
package com.elnebex.android.client.communicate.httptask;

import android.database.SQLException;

import com.elnebex.android.client.backup.contacts.data.BaseContactRecord;
import com.elnebex.android.client.backup.contacts.data.Contact;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public abstract class RemoveDbRecordTask extends JottaAsyncTask<Void, Void, Boolean> {


	private Exception fault;
	private SyncType syncType;
	private Long id;

	protected abstract void onUpdated();
	protected abstract void onUpdateFail(Exception e);

	public RemoveDbRecordTask(BetterHttpDeleteFileTask betterHttpDeleteFileTask) {

		JottaLog.w("MediaFileItemInfo>>>>>>>>>>>>>>>ID>" + betterHttpDeleteFileTask.fileItemInfo);

		
		 // Contact items and media items both carry a compositeId; for any other item type, id
		 // stays null.
		 if (betterHttpDeleteFileTask.fileItemInfo instanceof Contact  || betterHttpDeleteFileTask.fileItemInfo instanceof BaseContactRecord ) {
			 this.id = ((BaseContactRecord)betterHttpDeleteFileTask.fileItemInfo).compositeId;
			 
		 } else if (betterHttpDeleteFileTask.fileItemInfo instanceof MediaFileItemInfo) {
			 this.id = ((MediaFileItemInfo)betterHttpDeleteFileTask.fileItemInfo).compositeId;
		 }

		this.syncType = betterHttpDeleteFileTask.fileItemInfo.syncType;
	}

	@Override
	protected Boolean doInBackground(Void... values) {
		try {

			return deleteUploadedFile(syncType.dbTableName, id);

		} catch(Exception e) {
			JottaLog.ex(e);
			fault = e;
			return false;
		}
	}

	/**
	 * Runs the delete synchronously and wraps SQL and illegal-state errors in
	 * UpdateDbTaskFailedException instead of returning false.
	 */
	public Boolean justDoIt() throws UpdateDbTaskFailedException{

		try {
			UpdateDbTask.open();
			
			boolean success =  UpdateDbTask.db.delete(syncType.dbTableName, DBAdapter.KEY_ROWID + "=" + id, null) > 0;
			return success;
			
		} catch (SQLException e) {
			JottaLog.ex(e);
			throw new UpdateDbTaskFailedException(e);
		} catch (IllegalStateException e) {
			JottaLog.ex(e);
			throw new UpdateDbTaskFailedException(e);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		JottaLog.w("Success???>" + result);
		if(result) {
			onUpdated();
		} else {
			// With no recorded exception, the delete matched no row, so an exception naming the id
			// is created and passed on.
			Exception faultReturn = fault != null ? fault : new Exception("Could not remove record from db id:" + id);
			onUpdateFail(faultReturn);
		}
	}

	/**
	 * The identifier is concatenated into the where clause as a number, and the method returns
	 * true only when at least one row is deleted. An IllegalStateException is logged and gives
	 * false, while other exceptions reach doInBackground's catch.
	 */
	public boolean deleteUploadedFile(String tableName, long identifier) {
		
		try {
			UpdateDbTask.open();
			
			boolean success =  UpdateDbTask.db.delete(tableName, DBAdapter.KEY_ROWID + "=" + identifier, null) > 0;
			return success;
			
		} catch (IllegalStateException e) {
			JottaLog.ex(e);
			return false;
		}
	}
}
