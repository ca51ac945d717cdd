/*
 * Repeats a task on the thread whose looper built the Handler. It first runs one interval after
 * start, then once per interval, until stop clears running and removes the pending tick.
 */
package com.lenovo.lenovoabout.support;

import android.os.Handler;

public class PeriodicTask {
    Runnable task;
    long intervalMs;
    Handler handler = new Handler();
    // Runs the task, then reschedules itself after the interval
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Clearing pending copies before reposting keeps at most one tick queued, even if stop
            // and start ran inside task.run.
            handler.removeCallbacks(this);
            // A stop made inside task.run clears running, so the loop ends here.
            if (running) {
                handler.postDelayed(this, intervalMs);
            }
        }
    };
    boolean running = false;

    public PeriodicTask(Runnable task, long intervalMs) {
        this.task = task;
        this.intervalMs = intervalMs;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, intervalMs);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tickRunnable);
    }

}
