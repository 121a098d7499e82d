package com.elnebex.android.client.utility;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Keeps at most maxPending tasks waiting: a new task replaces the oldest waiting one, so the
 * latest request always runs.
 */
public class SizedLIFOScheduledExecutorService extends SizedScheduledExecutorService {

    public SizedLIFOScheduledExecutorService(ScheduledExecutorService delegate, long maxPending) {
        super(delegate, maxPending);
    }

    @Override
    protected boolean makeRoom() {
        ScheduledFuture<?> oldest = pending.poll();
        if (oldest != null) {
            oldest.cancel(false);
        }
        return true;
    }
}
