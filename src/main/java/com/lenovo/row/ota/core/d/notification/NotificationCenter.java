/*
 * Builds and posts the OTA app's status notifications: new version, download and install progress
 * or pause, package verification, ready-to-install, reboot countdown, update result and storage
 * cleanup. Every notification uses one id, so each call replaces whatever was last posted here,
 * and cancelAllNotification removes it. On Android O and later the constructor registers three
 * channels, and each show method picks one. Most fill their text from the "otaPackageBrief"
 * preferences and attach pending intents that open the OTA activity or broadcast to the app's
 * receivers. Several take their cancelability from the shared OtaPolicy.
 */
package com.lenovo.row.ota.core.d.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.lenovo.ota.R;
import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.receiver.NotificationReceiver;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;
import com.lenovo.row.ota.utils.SysProp;

import java.util.ArrayList;
import java.util.List;

public class NotificationCenter {
    /**
     * Low-importance channel used by most progress, state and result notifications.
     */
    public static final String CHANNEL_ID = "tblenovo.channel.";
    public static final String CHANNEL_HIGH_ID = "tblenovo.channel.high";
    /**
     * Created silent; showCountdownNotification receives its channel id from the caller.
     */
    public static final String CHANNEL_COUNTDOWN = "channel.countdown";
    /**
     * Single id shared by every notification posted here, so each replaces the previous one.
     */
    static final int NOTIFY_ID = 1;

    Context mContext;

    private NotificationManager mNotificationManager;
    private NotificationChannel mNotificationChannel;

    /**
     * Preferences that supply isDev and NewVersionNumber for the content text.
     */
    SharedPreferences sharedPreferences;

    /**
     * Defaults the high and countdown channels to high importance.
     */
    NotificationCenter(Context context) {
        this(context, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * importance applies to the high and countdown channels only; the default channel is always
     * created low.
     */
    NotificationCenter(Context context, int importance) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sharedPreferences = context.getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
        // Channels are only created from Android O; on older releases the builders never set a
        // channel id either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channelList = new ArrayList<NotificationChannel>();

            mNotificationChannel = new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            channelList.add(mNotificationChannel);

            // The id string doubles as the user-visible channel name.
            NotificationChannel highChannel = new NotificationChannel(CHANNEL_HIGH_ID, CHANNEL_HIGH_ID, importance);
            // Configure the notification channel.
            highChannel.enableVibration(false);
            channelList.add(highChannel);

            //countdown channel
            NotificationChannel countdownChannel = new NotificationChannel(CHANNEL_COUNTDOWN, CHANNEL_COUNTDOWN, importance);
            // Configure the notification channel.
            countdownChannel.enableVibration(false);
            // A null sound plus disabled vibration keeps the countdown channel silent.
            countdownChannel.setSound(null, null);
            channelList.add(countdownChannel);

            // For an id that already exists, the system keeps the existing importance, so a later
            // importance argument does not change a channel that was already created.
            mNotificationManager.createNotificationChannels(channelList);
        }
    }

    /**
     * Formats NewVersionNumber into the stable or development template chosen by isDev. With "1.2"
     * saved and isDev true, it yields development_version filled with "1.2". A missing number is
     * formatted as an empty string.
     */
    private String getVersionNumber() {
        boolean isDev = sharedPreferences.getBoolean("isDev", false);
        String versionNumber = sharedPreferences.getString("NewVersionNumber", "");
        String displayString = mContext.getString(R.string.stable_version, versionNumber);
        if (isDev) {
            displayString = mContext.getString(R.string.development_version, versionNumber);
        }
        return displayString;
    }

