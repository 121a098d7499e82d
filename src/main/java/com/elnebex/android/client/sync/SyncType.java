/*
 * Lists each kind of data that can be synced, with its sort order, whether it is media, the
 * database table and key column its records use, and a string resource for its display name.
 * IMAGE, AUDIO, VIDEO and CAMERA_UPLOADS share the media table. UPLOADS keys its queue table by
 * file URI. UNKNOWN carries nulls. hasPermissions and requestPermission map each type to the
 * contacts permission or the external storage permission. UNKNOWN needs none, so hasPermissions
 * returns true for it and requestPermission does nothing. ALL_SELECTABLE is built from declaration
 * order, so moving constants changes that set.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.content.Context;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.utility.PermissionUtils;
import com.elnebex.android.client.utility.StringUtil;

import java.util.EnumSet;

public enum SyncType {

	CONTACTS(6, false, DBAdapter.DATABASE_BACKUP_CONTACTS_TABLE, DBAdapter.KEY_ROWID, R.string.contacts_type),
	IMAGE(5, true, DBAdapter.DATABASE_BACKUP_MEDIAFILES_TABLE, DBAdapter.KEY_ROWID, R.string.images_type),
	AUDIO(4, true, DBAdapter.DATABASE_BACKUP_MEDIAFILES_TABLE, DBAdapter.KEY_ROWID, R.string.audios_type),
	VIDEO(3, true, DBAdapter.DATABASE_BACKUP_MEDIAFILES_TABLE, DBAdapter.KEY_ROWID, R.string.videos_type),
	CAMERA_UPLOADS(8, true, DBAdapter.DATABASE_BACKUP_MEDIAFILES_TABLE, DBAdapter.KEY_ROWID, R.string.camera_uploads),
	UPLOADS(7, false, DBAdapter.DATABASE_UPLOAD_QUEUE_TABLE, DBAdapter.KEY_FILE_URI, R.string.single_file_upload),
	UNKNOWN(0, false, null, null, null);

	/**
	 * EnumSet.range follows declaration order: it covers CONTACTS, IMAGE, AUDIO, VIDEO and
	 * CAMERA_UPLOADS and leaves out UPLOADS and UNKNOWN.
	 */
	public static final EnumSet<SyncType> ALL_SELECTABLE = EnumSet.range(CONTACTS, CAMERA_UPLOADS);
	/**
	 * Separate from declaration order; for example CAMERA_UPLOADS has 8 although it is declared
	 * fifth.
	 */
	public int order;
	public boolean isMediaType;
	public String dbTableName;
	public String dbKeyColumnName;
	public Integer localizedName;

	private SyncType(int order, boolean isMediaType, String dbTableName, String dbKeyColumnName, Integer localizedName) {
		this.order = order;
		this.isMediaType = isMediaType;
		this.dbTableName = dbTableName;
		this.dbKeyColumnName = dbKeyColumnName;
		this.localizedName = localizedName;
	}

	public String getLocalizedName() {
		return StringUtil.getString(localizedName);
	}

	public String getShortName() {
		// A fixed locale keeps the result the same on every device, so CAMERA_UPLOADS always
		// becomes camera_uploads.
		return this.name().toLowerCase(java.util.Locale.ENGLISH);
	}
	
	/**
	 * Checkes if the device has permissions required by specific SyncType
	 * @return 'true' if device has permission specific for this SyncType. 'false' otherwise
	 */
	public boolean hasPermissions() {
		Context context = ElneBexApp.getAppContext();
		switch (this) {
		case CONTACTS:
			return PermissionUtils.hasContactsPermission(context);
			
		case IMAGE:
		case VIDEO:
		case CAMERA_UPLOADS:
		case AUDIO:
		case UPLOADS:
			return PermissionUtils.hasWriteExternalStoragePermission(context);

		default:
			break;
		}
		// Reached only by UNKNOWN, which needs no permission.
		return true;
	}

	/**
	 * Requests the permissions specific for this SyncType
	 */
	public void requestPermission(Activity activity) {
		switch (this) {
		case CONTACTS:
			PermissionUtils.requestWriteContactsPermission(activity);
			break;
			
		case IMAGE:
		case VIDEO:
		case CAMERA_UPLOADS:
		case AUDIO:
		case UPLOADS:
			PermissionUtils.requestWriteExternalStoragePermission(activity);
			break;

		default:
			break;
		}
	}
	
	public class Constants {
		public static final String MEDIA_FOLDER_ROOT_SERVER = "Media";
		public static final String CAMERA_UPLOADS_FOLDER_SERVER = "Camera uploads";

	}

}
