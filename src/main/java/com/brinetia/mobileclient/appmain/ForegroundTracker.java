/*
 * Tracks whether the app is in the foreground by listening to every activity's lifecycle, and when
 * the app leaves, logs how long it was visible. register creates one shared instance and hooks it
 * into the Application, and getInstance does the same lazily. onActivityStarted marks the app as
 * foreground and starts a stopwatch. Leaving is detected either at once in onActivityStopped or
 * two seconds after a pause, and both paths end in onWentBackground. The callbacks share the
 * fields inForeground, currentActivity and pendingStop.
 */
package com.brinetia.mobileclient.appmain;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.comm.status.MessageType;
import app.util.Stopwatch;
import app.device.ActionCategory;
import app.device.ActionType;

import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.lang.ref.WeakReference;

/**
 * An activity tracking class that will notify when an application goes into the foreground or background.
 */

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public static final String logTag = ForegroundTracker.class.getName();

    /**
     * Started when the app becomes foreground and read in onWentBackground to get the visible time
     * in milliseconds.
     */
    Stopwatch stopwatch;
    private boolean inForeground;
    /**
     * The most recently started activity. Only its stop or delayed pause counts as leaving the
     * app, so stopping an older activity after a newer one has started is ignored.
     */
    private Activity currentActivity;
    /**
     * The last posted delayed background check. Start, resume and stop cancel it, so a quick pause
     * followed by a resume does not count as leaving.
     */
    private Runnable pendingStop;

    private static ForegroundTracker instance;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that first
     * calls register.
     */
    private Handler handler = new Handler();

    /**
     * Registers at most one instance; later calls return the existing one without registering
     * again.
     */
    public static ForegroundTracker register(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        /// ignore activity that are merely changing configuration and would resume
        //    right away
        if (!activity.isChangingConfigurations()) {
            // Held weakly so the two-second delay does not keep the activity alive. If the
            // activity has been collected, get returns null and onWentBackground logs still
            // foreground.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            // Example: a pause at t followed by a resume at t+500 ms cancels this runnable in
            // onActivityResumed; with no resume, it fires at t+2000 ms.
            handler.postDelayed(pendingStop = new Runnable() {
                @Override
                public void run() {
                    ForegroundTracker.this.onWentBackground(activityRef.get());
                }
            }, 2000);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (pendingStop != null) {
            handler.removeCallbacks(pendingStop);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;

        if (pendingStop != null) {
            handler.removeCallbacks(pendingStop);
        }

        /// became foreground if we were in the background and weren't switching activities
        if (!inForeground && activity != null && !activity.isChangingConfigurations()) {
            inForeground = true;
            Log.w(logTag, "became foreground ");
            stopwatch = new Stopwatch(true);
        } else {
            Log.i(logTag, "still foreground ");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (pendingStop != null) {
            handler.removeCallbacks(pendingStop);
        }
        // Reports leaving at once, without waiting for the delay.
        onWentBackground(activity);
    }

    public static ForegroundTracker getInstance(Application foregroundApplication) {
        if (instance == null) {
            register(foregroundApplication);
        }
        return instance;
    }

    private void onWentBackground(Activity activity) {
        /// check to see if were were in the foreground
        if (inForeground) {
            // Configuration changes are skipped because the activity comes straight back.
            if(activity == currentActivity && activity != null && !activity.isChangingConfigurations())
            {
                inForeground = false;
                Log.w(logTag, "went background ");

                // stopwatch is non-null here, because inForeground becomes true only in
                // onActivityStarted, which creates the stopwatch in the same step.
                long execTime = stopwatch.elapsedMillis();
                Log.d(logTag, "Exec time is " + execTime);

                // Written only when Metrics allows system metrics; the duration is passed as a
                // string of milliseconds.
                if(Metrics.shouldLogSystemMetric()) {
                    Metrics.writeRecord(ActionCategory.SYSTEM, ActionType.AppActivityTime, MessageType.AppActivityDuration.getName(), null, null,  String.valueOf(execTime));
                }
            }
            else {
                Log.i(logTag, "still foreground ");
            }
        }
        else {
            Log.i(logTag, "still background");
        }
    }
}
