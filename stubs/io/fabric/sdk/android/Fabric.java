// Stand-in for the crash and analytics service's start-up call; the service itself is not rebuilt.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Takes any objects and returns nothing, whereas the real call takes Kit instances and returns
     * the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started (stand-in): " + kit.getClass().getSimpleName());
        }
    }
}
