/*
 * Fetches, for each restore option, how many files the server holds and keeps the results in a
 * shared list for the restore screens. initSyncCounter starts one background count per option, and
 * each completion either adds its task or refreshes the stored entry of the same type. Every
 * completion then sends a broadcast: one naming the type that just reported, or, once every option
 * has reported, a final one after the list is sorted. initLock keeps a second round from starting
 * until that final step clears it. The other methods read the list or compare the device name
 * recorded by the last completed round.
 */
package com.elnebex.android.client.restore;

import android.content.Intent;
import android.os.AsyncTask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backend.jfs.tasks.GetServerFolderCountTask;
import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncStatus;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class RestoreCounterHolder {
    /**
     * Set while a counting round runs; until the last count of the round clears it, further
     * initSyncCounter calls return at once.
     */
    private static AtomicBoolean initLock = new AtomicBoolean(false);
    /**
     * Written by the completion callbacks and read by the query methods; allTasksLoaded compares
     * its size with the number of restore options.
     */
    final static List<SyncTaskInfo> sLoadedCountTasks = Collections.synchronizedList(new ArrayList<SyncTaskInfo>());
    /**
     * Device name of the last completed round, recorded in the final step of that round.
     */
    private static String __lastLoadedDeviceName = "";

    static void initSyncCounter() {
        if (initLock.get()) {
            return;
        }
        // Set before any task starts, so repeat calls made during the round do nothing.
        initLock.set(true);
        // Fetches the number of files on the Elnebex server for each restore option.
        ArrayList<SyncTaskInfo> tasks = new ArrayList<SyncTaskInfo>();
        tasks.addAll(BackupUtil.getSyncOptions(SyncAction.RESTORE));
        // Read once, so every count in the round and the name recorded at its end use the same
        // device.
        final String currentRestoreDeviceName = Configuration.getCurrentRestoreDeviceName();
        for (final SyncTaskInfo task : tasks) {
            executeServerFolderCount(currentRestoreDeviceName, task);
        }
    }

    private static void executeServerFolderCount(final String currentRestoreDeviceName, final SyncTaskInfo task) {
        // Runs on the shared thread pool, so the counts for all options can run in parallel;
        // onPostExecute then runs on the main thread.
        new GetServerFolderCountTask(currentRestoreDeviceName, task) {

            @Override
            protected void onPostExecute(MountPointCountResult result) {
                // A null result is stored as zero files, so a failed count still reports and the
                // round can finish.
                if (result != null) {
                    // On its first report the task itself is added; on a later report the stored
                    // entry of the same type is updated in place instead.
                    if (!sLoadedCountTasks.contains(task)) {
                        task.filesUploaded.set(0);
                        // The server count is narrowed to int.
                        task.totalNumberOfFiles = (int) result.fileCount;
                        task.syncStatus = SyncStatus.IDLE;
                        task.setLastUpdatedServerCheckNow();

                        sLoadedCountTasks.add(task);
                    } else {
                        SyncTaskInfo addedTask = getTaskOfType(task.type);
                        if (addedTask != null) {
                            addedTask.filesUploaded.set(0);
                            addedTask.totalNumberOfFiles = (int) result.fileCount;
                            addedTask.syncStatus = SyncStatus.IDLE;
                            addedTask.setLastUpdatedServerCheckNow();
                        }
                    }
                } else {
                    if (!sLoadedCountTasks.contains(task)) {
                        task.filesUploaded.set(0);
                        task.totalNumberOfFiles = 0;
                        task.syncStatus = SyncStatus.IDLE;
                        task.setLastUpdatedServerCheckNow();
                        sLoadedCountTasks.add(task);
                    } else {
                        SyncTaskInfo addedTask = getTaskOfType(task.type);
                        if (addedTask != null) {
                            addedTask.filesUploaded.set(0);
                            addedTask.totalNumberOfFiles = 0;
                            addedTask.syncStatus = SyncStatus.IDLE;
                            addedTask.setLastUpdatedServerCheckNow();
                        }
                    }
                }
                // Reached after every count, failed or not, so the round always ends.
                if (allTasksLoaded()) {
                    // Sorts by type order, highest first: orders 1, 3, 2 become 3, 2, 1.
                    Collections.sort(sLoadedCountTasks, new Comparator<SyncTaskInfo>() {
                        @Override
                        public int compare(SyncTaskInfo task1, SyncTaskInfo task2) {
                            return (task1.type.order > task2.type.order ? -1
                                    : (task1.type.order == task2.type.order ? 0 : 1));
                        }
                    });

                    __lastLoadedDeviceName = currentRestoreDeviceName;
                    // Lets the next initSyncCounter call start a new round.
                    initLock.set(false);
                    Intent intent = new Intent(SyncConstants.ACTION_RESTORE_TASKS_LOADED);
                    intent.putExtra(SyncConstants.ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY, SyncConstants.ACTION_ALL_RESTORE_TASKS_LOADED_KEY);
                    MyApplicationAbstract.getAppContext().sendBroadcast(intent);
                } else {
                    // Partial progress: the extra carries only the type that just reported, so a
                    // receiver can refresh that one entry.
                    Intent intent = new Intent(SyncConstants.ACTION_RESTORE_TASKS_LOADED);
                    intent.putExtra(SyncConstants.ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY, task.type.toString());
                    MyApplicationAbstract.getAppContext().sendBroadcast(intent);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void reset() {
        // Empties only the list; initLock and the recorded device name are left as they are.
        sLoadedCountTasks.clear();
    }

    static boolean allTasksLoaded() {
        // The restore options are fetched again on every call, and equal sizes mean every option
        // has reported.
        return sLoadedCountTasks.size() == BackupUtil.getSyncOptions(SyncAction.RESTORE).size();
    }

    /**
     * Returns the position in the list's current order, which is sorted once a round completes, or
     * -1 if that type has not reported yet.
     */
    static int getIndexOfType(final SyncType type) {
        int index = 0;
        for (SyncTaskInfo task : sLoadedCountTasks) {
            if (task.type.equals(type)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns the first entry with this type, or null if that type has not reported.
     */
    static SyncTaskInfo getTaskOfType(final SyncType type) {
        for (SyncTaskInfo task : sLoadedCountTasks) {
            if (task.type.equals(type)) {
                return task;
            }
        }
        return null;
    }

    static boolean deviceNameHasChangedNeedsRefresh() {
        // True when the configured restore device differs from the one recorded when the last
        // round completed.
        return !Configuration.getCurrentRestoreDeviceName().equals(__lastLoadedDeviceName);
    }

    static boolean hasTasksIncluded() {
        for (SyncTaskInfo t : sLoadedCountTasks) {
            if (t.include) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each included type's name is followed by a comma, so included types X and Y give "X,Y,", and
     * no included types give an empty string.
     */
    static String getIncludedTasksAsCommaSepList() {
        final StringBuilder sb = new StringBuilder();
        for (SyncTaskInfo t : sLoadedCountTasks) {
            if (t.include) {
                sb.append(t.type.name());
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
