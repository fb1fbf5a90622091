/*
 * Wraps a started HandlerThread and a Handler on its Looper. createHandler starts the thread at
 * once, post queues work on it, and destroy quits the Looper.
 */
package com.qualerex.tool;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named HandlerThread with a Handler on its Looper.
 */
public class ThreadHandler {
    private final HandlerThread mThread;
    private final Handler mHandler;

    private ThreadHandler(String name) {
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public static ThreadHandler createHandler(String name) {
        return new ThreadHandler(name);
    }

    public boolean post(Runnable task) {
        // Returns false once the Looper has quit, because the task was not queued.
        return mHandler.post(task);
    }

    public void destroy() {
        // quit discards tasks still pending, and a task that is already running finishes.
        mThread.quit();
    }
}
