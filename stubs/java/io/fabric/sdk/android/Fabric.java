// Stand-in for Fabric (io.fabric.sdk.android:fabric), class io.fabric.sdk.android.Fabric: only
// Fabric.with, which InitActivity calls. The crash-report service is not rebuilt, so this does
// nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Would start the given kits; the stand-in does nothing.
     */
    public static void with(Context context, Kit... kits) {
    }
}
