/*
 * Stand-in for Fabric, which starts kits such as Crashlytics: nothing to start here, so it does
 * nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
