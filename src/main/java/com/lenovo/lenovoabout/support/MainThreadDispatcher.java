/*
 * Queues runnables onto the main thread through a Handler bound to the main looper when the object
 * is built.
 */
package com.lenovo.lenovoabout.support;

import android.os.Handler;
import android.os.Looper;

public class MainThreadDispatcher {
    Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        handler.post(task);
    }
}
