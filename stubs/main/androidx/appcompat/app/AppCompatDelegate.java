/*
 * Stand-in for androidx.appcompat (not served by any registry here). The app's activities are
 * framework activities, which take the night mode from the system configuration, so setting the
 * default night mode has nothing to change.
 */
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    public static void setDefaultNightMode(int mode) {
    }
}
