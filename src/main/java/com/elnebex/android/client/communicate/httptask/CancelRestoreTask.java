/*
 * Waits in the background until no download threads remain, then resets the restore state in
 * Configuration and notifies the activity. The wait checks once a second. From the fourth check
 * on, every further check also calls forceCancel(). An interrupt ends the wait early, and the
 * state is reset anyway.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public class CancelRestoreTask extends JottaAsyncTask<Void, Void, Void> {

    private RestoreActivity restoreActivity;

    public CancelRestoreTask(RestoreActivity restoreActivity) {

        this.restoreActivity = restoreActivity;
    }


    @Override
    protected Void doInBackground(Void... arg0) {
        JottaLog.e("Sync cancel startMakeMountPoints");
        int c = 0;
        try {
            // Example: if threads are still running after four one-second sleeps, c reaches 4 and
            // forceCancel() is called on that and every later loop.
            while (BetterDownloadFileTask.hasRunningThreads()) {
                Thread.sleep(1000);
                c++;
                JottaLog.e(" RestoreActivity  executeServerTask -___wait:" + c);
                if (c >= 4) {
                    forceCancel();
                }
            }
        } catch (InterruptedException t) {
            JottaLog.e("Exception occurred: ", t);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        JottaLog.e("!!!onPostExecute!!!");
        // Runs on the UI thread after the wait: it clears the syncing state, the cancel flag and
        // the current restore device name before calling back.
        Configuration.setSyncing(null);
        Configuration.setCancelRestore(false);
        Configuration.setCurrentRestoreDeviceName(null);
        try {
            if (restoreActivity != null) {
                // The activity may be null. An exception from its callback is logged so it cannot
                // escape onPostExecute().
                restoreActivity.onCancelTaskDone();
            }

        } catch (Exception e) {
            JottaLog.e("Exception occurred: ", e);
        }

    }


    private void forceCancel() {
    }
}
