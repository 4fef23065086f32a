/*
 * Feeds OTA update activity to a device content provider as event rows. The constructor sets two
 * independent gates: a version check on one installed package sets mUESpecialEnable, and two
 * system properties set the flag that isPluginEnabled reports. The zup101 to zup106 methods,
 * callable directly, each build a ContentValues row keyed by an "Event" name plus a text timestamp
 * and insert it at mUri, doing nothing unless mUESpecialEnable or SysProp.isNewLUDP() holds. The
 * EventListenerInterface callbacks assemble similar rows under the same gate, and the reboot-click
 * callbacks do so on a private worker thread that destroy stops.
 */
package com.lenovo.row.ota.extra.plugins.avatar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.exceptions.OtaException;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfig;
import com.lenovo.row.ota.core.b.plugin.EventListenerInterface;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.utils.SysProp;

public class AvatarPlugin implements EventListenerInterface {
    private static String EVT_CATAGORY = "ROW_APP";

    private static String UE_PROVIDER_URI = "content://com.lenovo.ue.device.provider/app";
    private static final String UE_PROVIDER_URI_SPECIAL =  "content://com.lenovo.ue.device.provider/special";
    /**
     * Starts true, but the constructor always resets it to false and sets it back only when a
     * property reads true.
     */
    boolean isBackgroundDataEnabled=true;

    private static final String UE_APP_PACKAGE_NAME = "com.lenovo.ue.device";
    /**
     * Minimum versionCode of the provider package for mUESpecialEnable; an installed version equal
     * to it qualifies.
     */
    private static final int UE_SPECIAL_ENABLE_FIRST_VERSION_CODE = 8060122;
    /**
     * Stays false unless the package lookup succeeds with a high enough versionCode; with the
     * package missing, the lookup throws, is logged, and the flag stays false.
     */
    private boolean mUESpecialEnable;
    /**
     * Provider target that every zup method inserts into, parsed once in the constructor.
     */
    private Uri mUri;

    Context mContext;
    /**
     * Bound to the looper of the "big data" thread; reboot-event work is posted here so it runs
     * off the caller's thread.
     */
    private Handler mWorkHandler;

