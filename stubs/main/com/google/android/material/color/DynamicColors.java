/*
 * Stand-in for Material Components' DynamicColors. Material is served, but its resources don't
 * build with the aapt here (their <macro> tags, and colours of API 31 above the API 29
 * framework-res that aapt links against), and the real DynamicColors needs that generated R when
 * an activity starts. Dynamic colours are a device theme feature, so applying them leaves the
 * app's own theme as it is.
 */
package com.google.android.material.color;

import android.app.Application;

public class DynamicColors {

    /**
     * Empty here; Material's version applies dynamic colours to each activity.
     */
    public static void applyToActivitiesIfAvailable(Application application) {
    }
}
