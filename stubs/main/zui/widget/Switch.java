/*
 * Stand-in for the vendor platform's zui.widget.Switch: the framework Switch, usable from a layout.
 */
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
