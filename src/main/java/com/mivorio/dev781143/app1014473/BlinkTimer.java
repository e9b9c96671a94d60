/*
 * Repeats a Runnable every 500 ms on the main looper: tick re-posts itself after each run. Both
 * start and stop clear any pending tick, so only one chain is ever queued.
 */
package com.mivorio.dev781143.app1014473;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread on a steady beat, from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The delay is posted after the task returns, so it counts from the task's end, and a
            // slow task stretches the beat. If the task throws, nothing is re-posted and the beat
            // stops.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task at once and then every beat; a running timer starts over.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
