/*
 * Process-wide helper for file-system chores, such as summing folder sizes, creating or deleting
 * files and finding the per-user home folder, and for the local database. The DBAdapter lives in a
 * static field shared by every caller. getInstance and initializeDatabase rebuild it when it is
 * null. Each database method opens the adapter, does one operation and closes it again, so no
 * connection stays open between calls.
 */
package com.elnebex.android.client.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DataAccess
{
	private static DataAccess instance = null;
	private static DBAdapter db;

	/**
	 * The first call builds the instance, whose constructor builds the adapter. Later calls only
	 * rebuild the adapter if it has become null, always with the application context.
	 */
	public static DataAccess getInstance() {
		if (instance == null) 
			instance = new DataAccess();
		else if (db == null) 
			db = new DBAdapter(MyApplicationAbstract.getAppContext());
		 
		return instance;
	}
	
	protected DataAccess() {
		db = new DBAdapter(MyApplicationAbstract.getAppContext());
	}
	
	public boolean checkSDCardIsMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Recursive sum of file lengths; listFiles returns null for a non-directory or unreadable
	 * folder, which counts as 0. Example: a 10-byte file plus a subfolder holding a 5-byte file
	 * gives 15.
	 */
	public long getFileSize(File folder) {
		
		long foldersize = 0;

		File[] files = folder.listFiles();
		int count = (files != null) ? files.length : 0;

		for (int i = 0; i < count; i++) {

			if (files[i].isDirectory())
				foldersize += getFileSize(files[i]);
			else
				foldersize += files[i].length();
		}

		return foldersize;
	}
	
	public void deleteFileByPath(String path){
		File f = new File(path);
		
		if (f.exists() && f.isFile()){
			f.delete();
		}
	}
	
	/**
	 * The path is the external storage root plus INITIAL_CLIENT_PATH plus the username; mkdir
	 * creates only the last path level.
	 */
	public File getHomeFolder(){
    	String serverFolder = Configuration.INITIAL_CLIENT_PATH + SettingManager.getInstance().getUsername();

		File folder = new File(Environment.getExternalStorageDirectory() + serverFolder);
		
		if(!folder.exists()) {
			folder.mkdir();
		}
		
		return folder;
	}
	
	/**
	 * Every "/"-separated segment of the converted path except the last becomes a folder under the
	 * root, one level at a time. The last segment is the file. An existing file is deleted and
	 * recreated, so the result is a new empty file; each failure throws IOException.
	 */
	public File createLocalFile(String filePath) throws IOException, StorageMediaErrorException {
		filePath = Utility.convertServer2LocalFolder(filePath);
		String[] folderStructure = filePath.split("/");
		
		// Creating folders if needed
		String folderPathString = "/";
		// Stops one short of the end because the last segment is the file name, not a folder.
		for(int i = 0; i < folderStructure.length - 1; i++){
			folderPathString += folderStructure[i];
			
			File folder = new File(folderPathString);
			if(!folder.exists()){
				// handle return value; another download may have made the folder since the check
				if( !folder.mkdir() && !folder.isDirectory() )
					throw new IOException("Could not create dir! file path:"+folder.getAbsolutePath());
			}
			folderPathString += "/";
		}
		
		// Creating file
		File file = new File(filePath);
		if(!file.exists()){
			// handle return value
			boolean success;
			try {
				success = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				throw new IOException("Could not create file!");
			}
			if( !success )
				throw new IOException("Could not create file!");
		}
		else{
			if( !file.delete() )
				throw new IOException("Could not delete file!");
			
			if( !file.createNewFile() )
				throw new IOException("Could not create file!");
		}
		
		return file;
	}

	/**
	 * Only fills a missing adapter, using the given context instead of the application one.
	 */
	public void initializeDatabase(Context context){
		if(db == null)
			db = new DBAdapter(context);
	}
	
	public void clearAllTables(){
		db.open();
		db.clearAllTables();
		db.close();
	}
	
	/**
	 * Maps columns 0 to 3 by position, reading the id as a string. On any exception it logs and
	 * returns the items read so far.
	 */
	public ArrayList<MediaFileItemInfo> getAllFromMediaTableAsList(SyncType syncType){
		ArrayList<MediaFileItemInfo> res = new ArrayList<MediaFileItemInfo>();

		db.open();
		try {
			Cursor c = db.getAllFromMediaTable(syncType);
			if (c.moveToFirst()) {
				do {
					MediaFileItemInfo mf = new MediaFileItemInfo();
					
					mf.id = c.getString(0);
					mf.localPath = c.getString(1);
					mf.modifiedDate = c.getLong(2);
					mf.fileSize = c.getLong(3);
					mf.syncType = syncType;

				    res.add(mf);
				} while (c.moveToNext());
			}
			
			c.close();
		} catch (Exception e) {
			JottaLog.d(e.getMessage());
		}
		db.close();

		return res;
	}
	
	/**
	 * True only when at least one row was deleted.
	 */
	public boolean purgeBackupTable(String tablename, String typefilter) { 
		db.open();
		boolean res = db.purge(tablename, typefilter, 0);
		db.close();
		return res;
	}
}
