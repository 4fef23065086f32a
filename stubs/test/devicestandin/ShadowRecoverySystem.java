/*
 * Stand-in for the device's recovery install behind RecoverySystem.installPackage (a Robolectric
 * shadow, registered for every run in robolectric.properties). Used by the tests only: it records
 * the package and reboots into recovery through PowerManager, which Robolectric records.
 */
package devicestandin;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    private static final List<File> sInstalled = new ArrayList<>();

    /** The packages handed to recovery so far in this run. */
    public static List<File> installed() {
        return sInstalled;
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        if (!packageFile.isFile()) {
            throw new IOException("no package at " + packageFile);
        }
        // The platform method writes the recovery command for the package before it reboots; this
        // stub writes none, it only records the file and reboots.
        sInstalled.add(packageFile);
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(PowerManager.REBOOT_RECOVERY);
    }
}
