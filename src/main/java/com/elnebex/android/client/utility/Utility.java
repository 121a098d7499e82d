/*
 * Static helpers for the client: they build progress and alert dialogs, sort file names into
 * upload item types by their endings, format byte counts, pick the local storage root and map
 * server paths beneath it, compute MD5 checksums, delete directory trees, find a free device name,
 * and show or dismiss dialogs while logging window token errors. The path helpers all start from
 * getLocalStoragePath, so each can throw StorageMediaErrorException when the chosen root is not
 * mounted on KitKat or later. The only fields are constants, so no state is kept between calls,
 * and resources come from the application context held by MyApplicationAbstract.
 */
package com.elnebex.android.client.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.auth.TokenManager;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.onboarding.OnboardingActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.List;

public class Utility {

	/**
	 * Binary units, each 1024 times the one before; convertToStringRepresentation tries them from
	 * largest to smallest.
	 */
	private final static long KILOBYTE = 1024L;
	private final static long MEGABYTE = 1048576L;
	private final static long GIGABYTE = 1073741824L;
	private final static long TERABYTE = 1099511627776L;
	
	
	
	
	/**
	 * Returns the dialog unshown. The user cannot cancel it, so the caller must dismiss it when
	 * the cancel work finishes.
	 */
	public static ProgressDialog getCancelSyncProgressBar(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(StringUtil.getString(R.string.cancel_button));
		progressDialog.setMessage(StringUtil.getString(R.string.cancelSyncDialogMessage));
		progressDialog.setCancelable(false);
		
		return progressDialog;
	}
	
	/**
	 * Built the same way as the cancel dialog: the user cannot cancel it, and it is returned
	 * unshown for the device creation step.
	 */
	public static ProgressDialog getCreateDeviceProgressBar(Context context){
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(StringUtil.getString(R.string.initDeviceDialogTitle));
		progressDialog.setMessage(StringUtil.getString(R.string.initDeviceDialogMessage));
		progressDialog.setCancelable(false);
		
		return progressDialog;
	}
	
	
	
	/**
	 * Return an AlertDialog.Builder showing the errorMessage, or "EMPTY" when
	 * the errorMessage is null.
	 */
	public static AlertDialog.Builder getAlertDialog(Context context, final String errorMessage){
		return getAlertDialog(context, errorMessage, null); 
	}
	public static AlertDialog.Builder getAlertDialog(Context context, final String errorMessage, final DialogInterface.OnClickListener listener){

		// Logged as a warning on every call, before any dialog exists, including when the message
		// is null.
		JottaLog.w("getAlertDialog errorMessage:" + errorMessage);
		DialogInterface.OnClickListener localListener = listener;
		// A null listener is replaced by a no-op one so the close button is still added; clicking
		// it only dismisses the dialog.
		if (listener == null){
			localListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			};
		}
		AlertDialog.Builder builder;
		if (errorMessage != null) {

			builder = new AlertDialog.Builder(context)
					.setTitle(StringUtil.getString(R.string.alert_title))
					.setMessage(errorMessage)
					.setNegativeButton(StringUtil.getString(R.string.alert_close_button),
							localListener);
		} else {
			builder = new AlertDialog.Builder(context)
					.setTitle(StringUtil.getString(R.string.alert_title)) 
					.setMessage("EMPTY") 
					.setNegativeButton(StringUtil.getString(R.string.alert_close_button),
							localListener);
		}

