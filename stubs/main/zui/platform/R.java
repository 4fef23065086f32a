/*
 * Stand-in for the vendor platform's resources: each id points at the resource of the same name
 * that the app's own res/ declares.
 */
package zui.platform;

public final class R {

    public static final class id {
        public static final int content = com.lenovo.ota.R.id.content;
        public static final int title = com.lenovo.ota.R.id.title;
        public static final int start = com.lenovo.ota.R.id.start;
    }

    public static final class string {
        public static final int app_name = com.lenovo.ota.R.string.app_name;
    }
}