    public AvatarPlugin(Context ctx) {
        mContext = ctx;
        try {
            // Flag 0 asks for no extra package details; only versionCode is read.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(UE_APP_PACKAGE_NAME, 0);
            if (info != null) {
                int versionCode = info.versionCode;
                Mylog.d("versionCode " + versionCode);
                if (versionCode >= UE_SPECIAL_ENABLE_FIRST_VERSION_CODE) {
                    mUESpecialEnable = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Mylog.d("e " + e);
        }

        mUri = Uri.parse(UE_PROVIDER_URI);
        // Either property below can turn the flag on and neither can turn it off, so true in one
        // is enough: backgrounddata=false with backgrounddata.enable=true still gives true. The
        // comparison ignores case, and an unset property defaults to "false".
        isBackgroundDataEnabled = false;

        if("true".equalsIgnoreCase(MySystemProp.getInstance().getProperty("persist.sys.backgrounddata", "false"))){
            Mylog.d("persist.sys.backgrounddata=true");
            isBackgroundDataEnabled = true;
        } else {
            Mylog.d("persist.sys.backgrounddata=false");
        }

        if("true".equalsIgnoreCase(MySystemProp.getInstance().getProperty("persist.backgrounddata.enable", "false"))){
            Mylog.d("persist.backgrounddata.enable=true");
            isBackgroundDataEnabled = true;
        } else {
            Mylog.d("persist.backgrounddata.enable=false");
        }

        // start must come before getLooper: on a thread that is not alive, getLooper returns null
        // and the Handler could not be built.
        final HandlerThread handlerThread = new HandlerThread("big data");
        handlerThread.start();
        mWorkHandler = new Handler(handlerThread.getLooper());
    }

    public void zup101(){
        // Gate shared by every zup method: it passes if either the provider version check or
        // SysProp.isNewLUDP() succeeded, and otherwise returns before preferences are touched.
        if (!mUESpecialEnable && !SysProp.isNewLUDP()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // The last report time persists in shared preferences across restarts; on first run the
        // default 0 lets any current time pass.
        long lastReportTime = mContext.getSharedPreferences(
                "lenovo_ota_row_ota_policy",
                Context.MODE_PRIVATE).getLong("zun101_time", 0);

        // Skip if this event was reported less than 200 ms ago
        if ((currentTimeMillis - lastReportTime) < 200) {
            // Example: stored 1000 and now 1150 gives 150 and returns; now 1200 gives 200 and
            // proceeds. A clock set backwards makes the difference negative, which also returns.
            return;
        }
        // The time is saved with synchronous commit before the insert, so a failing insert still
        // counts toward the 200 ms window.
        mContext.getSharedPreferences("lenovo_ota_row_ota_policy",
                Context.MODE_PRIVATE).edit()
                .putLong("zun101_time", currentTimeMillis).commit();

        ContentValues values = new ContentValues();
        values.put("Event", "ZUP101");
        Mylog.d("AVATAR");
        // The timestamp is stored as text, not as a number; every zup method does the same.
        values.put("timestamp",String.valueOf(currentTimeMillis));

        ContentResolver r = mContext.getContentResolver();

        try {
            // Any exception from the provider is printed and swallowed, so the caller never sees a
            // failure.
            r.insert(mUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike zup101, there is no debouncing. resultType is stored under "type" here, under
     * "status" in zup103, and zup104 stores both.
     */
    public void zup102(int resultType){
        if (!mUESpecialEnable && !SysProp.isNewLUDP()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("Event", "ZUP102");
        Mylog.d("AVATAR");

        // resultType goes in as an Integer column, unlike the text timestamp.
        values.put("type", resultType);
        long currentTimeMillis = System.currentTimeMillis();
        values.put("timestamp",String.valueOf(currentTimeMillis));

        ContentResolver r = mContext.getContentResolver();

        try {
            r.insert(mUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void zup103(int resultType){
        if (!mUESpecialEnable && !SysProp.isNewLUDP()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("Event", "ZUP103");
        Mylog.d("AVATAR");

        values.put("status", resultType);
        long currentTimeMillis = System.currentTimeMillis();
        values.put("timestamp",String.valueOf(currentTimeMillis));

        ContentResolver r = mContext.getContentResolver();

        try {
            r.insert(mUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void zup104(int type,int resultType){
        if (!mUESpecialEnable && !SysProp.isNewLUDP()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("Event", "ZUP104");
        Mylog.d("AVATAR");

        values.put("type", type);
        values.put("status", resultType);
        long currentTimeMillis = System.currentTimeMillis();
        values.put("timestamp",String.valueOf(currentTimeMillis));

        ContentResolver r = mContext.getContentResolver();

        try {
            r.insert(mUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void zup105(){
        if (!mUESpecialEnable && !SysProp.isNewLUDP()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("Event", "ZUP105");
        Mylog.d("AVATAR");

        // SysProp.getInternalVerison() is read at call time, so the row carries the version in use
        // when the event fires.
        values.put("otaversion",SysProp.getInternalVerison());
        long currentTimeMillis = System.currentTimeMillis();
        values.put("timestamp",String.valueOf(currentTimeMillis));

        ContentResolver r = mContext.getContentResolver();

        try {
            r.insert(mUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void zup106(){
        if (!mUESpecialEnable && !SysProp.isNewLUDP()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("Event", "ZUP106");
        Mylog.d("AVATAR");

        // Same columns as zup105; only the Event name tells the two rows apart.
        values.put("otaversion",SysProp.getInternalVerison());
        long currentTimeMillis = System.currentTimeMillis();
        values.put("timestamp",String.valueOf(currentTimeMillis));

        ContentResolver r = mContext.getContentResolver();

        try {
            r.insert(mUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reflects only the background-data properties; it does not consider the package-version gate
     * used by the event methods.
     */
    public boolean isPluginEnabled() {
        return isBackgroundDataEnabled;
    }

    @Override
    public void destroy() {
        // quitSafely lets messages already due run and then ends the loop; later posts are
        // rejected, with Handler.post returning false.
        mWorkHandler.getLooper().quitSafely();
    }

    @Override
    public void userClickedCheckNewVersion(com.lenovo.row.ota.core.a.device.DeviceInfo deviceInfo) {

    }

    @Override
    public void userClickedDownloadPackage(com.lenovo.row.ota.core.a.device.DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo) {

    }

    @Override
    public void onQueryNewVersionStart(DeviceInfo devInfo, boolean isManual) {
        // Logs 1 for a manual query and 0 otherwise, while the row below encodes manual as "2" and
        // automatic as "1".
        Mylog.d("============NewVersionStart:" + (isManual ? "1" : "0"));
        if (mUESpecialEnable||SysProp.isNewLUDP()) {
            ContentValues values = new ContentValues();
            values.put("Event", "B101");

            // Model and version come from the DeviceInfo passed in, so devInfo must be non-null
            // whenever the gate passes.
            values.put("otamodel", devInfo.getmOtaModel());
            values.put("otaversion", devInfo.getmOtaVersion());
            values.put("queryTime",String.valueOf(System.currentTimeMillis()));
            values.put("checktype", isManual ? "2" : "1");

            ContentResolver r = mContext.getContentResolver();
        }
    }

    @Override
    public void onQueryNewVersionNetworkError(DeviceInfo devInfo, OtaException e) {

    }

    @Override
    public void onQueryNewVersionServerError(DeviceInfo devInfo, OtaException e) {

    }

    @Override
    public void onQueryNewVersionOk(DeviceInfo devInfo, OtaPackageInfo otaPackageInfo) {

    }

    @Override
    public void onQueryServerConfigStart(DeviceInfo devInfo) {

    }

    @Override
    public void onQueryServerConfigError(DeviceInfo devInfo, OtaException e) {

    }

    @Override
    public void onQueryServerConfigOk(DeviceInfo devInfo, ServerConfig serverConfig) {

    }

    @Override
    public void onDownloadStart(DeviceInfo devInfo, OtaPackageInfo otaPackageInfo) {

    }

    @Override
    public void onDownloadCancelled(DeviceInfo devInfo, OtaPackageInfo otaPackageInfo) {
        // Result codes passed to sendDownloadResult across these callbacks: 1 ok, 2 cancelled, 3
        // download error, 4 verification error.
        sendDownloadResult(devInfo,otaPackageInfo,2);
    }

    @Override
    public void onDownloadError(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo, OtaException e) {
        sendDownloadResult(deviceInfo,otaPackageInfo,3);
    }

    @Override
    public void onDownloadOk(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo) {
        sendDownloadResult(deviceInfo,otaPackageInfo,1);
    }

    @Override
    public void onVerifyOtaPackageError(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo, OtaException e) {
        sendDownloadResult(deviceInfo,otaPackageInfo,4);
    }

    @Override
    public void onVerifyOtaPackageOk(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo) {

    }

    @Override
    public void onRebootToInstall(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo) {

    }

    @Override
    public void onRebootToInstallError(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo) {

    }

    @Override
    public void onInstallStart(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo,boolean isLocalPlugin) {
        if (mUESpecialEnable||SysProp.isNewLUDP()) {

            ContentValues values = new ContentValues();
            values.put("Event", "B104");
            values.put("queryTime",String.valueOf(System.currentTimeMillis()));
            values.put("userInstall", isLocalPlugin?"1":"0");

            ContentResolver r = mContext.getContentResolver();
        }
    }

    @Override
    public void onInstallError(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo,OtaException e) {
        // false becomes updateresult "2" inside sendUpdateResult, and onInstallOk's true becomes
        // "1".
        sendUpdateResult(deviceInfo,otaPackageInfo,false);
    }

    @Override
    public void onInstallOk(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo) {
        sendUpdateResult(deviceInfo,otaPackageInfo,true);
    }

    @Override
    public void onBatteryLow() {

    }

    @Override
    public void onBatteryOk() {

    }

    @Override
    public void onWlanAutoDownloadChange(DeviceInfo devInfo, OtaPackageInfo otaPackageInfo, boolean enable) {
        if (mUESpecialEnable||SysProp.isNewLUDP()) {
            ContentValues values = new ContentValues();
            values.put("Event", "B111");

            values.put("timestamp",String.valueOf(System.currentTimeMillis()));
            // Enabling yields status "0" and disabling "1"; the night variant below uses the same
            // mapping.
            values.put("status", enable?"0":"1");

            ContentResolver r = mContext.getContentResolver();
        }
    }

    @Override
    public void onNightAutoDownloadChange(DeviceInfo devInfo, OtaPackageInfo otaPackageInfo, boolean enable) {
        if (mUESpecialEnable||SysProp.isNewLUDP()) {
            ContentValues values = new ContentValues();
            values.put("Event", "B112");

            values.put("timestamp",String.valueOf(System.currentTimeMillis()));
            values.put("status", enable?"0":"1");

            ContentResolver r = mContext.getContentResolver();
        }
    }


    void sendDownloadResult(DeviceInfo deviceInfo,OtaPackageInfo packageInfo,int result){
        long currentTimeMillis = System.currentTimeMillis();

        // The policy is fetched before the gate check, so it is looked up even when no row is
        // built.
        OtaPolicy policy= OtaPolicyManager.getOtaPolicy(mContext);

        if (mUESpecialEnable||SysProp.isNewLUDP()) {

            ContentValues values = new ContentValues();
            values.put("Event", "B102");

            values.put("otamodel",deviceInfo.getmOtaModel());

            values.put("otaversion",deviceInfo.getmOtaVersion());
            values.put("url",packageInfo.getDownloadUrl());
            // size is the downloaded size held on packageInfo, written as text.
            values.put("size",String.valueOf(packageInfo.getmDownloadedOtaPackageSize()));

            values.put("starttime",String.valueOf(packageInfo.getmPackageStartDownloadTimeStamp()));
            values.put("endtime",String.valueOf(currentTimeMillis));
            // Duration is end minus the stored start: start 10000 and now 70000 give "60000". A
            // start of 0 would make the duration equal the current time.
            values.put("downloadduration",String.valueOf(currentTimeMillis-packageInfo.getmPackageStartDownloadTimeStamp()));

            values.put("downloadresult",String.valueOf(result));

            // Emergency is tested first, so a package that is both emergency and high level gets
            // type "3"; a package that is neither gets "1".
            if(policy.isEmergencyLenovoOtaPackage()){
                values.put("type","3");
            }else
            if(policy.isHigLevelOtaPackage()){
                values.put("type","2");
            }else{
                values.put("type","1");
            }

            ContentResolver r = mContext.getContentResolver();
        }
    }

    void sendUpdateResult(DeviceInfo deviceInfo,OtaPackageInfo packageInfo,boolean result){
        long currentTimeMillis = System.currentTimeMillis();

        if (mUESpecialEnable||SysProp.isNewLUDP()) {

            ContentValues values = new ContentValues();
            values.put("Event", "B103");

            values.put("otamodel",deviceInfo.getmOtaModel());

            values.put("otaversion",deviceInfo.getmOtaVersion());
            // oldversion comes from the package's update-from version, while otaversion and
            // currentversion both read the same DeviceInfo value.
            values.put("oldversion",packageInfo.getmUpdateFromVersion());
            values.put("startInstallTime",String.valueOf(packageInfo.getmPackageStartIntallTimeStamp()));
            values.put("endInstallTime",String.valueOf(currentTimeMillis));
            // Same subtraction as the download duration, using the install start stamp.
            values.put("installDuration",String.valueOf(currentTimeMillis-packageInfo.getmPackageStartIntallTimeStamp()));
            values.put("currentversion",deviceInfo.getmOtaVersion());
            values.put("updateresult",result?"1":"2");

            ContentResolver r = mContext.getContentResolver();
        }
    }

    @Override
    public void clickRebootFromNotification() {
        // A notification tap maps to B403 type "1" and the dialog's reboot-now to B403 type "0";
        // the force dialog and force notification share B401 type "1", and one-hour-later is B401
        // type "2".
        sendRebootClickEvent("1");
    }

    @Override
    public void clickRebootNowFromDialog() {
        sendRebootClickEvent("0");
    }

    @Override
    public void clickOneHourLaterFromDialog() {
        sendRebootEvent("2");
    }

    @Override
    public void clickRebootNowFromForceDialog() {
        sendRebootEvent("1");
    }

    @Override
    public void clickRebootFromForceNotification() {
        sendRebootEvent("1");
    }

    private void sendRebootEvent(final String type) {
        // Runs on the worker thread, so the saved package info is read off the caller's thread;
        // type is captured by the lambda.
        mWorkHandler.post(() -> {
            final OtaPackageInfo lastSavedPackageInfo =
                    OtaPackageManager.getLastSavedPackageInfo(MyApplication.getContext());
            final ContentValues values = new ContentValues();
            values.put("Event", "B401");
            // timestamp is stored as a Long here, unlike the text timestamps of the zup rows.
            values.put("timestamp", System.currentTimeMillis());
            // Versions come from the last saved package info, because these click callbacks
            // receive no DeviceInfo or package arguments.
            values.put("otaversion", lastSavedPackageInfo.getmUpdateFromVersion());
            values.put("newversion", lastSavedPackageInfo.getUpdateToVersion());
            values.put("type", type);
            ContentResolver r = mContext.getContentResolver();
        });
    }

    private void sendRebootClickEvent(final String type){
        // Unlike sendRebootEvent, this row carries only the event name, timestamp and type, so no
        // package info is loaded.
        mWorkHandler.post(() -> {
            ContentValues values = new ContentValues();
            values.put("Event", "B403");
            values.put("timestamp", System.currentTimeMillis());
            values.put("type", type);
            ContentResolver r = mContext.getContentResolver();
        });
    }
}