		return builder;
	}


	/**
	 * Filter an upload list element based on the file extension.
	 * 
	 * @param fileName
	 */
	public static UploadListItem.ItemType filterFile(String fileName) {
		// Endings are checked in this fixed order and the first match wins, so a name whose ending
		// is listed in two arrays gets the earlier type, and a name matching none is UNKNOWN.
		Resources resources = MyApplicationAbstract.getAppContext()
				.getResources();

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingPicture))) {
			return UploadListItem.ItemType.PICTURE;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingMusic))) {
			return UploadListItem.ItemType.MUSIC;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingVideo))) {
			return UploadListItem.ItemType.VIDEO;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingPDF))) {
			return UploadListItem.ItemType.PDF;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingPresentation))) {
			return UploadListItem.ItemType.PRESENTATION;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingRichText))) {
			return UploadListItem.ItemType.RICHTEXT;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingSpreadSheet))) {
			return UploadListItem.ItemType.SPREADSHEET;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingText))) {
			return UploadListItem.ItemType.TEXT;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingWord))) {
			return UploadListItem.ItemType.WORD;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingXML))) {
			return UploadListItem.ItemType.XML;
		}

		if (checkEndsWithInStringArray(fileName,
				resources.getStringArray(R.array.fileEndingZip))) {
			return UploadListItem.ItemType.ZIP;
		}
		return UploadListItem.ItemType.UNKNOWN;
	}

	public static String convertToStringRepresentation(long value){
	    // Dividers and units are parallel arrays ordered largest first, and the first divider the
	    // value reaches picks the unit; e.g. 1536 skips TB, GB and MB, matches KB and gives "1.5
	    // KB".
	    final long[] dividers = {TERABYTE, GIGABYTE, MEGABYTE, KILOBYTE, 1L};
	    final String[] units = {"TB", "GB", "MB", "KB", "B"};
	    String result = null;
		try {
			// Zero is shown as "0 MB" rather than "0 B", and any negative value means no limit and
			// returns the unlimited storage text.
			if(value==0){
				return "0 MB";
	    	
			} else if(value < 0) {
				return StringUtil.getString(R.string.unlimited_storage);
			}
			
		    // Any positive value reaches the 1L divider at worst, so result is set before the loop
		    // ends.
		    for(int i = 0; i < dividers.length; i++){
		        final long divider = dividers[i];
		        if(value >= divider){
		            result = format(value, divider, units[i]);
		            break;
		        }
		    }
		} catch (final Exception e) {
			// Any exception while formatting falls back to the same text as zero.
			return "0 MB";
		}
	    return result;
	}
	
	/**
	 * Divides as doubles and keeps at most one decimal with thousands grouping; e.g. 1500 MB in
	 * bytes is 1.46 GB and prints as "1.5 GB", while values under a kilobyte use divider 1 and
	 * print unchanged.
	 */
	private static String format(long value, long divider, String unit){
	    double result =
	        divider > 1 ? (double) value / (double) divider : (double) value;
	    return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	}

	private static boolean checkEndsWithInStringArray(final String fileName,
			final String[] array) {
		for (final String item : array) {
			// Only the file name is lowercased, so entries in the resource arrays must be lower
			// case to match; the test is a plain suffix match, not a split at the last dot.
			if (fileName.toLowerCase().endsWith(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Environment.getStorageState(File) exists only from KitKat on, hence the annotation and the
	 * SDK check where this is called.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static boolean checkMediaStateIsOkOnKitkat(File dataDir){
		String state = Environment.getStorageState(dataDir);
		return state.equals(Environment.MEDIA_MOUNTED);
		
	}
	/**
	 * Get the root client synchronize folder.
	 * 
	 * @return storagePath
	 */
	public static File getLocalStoragePath() throws StorageMediaErrorException {
		String path;

		// Order of choice: /mnt/emmc when primary external storage is not mounted and that
		// directory exists, otherwise the external storage directory when mounted, otherwise the
		// app's internal files directory.
		boolean useEMMC = (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED) 
				&& (new File("/mnt/emmc").exists()));
		
		if (useEMMC) {
			// External storage is not mounted, fall back to /mnt/emmc when it exists
			path = "/mnt/emmc";

		} else if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			
			path = MyApplicationAbstract.getAppContext().getFilesDir().getAbsolutePath();
		}

		// Above JELLY_BEAN_MR2 means KitKat or later; there the chosen path itself must report
		// mounted, or the exception is thrown instead of returning.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			if (!checkMediaStateIsOkOnKitkat(new File(path))){
				throw new StorageMediaErrorException("Data dir. is not MOUNTED!");
			}
		}
		return new File(path);
	}



	/**
	 * Converts the server file path to a path below the local storage root,
	 * replacing the server prefix with the client path and decoding it.
	 * 
	 * @param serverFullPath
	 * @return localFullPath
	 */
	public static String convertServer2LocalFolder(final String serverFullPath) throws StorageMediaErrorException {
		// String.replace swaps every occurrence of the base URL, not only a leading one; the
		// result is then percent-decoded and appended to the text of the storage root's path.
		String pathWithoutServerData = serverFullPath.replace(JFS.BASE_URL,
				Configuration.INITIAL_CLIENT_PATH);
		
		return Utility.getLocalStoragePath() 
                + Uri.decode(pathWithoutServerData);
	}

	public static String createChecksum(final File file) throws Exception {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// Reads in 1 KB chunks until read returns -1, and only positive counts are fed to the
			// digest.
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while (numRead != -1) {
				numRead = inputStream.read(buffer);
				if (numRead > 0)
					complete.update(buffer, 0, numRead);
			}
			
			byte[] md5Bytes = complete.digest();

			// Signum 1 keeps the number positive. toString(16) drops leading zeros, so a digest
			// starting with byte 0x0f gives 31 hex digits, and the format pads it back to 32 with
			// zeros.
			BigInteger bigInt = new BigInteger(1, md5Bytes);
			final String hashtext = bigInt.toString(16);
			return String.format("%32s", hashtext).replace(' ', '0');
		} finally {
			// Close the inputStream. Do NOT trust the JVM garbage collection to close the inputStream for you.
			if (inputStream != null) {
				inputStream.close();
			}
		}
		 
		
	}

	public static String getLocalPath(final String serverPath, final String userName, final SyncType type) throws StorageMediaErrorException {
		// The path is built as root, client prefix, the signed-in username from settings, the
		// userName argument, then "Media/" for media sync types, then serverPath as given without
		// decoding.
		return getLocalStoragePath().getAbsolutePath()
				+ Configuration.INITIAL_CLIENT_PATH + SettingManager.getInstance().getUsername() + "/" + userName + "/" + (type.isMediaType ? "Media/" : "" ) + serverPath;
	}

	public static String readTextFileIntoString(File file) throws IOException {
		// Reads the whole file into memory as UTF-8.
		return FileUtils.readFileToString(file,"UTF-8");
	}	
	
	
	public static boolean isEmptyString(String string) {
		// Only null and "" count as empty; whitespace-only strings do not.
		return ((string == null) || (string.equals("")));
	}
	
	
	public static String urlEncode(String string){
		// Percent-encodes every character except letters, digits and the unreserved marks, so "/"
		// is encoded too.
		return Uri.encode(string);
	}
	
	
	public static void removeTempDir(){
		// The temp path is appended to the external storage directory as plain text, and the
		// result of the deletion is ignored.
		removeDirectory(new File(Environment.getExternalStorageDirectory() + Configuration.TEMP_PATH));
	}
	
	
	/**
	 * Remove a folder and all child files and folders.
	 * @param dir
	 * @return
	 */
	public static boolean removeDirectory(File dir) {
		// A missing directory already counts as removed and returns true; null or a plain file
		// returns false without deleting anything.
		if ((dir != null) && (!dir.exists())) {
			return true;

		} else if ((dir == null) || (!dir.isDirectory())) {
			return false;

		} else {
			
			// list() may return null, which is treated as no children. Deletion stops at the first
			// child that fails, leaving the rest in place.
			String[] children = dir.list();

			if (children != null) {
				for (String child : children) {
					File nextFile = new File(dir, child);

					if (nextFile.isDirectory()) {
						if (!removeDirectory(nextFile)) {
							return false;
						}
					} else {
						if (!nextFile.delete()) {
							return false;
						}
					}
				}
			}

			// The directory is now empty so delete it
			return dir.delete();
		}
	}

	public static String imageUrl(String url){
		// Both arguments are regexes, so the plus is escaped. Only "#" and "+" are
		// percent-encoded; every other character is left as is.
		return url.replaceAll("#", "%23").replaceAll("\\+", "%2B");
	}
	
	
	public static void logOut(Activity activity) {
		// Both logout calls run before the onboarding screen is started from the given activity.
		IntercomUtil.logout();

		TokenManager.getInstance().logout();

		OnboardingActivity.startFromActivity(activity);
	}

	public static String getAvailableDeviceName(List<UploadListItem> servers, int deviceNr) {

		// Tries the bare model name first, then "model(1)", "model(2)" and so on, recursing with
		// the next number whenever an existing title is equal; e.g. with titles "X" and "X(1)"
		// present the result is "X(2)". Every list item must be a DeviceInfo or the cast fails.
		StringBuilder title = new StringBuilder(Build.MODEL);
		if (deviceNr > 0)
			title.append("(").append(deviceNr).append(")");

		for (UploadListItem server : servers) {
			DeviceInfo deviceInfo = (DeviceInfo) server;
			if (deviceInfo.title.equals(title.toString())) {
				return getAvailableDeviceName(servers,deviceNr+1);
			}
		}

		return title.toString();
	}

	public static void dismissDialogSafe(Dialog dialog) {
		try {
			// Only a showing dialog is dismissed; a BadTokenException from a window that is
			// already gone is logged instead of thrown.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (WindowManager.BadTokenException e) {
			JottaLog.ex(e);
		}
	}

	public static void showDialogSafe(Dialog dialog) {
		try {
			// Shows only when not already showing; any exception from show is logged and
			// swallowed, BadTokenException included.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		} catch (WindowManager.BadTokenException e) {
			JottaLog.ex(e);
		} catch (Exception e) {
			JottaLog.ex(e);
		}
	}

	/**
	 * Checks multiple options and returns the first non-null value specified.
	 * Example:
	 *
	 * 	final String m = firstNonNull("super", null, "duper");
	 * 	// m holds "super"
	 *
	 * 	final String m = firstNonNull(null, "super", "duper");
	 * // m holds "super"
	 *
	 * 	final String m = firstNonNull(null, null, "duper");
	 * // m holds "duper"
	 */
	public static <X> X firstNonNull(final X ... values) {
		// A null array, as from passing a single null cast to an array type, gives null rather
		// than an exception.
		if (values == null) return null;
		for(X value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
