/*
 * Shows the restore choices for one source device, lets the user start or cancel a restore, and
 * follows its progress. The device name comes from the launching intent or else from
 * Configuration, and is written back there. Seven broadcast receivers are registered on the
 * application context in onCreate and removed in onDestroy. They cover task loading, row toggling,
 * downloaded files, timeout, completion, view refresh and the SMS default request, and they redraw
 * rows and the single button. Per-task state sits in the static RestoreCounterHolder, while
 * Configuration.isSyncing decides whether the button means restore or cancel.
 */
package com.elnebex.android.client.restore;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.httptask.CancelRestoreTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

/**
 * This is the view to select Restore items
 *
 */

public class RestoreActivity extends SuperActivity
{
	public static final String TAG = "RestoreActivity";
	/**
	 * Request code for the startActivityForResult call that asks to make this app the default SMS
	 * app.
	 */
	private static final int SET_ASS_DEFAULT_SMS_APP_REQCODE = 11;

	@BindView(R.id.restore_option_row)
	ListView mListView;

	@BindView(R.id.perform_restore_button)
	Button performSyncButton;

	private RestoreViewAdapter mAdapter;
    /**
     * Device whose backup is restored; if it is null, refreshViewData sends the user to
     * MainActivity.
     */
    public String __currentRestoreDeviceName = null;

    /**
     * Dialog shown while a cancel runs; onCancelTaskDone dismisses it.
     */
    public ProgressDialog cancelDialog;

