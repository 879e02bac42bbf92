/*
 * Repeats a task on the main thread every 500 ms with a Runnable that re-posts itself after each
 * run. stop removes the pending post, so once it returns on the main thread the task runs no more
 * until start is called again.
 */
package com.galrino.acc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), for example to
 * make a label blink.
 */
public class BlinkTask {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTask(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Re-posting after each run keeps exactly one post pending; start removes it
                // before posting, so two cycles never overlap.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Runs the task now and then every interval. Starting again while running restarts the cycle.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
