/*
 * Lists the account's devices fetched by GetAndroidDevicesTask. When a row is tapped, it sends
 * that device's shown name to the next screen: RestoreActivity normally, or, in takeover mode, the
 * class named in the TAKEOVER_RETURN_ACTIVITY extra, which also gets the temp upload list.
 * onCreate copies the intent extras into fields that the click listener reads later. It skips this
 * screen entirely when no takeover is asked for and a sync is already running. The list is fetched
 * again on every onResume and on reconnect, and an empty result shows a dialog that leads back to
 * MainActivity.
 */
package com.elnebex.android.client.restore.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.backend.jfs.tasks.GetAndroidDevicesTask;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.List;

public class RestoreDeviceListActivity extends SuperActivity {

	private ListView deviceList;
	private RestoreDeviceListAdapter adapter;
	/**
	 * Set from the TAKEOVER extra in onCreate and again after each list load; it picks both the
	 * title and where a click goes.
	 */
	public boolean isTakeover = false;
	/**
	 * Stays null when the extra is absent or Class.forName cannot resolve the name.
	 */
	private Class takeOverReturnActivity = null;
	/**
	 * Passed on unchanged, only on takeover clicks.
	 */
	private String uriUploadList = null;;

	@Override
	protected void _onReConnected() {
		// Same fetch path as onResume, so the list is rebuilt once the connection returns.
		getDeviceList();
	}

	protected void _onDisconnected() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.TAKEOVER_RETURN_ACTIVITY)) {
			try {
				// The extra must hold a fully qualified class name for Class.forName to resolve
				// it.
				takeOverReturnActivity = Class.forName(getIntent().getExtras().getString(SyncConstants.TAKEOVER_RETURN_ACTIVITY));
			} catch (ClassNotFoundException e) {
				JottaLog.ex(e);
			}
		}

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.TAKEOVER)) {
			// Bundle.getBoolean gives false when the value is not a boolean.
			isTakeover = getIntent().hasExtra(SyncConstants.TAKEOVER) && getIntent().getExtras().getBoolean(SyncConstants.TAKEOVER);
		}

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.TEMP_UPLOAD_FILE_LIST)) {
			uriUploadList = getIntent().getExtras().getString(SyncConstants.TEMP_UPLOAD_FILE_LIST);
		}

		// If this is not a takeover and a sync is already running, go straight to RestoreActivity
		if (!isTakeover && Configuration.isSyncing()){
			// Returning before setContentView leaves deviceList null, which the list callback
			// checks for.
			Intent i = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}


		setContentView(R.layout.android_device_list);

		final ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar.
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (!isTakeover) {
			setTitle(StringUtil.getString(R.string.sync_title_restore));
		} else {
			setTitle(StringUtil.getString(R.string.max_devices_takeover));
		}

		deviceList = (ListView) findViewById(R.id.android_device_list);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name comes from the row's TextView, which RestoreDeviceListAdapter fills
				// with the device title, not from the adapter item.
				TextView deviceNameTextView = (TextView) view.findViewById(R.id.android_device_name);
				String name = deviceNameTextView.getText().toString();

				// Jump to the file list
				Intent i=null;
				if (isTakeover) {
					// Uses the class resolved in onCreate from TAKEOVER_RETURN_ACTIVITY.
					i = new Intent(MyApplicationAbstract.getAppContext(), takeOverReturnActivity);
					if (uriUploadList!= null) {
						i.putExtra(SyncConstants.TEMP_UPLOAD_FILE_LIST, uriUploadList);
					}
				} else {
					i = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
				}

				i.putExtra(SyncConstants.DEVICE_NAME, name);
				// CLEAR_TOP removes activities above the target if it is already in the task;
				// finish then closes this list.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		JottaLog.e("onResume!");
		Analytics.registerScreenView(R.string.analytics_screen_restore_devices);
		// Runs on every resume, so the list reflects changes made while the screen was hidden.
		getDeviceList();
	}

	/**
	 * Shows indeterminate progress, runs the fetch task, and in its callback hides progress and
	 * installs a new adapter over the result.
	 */
	private void getDeviceList() {
		// Set progress to indeterminate in action bar
		setSupportProgress(10000);
		setSupportProgressBarIndeterminateVisibility(true);

		new GetAndroidDevicesTask() {
			protected void onPostExecute(final java.util.List<com.elnebex.android.client.data.UploadListItem> result) {
				// Remove progress from action bar
				setSupportProgressBarIndeterminateVisibility(false);

				// If not any restorable devices, return to MainActivity (after showing a message).
				if (result.size()==0) {
					// The dialog does not stop this callback; an empty adapter is still set behind
					// it.
					showNoDeviceDialog();
				}

				// Same expression as in onCreate, reread from the intent after each load.
				isTakeover = getIntent().hasExtra(SyncConstants.TAKEOVER) && getIntent().getExtras().getBoolean(SyncConstants.TAKEOVER);

				// Set a list of devices.
				adapter = new RestoreDeviceListAdapter(RestoreDeviceListActivity.this, result);
				// deviceList is null when onCreate returned early because a sync was running.
				if (deviceList!=null) {
					deviceList.setAdapter(adapter);
				}
			}
		}.execute();
	}

	/**
	 * The single button opens MainActivity and finishes this screen; Utility.showDialogSafe does
	 * the showing.
	 */
	private void showNoDeviceDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(RestoreDeviceListActivity.this).create();
		dialog.setTitle(StringUtil.getString(R.string.no_device_restore_title));
		dialog.setMessage(StringUtil.getString(R.string.no_device_restore_message));
		dialog.setButton("OK", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(RestoreDeviceListActivity.this, MainActivity.class);
				RestoreDeviceListActivity.this.startActivity(i);
				RestoreDeviceListActivity.this.finish();
			}
		});

		Utility.showDialogSafe(dialog);
	}

	@Override
	public void onBackPressed() {
		// Only finishes, with no extra navigation.
		finish();
	}
}
