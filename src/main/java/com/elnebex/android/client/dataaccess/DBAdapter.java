/*
 * Keeps the app's local SQLite database of five tables: SMS, MMS, contacts, media files and the
 * upload queue. DatabaseHelper creates and upgrades the tables. Callers build an adapter, call
 * open() to fill db with a writable handle, run purge, getAllFromMediaTable or clearAllTables,
 * then call close(). DataAccess drives it this way, with one open and close around each operation.
 * The column-name constants are the shared vocabulary for these queries.
 */
package com.elnebex.android.client.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;

public class DBAdapter {

    public static final String TAG = "DBAdapter";

    public static final String KEY_ROWID = "_id";

    public static final String KEY_SERVER_UPLOAD_BASE_PATH = "uploadBasePath";
    public static final String KEY_FILE_TYPE = "type";
    public static final String KEY_FILE_PATH = "path";
    public static final String KEY_FILE_SIZE = "size";
    public static final String KEY_FILE_MD5 = "md5";
    public static final String KEY_FILE_URI = "uri";
    public static final String KEY_IS_UPLOADED= "uploaded";
    public static final String KEY_MODIFIED_DATE = "modified_date";
    public static final String KEY_AWAITING_REMOTE_DELETION = "awaiting_remote_deletion";

    public static final String CONTACTS_KEY_VERSION = "version";
    public static final String CONTACTS_KEY_CONTACTID = "contactId";

    public static final String MEDIA_FILES_KEY_CRID = "crId";

    public static final String DATABASE_NAME = "jotta";
    public static final String DATABASE_BACKUP_SMS_TABLE = "backupSmsTable";
    public static final String DATABASE_BACKUP_MMS_TABLE = "backupMmsTable";
    public static final String DATABASE_BACKUP_CONTACTS_TABLE = "backupContactsTable";
    public static final String DATABASE_BACKUP_MEDIAFILES_TABLE = "backupMediaFilesTable";
    public static final String DATABASE_UPLOAD_QUEUE_TABLE = "uploadQueueTable";

    /**
     * Raising this number makes the helper run onUpgrade on existing installs, which drops every
     * table and so loses all stored rows.
     */
    public static final int DATABASE_VERSION = 18;

    /**
     * The SMS and MMS tables have only an id column.
     */
    public static final String BACKUP_SMS_TABLE_CREATE =
            "create table " + DATABASE_BACKUP_SMS_TABLE + " (" +
                    KEY_ROWID + " integer primary key" +
                    ");";

    public static final String BACKUP_MMS_TABLE_CREATE =
            "create table " + DATABASE_BACKUP_MMS_TABLE + " (" +
                    KEY_ROWID + " integer primary key" +
                    ");";

    public static final String BACKUP_CONTACTS_TABLE_CREATE =
            "create table " + DATABASE_BACKUP_CONTACTS_TABLE + " (" +
                    KEY_ROWID + " long primary key," +
                    CONTACTS_KEY_VERSION + " integer not null," +
                    CONTACTS_KEY_CONTACTID + " integer not null" +
                    ");";

    /**
     * Each media row is tagged with a type string in KEY_FILE_TYPE, which getAllFromMediaTable and
     * purge filter on; path, type and modified date must be present.
     */
    public static final String BACKUP_MEDIA_FILES_TABLE_CREATE =
    		"create table " + DATABASE_BACKUP_MEDIAFILES_TABLE + " (" +
    		        KEY_ROWID + " long primary key," +
    				MEDIA_FILES_KEY_CRID  + " int not null," +
    				KEY_FILE_PATH + " VARCHAR not null," +
    				KEY_FILE_TYPE + " VARCHAR not null," +
    				KEY_MODIFIED_DATE + " long not null," +
    				KEY_FILE_SIZE + " long," +
    				KEY_AWAITING_REMOTE_DELETION + " boolean," +
    				KEY_FILE_MD5 + " VARCHAR" +
    				");";

    /**
     * With AUTOINCREMENT, SQLite never reuses the id of a removed row for a new queue entry.
     */
    public static final String BACKUP_UPLOAD_QUEUE_TABLE_CREATE =
    		"create table " + DATABASE_UPLOAD_QUEUE_TABLE + " (" +
    		        KEY_ROWID + " integer primary key autoincrement," +
    		        KEY_FILE_URI + " VARCHAR not null," +
    		        KEY_SERVER_UPLOAD_BASE_PATH + " VARCHAR not null," +
    		        KEY_IS_UPLOADED + " boolean not null " +
    				");";

