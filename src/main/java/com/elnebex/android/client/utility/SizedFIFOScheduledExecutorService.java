package com.elnebex.android.client.utility;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps at most maxPending tasks waiting: while that many wait, a new task is refused (it never
 * runs: scheduling it throws RejectedExecutionException), so the first request keeps its place.
 */
public class SizedFIFOScheduledExecutorService extends SizedScheduledExecutorService {

    public SizedFIFOScheduledExecutorService(ScheduledExecutorService delegate, long maxPending) {
        super(delegate, maxPending);
    }

    @Override
    protected boolean makeRoom() {
        return false;
    }
}
