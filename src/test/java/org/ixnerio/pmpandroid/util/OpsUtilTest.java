/*
 * Checks OpsUtil's op numbers against the icons, the firewall ops, the ops that can be faked and
 * the keys that stored settings keep. The group test sends phone group defaults and captures the
 * service intent this starts. It hands that intent to MonitorService.parseIntent to see the
 * history entry it makes.
 */
package org.ixnerio.pmpandroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.ixnerio.pmpandroid.AppSettings;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.services.MonitorService;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pojos.SelectionHistory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Op numbers as the icons, the firewall, the group defaults and the stored settings use them.
 */
@RunWith(RobolectricTestRunner.class)
public class OpsUtilTest {

    @Test
    public void ownOpsFollowTheClassicOnesInIconOrder() {
        // Classic ops end at 61 and the app's own ops start at 62; a negative number is not
        // classic.
        assertEquals(62, OpsUtil.getNewOpStart());
        assertTrue(OpsUtil.isClassic(61));
        assertFalse(OpsUtil.isClassic(62));
        assertFalse(OpsUtil.isClassic(-1));
        // The icons are checked across that boundary: 61 is the last classic op, 62 and 63 are the
        // first own ops.
        assertEquals(R.drawable.ic_screen_on_white_24dp, IconManager.getIconForOp(61));
        assertEquals(R.drawable.ic_perm_identity_white_24dp, IconManager.getIconForOp(62));
        assertEquals(R.drawable.ic_account_network_white_24dp, IconManager.getIconForOp(63));
        assertEquals(R.drawable.ic_mobile_data_white_24dp, IconManager.getIconForOp(OpsUtil.getMobileDataOpNumber()));
        assertEquals(R.drawable.ic_wifi_white_24dp, IconManager.getIconForOp(OpsUtil.getWifiOpNumber()));
        assertTrue(OpsUtil.isFirewallOp(64) && OpsUtil.isFirewallOp(65));
        assertFalse(OpsUtil.isFirewallOp(10) || OpsUtil.isFirewallOp(63));
    }

    @Test
    public void groupDefaultChangeLandsInHistoryUnderGroupName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<Integer, Integer> defaults = new HashMap<>();
        // Every group starts at default 2, so only GROUP_PHONE, set to 0, differs.
        for (Integer group : OpGroupsUtil.opGroupsDefaultOrder) {
            defaults.put(group, 2);
        }
        defaults.put(OpGroupsUtil.GROUP_PHONE, 0);
        // Storing the defaults starts a service; Robolectric records the intent instead of running
        // it.
        OpGroupsUtil.storeAndSendGroupDefaults(app, defaults);

        Intent sent = shadowOf(app).getNextStartedService();
        // A freshly created MonitorService parses the recorded intent into the history entry. The
        // phone group's 0 is expected to read as "Allow" under the name "Group_Phone".
        MonitorService monitor = Robolectric.buildService(MonitorService.class, sent).create().get();
        SelectionHistory entry = monitor.parseIntent(sent);
        assertEquals("Group_Phone", entry.getDataType());
        assertEquals("Allow", entry.getMode());
    }

    @Test
    public void fakeableAndHookableOps() {
        // contacts, call log, SMS, calendar, fine location, device ID, Android ID, MAC address
        for (int op : new int[]{4, 6, 14, 8, 1, 51, 62, 63}) {
            assertTrue("op " + op, OpsUtil.canFake(op));
        }
        // microphone, camera, storage, clipboard, the network ops, a group op
        for (int op : new int[]{27, 26, 60, 29, 64, 65, 2003}) {
            assertFalse("op " + op, OpsUtil.canFake(op));
        }
        TreeMap<Integer, Integer> stored = new TreeMap<>();
        for (int op : new int[]{3, 4, 29, 40, 51, 64}) {
            stored.put(op, 2);
        }
        // Of the stored ops 3, 4, 29, 40, 51 and 64, getKeys keeps only 4, 29, 51 and 64. Ops 29
        // and 64 are kept although canFake rejects them, so the filter is not canFake.
        assertEquals(new HashSet<>(Arrays.asList(4, 29, 51, 64)), new AppSettings(stored).getKeys());
    }
}