    /**
     * High-importance prompt for an available update. It is ongoing unless the policy allows
     * cancelling, and tapping it opens the OTA activity.
     */
    public void showNewVersionNotification() {
        Mylog.d("called");
        String contentTitle = mContext.getString(R.string.new_version_notification);
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(mContext);
        boolean cancelable = otaPolicy.istRomNotificaionCancelable();
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_HIGH_ID);
        }

        notificationBuilder.setOngoing(!cancelable)
                .setAutoCancel(cancelable)
                .setContentTitle(contentTitle)
                .setContentText(getVersionNumber())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        Intent downTask = new Intent(mContext, NotificationReceiver.class).setAction("android.action.start.download");
        // Every broadcast here uses request code 0. The PendingIntents stay distinct because their
        // actions differ, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        PendingIntent downPendingIntent = PendingIntent.getBroadcast(mContext, 0, downTask, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only the button label depends on the A/B flag; both variants send the same download
        // broadcast.
        if (OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).isABUpdate()) {
            notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.notify_ab_download_upgrade_package), downPendingIntent).build());
        } else {
            notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.notify_download_upgrade_package), downPendingIntent).build());
        }
        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /**
     * Ongoing, low-importance notice with no action buttons; tapping it opens the OTA activity.
     */
    public void showDownloadingNotifciation(int progress) {
        String contentTitle = mContext.getString(R.string.fragment_title_installing);
        Mylog.d("contentTitle = " + contentTitle);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        notificationBuilder.setOngoing(true)
                .setAutoCancel(false)
                .setContentTitle(contentTitle)
                .setContentText(getVersionNumber())
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /**
     * Same ongoing, button-free form with the pause title, and it also shows its timestamp.
     */
    public void showDownloadPauseNotification(int progress) {
        Mylog.d("");
        String contentTitle = mContext.getString(R.string.fragment_title_install_pause);
        Mylog.d(contentTitle);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        notificationBuilder.setOngoing(true)
                .setAutoCancel(false).setContentTitle(contentTitle)
                .setContentText(getVersionNumber())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /**
     * Shares the installing title and low channel with the download notice.
     */
    public void showABInstallProgressNotification(int progress) {
        Mylog.d("showABInstallProgressNotification progress " + progress);
        String contentTitle = mContext.getString(R.string.fragment_title_installing);
        Mylog.d("contentTitle = " + contentTitle);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        notificationBuilder.setOngoing(true)
                .setAutoCancel(false)
                .setContentText(getVersionNumber())
                .setContentTitle(contentTitle)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /**
     * Unlike the progress notices, it is dismissible, posts on the high channel, and adds a
     * restart button that opens OtaDialogActivity.
     */
    public void showABInstallNeedRebootNotification() {
        Mylog.d("showABInstallNeedRebootNotification");
        String contentTitle = mContext.getString(R.string.text_install_complete_content);
        OtaPackageManager.getLastSavedPackageInfo(mContext);

        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_HIGH_ID);
        }

        OtaPolicyManager.getOtaPolicy(mContext).istRomNotificaionCancelable();

        notificationBuilder.setOngoing(false)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(getVersionNumber())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        Intent it = new Intent(mContext, OtaDialogActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // The extra carries MODEM_INSTALL_WARNING_DIALOG_FROM_NOTIFICATION under MODEM_DIALOG_KEY
        // to OtaDialogActivity.
        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG_FROM_NOTIFICATION);
        it.putExtras(bundle);
        PendingIntent pt = PendingIntent.getActivity(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.dialog_install_complete_restart), pt).build());

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    public void showABInstallPauseNofication(int progress) {
        String contentTitle = mContext.getString(R.string.fragment_title_install_pause);
        Mylog.d(contentTitle);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        notificationBuilder.setOngoing(true)
                .setAutoCancel(false).setContentTitle(contentTitle)
                .setContentText(getVersionNumber())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /**
     * Has no content text and stays ongoing until another notification replaces it or it is
     * cancelled.
     */
    public void showVerifyPackageNotification() {
        Mylog.d("called");
        String contentTitle = mContext.getString(R.string.notify_verify_package);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        notificationBuilder.setOngoing(true)
                .setAutoCancel(false).setContentTitle(contentTitle)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /**
     * Also ongoing, so the error stays until a later notification replaces it or it is cancelled.
     */
    public void showVerifyPackageErrorNotification() {
        Mylog.d("called");
        String contentTitle = mContext.getString(R.string.text_package_verify_error);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        notificationBuilder.setOngoing(true)
                .setAutoCancel(false).setContentTitle(contentTitle)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }

    /***
     * Offers backup and install actions for a downloaded package.
     */
    public void showReadyToInstallNotification() {
        Mylog.d("called");

        String contentTitle = mContext.getString(R.string.notify_system_update_downloaded);
        OtaPackageManager.getLastSavedPackageInfo(mContext);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(mContext);
        boolean cancelable = otaPolicy.istRomNotificaionCancelable();

        notificationBuilder.setOngoing(!cancelable)
                .setAutoCancel(cancelable)
                .setContentTitle(contentTitle)
                .setContentText(getVersionNumber())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        Intent toBackUp = new Intent();
        boolean isInstallCloudSync = OtaPolicyManager.getOtaPolicy(mContext).isPackageAvilible(mContext, "com.lenovo.leos.cloud.sync");
        Mylog.d("isInstallCloudSync =" + isInstallCloudSync);
        // When ro.odm.lenovo.region is unset, the test passes if ro.build.product lacks "prc";
        // otherwise it passes only for region "row". For example, with the region unset and
        // product "abc_prc", the test fails and the cloud sync branch runs.
        if (MySystemProp.getInstance().getProperty("ro.odm.lenovo.region", "none").equals("none") ? !SysProp.get("ro.build.product", "none").contains("prc")
                : MySystemProp.getInstance().getProperty("ro.odm.lenovo.region", "row").equals("row")) {
            // These devices get a backup button that opens the Settings privacy screen by explicit
            // class name.
            toBackUp.setClassName("com.android.settings", "com.android.settings.Settings$PrivacySettingsActivity");
            PendingIntent backUpIntent = PendingIntent.getActivity(mContext, 0, toBackUp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.btn_backups), backUpIntent).build());

        } else {
            // In this branch the backup button appears only when the cloud sync package is
            // installed, so the notification may carry just the install button.
            if (isInstallCloudSync) {
                toBackUp.setAction("com.lenovo.leos.cloud.sync.intent.action.LAUNCH");
                PendingIntent backUpIntent = PendingIntent.getActivity(mContext, 0, toBackUp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.btn_backups), backUpIntent).build());
            }
        }

        // The install button broadcasts the install action to OtaBroadCastReceiver.
        Intent in = new Intent(mContext, OtaBroadCastReceiver.class).setAction("android.action.install.upgrade.package");
        PendingIntent pt = PendingIntent.getBroadcast(mContext, 0, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.btn_install), pt).build());

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());

    }

    /**
     * The caller chooses the channel, and the title embeds the countdown text.
     */
    public void showCountdownNotification(String countdown, String channelId) {
        Mylog.d("showCountdownNotification");
        String contentTitle = mContext.getString(R.string.dialog_forcibly_update_message, countdown);
        OtaPackageManager.getLastSavedPackageInfo(mContext);
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }
        Intent it = new Intent(mContext, NotificationReceiver.class);
        it.setAction("com.lenovo.row.ota.reboot.show.dialog");
        it.putExtra("countdown", countdown);
        // FLAG_UPDATE_CURRENT rewrites the countdown extra on each call, so a tap delivers the
        // latest value shown.
        PendingIntent pt = PendingIntent.getBroadcast(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setOngoing(true)
                .setAutoCancel(false)
                .setContentTitle(contentTitle)
                .setContentText(getVersionNumber())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pt);

        Intent itRebootNow = new Intent(mContext, NotificationReceiver.class).setAction("com.lenovo.row.ota.reboot.now");
        PendingIntent ptRebootNow = PendingIntent.getBroadcast(mContext, 0, itRebootNow, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.dialog_install_complete_restart), ptRebootNow).build());

        // Reboot-now is always offered; the one-hour postpone button is added only when
        // auto-update is off.
        boolean autoUpdate = OtaPolicyManager.getOtaPolicy(mContext).getAutoUpdateFlag();
        if (!autoUpdate) {
            Intent itOneHour = new Intent(mContext, NotificationReceiver.class).setAction("com.lenovo.row.ota.reboot.one.hour");
            PendingIntent ptOneHour = PendingIntent.getBroadcast(mContext, 0, itOneHour, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.dialog_count_down_one_hour), ptOneHour).build());
        }

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());

    }

    public void showUpdateResultNotification(boolean isSuccess) {
        Mylog.d("success =" + isSuccess);
        // Success titles embed ro.external.version.code, falling back to
        // SysProp.getInternalVerison(), in the dev or normal template chosen by
        // SysProp.getVerisonTypeDev(). Failure uses the generic install error text.
        String title = isSuccess ? (SysProp.getVerisonTypeDev() ? mContext.getString(R.string.update_success_dev, MySystemProp.getInstance().getProperty("ro.external.version.code", SysProp.getInternalVerison()))
                : mContext.getString(R.string.update_success, MySystemProp.getInstance().getProperty("ro.external.version.code", SysProp.getInternalVerison())))
                : mContext.getString(R.string.notify_install_error_text);

        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_ID);
        }

        Intent it = new Intent(mContext, NotificationReceiver.class);
        it.setAction("com.lenovo.row.ota.update.result");
        // Tapping broadcasts the update.result action to NotificationReceiver, and auto-cancel
        // then removes the notice.
        PendingIntent pt = PendingIntent.getBroadcast(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setOngoing(false)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pt);

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());

        // Runs after posting, on every call, for success and failure alike.
        AvatarPlugin avatarPlugin = new AvatarPlugin(mContext);
        avatarPlugin.zup105();
    }

    public void cancelAllNotification() {
        Mylog.d("called");
        mNotificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Builds an implicit activity intent by action. Every content intent uses the same request
     * code, so one PendingIntent per action is reused and refreshed.
     */
    private PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getActivity(mContext, zui.platform.R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Extras are not part of PendingIntent matching, so this shares getPendingIntent's
     * PendingIntent for the same action, and FLAG_UPDATE_CURRENT overwrites ota_notify.
     */
    private PendingIntent getPendingIntentfromResult(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("ota_notify", 2);
        return PendingIntent.getActivity(mContext, zui.platform.R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean isHigLevelOtaPackage() {
        return OtaPolicyManager.getOtaPolicy(mContext).isHigLevelOtaPackage();
    }

    public void showCleanTipsNotification() {
        Mylog.d("called");
        // The size shown is always the fixed text "12G".
        String contentTitle = mContext.getString(R.string.clean_up_normal, "12G");
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(mContext);
        boolean cancelable = otaPolicy.istRomNotificaionCancelable();
        Notification.Builder notificationBuilder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationCenter.CHANNEL_HIGH_ID);
        }
        notificationBuilder.setOngoing(!cancelable)
                .setAutoCancel(cancelable)
                .setContentTitle(contentTitle)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getPendingIntent("com.lenovo.row.ota.activity.start"));

        // Targets the Settings PLACE_HOLDER action in the settings package. The extras name the
        // menu key to highlight, request two-pane mode and, below, give the cleaner package and
        // class by region.
        Intent it = new Intent("com.android.settings.PLACE_HOLDER");
        it.setPackage("com.android.settings");
        it.putExtra(":settings:place_holder_highlight_menu_key", "top_level_system");
        it.putExtra(":settings:should_show_two_panel", true);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 针对不同地区设备的跳转逻辑
        if (SysProp.getRegion().equals(SysProp.Region.PRC)) {
            it.putExtra(":settings:place_holder_package_name", "com.zui.safecenter");
            it.putExtra(":settings:place_holder_class_name", "com.lenovo.fmsafe.cleanmanager.activity.FmCleanMainActivity");
        } else {
            it.putExtra(":settings:place_holder_package_name", "com.google.android.apps.nbu.files");
            it.putExtra(":settings:place_holder_class_name", "com.google.android.apps.nbu.files.home.HomeActivity");
        }
        PendingIntent toSafe = PendingIntent.getActivity(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(new Notification.Action.Builder(null, mContext.getString(R.string.clean_up_button), toSafe).build());

        mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
    }
}
