/*
 * Checks that the running application is MyApplication and that launching MainActivity shows
 * version text starting with Version and a check button labelled btn_check_server.
 */
package com.lenovo.row.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.d.ui.MainActivity;

import org.junit.Test;

public class StartTest extends OtaTestBase {

    @Test
    public void launcherOpensCheckingScreen() {
        assertTrue(app instanceof MyApplication);
        MainActivity activity = launch();
        TextView version = activity.findViewById(R.id.current_version_content);
        Button check = activity.findViewById(R.id.checking_textNotice);
        assertTrue(version.getText().toString().startsWith("Version"));
        assertEquals(activity.getString(R.string.btn_check_server), check.getText().toString());
    }
}
