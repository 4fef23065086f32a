/*
 * Keeps one process-wide OtaPolicy. getOtaPolicy loads it from shared preferences on the first
 * call, using the application context. commit saves a policy, first adopting it as the shared
 * instance if it is a different object. Both methods lock the class.
 */
package com.lenovo.row.ota.core.c.policy;

import android.content.Context;

import com.lenovo.row.ota.core.a.android.Mylog;

public class OtaPolicyManager {

    static OtaPolicy sOtaPolicy = null;

    /**
     * Returns the shared OtaPolicy, loading it from shared preferences on first use.
     */
    public synchronized static OtaPolicy getOtaPolicy(Context context){
        if(sOtaPolicy==null){
            sOtaPolicy = new OtaPolicy(context.getApplicationContext()).fromSharedPreference();
        }
        return sOtaPolicy;
    }

    public synchronized static void commit(OtaPolicy otaPolicy){
        if(sOtaPolicy!=otaPolicy){
            Mylog.w("sOtaPolicy reference changed!");
            sOtaPolicy = otaPolicy;
        }
        sOtaPolicy.saveToSharedPreference();
    }
}
