package com.lenovo.row.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.d.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensCheckingScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        TextView version = activity.findViewById(R.id.current_version_content);
        Button check = activity.findViewById(R.id.checking_textNotice);
        assertTrue(version.getText().toString().startsWith("Version"));
        assertEquals(activity.getString(R.string.btn_check_server), check.getText().toString());
    }
}
