/*
 * Checks what MainActivity shows after a manual check for each answer the engine is loaded with.
 * checkWith loads the engine with key/value pairs, launches the screen, taps the checking notice
 * and reads the version text. When an update is found, the new version screen is read straight
 * after launch, without a tap.
 */
package com.lenovo.row.ota.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.d.ui.MainActivity;

import org.junit.Test;

/** J2: the checking screen's result for each answer of the engine. */
public class CheckForUpdateTest extends OtaTestBase {

    private String checkWith(String... input) {
        engine(input);
        MainActivity activity = launch();
        activity.findViewById(R.id.checking_textNotice).performClick();
        idle(0);
        TextView result = activity.findViewById(R.id.current_version);
        // Null when current_version is not on the screen, so assertEquals fails on a null value
        // rather than with a NullPointerException.
        return result == null ? null : result.getText().toString();
    }

    @Test
    public void noUpdateShowsLatestVersion() {
        assertEquals(app.getString(R.string.latest_version), checkWith("update.found", "false"));
    }

    @Test
    public void networkErrorShowsErrorText() {
        assertEquals(app.getString(R.string.text_server_or_network_error), checkWith("failure", "network"));
    }

    @Test
    public void serverErrorShowsServerErrorText() {
        assertEquals(app.getString(R.string.text_query_server_error), checkWith("failure", "server"));
    }

    @Test
    public void updateFoundOpensNewVersionScreen() {
        engine("update.found", "true", "update.version", "X_to_TB-X606F_ZUI_15.0.123_ROW",
                "update.notes", "Fixes", "update.size", String.valueOf(300L * 1024 * 1024));
        MainActivity activity = launch();
        TextView number = activity.findViewById(R.id.text_new_version_number);
        // 300L * 1024 * 1024 bytes is expected to read as 300 MB, and only 15.0.123 is expected to
        // be taken from the full version string.
        assertEquals("Version 15.0.123 300 MB", number.getText().toString());
        assertEquals("Fixes", ((TextView) activity.findViewById(R.id.text_new_version_content)).getText().toString());
    }
}