	private final BroadcastReceiver showChangeDefaultSmsAppReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncConstants.SHOW_CHANGE_DEFAULT_SMS_DIALOG))
			{
                // Passing true lets setAppAsDefaultSMSApp record the current default package in
                // Configuration.defaultSMSApp before asking for the change.
                setAppAsDefaultSMSApp(true);
			}
		}
	};

	private final BroadcastReceiver syncTaskCheckedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncConstants.RESTORE_TASK_CHECKED))
			{
				// Button state follows the included tasks, but enableSyncButton still does nothing
				// until every task is loaded.
				if(RestoreCounterHolder.hasTasksIncluded())
				{
					enableSyncButton();
				}
				else
				{
					disableSyncButton();
				}
			}

		}
	};

	private final BroadcastReceiver fileDownloadedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncConstants.RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT))
			{
				// The extra holds a SyncType constant name; valueOf throws
				// IllegalArgumentException for a name that is not a constant.
				String downloadedSyncTypeKey = intent.getExtras().getString(SyncConstants.RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY);
				if(downloadedSyncTypeKey != null)
				{
					SyncType downloadedSyncType = SyncType.valueOf(downloadedSyncTypeKey);
					SyncTaskInfo task = RestoreCounterHolder.getTaskOfType(downloadedSyncType);
					int indexOfType = RestoreCounterHolder.getIndexOfType(downloadedSyncType);
					if(task != null)
					{
						// Counts one more restored file for the task, redraws its row in place if
						// visible, then notifies the adapter for the rest.
						task.filesUploaded.incrementAndGet();
						updateRestoreLiveView(indexOfType, task);
						mAdapter.notifyDataSetChanged();
					}
				}

			}
		}
	};

	private final BroadcastReceiver allRestoreTasksLoadedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncConstants.ACTION_RESTORE_TASKS_LOADED))
			{
				String taskLoadedTaskListKey = intent.getExtras().getString(SyncConstants.ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY);
				if(taskLoadedTaskListKey != null)
				{
					// The key is either the all-loaded marker, which stops the spinner, or the
					// name of the single SyncType just loaded, whose row is updated.
					if(taskLoadedTaskListKey.equals(SyncConstants.ACTION_ALL_RESTORE_TASKS_LOADED_KEY))
					{
						mAdapter.notifyDataSetChanged();
						hideIndeterminateProgressBar();
					}
					else
					{
						SyncType loadedSyncType = SyncType.valueOf(taskLoadedTaskListKey);
						updateRestoreLiveView(RestoreCounterHolder.getIndexOfType(loadedSyncType), RestoreCounterHolder.getTaskOfType(loadedSyncType));
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	private final BroadcastReceiver restoreViewNeedsUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncConstants.RESTORE_VIEW_NEEDS_UPDATE))
			{
                // Reset comes first so the following call reloads the task list whenever
                // allTasksLoaded then reports false.
                RestoreCounterHolder.reset();
				reInitRestoreCounterHolderIfNotLoaded();
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private final BroadcastReceiver restoreServiceTimeoutKillRequestReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncConstants.ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST))
			{
				JottaLog.e("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST!!!!!!!!!!!!!!!!!!!!!!!!");
				// A service timeout takes the same path as a user cancel; cancelRestore returns at
				// once when no restore runs.
				cancelRestore();
			}
		}
	};

	private final BroadcastReceiver restoreDoneReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(SyncConstants.RESTORE_SYNC_DONE))
			{
				// Restore finished: stop the spinner, put back the restore label and show a
				// non-cancelable dialog that leads to MainActivity.
				hideIndeterminateProgressBar();
				setButtonToRestoreMode();
				showSyncDoneDialog();
			}
		}
	};

	@Override
	protected void _onReConnected()
	{
		// After reconnecting, re-check the device name, button state and task loading.
		refreshViewData();
	}

	@Override
	protected void _onDisconnected()
	{
		// Losing the connection aborts a running restore.
		cancelRestore();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// A reused instance takes the new device name into both the field and Configuration; the
		// title set in onCreate is not changed here.
		if (intent.getExtras() != null && intent.getExtras().containsKey(SyncConstants.DEVICE_NAME))
		{
			final String newDeviceName = intent.getExtras().getString(SyncConstants.DEVICE_NAME);
			JottaLog.e("cRDName:" + newDeviceName);
			__currentRestoreDeviceName = newDeviceName;
			Configuration.setCurrentRestoreDeviceName(newDeviceName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.DEVICE_NAME))
		{
			__currentRestoreDeviceName = getIntent().getExtras().getString(SyncConstants.DEVICE_NAME);
		}
		else
		{
			// opened on a running restore (home screen, notification): it shows that restore
			__currentRestoreDeviceName = Configuration.getCurrentRestoreDeviceName();
		}

		// Written back even when just read from Configuration, so both sources agree;
		// refreshViewData leaves the screen if either is null.
		Configuration.setCurrentRestoreDeviceName(__currentRestoreDeviceName);

		setContentView(R.layout.restore_view);
		// Must follow setContentView so the bound views exist; mListView is used on the next
		// lines.
		ButterKnife.bind(this);

		mAdapter = new RestoreViewAdapter(this);
		mListView.setAdapter(mAdapter);

		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
		}

		setTitle(StringUtil.getString(R.string.restore_button_message) + " - " + __currentRestoreDeviceName);

		try
		{
			// Registered on the application context, so they outlive the activity unless removed
			// in onDestroy. A failure is only logged, and the receivers after it stay
			// unregistered.
			MyApplicationAbstract.getAppContext().registerReceiver(allRestoreTasksLoadedReceiver, new IntentFilter(SyncConstants.ACTION_RESTORE_TASKS_LOADED));
			MyApplicationAbstract.getAppContext().registerReceiver(syncTaskCheckedReceiver, new IntentFilter(SyncConstants.RESTORE_TASK_CHECKED));
			MyApplicationAbstract.getAppContext().registerReceiver(showChangeDefaultSmsAppReceiver, new IntentFilter(SyncConstants.SHOW_CHANGE_DEFAULT_SMS_DIALOG));
			MyApplicationAbstract.getAppContext().registerReceiver(fileDownloadedReceiver, new IntentFilter(SyncConstants.RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT));
			MyApplicationAbstract.getAppContext().registerReceiver(restoreServiceTimeoutKillRequestReceiver, new IntentFilter(SyncConstants.ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST));
			MyApplicationAbstract.getAppContext().registerReceiver(restoreDoneReceiver, new IntentFilter(SyncConstants.RESTORE_SYNC_DONE));
			MyApplicationAbstract.getAppContext().registerReceiver(restoreViewNeedsUpdateReceiver, new IntentFilter(SyncConstants.RESTORE_VIEW_NEEDS_UPDATE));
		}
		catch (Exception e)
		{
			JottaLog.ex(e);
		}
	}

	@Override
	public void onResume()
	{
		JottaLog.e("onResume!");
		super.onResume();
		Analytics.registerScreenView(R.string.analytics_screen_restore);

		// Runs on every resume, so the button and loading state follow Configuration and
		// RestoreCounterHolder each time the screen returns.
		refreshViewData();
	}

	@Override
	protected void onDestroy()
	{
		JottaLog.e("onDestroy!");
        // Clears the static task state before the receivers are removed.
        RestoreCounterHolder.reset();
		unRegisterAllReceivers();
		super.onDestroy();
	}

	@Override
	public void unRegisterAllReceivers()
	{
		super.unRegisterAllReceivers();

		try
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver not registered.
			// The catch logs it, and receivers after the failing one stay registered.
			MyApplicationAbstract.getAppContext().unregisterReceiver(allRestoreTasksLoadedReceiver);
			MyApplicationAbstract.getAppContext().unregisterReceiver(fileDownloadedReceiver);
			MyApplicationAbstract.getAppContext().unregisterReceiver(syncTaskCheckedReceiver);
			MyApplicationAbstract.getAppContext().unregisterReceiver(restoreViewNeedsUpdateReceiver);
			MyApplicationAbstract.getAppContext().unregisterReceiver(showChangeDefaultSmsAppReceiver);
			MyApplicationAbstract.getAppContext().unregisterReceiver(restoreDoneReceiver);
			MyApplicationAbstract.getAppContext().unregisterReceiver(restoreServiceTimeoutKillRequestReceiver);
		}
		catch (Exception e)
		{
			JottaLog.ex(e);
		}
	}

	private void refreshViewData()
	{
        JottaLog.e("refreshViewData!");

        // Without a device name there is nothing to show, so MainActivity is opened with the stack
        // above it cleared, and this screen finishes.
        if(Configuration.getCurrentRestoreDeviceName() == null || __currentRestoreDeviceName == null)
        {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            this.finish();
            return;
        }

		if (Configuration.isSyncing())
		{
			setButtonToCancelMode();
		}
		else
		{
			setButtonToRestoreMode();

			// When idle, the button starts disabled until a task is included.
			if(!RestoreCounterHolder.hasTasksIncluded())
			{
                disableSyncButton();
			}
		}

		// Loading starts only while tasks are not all loaded. A finished list is reloaded only
		// when the holder reports that the device name changed.
		if(!RestoreCounterHolder.allTasksLoaded())
		{
			showIndeterminateProgressBar();
			RestoreCounterHolder.initSyncCounter();
		}
		else if(RestoreCounterHolder.deviceNameHasChangedNeedsRefresh())
        {
			showIndeterminateProgressBar();
            RestoreCounterHolder.reset();
            RestoreCounterHolder.initSyncCounter();
        }
	}

	@OnClick(R.id.perform_restore_button)
	void restoreClicked(View v)
	{
		// One button gives three outcomes: cancel a running restore, refuse while
		// SyncronizeService2 is running, or confirm before starting.
		if (Configuration.isSyncing())
		{
			cancelRestore();
		}
		else if(SyncronizeService2.isServiceRunning())
		{
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(StringUtil.getString(R.string.cant_restore_while_syncing_title));
			alertDialog.setMessage(StringUtil.getString(R.string.cant_restore_while_syncing_text));
			alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					alertDialog.cancel();
				}
			});
			alertDialog.setCancelable(true);
			Utility.showDialogSafe(alertDialog);
		}
		else
		{
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(SyncAction.RESTORE.toString());
			// Uses the message variant for when CONTACTS is among the filtered restore types.
			if (MyApplicationAbstract.filteredRestoreSyncTypes.contains(SyncType.CONTACTS))
			{
				alertDialog.setMessage(StringUtil.getString(R.string.restore_message_no_contacts));
			}
			else
			{
				alertDialog.setMessage(StringUtil.getString(R.string.restore_message));
			}

			alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				    startRestore();
				}
			});
			alertDialog.setButton2(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					alertDialog.cancel();
				}
			});
			alertDialog.setCancelable(true);
			Utility.showDialogSafe(alertDialog);
		}
	}

	public void startRestore()
    {
		// Returns if a restore is already running, so a second confirm cannot start a second
		// service.
		if(Configuration.isSyncing())
			return;

        if (!Configuration.isSyncing())
        {
            // The list is locked while the restore runs. The service gets the device name and the
            // included SyncTypes as a comma-separated list.
            mListView.setEnabled(false);
            showIndeterminateProgressBar();
            setButtonToCancelMode();

            Intent restoreServiceIntent = new Intent(MyApplicationAbstract.getAppContext(), RestoreService.class);
            restoreServiceIntent.putExtra(SyncConstants.DEVICE_NAME, __currentRestoreDeviceName);
            restoreServiceIntent.putExtra(SyncConstants.SYNCTYPES_TO_RESTORE_LIST, RestoreCounterHolder.getIncludedTasksAsCommaSepList());
            startService(restoreServiceIntent);
        }
	}

    /**
     * Static cancel for callers without this screen: it sets the cancel flag, broadcasts and runs
     * CancelRestoreTask with no activity and no dialog.
     */
    public static void cancelOnGoingRestore()
    {
        if (Configuration.isSyncing())
        {
            Configuration.setCancelRestore(true);
            MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(SyncConstants.ACTION_CANCEL_RESTORE));
            new CancelRestoreTask(null).executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

	private void cancelRestore()
	{
		// Does nothing unless a restore is running, so the timeout and disconnect paths can call
		// it at any time.
		if (!Configuration.isSyncing())
		{
			return;
		}

		disableSyncButton();
		Configuration.setCancelRestore(true);
		hideIndeterminateProgressBar();

		// Showing a dialog on a window that is gone throws BadTokenException. It is logged, and
		// the broadcast and cancel task still run.
		try
        {
            cancelDialog = Utility.getCancelSyncProgressBar(this);
			Utility.showDialogSafe(cancelDialog);
        }
        catch (WindowManager.BadTokenException e)
        {
            JottaLog.ex(e);
        }

		MyApplicationAbstract.getAppContext().sendBroadcast(new Intent(SyncConstants.ACTION_CANCEL_RESTORE));
		new CancelRestoreTask(this).executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Ends the cancel path: restores the button label and state, dismisses the cancel dialog and
	 * closes this screen.
	 */
	public void onCancelTaskDone()
	{
		hideIndeterminateProgressBar();
		setButtonToRestoreMode();
		enableSyncButton();
		Utility.dismissDialogSafe(cancelDialog);
		this.finish();
	}

	private void showSyncDoneDialog()
	{
		AlertDialog di = new AlertDialog.Builder(this).create();

		di.setTitle(StringUtil.getString(R.string.app_name));
		di.setMessage(StringUtil.getString(R.string.restore_done_message));
		di.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int which)
			{
				// Confirming clears the show-done flag and opens MainActivity without finishing
				// this activity.
				Configuration.setShowSyncDoneAlertNext(false);
				startHomeActivity();
			}
		});

		di.setCancelable(false);
		Utility.showDialogSafe(di);
	}

	private void startHomeActivity()
	{
		Intent homeScreen = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(homeScreen);
	}

	private void disableSyncButton()
	{
		performSyncButton.setEnabled(false);
		performSyncButton.setBackgroundResource(R.drawable.selector_grey_button);
	}

	private void enableSyncButton()
	{
		if (isFinishedLoadingTaskList()) // Enable sync button only if all the
											// tasks have been loaded.
		{
			performSyncButton.setEnabled(true);
			performSyncButton.setBackgroundResource(R.drawable.selector_green_button);
		}
	}

	private boolean isFinishedLoadingTaskList()
	{
		return RestoreCounterHolder.allTasksLoaded();
	}

	private void setButtonToRestoreMode()
	{
		performSyncButton.setText(StringUtil.getString(R.string.restore_items));
	}

	private void setButtonToCancelMode()
	{
		performSyncButton.setText(StringUtil.getString(R.string.cancel_button));
	}

	private void showIndeterminateProgressBar()
	{
		// Sets the progress to its end value before showing the indeterminate spinner.
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
	}

	private void hideIndeterminateProgressBar()
	{
		setSupportProgressBarIndeterminateVisibility(false);
	}

	public void showRestoreInProgressDialog()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(StringUtil.getString(R.string.restore_ongoing_title));
		alertDialog.setMessage(StringUtil.getString(R.string.restore_ongoing_text));
		alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.cancel();
			}
		});
		alertDialog.setCancelable(true);
		Utility.showDialogSafe(alertDialog);

	}

	@Override
	public void onBackPressed()
	{
		// During a restore, back only shows the in-progress dialog. Otherwise it returns to the
		// device list with the stack above it cleared, then finishes.
		if (Configuration.isSyncing())
		{
			showRestoreInProgressDialog();
		}
		else
		{
			if (Configuration.isSyncing())
			{
				finish();
			}
			else
			{
				Intent intent = new Intent(this, RestoreDeviceListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean setAppAsDefaultSMSApp(boolean restorePreviousAfterRestore)
	{
		// Asks only when the caller wants it and this app is not already the default; the return
		// value tells whether the system dialog was launched.
		if (restorePreviousAfterRestore && !MyApplicationAbstract.isDefaultSMSApp())
		{
			Configuration.defaultSMSApp = Telephony.Sms.getDefaultSmsPackage(MyApplicationAbstract.getAppContext());
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, MyApplicationAbstract.getAppContext().getPackageName());
			startActivityForResult(intent, SET_ASS_DEFAULT_SMS_APP_REQCODE);
			return true;
		}

		return false;
	}

	private void updateRestoreLiveView(int rowViewPos, SyncTaskInfo task)
	{
		// getChildAt counts only visible rows, so the adapter position is shifted. For example,
		// position 5 with first visible 3 gives child 2. Rows off screen return null and are left
		// to notifyDataSetChanged.
		View view = mListView.getChildAt(rowViewPos - mListView.getFirstVisiblePosition());
		if (view != null)
		{
			RestoreRowLiveStatus viewMain = (RestoreRowLiveStatus) view.findViewById(R.id.sync_row_live_status_widget);
			if (viewMain != null)
			{
				viewMain.updateRow(task);
			}
		}
	}

	private void reInitRestoreCounterHolderIfNotLoaded()
	{
		// Starts loading only when tasks are not all loaded, so finished data is not fetched
		// again.
		if (!RestoreCounterHolder.allTasksLoaded())
		{
			RestoreCounterHolder.initSyncCounter();
		}
	}
}
