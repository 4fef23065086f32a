/*
 * Stand-in for the update engine app (com.lenovo.tbengine), a host program that is not rebuilt.
 * Used by the start and the tests only. It receives the app's command broadcasts and answers with
 * the status broadcasts that the app's NotificationReceiver handles, computed from the run's input
 * (a properties file or Properties):
 *   update.found     whether the server has an update (true/false)
 *   update.version   its version string, e.g. X_to_TB-X606F_ZUI_15.0.123_ROW
 *   update.notes     its release notes
 *   update.size      its size in bytes
 *   update.important whether it is an important (high level) package
 *   ab               whether the device installs A/B (true) or through recovery (false)
 *   battery          ok or low, as the engine reads it before a recovery install
 *   failure          none, network, server or verify: the error to report
 *   speed            download speed in bytes per second (remaining time is computed from it)
 * Each step of a download or an install is sent one second after the one before. While the app
 * is in the background (after notify.background, until notify.foreground), each status that has a
 * notification is followed by the request to post it (notification.new.version,
 * notification.downloading, notification.downloading.pause, notification.verify,
 * notification.verify.error, notification.install, notification.install.reboot), as the engine
 * app does.
 */
package com.lenovo.tbengine;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EngineStandIn {
    private static final String PREFIX = "com.lenovo.ota.";
    private static final String APP_RECEIVER = "com.lenovo.row.ota.core.d.receiver.NotificationReceiver";
    private static final String[] COMMANDS = {
            "get.workflow", "check.new.version", "new.version.found", "start.or.resume.download",
            "user.start.or.resume.download", "user.start.or.resume.download.byuser",
            "user.start.or.resume.download.wifionly", "stop.download", "cancel.download",
            "start.verify.package", "ab.installing", "ab.complete", "ab.pause.installing",
            "ab.resume.installing", "ab.reboot.now", "ab.reboot.later",
            "ab.force.reboot.later.one.hour", "change.wifi.auto", "change.night.auto",
            "notify.foreground", "notify.background"};
    private static final int STEPS = 4;
    private static final long STEP_MILLIS = 1000;

    private final Context mContext;
    private final Properties mInput;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mReceived = new ArrayList<>();
    private String mStage = "INIT";
    private int mDownloadStep;
    private int mInstallStep;
    private boolean mDownloadRunning;
    private boolean mInstallRunning;
    private boolean mBackground;

    public EngineStandIn(Context context, Properties input) {
        mContext = context.getApplicationContext();
        mInput = input;
    }

    public static Properties load(String path) throws IOException {
        Properties input = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            input.load(in);
        }
        return input;
    }

    /**
     * Starts listening to the app's commands, as the installed engine app does. Each command gets
     * a receiver of its own: Robolectric keeps one pending result a receiver, and the app sends
     * ordered broadcasts back to back.
     */
    public EngineStandIn install() {
        for (String command : COMMANDS) {
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handle(intent);
                }
            }, new IntentFilter(PREFIX + command), Context.RECEIVER_EXPORTED);
        }
        return this;
    }

    /** The commands received so far, without the com.lenovo.ota. prefix. */
    public List<String> received() {
        return mReceived;
    }

    public String stage() {
        return mStage;
    }

    private void handle(Intent intent) {
        String command = intent.getAction().substring(PREFIX.length());
        mReceived.add(command);
        switch (command) {
            case "get.workflow":
                send(new Intent(PREFIX + "set.workflow").putExtra("args", mStage));
                break;
            case "check.new.version":
                checkNewVersion();
                break;
            case "start.or.resume.download":
            case "user.start.or.resume.download":
            case "user.start.or.resume.download.byuser":
            case "user.start.or.resume.download.wifionly":
                startDownload();
                break;
            case "stop.download":
                mDownloadRunning = false;
                send(new Intent(PREFIX + "download.status").putExtra("args", true));
                send(new Intent(PREFIX + "download.stop"));
                notifyInBackground("downloading.pause", mDownloadStep * 100 / STEPS);
                break;
            case "cancel.download":
                mDownloadRunning = false;
                mDownloadStep = 0;
                mStage = "INIT";
                send(new Intent(PREFIX + "download.cancel"));
                send(new Intent(PREFIX + "set.workflow").putExtra("args", mStage));
                break;
            case "start.verify.package":
                verify();
                break;
            case "ab.installing":
                startInstall();
                break;
            case "ab.pause.installing":
                mInstallRunning = false;
                send(new Intent(PREFIX + "install.status").putExtra("args", true));
                send(new Intent(PREFIX + "ab.install.pause").putExtra("args", "user"));
                break;
            case "ab.resume.installing":
                send(new Intent(PREFIX + "install.status").putExtra("args", false));
                send(new Intent(PREFIX + "ab.install.resume"));
                startInstall();
                break;
            case "notify.background":
            case "notify.foreground":
                mBackground = command.equals("notify.background");
                break;
            case "ab.reboot.now":
                ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).reboot(null);
                break;
            default:
                // new.version.found, the reboot-later choices and settings are only recorded.
                break;
        }
    }

    private void checkNewVersion() {
        mStage = "CHECKING_NEW_VERSION";
        String failure = mInput.getProperty("failure", "none");
        if (failure.equals("network") || failure.equals("server")) {
            mStage = "INIT";
            send(new Intent(PREFIX + "query.new.version." + failure + ".error"));
            return;
        }
        boolean found = Boolean.parseBoolean(mInput.getProperty("update.found", "false"));
        Intent answer = new Intent(PREFIX + "query.new.version.success").putExtra("isUpdateFound", found);
        if (found) {
            answer.putExtra("NewVersionNumber", mInput.getProperty("update.version"))
                    .putExtra("NewVersionContent", mInput.getProperty("update.notes", ""))
                    .putExtra("isHigLevelOtaPackage", Boolean.parseBoolean(mInput.getProperty("update.important", "false")))
                    .putExtra("size", size());
        }
        mStage = found ? "NEW_VERSION_FOUND" : "INIT";
        send(answer);
        if (found) {
            notifyInBackground("new.version");
        }
    }

    private void startDownload() {
        mStage = "DOWNLOADING";
        if (mDownloadRunning) {
            return;
        }
        mDownloadRunning = true;
        send(new Intent(PREFIX + "download.status").putExtra("args", false));
        send(new Intent(PREFIX + "download.start"));
        mHandler.postDelayed(this::downloadStep, STEP_MILLIS);
    }

    private void downloadStep() {
        if (!mDownloadRunning) {
            return;
        }
        mDownloadStep++;
        long size = size();
        long downloaded = size * mDownloadStep / STEPS;
        long speed = Long.parseLong(mInput.getProperty("speed", "1048576"));
        int percent = mDownloadStep * 100 / STEPS;
        send(new Intent(PREFIX + "download.progress")
                .putExtra("percent", percent)
                .putExtra("downloadSize", String.valueOf((size - downloaded) / speed))
                .putExtra("packageSize", size / 1024 / 1024 + " MB"));
        notifyInBackground("downloading", percent);
        if (mDownloadStep < STEPS) {
            mHandler.postDelayed(this::downloadStep, STEP_MILLIS);
            return;
        }
        mDownloadRunning = false;
        mDownloadStep = 0;
        mStage = "VERIFY_PACKAGE";
        send(new Intent(PREFIX + "download.success"));
    }

    private void verify() {
        mStage = "VERIFY_PACKAGE";
        if (mInput.getProperty("failure", "none").equals("verify")) {
            send(new Intent(PREFIX + "package.verify.error"));
            notifyInBackground("verify.error");
            return;
        }
        send(new Intent(PREFIX + "package.verify.success"));
        notifyInBackground("verify");
        if (Boolean.parseBoolean(mInput.getProperty("ab", "false"))) {
            startInstall();
        } else {
            mStage = "CHECK_BATTERY";
            send(new Intent(PREFIX + ("low".equals(mInput.getProperty("battery", "ok")) ? "battery.low" : "battery.ok")));
        }
    }

    private void startInstall() {
        mStage = "AB_INSTALLING";
        if (mInstallRunning) {
            return;
        }
        mInstallRunning = true;
        send(new Intent(PREFIX + "set.workflow").putExtra("args", mStage));
        mHandler.postDelayed(this::installStep, STEP_MILLIS);
    }

    private void installStep() {
        if (!mInstallRunning) {
            return;
        }
        mInstallStep++;
        int percent = mInstallStep * 100 / STEPS;
        send(new Intent(PREFIX + "ab.install.progress").putExtra("args", percent));
        notifyInBackground("install", percent);
        if (mInstallStep < STEPS) {
            mHandler.postDelayed(this::installStep, STEP_MILLIS);
            return;
        }
        mInstallRunning = false;
        mInstallStep = 0;
        mStage = "AB_COMPLETE";
        send(new Intent(PREFIX + "ab.install.need.reboot"));
        notifyInBackground("install.reboot");
        send(new Intent(PREFIX + "set.workflow").putExtra("args", mStage));
    }

    private long size() {
        return Long.parseLong(mInput.getProperty("update.size", "0"));
    }

    /** Asks the app to post a notification, with the percent as its args, while it is in the background. */
    private void notifyInBackground(String request, int... percent) {
        if (!mBackground) {
            return;
        }
        Intent intent = new Intent(PREFIX + "notification." + request);
        if (percent.length > 0) {
            intent.putExtra("args", percent[0]);
        }
        send(intent);
    }

    private void send(Intent intent) {
        intent.setComponent(new ComponentName(mContext.getPackageName(), APP_RECEIVER));
        mContext.sendBroadcast(intent);
    }
}
