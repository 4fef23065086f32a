/*
 * Stand-in for androidx.appcompat (not served by any registry here): the app's activities are
 * framework activities, so the default night mode is only kept.
 */
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int sDefaultNightMode = -1;

    public static void setDefaultNightMode(int mode) {
        sDefaultNightMode = mode;
    }
}
