package com.elnebex.android.client.tasks;

import android.os.AsyncTask;

/**
 * The app's AsyncTask. The orientation arguments some callers give are not used.
 */
public abstract class JottaAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public JottaAsyncTask() {
    }

    public JottaAsyncTask(int orientation) {
    }

    public JottaAsyncTask(Boolean useLockScreenOrientation) {
    }
}