    public final Context context;

    /**
     * The helper is made once per adapter; db stays null until open() and keeps its last handle
     * even after close().
     */
    public DatabaseHelper DBHelper;
    public SQLiteDatabase db;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    public static class DatabaseHelper extends SQLiteOpenHelper{
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the database file has no schema yet, so all
            // five tables are created together.
            db.execSQL(BACKUP_SMS_TABLE_CREATE);
            db.execSQL(BACKUP_MMS_TABLE_CREATE);
            db.execSQL(BACKUP_CONTACTS_TABLE_CREATE);
            db.execSQL(BACKUP_MEDIA_FILES_TABLE_CREATE);
            db.execSQL(BACKUP_UPLOAD_QUEUE_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The old and new versions are ignored: every upgrade drops all five tables and
            // recreates them empty through onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_SMS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_MMS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_CONTACTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_MEDIAFILES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_UPLOAD_QUEUE_TABLE);
            onCreate(db);
        }
    }

    /**
     * Synchronized, and it only fetches a new handle when db is null or closed, so repeated calls
     * reuse the same connection; getWritableDatabase may throw if the file can't be opened.
     */
    public synchronized DBAdapter open() throws SQLException {
    	
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }

        return this;
    }

    /**
     * Does nothing when db is null or closed, and only logs exceptions from delete, so
     * clearAllTables goes on with the remaining tables.
     */
    private void safeDeleteDbTable(String tableName){
    	if (db != null) {
	    	try {
	    		if(db.isOpen())
	    			db.delete(tableName, null, null);
	    	} catch (Exception e) {
				JottaLog.ex(e);
			}
    	}
    }
    
    /**
     * Needs a prior open(), or every call is a silent no-op; rows are removed but the tables
     * remain.
     */
    public void clearAllTables(){
    	safeDeleteDbTable(DATABASE_BACKUP_SMS_TABLE);
    	safeDeleteDbTable(DATABASE_BACKUP_MMS_TABLE);
    	safeDeleteDbTable(DATABASE_BACKUP_CONTACTS_TABLE);
    	safeDeleteDbTable(DATABASE_BACKUP_MEDIAFILES_TABLE);
    	safeDeleteDbTable(DATABASE_UPLOAD_QUEUE_TABLE);
    }

    /**
     * Closing the helper closes the handle it gave out; the closed handle stays in db, and open()
     * notices this through isOpen().
     */
    public synchronized void close() {
    	try{
    		DBHelper.close();
    	}catch(SQLiteException ex){
    		JottaLog.ex(ex);
    	}
    }
    
    /**
     * Deletes every row of the table, or only rows whose type equals filterOnType. It returns true
     * only if at least one row went, so an already empty table gives false.
     */
    public boolean purge(String table, String filterOnType, int retryCount) {
    	boolean success;
    	String whereClause = null;

		if (filterOnType != null) {
            // The value is put into the SQL text rather than bound as an argument, so quotes are
            // doubled: o'k becomes type = 'o''k'.
            filterOnType = filterOnType.replace("'", "''"); // escape single quotes
            whereClause = KEY_FILE_TYPE + " = " + "'" + filterOnType + "'";
        }

    	try{
	        success = db.delete(table, 
	                whereClause, 
	                null) > 0;
	        
    	} catch(IllegalStateException e){
    		JottaLog.d(e.getMessage());
			
			this.open();

			// try again
			if (retryCount < 5) {
				return purge(table, filterOnType, retryCount + 1);
			}
			
			success = false;
    	}
        return success;	
    }

    // get all media items from db
    public Cursor getAllFromMediaTable(SyncType syncType) {
        // DataAccess reads these columns by position, so this order (id, path, modified date,
        // size, then the rest) must not change.
        String[] columns = new String[]{KEY_ROWID, KEY_FILE_PATH, KEY_MODIFIED_DATE, KEY_FILE_SIZE, KEY_AWAITING_REMOTE_DELETION, KEY_FILE_MD5};
        String[] selectionArgs = new String[]{syncType.getShortName()};
        // Requires an open db. It selects rows whose type equals the sync type's short name, in
        // ascending id order, and the caller must close the cursor.
        return db.query(DATABASE_BACKUP_MEDIAFILES_TABLE, columns, KEY_FILE_TYPE + "=?", selectionArgs, null,
                null, KEY_ROWID + " ASC");
    }
    
}
