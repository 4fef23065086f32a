/*
 * Shared base for the app's Robolectric tests, where the application is the one Robolectric
 * creates from the manifest. After each test, clearSingletons resets the listed static fields by
 * reflection so that the next test's application builds them again. Helpers install EngineStandIn
 * with given input, launch MainActivity as the launcher would, put the shadow network on Wi-Fi,
 * pull started dialog intents, write a minimal A/B package and drive the main looper.
 */
package com.lenovo.row.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.row.ota.core.d.ui.MainActivity;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs the app as Robolectric starts it from the manifest. Robolectric keeps one class loader, so
 * the app's static singletons and engine state are cleared after each test, as a new process
 * starts them, for the next application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OtaTestBase {
    /**
     * Each row names a class and one of its static fields, both found by reflection at teardown; a
     * renamed class or field makes clearSingletons throw, which fails every test.
     */
    private static final String[][] SINGLETONS = {
            {"com.lenovo.row.ota.core.c.policy.OtaPolicyManager", "sOtaPolicy"},
            {"com.lenovo.row.ota.core.a.otapackage.OtaPackageManager", "sOtaPackageInfo"},
            {"com.lenovo.row.ota.core.a.serverconfig.ServerConfigManager", "sServerConfig"},
            {"com.lenovo.row.ota.core.d.receiver.CSDKController", "sInstance"},
            {"com.lenovo.row.ota.core.d.notification.NotificationCenterManager", "sNotificationCenter"},
            {"com.lenovo.row.ota.core.b.plugin.EventPluginManager", "sInstance"},
            {"com.lenovo.row.ota.core.b.updateResult.UpdateResultManager", "sUpdateResult"},
            {"com.lenovo.row.ota.core.d.ui.DialogManager", "lastShowDialog"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
            {"com.lenovo.row.ota.core.d.services.SwfABInstalling", "mUpdateEngineState"},
            {"com.lenovo.row.ota.core.d.services.SwfABInstalling", "mPauseByUser"},
    };

    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            Class<?> type = field.getType();
            // A primitive field can't be set to null, so int gets 0 and boolean gets false, and
            // every other type gets null. A field of another primitive type such as long would
            // need its own zero here.
            field.set(null, type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : null);
        }
    }

    /** Installs the engine stand-in with the given input, as key, value, key, value... */
    protected EngineStandIn engine(String... input) {
        Properties properties = new Properties();
        // Arguments pair up as key then value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and engine() with no arguments gives empty properties.
        for (int i = 0; i < input.length; i += 2) {
            properties.setProperty(input[i], input[i + 1]);
        }
        return new EngineStandIn(app, properties).install();
    }

    protected MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() drives the activity through create, start, post-create, resume and visible;
        // idle(0) then runs whatever those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle(0);
        return activity;
    }

    /** Robolectric's device is on mobile data; this puts it on Wi-Fi. */
    protected void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected, available network of TYPE_WIFI with subtype 0 as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The next OtaDialogActivity intent that the app started, or null. */
    protected Intent nextDialog() {
        Intent started;
        // Each call takes intents off the shadow's started-activity queue, so non-dialog intents
        // before the match are dropped and the next call resumes after the one returned.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && OtaDialogActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** An A/B package: payload.bin stored, as update_engine reads it in place. */
    protected static void writeAbPackage(File file) throws Exception {
        // The fixed seed 7 makes the payload bytes the same on every run, and 64 KB matches
        // FILE_SIZE=65536 in the properties.
        byte[] payload = new byte[64 * 1024];
        new java.util.Random(7).nextBytes(payload);
        CRC32 crc = new CRC32();
        crc.update(payload);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("payload_properties.txt"));
            out.write("FILE_HASH=abc\nFILE_SIZE=65536\n".getBytes(StandardCharsets.UTF_8));
            ZipEntry entry = new ZipEntry("payload.bin");
            // ZipOutputStream requires size and CRC before putNextEntry for a STORED entry, or it
            // throws ZipException; the properties entry keeps the default deflated method.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(payload);
        }
    }

    /** Runs the main looper, moving the clock on by the given seconds. */
    protected static void idle(int seconds) {
        // The first call runs tasks already due; each one-second step moves the clock and runs
        // what falls due; the last call runs anything those posted for now. Example: idle(3) moves
        // the clock 3 seconds.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
    }
}
