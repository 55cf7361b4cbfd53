// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), class
// com.crashlytics.android.Crashlytics: the crash-report kit InitActivity hands to Fabric.with.
// The crash-report service is not rebuilt: this kit does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
