// Stand-in for Fabric (io.fabric.sdk.android:fabric), class io.fabric.sdk.android.Kit: the base
// of the kits Fabric.with takes. The crash-report service is not rebuilt.
package io.fabric.sdk.android;

public abstract class Kit {
}
