/*
 * Lazily creates one shared UpdateResult under a class lock; the Context argument is never used.
 */
package com.lenovo.row.ota.core.b.updateResult;

import android.content.Context;

public class UpdateResultManager {
    static UpdateResult sUpdateResult = null;
    
    public synchronized static UpdateResult getUpdateResult(Context context) {
        if (sUpdateResult == null) {
            sUpdateResult = new UpdateResult();
        }
        return sUpdateResult;
    }
}
