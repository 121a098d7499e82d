package com.elnebex.android.client.tasks;

import android.os.AsyncTask;

/**
 * The app's AsyncTask. The orientation arguments are kept for the task that asks for them.
 */
public abstract class JottaAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final int orientation;
    protected final Boolean useLockScreenOrientation;

    public JottaAsyncTask() {
        this(-1, Boolean.FALSE);
    }

    public JottaAsyncTask(int orientation) {
        this(orientation, Boolean.FALSE);
    }

    public JottaAsyncTask(Boolean useLockScreenOrientation) {
        this(-1, useLockScreenOrientation);
    }

    private JottaAsyncTask(int orientation, Boolean useLockScreenOrientation) {
        this.orientation = orientation;
        this.useLockScreenOrientation = useLockScreenOrientation;
    }
}
