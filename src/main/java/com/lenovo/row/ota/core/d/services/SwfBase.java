/*
 * Base for the workflow-state handlers that MainService drives with start commands. onStartCommand
 * handles the actions common to every state, UI background or foreground and network change, and
 * routes them to hooks that subclasses override; every hook is empty here. Three launchers run
 * doMyPrimaryJob, doMyUiBackgroundJob and doMySecondJob on new threads, each guarded by its own
 * AtomicBoolean, so a request made while that flag is set is skipped. The primary and UI
 * background launchers fall back to the INIT workflow state and stop the service on any throwable.
 */
package com.lenovo.row.ota.core.d.services;

import android.content.Intent;

import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SwfBase {

    MainService mService;

    EventPluginManager mPlugins = null;

    protected AtomicBoolean isDoingPrimaryJob = new AtomicBoolean(false);

    private AtomicBoolean isDoingSecondJob = new AtomicBoolean(false);
    private AtomicBoolean isDoingBackgroundJob = new AtomicBoolean(false);

    /**
     * Shared by all handlers; it starts true, so UI background jobs may run until it is set false.
     */
    static boolean sActivityInBackground = true;

    public SwfBase(MainService mainService) {
        mService = mainService;
        mPlugins = EventPluginManager.getInstance();
    }

    public void onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and no hook runs.
        if (intent == null)
            return;
        String action = intent.getAction();
        Mylog.d(action);
        if ("com.lenovo.row.ota.service.main.ui.background".equals(action)) {
            onUiBackgroundChanged();
        } else if ("com.lenovo.row.ota.service.main.ui.foreground".equals(action)) {
            onUiBackgroundChanged();
        } else if ("com.lenovo.row.ota.service.network.changed".equals(action)) {
            // onNetworkConnected is reached only when a connection exists; disconnects call no
            // hook.
            AndroidNetworkUtil networkUtil = new AndroidNetworkUtil(mService);
            if (networkUtil.isConnected()) {
                onNetworkConnected(networkUtil);
            }
        }
    }

    void onNetworkConnected(AndroidNetworkUtil networkUtil) {
    }

    void onUiBackgroundChanged() {
    }

    void onEnterWorkFlow() {
    }

    void onExitWorkFlow() {
    }

    void startMyPrimaryJobThreadIfNotRunning() {
        // This check is only a fast path; the compareAndSet inside the thread decides, so of two
        // near-simultaneous calls only one thread runs the job.
        if (isDoingPrimaryJob.get()) {
            Mylog.w("Job already running, will not restart " + getClass());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDoingPrimaryJob.compareAndSet(false, true))
                        doMyPrimaryJob();
                } catch (Throwable e) {
                    Mylog.e("THIS MUST NOT HAPPEN!!!", e);
                    // Any throwable from the job resets the workflow to INIT and stops the service
                    // instead of leaving it stuck in this state.
                    onFailSafeResetToInit();
                } finally {
                    isDoingPrimaryJob.compareAndSet(true, false);
                    // Threads waiting on this flag's monitor are woken once the job ends, after
                    // the flag is cleared.
                    synchronized (isDoingPrimaryJob) {
                        isDoingPrimaryJob.notifyAll();
                    }
                }
            }
        }).start();
    }

    /**
     * Catches everything itself, because it runs inside a catch block and another throwable would
     * escape the thread.
     */
    private void onFailSafeResetToInit() {
        try {
            Mylog.d("HELP! This must not happen!");
            WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
            mService.stopSelf();
        } catch (Throwable t) {
            Mylog.e(t);
        }
    }

    void doMyPrimaryJob() {
    }

    void startMyUIBackgroundJobThreadIfBackground() {
        if (isDoingBackgroundJob.get()) {
            Mylog.w("Job already running, will not restart " + getClass());
            return;
        }
        // The UI background job is skipped, not deferred, while the UI is in the foreground.
        if (!sActivityInBackground) {
            Mylog.w("UI foreground, will not run " + getClass());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasStarted = isDoingBackgroundJob.compareAndSet(false, true);
                    Mylog.d("===startMyUIBackgroundJobThreadIfBackground run thread==doMyUiBackgroundJob===");
                    if (hasStarted)
                        doMyUiBackgroundJob();
                } catch (Throwable e) {
                    Mylog.e("THIS MUST NOT HAPPEN!!!", e);
                    onFailSafeResetToInit();
                } finally {
                    isDoingBackgroundJob.compareAndSet(true, false);
                }
            }
        }).start();
    }

    void doMyUiBackgroundJob() {
    }

    void startMySecondJobThreadIfNotRunning() {
        if (isDoingSecondJob.get()) {
            Mylog.w("Job already running, will not restart " + getClass());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDoingSecondJob.compareAndSet(false, true))
                        doMySecondJob();
                } finally {
                    // Unlike the other two launchers there is no catch: a throwable from
                    // doMySecondJob clears the flag and then ends the thread uncaught.
                    isDoingSecondJob.compareAndSet(true, false);
                }
            }
        }).start();
    }

    void doMySecondJob() {
    }

    void ifUiBackgroundFallBackToInitAndStopService() {
        // Only while the UI is in the background does the state return to INIT and the service
        // stop; in the foreground nothing happens.
        if (sActivityInBackground) {
            Mylog.d("on background!");
            WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
            {
                mService.stopSelf();
            }
        }
    }
}
