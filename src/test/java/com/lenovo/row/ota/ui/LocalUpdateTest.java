/*
 * Runs UpdateFromExternalStorageActivity end to end. The start button asks for a zip through the
 * document picker, and the test hands the picked Uri back as the activity result. The activity
 * then copies the file into /data/ota_package, applies it through the update engine and reports
 * progress in update_status. A second pick, of a file that does not exist, checks the failure
 * status.
 */
package com.lenovo.row.ota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.d.ui.UpdateFromExternalStorageActivity;

import devicestandin.ShadowUpdateEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** J15: a zip picked from storage is copied and applied through the update engine. */
public class LocalUpdateTest extends OtaTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedZipIsCopiedAndApplied() throws Exception {
        File zip = folder.newFile("update.zip");
        writeAbPackage(zip);
        // The copy target folder must exist beforehand, because the applied path below lies inside
        // it.
        new File("/data/ota_package").mkdirs();
        UpdateFromExternalStorageActivity activity = Robolectric.buildActivity(UpdateFromExternalStorageActivity.class).setup().get();

        activity.findViewById(R.id.start).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/zip", picker.getType());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        TextView status = activity.findViewById(R.id.update_status);
        // The copy and apply finish asynchronously, so the test runs the main looper and sleeps in
        // turns until the status matches. It gives up after 100 rounds of 50 ms, about five
        // seconds.
        for (int i = 0; i < 100 && !"更新成功".contentEquals(status.getText()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("更新成功", status.getText().toString());
        // Only the last entry of the engine's applied list is checked, so earlier applies in the
        // run do not matter.
        assertEquals("file:///data/ota_package/ota.zip", ShadowUpdateEngine.applied().get(ShadowUpdateEngine.applied().size() - 1));
        // The copied package is expected to be deleted once it has been applied.
        assertTrue(!new File("/data/ota_package/ota.zip").exists());

        activity.findViewById(R.id.start).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "missing.zip"))));
        for (int i = 0; i < 100 && !status.getText().toString().startsWith("拷贝失败"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(status.getText().toString().startsWith("拷贝失败"));
    }
}
