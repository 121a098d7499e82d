/*
 * Tracks, for each backup sync type, how many local files exist and how many have been uploaded,
 * so callers can tell whether everything is in sync. `initSyncCounter` starts one
 * `LocalFilesCountTask` per backup option. Each task's `onPostExecute` stores its result in the
 * shared `__loadedCountTasks` list. Once the list size matches the option count, the list is
 * sorted, `initLock` is released and an all-loaded broadcast is sent. Later refreshes and the
 * increment/decrement/set methods change the stored entries in place, found by type through
 * `getTaskOfType`. Per-type changes are announced to views through broadcast intents.
 */
package com.elnebex.android.client;

import android.content.Intent;

import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncCounterHolder {
    /**
     * Shared by every method here, with at most one entry per loaded count task. After a full
     * initial load it is sorted by type order, highest first, so list positions from
     * `getIndexOfType` follow that order.
     */
    public static List<SyncTaskInfo> __loadedCountTasks = Collections.synchronizedList(new ArrayList<SyncTaskInfo>());
    /**
     * True while an initial load is running. It is set before the count tasks start and cleared
     * only after the last one reports, so repeated `initSyncCounter` calls do not launch duplicate
     * counts.
     */
    private static AtomicBoolean initLock = new AtomicBoolean(false);

    public static void initSyncCounter() {
        if (initLock.get()) return;

        initLock.set(true);

        // Each backup option gets its own count with `isInit` set to true, so the completion path
        // can detect when the whole set has arrived.
        ArrayList<SyncTaskInfo> syncTaskInfos = new ArrayList();
        syncTaskInfos.addAll(BackupUtil.getSyncOptions(SyncAction.BACKUP));
        for (SyncTaskInfo syncTaskInfo : syncTaskInfos) {
            executeFolderCount(syncTaskInfo, true);
        }
    }

    /**
     * Returns false until every option is loaded, starting a load if none is running. After that
     * it is true only if each included task has uploaded equal to total; for example, total 10
     * with 9 uploaded gives false. Tasks with `include` false are ignored.
     */
    public static boolean isAllInSync() {
        if (!allTasksLoaded()) {
            initSyncCounter();
            return false;
        }
        for (SyncTaskInfo syncTaskInfo : __loadedCountTasks) {
            if (syncTaskInfo.include && !(syncTaskInfo.totalNumberOfFiles == syncTaskInfo.filesUploaded.get()))
                return false;

        }
        return true;
    }

    public static void reset() {
        __loadedCountTasks.clear();
    }

    /**
     * This compares sizes only. For example, three backup options and three stored entries gives
     * true.
     */
    public static boolean allTasksLoaded() {
        return __loadedCountTasks.size() == BackupUtil.getSyncOptions(SyncAction.BACKUP).size();
    }

    /**
     * `isInit` selects between two paths. The init path sorts the list and sends one all-loaded
     * broadcast. The refresh path sends a broadcast naming the refreshed type.
     */
    private static void executeFolderCount(SyncTaskInfo task, final boolean isInit) {
        new LocalFilesCountTask(task) {
            @Override
            protected void onPostExecute(Void aVoid) {
                JottaLog.e("!!!onPostExecute!!!");
                // The first result for a task is appended. A repeated one has its fresh counts
                // copied onto the stored entry of the same type, so references held elsewhere keep
                // seeing current numbers.
                if (!__loadedCountTasks.contains(this.task)) {
                    __loadedCountTasks.add(this.task);
                } else {
                    SyncTaskInfo syncTaskInfo = getTaskOfType(this.task.type);
                    syncTaskInfo.filesUploaded.set(this.task.filesUploaded.get());
                    syncTaskInfo.totalNumberOfFiles = this.task.totalNumberOfFiles;

                    if (!isInit) {
                        Intent taskLoadedEventIntent = new Intent(SyncConstants.ACTION_SYNCRONIZE_TASKS_LOADED);
                        taskLoadedEventIntent.putExtra(SyncConstants.ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY, this.task.type.toString());
                        MyApplicationAbstract.getAppContext().sendBroadcast(taskLoadedEventIntent);
                    }
                }
                // The sort runs only once the size check passes. For example, types with order 1
                // and 3 end up as [3, 1].
                if (isInit && allTasksLoaded()) {
                    //sort tasks by type order, highest first
                    Collections.sort(__loadedCountTasks, new Comparator<SyncTaskInfo>() {
                        @Override
                        public int compare(SyncTaskInfo o1, SyncTaskInfo o2) {
                            return o1.type.order > o2.type.order ? -1 : (o1.type.order == o2.type.order ? 0 : 1);
                        }
                    });
                    // Releasing the lock here, after the list is complete, lets a later
                    // `initSyncCounter` start a new full load.
                    initLock.set(false);
                    Intent taskLoadedEventIntent = new Intent(SyncConstants.ACTION_SYNCRONIZE_TASKS_LOADED);
                    taskLoadedEventIntent.putExtra(SyncConstants.ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY, SyncConstants.ACTION_ALL_TASKS_LOADED_KEY);
                    MyApplicationAbstract.getAppContext().sendBroadcast(taskLoadedEventIntent);
                }
            }
        }.executeOnExecutor(JottaAsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Each refresh runs with `isInit` false, so every finished recount sends its own per-type
     * broadcast.
     */
    public static void refreshAllTasks() {
        for (SyncTaskInfo task : __loadedCountTasks) {
            refreshItemCounts(task.type);
        }
    }

    public static void refreshItemCounts(SyncType forType) {
        executeFolderCount(getTaskOfType(forType), false);
    }


    /**
     * This does nothing for types without auto-store. A compare-and-set retried by recursion keeps
     * concurrent updates from being lost, and the result is capped at total. For example, 5 of 5
     * stays 5, but the set still succeeds and a view update is sent.
     */
    public static void incrementUploadedFiles(final SyncType typeToIncrement) {
        if (!JottaBackupPreferenceManager.isAutoStore(typeToIncrement))
            return;
        final SyncTaskInfo syncTaskInfo = getTaskOfType(typeToIncrement);
        if (syncTaskInfo != null) {
            JottaLog.ee("incrementUploadedFiles  ------- syncTaskInfo.filesUploaded B>>>>>>>>" + syncTaskInfo.filesUploaded);
            int currentValue = syncTaskInfo.filesUploaded.get();
            final boolean isSet = syncTaskInfo.filesUploaded.compareAndSet(currentValue, Math.min(currentValue + 1, syncTaskInfo.totalNumberOfFiles));
            if (!isSet) {
                incrementUploadedFiles(typeToIncrement);
            } else {
                triggerViewUpdate(typeToIncrement);
            }
            JottaLog.ee("incrementUploadedFiles  ------- syncTaskInfo.filesUploaded >>>>>>>>" + syncTaskInfo.filesUploaded);
        }
    }

    /**
     * This mirrors the increment but floors at zero. For example, 0 stays 0, 3 becomes 2.
     */
    public static void decrementUploadedFiles(final SyncType typeToDecrement) {
        if (!JottaBackupPreferenceManager.isAutoStore(typeToDecrement))
            return;
        final SyncTaskInfo syncTaskInfo = getTaskOfType(typeToDecrement);
        if (syncTaskInfo != null) {
            JottaLog.ee("decrementUploadedFiles  ------- syncTaskInfo.filesUploaded B>>>>>>>>" + syncTaskInfo.filesUploaded);
            int currentValue = syncTaskInfo.filesUploaded.get();
            final boolean isSet = syncTaskInfo.filesUploaded.compareAndSet(currentValue, Math.max(currentValue - 1, 0));
            if (!isSet) {
                decrementUploadedFiles(typeToDecrement);
            } else {
                triggerViewUpdate(typeToDecrement);
            }
            JottaLog.ee("updateView  ------- syncTaskInfo.filesUploaded >>>>>>>>" + syncTaskInfo.filesUploaded);
        }
    }

    /**
     * Returns the position in the current list order, or -1 when the type has not been loaded.
     */
    public static int getIndexOfType(SyncType syncType) {
        int index = 0;
        for (SyncTaskInfo syncTaskInfo : __loadedCountTasks) {
            if (syncTaskInfo.type.equals(syncType))
                return index;
            index++;
        }
        return -1;
    }

    /**
     * Iteration holds the list's own lock, so adds from count-task callbacks cannot interleave
     * with the search. Returns null if the type is absent.
     */
    public static SyncTaskInfo getTaskOfType(SyncType syncType) {
        synchronized (__loadedCountTasks) {
            for (SyncTaskInfo syncTaskInfo : __loadedCountTasks) {
                if (syncTaskInfo.type.equals(syncType))
                    return syncTaskInfo;
            }
        }
        return null;
    }

    /**
     * Clamps to the known total. For example, total 40 with 50 reported stores 40. Types not yet
     * loaded are ignored.
     */
    public static void setTotalUploadedFileTypeCounter(SyncType syncType, int totalUploaded) {
        JottaLog.eee("syncType>>>>>>>><" + syncType + "    totalUploaded>>>>><" + totalUploaded);
        SyncTaskInfo syncTaskInfo = getTaskOfType(syncType);
        if (syncTaskInfo != null)
            syncTaskInfo.filesUploaded.set(Math.min(totalUploaded, syncTaskInfo.totalNumberOfFiles));
    }

    /**
     * Only the total changes; the uploaded count is left as it was. Types not yet loaded are
     * ignored.
     */
    public static void setTotalOnPhoneFileTypeCounter(SyncType syncType, int totalUploaded) {
        JottaLog.eee("syncType>>>>>>>><" + syncType + "    totalUploaded>>>>><" + totalUploaded);
        SyncTaskInfo syncTaskInfo = getTaskOfType(syncType);
        if (syncTaskInfo != null)
            syncTaskInfo.totalNumberOfFiles = totalUploaded;
    }

    /**
     * Carries the type name so receivers can refresh the matching row.
     */
    public static void triggerViewUpdate(SyncType syncType) {
        Intent taskLoadedEventIntent = new Intent(SyncConstants.ACTION_SYNCRONIZE_FILE_EVENT);
        taskLoadedEventIntent.putExtra(SyncConstants.ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY, syncType.toString());
        MyApplicationAbstract.getAppContext().sendBroadcast(taskLoadedEventIntent);
    }
}
