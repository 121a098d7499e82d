/*
 * Records an uploaded file in the local database unless a matching row already exists, then
 * reports the result through onUpdated or onUpdateFail. The constructor copies the path, hash,
 * modification date, sync type and size from the upload task, and stamps the hash onto the item.
 * doInBackground first calls exsistInDB, which opens the shared static writable database, and then
 * insertUploadedFile, which relies on that open handle. RemoveDbRecordTask uses the same database
 * through open() and db.
 */
package com.elnebex.android.client.communicate.httptask;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public abstract class UpdateDbTask extends JottaAsyncTask<Void, Void, Boolean> {

	private AbstractFileItemInfo fileItemInfo;

	protected String path;
	protected String md5;
	protected long modDate;

	protected SyncType syncType;
	protected Exception fault;
	protected long size;

	public static DBAdapter.DatabaseHelper DBHelper = new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());
	public static SQLiteDatabase db;

	protected abstract void onUpdated();
	protected abstract void onUpdateFail(Exception e);

	public UpdateDbTask(BetterCheckForFileAndUploadTask task) {

		this.path = task.file.getAbsolutePath();
		this.md5 = task.md5;
		this.modDate = task.lastModifiedDate;
		this.syncType = task.syncType;
		this.size = task.file.length();
		this.fileItemInfo = task.fileItemInfo;
		// Stores the upload task's hash on the item so the item carries the hash of the file that
		// was uploaded.
		this.fileItemInfo.md5 = task.md5;
	}

	@Override
	protected Boolean doInBackground(Void... values) {

		try {

			boolean itExists = exsistInDB();

			JottaLog.w("isINDb >>>>>>>>>>>" + itExists );

			if(!itExists) {
				return insertUploadedFile();
			} else {
				// An existing row counts as success, and that row is left unchanged.
				return true;
			}
		} catch(Exception e) {
			JottaLog.ex(e);
			fault = e;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		JottaLog.w("Success???>" + result);
		if(result) {
			onUpdated();
		} else {
			// insertOrThrow throws instead of returning -1, so false comes only from the catch,
			// which has already set fault.
			onUpdateFail(fault);
		}
	}

	/**
	 * Marks a single-file upload row as uploaded, matching both its lookup value and its upload
	 * base path. The item must be a SingleFileUploadFileItemInfo, or the cast throws, and open()
	 * must already have run. The table comes from the item's sync type, while the key column comes
	 * from the task's sync type.
	 */
	public boolean updateSingleFileUploadStatus() {

		SingleFileUploadFileItemInfo singleFileItemInfo = (SingleFileUploadFileItemInfo) fileItemInfo;
		String tableName = singleFileItemInfo.syncType.dbTableName;
		String where = syncType.dbKeyColumnName + " = ?"
				+ " AND uploadBasePath = ?";
		String[] whereArgs = {singleFileItemInfo.getDbLookupValue(), singleFileItemInfo.getUploadBasePath()};

		ContentValues values = new ContentValues();
		values.put(DBAdapter.KEY_IS_UPLOADED, 1);

		int rowsUpdated = db.update(tableName, values, where, whereArgs);

		return rowsUpdated > 0;
	}


	/**
	 * Writes the item's own content values into its type's table, and needs db to be open first.
	 */
	public boolean insertUploadedFile() {

		String tableName = fileItemInfo.syncType.dbTableName;

		ContentValues values = this.fileItemInfo.makeDBContentValues();
		long newId = db.insertOrThrow(tableName, null, values);

		return newId != -1;
	}

	/**
	 * Opens the database for writing, again if it was never opened or has been closed since.
	 */
	public static void open() throws SQLException {

		if (db == null || !db.isOpen()) {
			db = DBHelper.getWritableDatabase();
		}
	}

	public static void closeStaticDB() {

		if (db != null && db.isOpen()) {
			try {
				db.close();
				DBHelper.close();
			} catch (SQLiteException e) {
				JottaLog.ex(e);
			}
		}
	}

	/**
	 * Single-file uploads match both the key and the upload base path, so the same file sent to
	 * different destinations gets separate rows; other items match the key only. The method
	 * returns whether any row matched, and it opens the database that the insert later uses.
	 */
	public boolean exsistInDB() {

		open();

		Cursor c = null;

		try {
			String[] projection = null;

			if(fileItemInfo instanceof SingleFileUploadFileItemInfo) {
				SingleFileUploadFileItemInfo singleFileItemInfo = (SingleFileUploadFileItemInfo) fileItemInfo;
				String where = syncType.dbKeyColumnName + " = ?"
						+ " AND uploadBasePath = ?";
				String[] whereArgs = {fileItemInfo.getDbLookupValue(), singleFileItemInfo.getUploadBasePath()};

				c = db.query(syncType.dbTableName, projection, where, whereArgs, null, null, "_id ASC");



			} else {

				String where = syncType.dbKeyColumnName + " = ?";
				String[] whereArgs = {fileItemInfo.getDbLookupValue()};

				c = db.query(syncType.dbTableName, projection, where, whereArgs, null, null, "_id ASC");
			}

			if(c != null) {
				boolean moved = c.moveToFirst();
				c.close();
				return moved;
			}

		} finally {
			if(c != null) {
				c.close();
			}
		}

		return false;
	}
}
