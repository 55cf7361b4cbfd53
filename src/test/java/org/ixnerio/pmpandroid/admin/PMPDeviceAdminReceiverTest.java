/*
 * Delivers the device-admin enabled and disabled broadcasts to PMPDeviceAdminReceiver and checks
 * whether each one reached FirewallUtil. It does this by reading FirewallUtil's private
 * adminEnabled field through reflection, with the IsFirewallEnabled preference switched between
 * steps.
 */
package org.ixnerio.pmpandroid.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PMPDeviceAdminReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Enable and disable reach the firewall while it is on, and only then. */
    @Test
    public void enableAndDisableReachTheFirewallWhileItIsOn() throws Exception {
        // Start from false with the firewall preference not yet set, so an enable that is ignored
        // leaves the flag false.
        FirewallUtil.enableAdmin(false);
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertEquals(false, adminEnabled());

        SharedPrefUtil.setBool(app, "IsFirewallEnabled", true);
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertEquals(true, adminEnabled());
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertEquals(false, adminEnabled());

        // Set back to true with the firewall off, so a disable that did get through would show as
        // false.
        FirewallUtil.enableAdmin(true);
        SharedPrefUtil.setBool(app, "IsFirewallEnabled", false);
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertEquals(true, adminEnabled());
    }

    /** Sent as the system sends it: to PMP's admin component. */
    private void deliver(String action) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, PMPDeviceAdminReceiver.class)));
        // Idling the main looper runs the receiver before the caller reads the flag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What FirewallUtil recorded; nothing in PMP reads it back. */
    private static Object adminEnabled() throws Exception {
        // The field is static, so get(null) reads it without an instance.
        Field field = FirewallUtil.class.getDeclaredField("adminEnabled");
        field.setAccessible(true);
        return field.get(null);
    }
}
