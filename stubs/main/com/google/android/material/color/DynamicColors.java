/*
 * Stand-in for Material Components (not served by any registry here): dynamic colours are a
 * device theme feature, so applying them leaves the app's own theme as it is.
 */
package com.google.android.material.color;

import android.app.Application;

public class DynamicColors {

    public static void applyToActivitiesIfAvailable(Application application) {
    }
}
