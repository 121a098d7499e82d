/*
 * Wraps a delegate scheduler and tracks the future of each one-shot Runnable in a pending queue
 * guarded by the instance lock. schedule prunes finished futures and, when the queue is full, asks
 * makeRoom. It then schedules a wrapper that drops its own future before running the task.
 * Callables, periodic tasks and lifecycle calls go straight to the delegate and are not counted.
 */
package com.elnebex.android.client.utility;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one-shot tasks on a delegate, keeping at most maxPending of them waiting. A task stops
 * waiting when it starts or is cancelled. What happens to a new task when the limit is reached
 * is the subclass's choice (makeRoom).
 */
public abstract class SizedScheduledExecutorService extends AbstractExecutorService implements ScheduledExecutorService {

    private final ScheduledExecutorService delegate;
    private final long maxPending;
    /**
     * Oldest first: add appends at the tail and poll in makeRoom takes the head.
     */
    protected final Queue<ScheduledFuture<?>> pending = new ArrayDeque<ScheduledFuture<?>>();

    protected SizedScheduledExecutorService(ScheduledExecutorService delegate, long maxPending) {
        this.delegate = delegate;
        this.maxPending = maxPending;
    }

    /**
     * Called with the limit reached; returns false to refuse the new task.
     */
    protected abstract boolean makeRoom();

    @Override
    public ScheduledFuture<?> schedule(final Runnable command, long delay, TimeUnit unit) {
        // The wrapper needs its own future, which exists only after delegate.schedule returns. The
        // reference is set under the same lock the wrapper takes first, so even a zero-delay task
        // sees it set.
        final AtomicReference<ScheduledFuture<?>> self = new AtomicReference<ScheduledFuture<?>>();
        Runnable started = new Runnable() {
            @Override
            public void run() {
                synchronized (SizedScheduledExecutorService.this) {
                    pending.remove(self.get());
                }
                // The task runs outside the lock, so a long task does not hold up scheduling.
                command.run();
            }
        };
        synchronized (this) {
            // Iterates over a copy, since removing from the ArrayDeque while iterating it would
            // throw ConcurrentModificationException. Cancelled futures count as done and are
            // pruned too.
            for (ScheduledFuture<?> future : pending.toArray(new ScheduledFuture<?>[0])) {
                if (future.isDone()) {
                    pending.remove(future);
                }
            }
            // Example with maxPending 1: one waiting future gives size 1 >= 1, so makeRoom
            // decides. LIFO cancels it and goes on; FIFO returns false and the new task is
            // refused.
            if (pending.size() >= maxPending && !makeRoom()) {
                throw new RejectedExecutionException("Already " + pending.size() + " task(s) waiting");
            }
            ScheduledFuture<?> future = delegate.schedule(started, delay, unit);
            self.set(future);
            pending.add(future);
            return future;
        }
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        // Callables bypass the pending queue and the limit.
        return delegate.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return delegate.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return delegate.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void execute(Runnable command) {
        // execute takes the counted path, so the limit applies to it too.
        schedule(command, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
