/*
 * Shows the backup options list for one device and makes sure that device exists on the server
 * before the list is shown. onCreate builds the adapter and calls createOrAttachExistingDevice,
 * which either runs CreateUpdateDeviceTask straight away or first lists the user's devices with
 * GetFolderTask and lets onDevicesFound pick a dialog or a new device name. After a device is
 * created or updated, getNumberOfFiles starts the file counters held in the static
 * SyncCounterHolder. Four receivers, registered on the application context in onCreate and removed
 * through unRegisterAllReceivers in onDestroy, turn counter and service broadcasts into list
 * refreshes through updateSyncRowLiveView.
 */
package com.elnebex.android.client.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.activity.SuperActivity;
import com.elnebex.android.client.backend.jfs.JFS;
import com.elnebex.android.client.backend.jfs.tasks.CreateUpdateDeviceTask;
import com.elnebex.android.client.backend.jfs.tasks.GetFolderTask;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.ServerException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.JottaProgressDialog;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.widget.SyncRowLiveStatus;

import java.util.List;

/**
 * Shows the list of backup options for the current device.
 */
public class SyncronizeActivity extends SuperActivity {

    /**
     * Set in onCreate before any receiver is registered; every receiver calls notifyDataSetChanged
     * on it without a null check, so that order must be kept.
     */
    private SyncronizeViewAdapter mSyncronizeViewAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JottaLog.e("onCreate!");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_view);

        // The list stays hidden while no device name is stored; it is shown again in onResume or
        // once CreateUpdateDeviceTask returns a device.
        mListView = (ListView) findViewById(R.id.presync_options_list);
        if (SettingManager.getInstance().getDeviceName() == null) {
            mListView.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A device name passed in the intent goes into the title; otherwise the title is the bare
        // backup label until onResume or the device task adds a name.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.DEVICE_NAME)) {
            String selectDevice = getIntent().getExtras().getString(SyncConstants.DEVICE_NAME);
            setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + selectDevice);
        } else {
            setTitle(StringUtil.getString(R.string.backup_button_message));
        }

        mSyncronizeViewAdapter = new SyncronizeViewAdapter(this);
        mListView.setAdapter(mSyncronizeViewAdapter);
        createOrAttachExistingDevice();

        // Receivers are registered on the application context, not on the activity, so they
        // outlive it unless unRegisterAllReceivers runs; a failure here is only logged, and the
        // receivers after the failing call stay unregistered.
        try {
            MyApplicationAbstract.getAppContext().registerReceiver(onAllSyncTasksLoaded, new IntentFilter(SyncConstants.ACTION_SYNCRONIZE_TASKS_LOADED));
            MyApplicationAbstract.getAppContext().registerReceiver(onTaskCheckedListener, new IntentFilter(SyncConstants.SYNCRONIZE_VIEW_NEED_UPDATE));
            MyApplicationAbstract.getAppContext().registerReceiver(onSyncronizeServiceEvent, new IntentFilter(SyncConstants.ACTION_SYNCRONIZE_FILE_EVENT));
            MyApplicationAbstract.getAppContext().registerReceiver(onNoMoreSpaceKillMeSignalReceiver, new IntentFilter(SyncConstants.NO_MORE_SPACE_KILL_ACTIVITY));
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Starts file counting only when a device name is set and the holder has not yet loaded all
     * tasks, so repeated calls do not restart a finished count.
     */
    private void getNumberOfFiles() {

        if (Utility.isEmptyString(SettingManager.getInstance().getDeviceName())) {
            // no device is set, don't bother calulating number of files
            return;
        }

        if (!SyncCounterHolder.allTasksLoaded()) {
            SyncCounterHolder.initSyncCounter();
        }
    }

    /**
     * Runs on every return to the screen: restarts counting if needed, asks the holder to refresh
     * its tasks once the adapter exists, and recomputes list visibility and title because the
     * stored device name may have changed while the activity was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        Analytics.registerScreenView(R.string.analytics_screen_autosync);
        JottaLog.e("onResume!");

        if (!SyncCounterHolder.allTasksLoaded()) {
            SyncCounterHolder.initSyncCounter();
        }
        if (mSyncronizeViewAdapter != null) {
            SyncCounterHolder.refreshAllTasks();
        }

        mListView = (ListView) findViewById(R.id.presync_options_list);
        if (mListView != null) {
            if (SettingManager.getInstance().getDeviceName() == null) {
                mListView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
            }
        }
        // Unlike onCreate, this falls back to the device name from settings, so the title shows a
        // name even when the intent carried none.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.DEVICE_NAME)) {
            String selectDevice = getIntent().getExtras().getString(SyncConstants.DEVICE_NAME);
            setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + selectDevice);
        } else {
            final String deviceName = SettingManager.getInstance().getDeviceName();
            if (deviceName == null) {
                setTitle(StringUtil.getString(R.string.backup_button_message));
            } else {
                setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);

            }
        }
    }

    /**
     * Connectivity changes are ignored on this screen.
     */
    @Override
    protected void _onReConnected() {

    }

    @Override
    protected void _onDisconnected() {

    }

    /**
     * Each unregisterReceiver call throws IllegalArgumentException for a receiver that is not
     * registered; any exception is logged and the remaining calls in the block are skipped.
     */
    @Override
    public void unRegisterAllReceivers() {
        super.unRegisterAllReceivers();
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(onAllSyncTasksLoaded);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onTaskCheckedListener);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onSyncronizeServiceEvent);
            MyApplicationAbstract.getAppContext().unregisterReceiver(onNoMoreSpaceKillMeSignalReceiver);
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    @Override
    protected void onPause() {
        JottaLog.e("onPause!");
        super.onPause();
        // The static database used by LocalFilesCountTask is closed at pause, stop and destroy, so
        // each of these exits leaves it closed.
        LocalFilesCountTask.closeStaticDB();
    }

    @Override
    protected void onStop() {
        JottaLog.e("onStop!");
        super.onStop();
        LocalFilesCountTask.closeStaticDB();
    }

    @Override
    protected void onDestroy() {
        JottaLog.e("onDestroy!");
        super.onDestroy();
        // Receivers are removed here, after super.onDestroy, because they were registered on the
        // application context.
        this.unRegisterAllReceivers();
        LocalFilesCountTask.closeStaticDB();
    }

    @Override
    protected void onRestart() {
        // The holder is reset before super.onRestart, so the onResume that follows works from a
        // reset holder and its allTasksLoaded check decides whether counting starts again.
        SyncCounterHolder.reset();
        super.onRestart();
        JottaLog.e("onRestart!");
    }

    /**
     * syncTaskInfo must not be null, since the log line reads its filesUploaded counter.
     * getChildAt counts only the row views currently on screen, starting from the first visible
     * one; when no view exists at index, only the notifyDataSetChanged call refreshes the list.
     */
    private void updateSyncRowLiveView(int index, SyncTaskInfo syncTaskInfo) {
        JottaLog.ee(">>>>>>>>>>>>>>>>>>>>>>>index>>" + index + ">>>>>>>syncTaskInfo>" + syncTaskInfo.filesUploaded.get());
        View view = mListView.getChildAt(index);
        if (view != null) {
            SyncRowLiveStatus syncRowLiveStatus = (SyncRowLiveStatus) view.findViewById(R.id.sync_row_live_status_widget);
            if (syncRowLiveStatus != null) {
                syncRowLiveStatus.updateRow(syncTaskInfo);
            }
        }
        mSyncronizeViewAdapter.notifyDataSetChanged();
    }

    /**
     * The task list key is either the all-tasks key, which refreshes the whole list, or the name
     * of a SyncType, which updates only that type's row at the index the holder reports.
     */
    private final BroadcastReceiver onAllSyncTasksLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SyncConstants.ACTION_SYNCRONIZE_TASKS_LOADED)) {
                Bundle bdl = intent.getExtras();
                String taskListKey = bdl.getString(SyncConstants.ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY);
                if (taskListKey != null) {
                    if (taskListKey.equals(SyncConstants.ACTION_ALL_TASKS_LOADED_KEY)) {
                        mSyncronizeViewAdapter.notifyDataSetChanged();
                    } else {
                        // SyncType.valueOf throws IllegalArgumentException when the key is not an
                        // enum constant name.
                        SyncType syncType = SyncType.valueOf(taskListKey);
                        SyncTaskInfo taskByType = SyncCounterHolder.getTaskOfType(syncType);
                        int indexOfType = SyncCounterHolder.getIndexOfType(syncType);
                        updateSyncRowLiveView(indexOfType, taskByType);
                    }
                }

            }
        }
    };


    /**
     * Receives file events and updates the live status row of the named task,
     * if auto store is enabled for its type.
     */
    private final BroadcastReceiver onSyncronizeServiceEvent = new BroadcastReceiver() {
        // The row is updated only when auto store is on for the type and the holder has a task for
        // it; keys without a task are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            JottaLog.ee("onSyncronizeServiceEvent  intent>>>>>>>>" + intent);

            if (intent.getAction().equals(SyncConstants.ACTION_SYNCRONIZE_FILE_EVENT)) {
                Bundle bdl = intent.getExtras();
                String taskListKey = bdl.getString(SyncConstants.ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY);

                if (taskListKey != null) {
                    // The key must be the exact name of a SyncType constant, or valueOf throws.
                    SyncType syncType = SyncType.valueOf(taskListKey);
                    if (JottaBackupPreferenceManager.isAutoStore(syncType)) {
                        SyncTaskInfo taskByType = SyncCounterHolder.getTaskOfType(syncType);
                        int indexOfType = SyncCounterHolder.getIndexOfType(syncType);
                        if (taskByType != null) {
                            updateSyncRowLiveView(indexOfType, taskByType);
                        }
                    }
                }
            }
        }
    };

    /**
     * On this broadcast the activity hands over to MainActivity with the extra that asks for the
     * no-space dialog, then finishes itself.
     */
    public final BroadcastReceiver onNoMoreSpaceKillMeSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SyncConstants.NO_MORE_SPACE_KILL_ACTIVITY)) {
                Intent i = new Intent(SyncronizeActivity.this, MainActivity.class);
                i.putExtra(SyncConstants.SHOW_NO_MORE_SPACE_DIALOG, SyncConstants.SHOW_NO_MORE_SPACE_DIALOG);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and clears
                // the activities above it instead of stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }
    };

    /**
     * broadcast receiver SYNCRONIZE_VIEW_NEED_UPDATE
     * <ol>
     * <li>resets the sync counters and recounts the files</li>
     * <li>updates the SyncrhonizeView list</li>
     * </ol>
     */
    private final BroadcastReceiver onTaskCheckedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SyncConstants.SYNCRONIZE_VIEW_NEED_UPDATE)) {
                // Reset, recount and refresh must run in this order so the list redraws from
                // counters rebuilt after the change.
                SyncCounterHolder.reset();
                getNumberOfFiles();
                mSyncronizeViewAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Creates or updates the device named in the intent or in the settings.
     * Without a device name, the user's devices are fetched first to check
     * existing and max devices.
     */
    private void createOrAttachExistingDevice() {
        // A device name in the intent overrides the one stored in settings.
        String currentDeviceName = SettingManager.getInstance().getDeviceName();
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.DEVICE_NAME)) {
            currentDeviceName = getIntent().getExtras().getString(SyncConstants.DEVICE_NAME);
        }

        if (!Utility.isEmptyString(currentDeviceName)) {
            // The inited flag is cleared only when the device came from the intent; a device taken
            // from settings keeps its stored flag.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(SyncConstants.DEVICE_NAME)) {
                SettingManager.getInstance().setCurrentDeviceInited(false);
            }
            createOrUpdateDevice(currentDeviceName);
        } else {
            // With no device name, the devices under the user's root are fetched first; the shared
            // progress dialog is dismissed before the list is handed to onDevicesFound.
            new GetFolderTask(JFS.userUrl()) {
                @Override
                protected void onPostExecute(List<UploadListItem> result) {
                    JottaProgressDialog.dismissDialog();
                    onDevicesFound(result);
                }
            }.execute();
        }
    }

    /**
     * Counts Android devices in the list; androidWithNoImeiFound turns false as soon as one
     * Android device is seen, so it only means that no Android device was found.
     */
    private void onDevicesFound(final List<UploadListItem> devices) {
        boolean androidWithNoImeiFound = true;
        int numberOfAndroidDevices = 0;
        for (UploadListItem uploadListItem : devices) {
            if (uploadListItem instanceof DeviceInfo) {
                DeviceInfo device = (DeviceInfo) uploadListItem;
                if (DeviceInfo.TypeOfDevice.ANDROID.equals(device.typeOfDevice)) {
                    numberOfAndroidDevices++;
                    androidWithNoImeiFound = false;
                }
            }
        }
        // A maximum of -1 means no limit.
        long maxDevices = SettingManager.getInstance().getMaxDevices();
        // Three cases: limit reached, any Android device present, or neither. For example, max 2
        // with two Android devices shows the limit dialog; max 3 with one shows the unused-device
        // dialog; max -1 with none creates a device directly. With max 0 and no Android devices, 0
        // <= 0 still selects the limit dialog.
        if ((maxDevices != -1 && maxDevices <= numberOfAndroidDevices) || androidWithNoImeiFound == false) {
            if (maxDevices != -1 && maxDevices <= numberOfAndroidDevices) {

                // Not cancelable, so the user must pick upgrade, takeover or cancel; each button
                // finishes this activity.
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(StringUtil.getString(R.string.max_devices_title));
                alert.setMessage(StringUtil.getString(R.string.max_devices_message));
                alert.setCancelable(false);
                alert.setButton(StringUtil.getString(R.string.max_devices_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the upgrade page with an auth token, then closes this screen.
                        requestAuthTokenAndOpenUpgradeWebPage(SyncronizeActivity.this);
                        finish();
                    }
                });
                alert.setButton2(StringUtil.getString(R.string.max_devices_takeover), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takeover opens the device list with the TAKEOVER flag and this class
                        // name as the activity to return to.
                        Intent intent = new Intent(SyncronizeActivity.this, RestoreDeviceListActivity.class);
                        intent.putExtra(SyncConstants.TAKEOVER_RETURN_ACTIVITY, SyncronizeActivity.class.getName());
                        intent.putExtra(SyncConstants.TAKEOVER, true);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.setButton3(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel returns to an existing MainActivity, clearing the activities
                        // above it.
                        Intent intent = new Intent(SyncronizeActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                Utility.showDialogSafe(alert);
            } else {
                // Shown when an Android device already exists and the limit is not reached; the
                // user either creates another device or takes one over.
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle("");
                alert.setMessage(StringUtil.getString(R.string.unused_device_message));
                alert.setCancelable(false);
                alert.setButton(StringUtil.getString(R.string.unused_device_create_new), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh device is not inited yet; its name is the first one that
                        // getAvailableDeviceName finds free among the fetched devices, starting
                        // from 0.
                        SettingManager.getInstance().setCurrentDeviceInited(false);
                        createOrUpdateDevice(Utility.getAvailableDeviceName(devices, 0));
                    }

                });
                alert.setButton2(StringUtil.getString(R.string.unused_device_takeover), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SyncronizeActivity.this, RestoreDeviceListActivity.class);
                        intent.putExtra(SyncConstants.TAKEOVER_RETURN_ACTIVITY, SyncronizeActivity.class.getName());
                        intent.putExtra(SyncConstants.TAKEOVER, true);
                        startActivity(intent);
                        finish();
                    }

                });
                Utility.showDialogSafe(alert);
            }
        } else {
            // No Android device and under the limit, so a new device is created without asking.
            SettingManager.getInstance().setCurrentDeviceInited(false);
            createOrUpdateDevice(Utility.getAvailableDeviceName(devices, 0));
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR so it does not wait behind other AsyncTasks on the default
     * serial executor. onPreExecute replaces the shared progress dialog with the device-creation
     * dialog.
     */
    private void createOrUpdateDevice(final String deviceName) {

        new CreateUpdateDeviceTask(deviceName) {
            private Dialog dialog = null;

            @Override
            protected void onPreExecute() {
                JottaProgressDialog.dismissDialog();
                dialog = Utility.getCreateDeviceProgressBar(SyncronizeActivity.this);
                Utility.showDialogSafe(dialog);
            }

            @Override
            protected void onPostExecute(DeviceInfo result) {
                // Only a non-null device shows the list, sets the title to the new name, closes
                // the dialog and starts file counting.
                if (result != null) {
                    JottaLog.e("result:" + result);
                    if (mListView != null) {
                        mListView.setVisibility(View.VISIBLE);
                    }
                    setTitle(StringUtil.getString(R.string.backup_button_message) + " - " + deviceName);
                    if (dialog != null) {
                        Utility.dismissDialogSafe(dialog);
                    }
                    getNumberOfFiles();
                }
            }

            // Any failure closes the progress dialog and shows an error whose OK button finishes
            // the activity.
            @Override
            protected void handleError(final Exception e) {
                JottaLog.e("onFail:", e);
                Utility.dismissDialogSafe(dialog);
                // A ServerException supplies its server error text; other exceptions supply
                // getMessage, which may be null.
                String message = e instanceof ServerException ? ((ServerException) e).getErrorMessage() : e.getMessage();
                final AlertDialog.Builder alert = new AlertDialog.Builder(SyncronizeActivity.this);
                alert.setTitle(StringUtil.getString(R.string.could_not_create_device_title));
                alert.setMessage(String.format(StringUtil.getString(R.string.could_not_create_device_message), message));
                alert.setPositiveButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                // the dialog is created and shown on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // showDialogSafe is used here as for every dialog in this class; the
                        // builder is only turned into a dialog inside this main-thread runnable.
                        Utility.showDialogSafe(alert.create());
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
