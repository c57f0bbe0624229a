// Stand-in for Fabric's SDK (io.fabric.sdk.android.Fabric), which no registry serves here:
// a crash-reporting service is not rebuilt, so with() only accepts its kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
