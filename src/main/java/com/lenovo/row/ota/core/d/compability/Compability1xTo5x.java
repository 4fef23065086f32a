/*
 * On boot, while the workflow is in INIT state, shows a one-time notification for the result of
 * the last update. The result file's text decides success, where "0" means success. The current
 * build incremental is saved to shared preferences once shown, and a match with the saved value
 * suppresses repeats. Once a result file has been read, the result files are deleted whether the
 * notification was shown or skipped.
 */
package com.lenovo.row.ota.core.d.compability;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.updateResult.UpdateResultManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;

public class Compability1xTo5x {
    String SHARE_PREF_NAME="ota_update_result";
    String SHARE_REF_KEY="saved.ro.build.version.incremental";

    Context mContext;
    private SharedPreferences mySharedPreferences;
    private String mCurrentVersion;

    public Compability1xTo5x(Context context) {
        mContext=context;

        mySharedPreferences = mContext.getSharedPreferences(SHARE_PREF_NAME,Context.MODE_PRIVATE);// 创建sharedpreferences
        // Falls back to "current" when the build property is absent.
        mCurrentVersion = MySystemProp.getInstance().getProperty("ro.build.version.incremental", "current");
    }


    //this is compability for boot complete of 5x
    public void bootCompeleteReceivedOfInitState(){

        if (WorkFlowManager.getCurrentStat(mContext)!= WorkFlow.INIT){
            Mylog.e("Not init state");
            return;
        }

        String result = UpdateResultManager.getUpdateResult(mContext).readResultFile();
        if(result==null){
            Mylog.d("Did not find update Result file,exit");
            return;
        }else{
            try {
                // A missing key yields "last", which differs from the current build unless the
                // incremental reads "last", so a first run normally shows the result.
                String savedPreValue=mySharedPreferences.getString(SHARE_REF_KEY, "last");

                if(mCurrentVersion.equals(savedPreValue)){
                    Mylog.w("Even found updateResult, will not show update result dialog again");
                    return;
                }
                Mylog.d("Showing udpate Result");
                // Trimming lets a trailing newline still count as "0"; any other text, such as
                // "1", is treated as failure.
                boolean isUpdateSuccess="0".equals(result.trim());

                NotificationCenterManager.getNotificationCenter(mContext).showUpdateResultNotification(isUpdateSuccess);

                setUpdateResultShowed();
            }finally {
                Mylog.d("trying delete old update result file");
                UpdateResultManager.getUpdateResult(mContext).deleteAllUpdateResultFile();
            }
        }
    }

    public void setUpdateResultShowed() {
        Mylog.d("called");
        // commit() writes synchronously, so the marker is stored before the finally block deletes
        // the result files.
        mySharedPreferences.edit().putString(SHARE_REF_KEY,mCurrentVersion).commit();
    }
}
