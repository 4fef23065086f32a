/*
 * Runs the job services of SwfDownloading and SwfABInstalling the way JobScheduler would, by
 * calling onStartJob with hand-built parameters that carry only a job id. The test then checks the
 * policy, the workflow state, the engine's received commands, the dialog intent and the scheduler.
 * Each test sets the stored state a job reacts to before starting it, since the parameters hold
 * nothing but the id.
 */
package com.lenovo.row.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.services.SwfABInstalling;
import com.lenovo.row.ota.core.d.services.SwfDownloading;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J14: the job services that JobScheduler runs for the download and the A/B install. */
public class JobServicesTest extends OtaTestBase {

    /**
     * Every argument but the id is null, 0 or false, so a service that reads anything else from
     * the parameters sees those empty values.
     */
    private static JobParameters job(int id) {
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void downloadJobResumesAPausedDownload() {
        EngineStandIn engine = engine();
        // The pause flag and the DOWNLOADING state are set first, so the assertions can show that
        // the job cleared the pause and asked the engine to resume.
        OtaPolicyManager.getOtaPolicy(app).setUserPause(true);
        WorkFlowManager.updateCurrentStat(app, WorkFlow.DOWNLOADING);
        Robolectric.buildService(SwfDownloading.MyJobService.class).create().get().onStartJob(job(200));
        idle(0);
        assertFalse(OtaPolicyManager.getOtaPolicy(app).isUserPause());
        assertTrue(engine.received().contains("start.or.resume.download"));
    }

    @Test
    public void installJobsShowTheRebootDialogsOrRestartTheInstall() {
        EngineStandIn engine = engine();
        SwfABInstalling.MyJobService jobs = Robolectric.buildService(SwfABInstalling.MyJobService.class).create().get();
        jobs.onStartJob(job(SwfABInstalling.JOB_LATER_REBOOT_ONE_HOUR));
        // This job is expected to open the dialog activity in mode 1, the countdown mode that
        // DialogsTest opens with open(1).
        assertEquals(1, nextDialog().getIntExtra("dialog_modem", 0));

        jobs.onStartJob(job(SwfABInstalling.JOB_NOTIFY_REBOOT));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job under the same id shows that handling JOB_NOTIFY_REBOOT schedules that job
        // again.
        assertNotNull(scheduler.getPendingJob(SwfABInstalling.JOB_NOTIFY_REBOOT));

        // 110 is a bare id, not a named constant of SwfABInstalling; the test expects it to set
        // AB_INSTALLING and send the install command.
        jobs.onStartJob(job(110));
        idle(0);
        assertEquals(WorkFlow.AB_INSTALLING, WorkFlowManager.getCurrentStat(app));
        assertTrue(engine.received().contains("ab.installing"));
    }
}
