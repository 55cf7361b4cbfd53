/*
 * Reads device facts straight from Build and asks the system for battery and network state on each
 * call, so nothing is cached and every result reflects the moment of the call.
 */
package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

/**
 * What PMP reports about the device, and the charging and Wi-Fi state the upload schedule uses.
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Reads the system's last battery broadcast; without one the device counts as not charging.
     */
    public static boolean isDeviceCharging(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing to later ones.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        // A missing status extra gives -1, which matches neither charging state; a full battery
        // counts as charging.
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only an active, connected Wi-Fi network counts; mobile data, no network or no
        // ConnectivityManager gives false.
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
