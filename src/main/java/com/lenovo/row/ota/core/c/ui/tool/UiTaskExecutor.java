/*
 * Posts runnables, either immediately or after a delay in milliseconds, to a Handler on the main
 * looper, so they run on the UI thread whichever thread submits them.
 */
package com.lenovo.row.ota.core.c.ui.tool;

import android.os.Handler;
import android.os.Looper;

public class UiTaskExecutor {

    Handler mMainHandler;

    {
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void execute(Runnable task) {
        mMainHandler.post(task);
    }

    public void execute(Runnable task, long delayMillis) {
        mMainHandler.postDelayed(task, delayMillis);
    }
}
