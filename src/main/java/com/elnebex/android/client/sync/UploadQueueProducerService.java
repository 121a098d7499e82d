/*
 * Builds the in-memory upload queue that SyncronizeService2 drains. Each intent names a sync type,
 * and if auto-store is on for that type, the service compares what is on the device (or, for
 * manual uploads, the pending rows of the upload-queue table) with what the local database records
 * as uploaded. It then appends the missing items to uploadQueue. Three synchronized sets mirror
 * which contact, media and single-file items are queued, so a repeated scan skips them, and
 * popNextUpload removes an item from its set as it leaves the queue. A per-type lock from getLock
 * serializes scans, and one static database handle is shared until onDestroy closes it.
 */
package com.elnebex.android.client.sync;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.backup.contacts.data.BaseContactRecord;
import com.elnebex.android.client.backup.media.MediaReader;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UploadQueueProducerService extends IntentService {
	/**
	 * Shared by every instance and by the static methods; open() obtains it lazily and
	 * closeStaticDB() closes it together with DBHelper.
	 */
	private static SQLiteDatabase db;

	private static final DBAdapter.DatabaseHelper DBHelper = new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());

	/**
	 * Items waiting to be uploaded, in FIFO order; filled by addItemsToQueue and drained by
	 * popNextUpload, and public so other classes read it directly.
	 */
	public static BlockingQueue<AbstractFileItemInfo> uploadQueue = new LinkedBlockingQueue<AbstractFileItemInfo>();

	/**
	 * Mirror which items are currently in uploadQueue, one set per item class, so the scans drop
	 * items already queued; membership follows each item class's equals and hashCode.
	 */
	private static Set<BaseContactRecord> contactUploads = Collections.synchronizedSet(new HashSet<BaseContactRecord>());
	private static Set<MediaFileItemInfo> mediaFileUploads = Collections.synchronizedSet(new HashSet<MediaFileItemInfo>());
	private static Set<SingleFileUploadFileItemInfo> singleFileUploads = Collections.synchronizedSet(new HashSet<SingleFileUploadFileItemInfo>());

	public UploadQueueProducerService() {
		 super("UploadQueueProducerService");
	}

	/**
	 * Asks ActivityManager for all running services and matches this class's fully qualified name,
	 * logging the outcome either way.
	 */
	public static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) MyApplicationAbstract.getAppContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (UploadQueueProducerService.class.getName().equals(service.service.getClassName())) {
				JottaLog.w("isServiceRunning?  YES!!!");
				return true;
			}
		}
		JottaLog.w("isServiceRunning?  NO!!!");
		return false;
	}

	/**
	 * One lock per sync type, created on first request by getLock.
	 */
	public static Map<SyncType, Lock> mLocks = new HashMap<SyncType, Lock>();
	/**
	 * Last total passed to cacheAndReturnLastCachedUploadedTotalValue for each sync type; kept
	 * only for the life of the process.
	 */
	private static Map<SyncType, Integer> __cachedTotalUploadedContentCount = new HashMap<SyncType, Integer>();

	/**
	 * Synchronized so that two threads asking for the same type at once get the same lock instead
	 * of each creating its own.
	 */
	private static synchronized Lock getLock(SyncType what) {
		Lock lock = mLocks.get(what);
		if (lock == null) {
			lock = new ReentrantLock();
			mLocks.put(what, lock);
		}

		return lock;
	}

	public static boolean hasJobs() {
		return !uploadQueue.isEmpty();
	}

	/**
	 * Returns the first queued item of type UPLOADS in queue order without removing it, or null if
	 * none is queued.
	 */
	public static AbstractFileItemInfo getManualUploadItem() {
		for (AbstractFileItemInfo tmpfile : uploadQueue) {
			if (SyncType.UPLOADS.equals(tmpfile.syncType)) {
				return tmpfile;
			}
		}
		return null;
	}

	public static AbstractFileItemInfo peekAtNextUpload() {
		return uploadQueue.peek();
	}

	/**
	 * Takes the head of the queue and drops it from its tracking set, so a later scan may queue
	 * that item again; returns null when the queue is empty.
	 */
	public static AbstractFileItemInfo popNextUpload() {
		AbstractFileItemInfo item = uploadQueue.poll();
		if (item != null) {
			if (item instanceof BaseContactRecord) {
				contactUploads.remove(item);
			} else if (item instanceof MediaFileItemInfo) {
				mediaFileUploads.remove(item);
			} else if (item instanceof SingleFileUploadFileItemInfo) {
				singleFileUploads.remove(item);
			}
		}
		return item;
	}
	
	public static boolean hasElementsToUpload() {
		return !uploadQueue.isEmpty();
	}

	public static int elementsToUpload() {
		return uploadQueue.size();
	}

	/**
	 * Each call starts its own thread, so the five clean-ups run concurrently and may not have
	 * finished when this method returns.
	 */
	public static void removeAllQueuedItems() {
		removeAndStopCurrentUploads(SyncType.CONTACTS);
		removeAndStopCurrentUploads(SyncType.IMAGE);
		removeAndStopCurrentUploads(SyncType.AUDIO);
		removeAndStopCurrentUploads(SyncType.VIDEO);
		removeAndStopCurrentUploads(SyncType.UPLOADS);
	}

	/**
	 * Runs on a new max-priority thread and returns at once. For the given type it cancels and
	 * removes the running upload and delete wrappers in SyncronizeService2, then strips matching
	 * items from uploadQueue and clears the tracking set.
	 */
	public static void removeAndStopCurrentUploads(final SyncType syncType) {
		Thread t = new Thread(){
			@Override
			public void run() {
				if (!Thread.currentThread().isInterrupted()) {
					List<SyncronizeService2.ItemUploadWrapper> toRemove = new ArrayList<SyncronizeService2.ItemUploadWrapper>();

					//Cancel uploads & setup items to be removed
					for (SyncronizeService2.ItemUploadWrapper wrapper : SyncronizeService2.threadUploadQueue) {
						// Only wrappers that have a running task are cancelled and removed;
						// wrappers of this type without a task stay in the thread queue.
						if (wrapper != null && wrapper.item != null && wrapper.item.syncType.equals(syncType) && wrapper.runningTask != null) {
							JottaLog.w("Running upload task>" + wrapper.runningTask);
							wrapper.runningTask.cancel(true);
							//remove from queue
							toRemove.add(wrapper);
						}
					}
					SyncronizeService2.threadUploadQueue.removeAll(toRemove);

					//Cancel deletes & setup items to be removed
					List<SyncronizeService2.ItemUploadWrapper> toRemove2 = new ArrayList<SyncronizeService2.ItemUploadWrapper>();
					for (SyncronizeService2.ItemUploadWrapper wrapper : SyncronizeService2.threadDeleteQueue) {
						if (wrapper.item.syncType.equals(syncType) && wrapper.runningTask != null) {
							JottaLog.w("Running delete task>" + wrapper.runningTask);
							wrapper.runningTask.cancel(true);
							//remove from queue
							toRemove2.add(wrapper);
						}
					}
					SyncronizeService2.threadDeleteQueue.removeAll(toRemove2);


					//Remove upload items from queue
					for (Iterator<AbstractFileItemInfo> it = uploadQueue.iterator(); it.hasNext();) {
						UploadListItem tmpfile = it.next();
						if (tmpfile != null && tmpfile.syncType != null && tmpfile.syncType.equals(syncType)) {
							it.remove();
						}
					}
					// AUDIO, IMAGE and VIDEO share one set, so any of them clears the tracking for
					// all three media types.
					if (SyncType.CONTACTS.equals(syncType)) {
						contactUploads.clear();
					} else if (SyncType.AUDIO.equals(syncType)) {
						mediaFileUploads.clear();
					} else if (SyncType.IMAGE.equals(syncType)) {
						mediaFileUploads.clear();
					} else if (SyncType.VIDEO.equals(syncType)) {
						mediaFileUploads.clear();
					} else if (SyncType.UPLOADS.equals(syncType)) {
						singleFileUploads.clear();
					}
				}
		    }
		};
		t.setPriority(Thread.MAX_PRIORITY);
		t.setName("removeAndStopCurrentUploads Thread");
		t.start();
	}

	@Override
	public void onCreate() {
		JottaLog.eee("onCreate");
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String syncTypeMsg = null;
		// A missing extra leaves syncTypeMsg null and the intent is ignored; a name that is not a
		// SyncType constant makes valueOf throw IllegalArgumentException, which is not caught
		// here.
		if (intent.getExtras() != null) {
			syncTypeMsg = intent.getExtras().getString(SyncConstants.SYNC_TYPE_MSG);
		}

		if (syncTypeMsg != null && JottaBackupPreferenceManager.isAutoStore(SyncType.valueOf(syncTypeMsg))) {
			SyncType localSyncType = SyncType.valueOf(syncTypeMsg);
			Lock lock = getLock(localSyncType);
			try {
				// If a scan of the same type still holds the lock after three seconds, this intent
				// is dropped without scanning.
				if (lock.tryLock(3, TimeUnit.SECONDS)) {
					try {
						updateDataToUpload(localSyncType);
					}
					catch (Exception e) {
						JottaLog.ex(e);
					}
					finally {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				JottaLog.ex(e);
			}
		}
	}

	@Override
	public void onDestroy() {
		JottaLog.w("!!!onDestroy!!!");
		// Closes the shared static connection; a later open() obtains a new one from DBHelper.
		closeStaticDB();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Stores the new total and returns the one it replaced. Example: the first IMAGE call with 40
	 * returns -1 and stores 40; the next call with 42 returns 40 and stores 42.
	 */
	private int cacheAndReturnLastCachedUploadedTotalValue(SyncType syncType, int totalUploadedNowCount){
		Integer lastCachedTotalUploadedCount = __cachedTotalUploadedContentCount.get(syncType);
		//update to always cache latest value
		__cachedTotalUploadedContentCount.put(syncType, totalUploadedNowCount);
		//-1 if nothing was cached before
		return lastCachedTotalUploadedCount == null ? -1 : lastCachedTotalUploadedCount;
	}

	/**
	 * Publishes the device count to SyncCounterHolder, then broadcasts
	 * ACTION_SYNCRONIZE_FILE_EVENT carrying the type name so listeners can refresh.
	 */
	private void updateTotalLocalCountViewData(SyncType type, int count) {
		SyncCounterHolder.setTotalOnPhoneFileTypeCounter(type, count);

		Intent broadcast = new Intent(SyncConstants.ACTION_SYNCRONIZE_FILE_EVENT);
		broadcast.putExtra(SyncConstants.ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY, type.toString());
		MyApplicationAbstract.getAppContext().sendBroadcast(broadcast);
	}

	/**
	 * Mutates the given list: items equal to one SyncronizeService2 is uploading right now are
	 * dropped before the rest are appended. The upload service is started whenever the queue is
	 * non-empty afterwards, even if nothing new was added.
	 */
	private void addItemsToQueue(List<? extends AbstractFileItemInfo> itemsToUpload) {
		JottaLog.eee("<<!>>toUpload>"+itemsToUpload.size());
		for (SyncronizeService2.ItemUploadWrapper item : SyncronizeService2.threadUploadQueue) { //Dont upload items that are being uploaded RIGHT NOW
			itemsToUpload.remove(item.item);
		}
		uploadQueue.addAll(itemsToUpload);
		JottaLog.eee("<<!>>uploadQueue>"+uploadQueue.size());
		if (!uploadQueue.isEmpty()) {
			SyncronizeService2.startServiceIfNotRunning();
		}
	}

	/**
	 * UPLOADS reads the pending-upload table; other types first publish the device count, then
	 * diff contacts or media. A type that is neither contacts nor media gets only the count
	 * update.
	 */
	private void updateDataToUpload(SyncType syncType) throws Exception {
		JottaLog.eee("<<!>> START syncType>" + syncType);
		if (syncType.equals(SyncType.UPLOADS)) {

			//Handle manual generated uploads
			handleSingleFileUpload();

		} else {

			// Current count on the device versus the count recorded in the local database; the
			// database count also sizes the uploaded-contacts array.
			int totalOnPhoneNowCount = LocalFilesCountTask.countAllOnLocalDevice(syncType);
			//Last cached local number!
			int lastCachedOnPhoneCount = LocalFilesCountTask.getLocalDbCountOfType(syncType);
			JottaLog.eee("<<!>> totalOnPhoneNowCount>" + totalOnPhoneNowCount);
			JottaLog.eee("<<!>> lastCachedOnPhoneCount>" + lastCachedOnPhoneCount);

			// ---- Count all on device and update count cache ----
			updateTotalLocalCountViewData(syncType, totalOnPhoneNowCount);

			// ---- Cache current uploaded count and return last cached value (-1 if "firstTime") ----
			int totalUploadedNowCount = lastCachedOnPhoneCount;
			int lastCachedTotalUploadedCount = cacheAndReturnLastCachedUploadedTotalValue(syncType, totalUploadedNowCount);
			JottaLog.eee("<<!>> totalUploadedNowCount>" + totalUploadedNowCount);
			JottaLog.eee("<<!>> lastCachedTotalUploadedCount>" + lastCachedTotalUploadedCount);

			// ---- Contacts ----
			if (syncType.equals(SyncType.CONTACTS)) {

				// Counts rather than lists are passed, so that the contact arrays can be sized
				// with headroom.
				handleContacts(totalOnPhoneNowCount, totalUploadedNowCount);

				// ---- Media ----
			} else if (syncType.isMediaType) {

				handleMediaFiles(syncType);

			}

		}
	}

	/**
	 * Reads rows with uploaded = 0 from the upload-queue table in _id order, using UpdateDbTask's
	 * connection instead of this class's. Returns null if opening fails; a query error is logged
	 * and the rows read so far are returned.
	 */
	public List<SingleFileUploadFileItemInfo> getSingleFileUploadsQueue() {
		List<SingleFileUploadFileItemInfo> filesList = new ArrayList<SingleFileUploadFileItemInfo>();
		try {
			UpdateDbTask.open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return null;
		}

		Cursor cursor = null;
		try {
			String[] columns = new String[]{ DBAdapter.KEY_FILE_URI, DBAdapter.KEY_SERVER_UPLOAD_BASE_PATH };
			cursor = UpdateDbTask.db.query(DBAdapter.DATABASE_UPLOAD_QUEUE_TABLE, columns, "uploaded = 0", null, null, null, "_id ASC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String data = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_FILE_URI));
					String uploadBasePath = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_SERVER_UPLOAD_BASE_PATH));

					SingleFileUploadFileItemInfo item = new SingleFileUploadFileItemInfo(data, uploadBasePath);
					filesList.add(item);
				} while (cursor.moveToNext());
				cursor.close();
			}
		} catch (Exception t) {
			JottaLog.ex(t);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return filesList;
	}

	/**
	 * Order matters: already tracked items are removed before the remainder is recorded, so the
	 * set then holds every single-file item passed to addItemsToQueue.
	 */
	private void handleSingleFileUpload() {
		//Look up the pending single-file uploads in the db
		List<SingleFileUploadFileItemInfo> toUpload = getSingleFileUploadsQueue();

		//Remove all items that are already being uploaded
		toUpload.removeAll(singleFileUploads);
		//Track all items that are going to be uploaded
		singleFileUploads.addAll(toUpload);

		addItemsToQueue(toUpload);
	}

	/**
	 * Media ids from the content resolver are diffed against the row ids stored for this type; ids
	 * that are on the device but not in the table become MediaFileItemInfo items.
	 */
	private void handleMediaFiles(SyncType syncType) {
		Long[] allOnDevice = MediaReader.queryAndroidContentResolverForMediaFiles(syncType);
		Long[] alreadyUploaded = getListOfUploadedMediaFilesFromDB(syncType);

		List<MediaFileItemInfo> toUpload = getLongArrayDiff(syncType, allOnDevice, alreadyUploaded);
		JottaLog.eee("<<!>> toUpload>"+toUpload.size());

		//Remove all items that are already being uploaded
		toUpload.removeAll(mediaFileUploads);
		//Add all current items that are going to be uploaded
		mediaFileUploads.addAll(toUpload);

		addItemsToQueue(toUpload);
	}

	/**
	 * Compare uploaded items with device local items and return the device items that are not uploaded
	 */
	private List<MediaFileItemInfo> getLongArrayDiff(SyncType syncType, Long[] allOnDevice, Long[] alreadyUploaded) {
		// Nested scan costing device count times uploaded count. Example: device {5, 7, 9} and
		// uploaded {7} give items for 5 and 9. A device id of 0 is skipped.
		List<MediaFileItemInfo> toUploadItems = new ArrayList<MediaFileItemInfo>();
    	boolean found;
    	for (Long deviceItem : allOnDevice) {
    		if (deviceItem == 0) {
    			//NB! this should not happen
    		} else {
	    		found = false;
	    		for (Long uploaded : alreadyUploaded) {
	    			if (deviceItem.equals(uploaded)) {
	    				found = true;
	    				break;
	    			}
	    		}
	    		if (!found) {
	    			toUploadItems.add(new MediaFileItemInfo(syncType, deviceItem));
	    		}
    		}
    	}
    	return toUploadItems;
	}

	/**
	 * Sorts column 0 of both arrays and compares them; the per-id diffs run only when they differ.
	 * Both arrays are requested 100 rows larger than the counts.
	 */
	private void handleContacts(int totalOnPhoneNowCount, int totalUploadedNowCount) {

		long[][] allOnDevice = MediaReader.queryAndroidContentResolverForContacts(totalOnPhoneNowCount+100);
		long[][] alreadyUploaded = getListOfUploadedContactsIdFromDB(totalUploadedNowCount + 100);


		// Only column 0 takes part in the comparison; for database rows that column is the row id,
		// not the contact id.
		long[] dev = new long[allOnDevice.length];
		int i = 0;
		for (long[] item : allOnDevice) {
			dev[i] = item[0];
			i++;
		}

		Arrays.sort(dev);

		long[] db = new long[alreadyUploaded.length];
		i = 0;
		for (long[] item : alreadyUploaded) {
			db[i] = item[0];
			i++;
		}
		Arrays.sort(db);


		// ---- compare

		if (!Arrays.equals(db, dev)) {

			// Device records with no matching database row id are queued; the reverse diff lists
			// database rows that are absent from the device.
			List<BaseContactRecord> toUpload = getLongArrayDiff(allOnDevice, alreadyUploaded, false);

			List<BaseContactRecord> toRemove = getLongArrayDiff(alreadyUploaded, allOnDevice, true);

			JottaLog.eee("<<!>> toUpload>"+toUpload.size());
			JottaLog.eee("<<!>> toRemove>"+toRemove.size());

			//Remove all items that are already being uploaded
			toUpload.removeAll(contactUploads);
			//Add all current items that are going to be uploaded
			contactUploads.addAll(toUpload);

			addItemsToQueue(toUpload);
		}
	}

	/**
	 * For long arrays: returns the records of allOnDevice whose id is not in alreadyUploaded
	 */
	private List<BaseContactRecord> getLongArrayDiff(long[][] allOnDevice, long[][] alreadyUploaded, boolean addAll) {
		// Matches on column 0 only and builds each record from columns 0 and 1 of the first array.
		// Rows whose column 0 is 0, such as unfilled rows of the padded database array, are
		// skipped.
		List<BaseContactRecord> toUploadItems = new ArrayList<BaseContactRecord>();
    	boolean found;
    	for (long[] deviceItem : allOnDevice) {
    		if (deviceItem[0] == 0) {
    			//NB! this should not happen
    		} else {
	    		found = false;
	    		for (long[] uploaded : alreadyUploaded) {
	    			if (deviceItem[0] == uploaded[0]) {
	    				found = true;
	    				break;
	    			}
	    		}
	    		if (!found) {
	    			toUploadItems.add(new BaseContactRecord(deviceItem[0], deviceItem[1]));
	    		}
    		}
    	}
    	return toUploadItems;
	}

	/**
	 * Allocates size rows up front and fills them from the contacts table as row id and contact
	 * id; rows past the table's end stay {0, 0}. Returns null if the database cannot be opened.
	 */
	public long[][] getListOfUploadedContactsIdFromDB(int size) {
		try {
			open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return null;
		}

		Cursor cursor = null;
		long[][] rowidAndContactid = new long[size][2];
		try {
			String[] columns = new String[]{ DBAdapter.KEY_ROWID, DBAdapter.CONTACTS_KEY_CONTACTID };
			cursor = db.query(DBAdapter.DATABASE_BACKUP_CONTACTS_TABLE, columns, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int counter = 0;
				do {
					//row id
					long rowid = cursor.getLong(cursor.getColumnIndex(DBAdapter.KEY_ROWID));
					//contact id
					int contactsId = cursor.getInt(cursor.getColumnIndex(DBAdapter.CONTACTS_KEY_CONTACTID));
					rowidAndContactid[counter][0] = rowid;
					rowidAndContactid[counter][1] = contactsId;
					counter++;
				} while (cursor.moveToNext());
				cursor.close();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return rowidAndContactid;
	}

	/**
	 * Returns the row ids stored for this type in ascending order. A query error is logged and
	 * yields the ids read so far, possibly an empty array; returns null if the database cannot be
	 * opened.
	 */
	public Long[] getListOfUploadedMediaFilesFromDB(SyncType syncType) {
		try {
			open();
		} catch (SQLException e) {
			JottaLog.ex(e);
			return null;
		}

		Cursor cursor = null;
		List<Long> rowids = new ArrayList<Long>();
		try {
			String[] columns = new String[]{ DBAdapter.KEY_ROWID };
			String sel = "type = ?";
			String[] selAgs = new String[]{ syncType.getShortName() };
			cursor = db.query(DBAdapter.DATABASE_BACKUP_MEDIAFILES_TABLE, columns, sel, selAgs, null, null, "_id ASC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					rowids.add(Long.parseLong(cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_ROWID))));
				} while (cursor.moveToNext());
				cursor.close();
			}
		} catch (Exception t) {
			JottaLog.ex(t);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return rowids.toArray(new Long[rowids.size()]);
	}

	// ---- db ----
	public void open() throws SQLException {
		// Reuses the shared connection while it is open, so repeated calls during one scan do not
		// reopen it.
		if (db == null || !db.isOpen()) {
			db = DBHelper.getWritableDatabase();
		}
	}

	public static void closeStaticDB() {
		// Closes both the connection and the helper; does nothing when no connection is open.
		if (db != null && db.isOpen()) {
			try {
				db.close();
				DBHelper.close();
			} catch (SQLiteException e) {
				JottaLog.ex(e);
			}
		}
	}
}
