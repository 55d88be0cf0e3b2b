/*
 * Runs a subclass's performTask on the main thread and hands its result or exception back to the
 * caller. On the main thread, execute calls performTask directly. From any other thread, it posts
 * the work to the current activity's UI thread and blocks on a one-shot latch until the work
 * counts it down or 60 seconds pass. performTask stores its value through setResult, and getResult
 * rethrows any caught exception wrapped in a RuntimeException.
 */
package com.obsavio.android.core;

import android.app.Activity;
import android.os.Looper;

import com.obsavio.android.WireFragment;
import com.obsavio.android.util.Logger2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Ensures that a task operation is executed on the UI thread.
 */
public abstract class UiThreadTask<T> {
    /**
     * Holds initialResult until performTask calls setResult, so that value is returned if the task
     * never sets one or the wait times out.
     */
    private T result;
    private Exception error;
    private final CountDownLatch doneLatch;

    public UiThreadTask(T initialResult) {
        doneLatch = new CountDownLatch(1);
        result = initialResult;
        error = null;
    }

    private boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public boolean hasError() {
        return error != null;
    }

    protected abstract void performTask();

    public void execute() {
        if (isMainThread()) {
            try {
                performTask();
            } catch (Exception e) {
                Logger2.warn("UIThreadTask", e, "Oops.");
                error = e;
            }
        } else {
            Activity runCtxt = WireFragment.getCurrentActivity();
            Runnable taskMaker = new Runnable() {
                @Override
                public void run() {
                    try {
                        performTask();
                    } catch (Exception e) {
                        Logger2.warn("UIThreadTask", e, "Oops.");
                        error = e;
                    } finally {
                        // Counting down in finally releases the waiting caller even when
                        // performTask throws.
                        doneLatch.countDown();
                    }
                }
            };

            runCtxt.runOnUiThread(taskMaker);

            awaitResult();
        }
    }

    void awaitResult() {
        try {
            // A timeout or an interrupt returns without setting error, so getResult then returns
            // whatever result holds at that moment.
            doneLatch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Logger2.error("UIThreadTask", "Interrupted - I'm bailing out.");
        }
    }

    protected void setResult(T result) {
        this.result = result;
    }

    public T getResult() {
        if (error != null) {
            throw new RuntimeException(String.format("Error in UIThread: %s", error.getMessage()),
                    error);
        }

        return result;
    }
}
