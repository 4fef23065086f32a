/*
 * Stand-in for the vendor platform's zui.app.ProgressDialogX: the framework ProgressDialog.
 */
package zui.app;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogX extends ProgressDialog {

    public ProgressDialogX(Context context) {
        super(context);
    }
}
