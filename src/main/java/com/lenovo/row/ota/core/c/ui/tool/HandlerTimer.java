/*
 * Runs a task repeatedly on the looper of the thread that built the timer. start posts an inner
 * runnable after one period, and that runnable runs the task and reposts itself until stop clears
 * the flag and drops pending posts. The first run comes one full period after start.
 */
package com.lenovo.row.ota.core.c.ui.tool;

import android.os.Handler;

public class HandlerTimer {
    Handler mHandler = new Handler();
    Runnable mInnerTask = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            mTask.run();
            mHandler.removeCallbacks(mInnerTask);
            mHandler.postDelayed(mInnerTask, mEvery);
        }
    };
    Runnable mTask;
    long mEvery;
    boolean mRunning = false;

    public HandlerTimer(Runnable task, long every) {
        mTask = task;
        mEvery = every;
    }

    public void start() {
        if (mRunning) return;
        mRunning = true;
        mHandler.removeCallbacks(mInnerTask);
        mHandler.postDelayed(mInnerTask, mEvery);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mInnerTask);
    }
}
