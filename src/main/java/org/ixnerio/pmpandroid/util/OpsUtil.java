package org.ixnerio.pmpandroid.util;

/**
 * Op numbers and their names. Ops 0..61 are Android's classic AppOps numbers, in the order
 * IconManager.opIcon lists them. PMP's own ops follow from getNewOpStart() (62) in the order of
 * IconManager.newOpIcon: 62 Android ID, 63 MAC address, 64 mobile data, 65 Wi-Fi. Group ops
 * (OpGroupsUtil.isGroupOp, 1999..2009) stand for a whole group's default.
 */
public class OpsUtil {

    private static final int OP_COARSE_LOCATION = 0;
    private static final int OP_FINE_LOCATION = 1;
    private static final int OP_GPS = 2;
    private static final int OP_READ_CLIPBOARD = 29;
    private static final int OP_READ_PHONE_STATE = 51;

    private static final int NEW_OP_START = 62;
    private static final int OP_ANDROID_ID = NEW_OP_START;
    private static final int OP_MAC_ADDRESS = NEW_OP_START + 1;
    private static final int OP_MOBILE_DATA = NEW_OP_START + 2;
    private static final int OP_WIFI = NEW_OP_START + 3;

    /**
     * Short names of what an op reaches, indexed by op number; shown in the prompts ("X wants to
     * access ...") and kept as the data type of the selection history.
     */
    private static final String[] opNames = {
            "Coarse Location", "Fine Location", "GPS", "Vibration", "Contacts", "Write Contacts",
            "Call Log", "Write Call Log", "Calendar", "Write Calendar", "Wi-Fi Scan",
            "Post Notification", "Neighboring Cells", "Call Phone", "SMS", "Write SMS", "Receive SMS",
            "Receive Emergency SMS", "Receive MMS", "Receive WAP Push", "Send SMS", "SIM SMS",
            "Write SIM SMS", "Write Settings", "System Alert Window", "Access Notifications", "Camera",
            "Record Audio", "Play Audio", "Clipboard", "Write Clipboard", "Media Buttons",
            "Audio Focus", "Master Volume", "Voice Volume", "Ring Volume", "Media Volume",
            "Alarm Volume", "Notification Volume", "Bluetooth Volume", "Wake Lock",
            "Monitor Location", "Monitor High Power Location", "Usage Stats", "Mute Microphone",
            "Toast Window", "Project Media", "Activate VPN", "Write Wallpaper", "Assist Structure",
            "Assist Screenshot", "Phone State", "Add Voicemail", "Use SIP", "Outgoing Calls",
            "Fingerprint", "Body Sensors", "Cell Broadcasts", "Mock Location", "Read Storage",
            "Write Storage", "Turn Screen On",
            "Android ID", "MAC Address", "Mobile Data", "Wi-Fi"
    };

    /**
     * Labels of the permission page, indexed by op number.
     */
    private static final String[] readableOpNames = {
            "Approximate location", "Precise location", "GPS location", "Control vibration",
            "Read contacts", "Modify contacts", "Read call log", "Modify call log", "Read calendar",
            "Modify calendar", "Scan Wi-Fi networks", "Post notifications", "Read nearby cell towers",
            "Make phone calls", "Read SMS", "Write SMS", "Receive SMS", "Receive emergency alerts",
            "Receive MMS", "Receive WAP push messages", "Send SMS", "Read SMS on the SIM card",
            "Write SMS on the SIM card", "Modify system settings", "Draw over other apps",
            "Read notifications", "Use the camera", "Record audio", "Play audio", "Read the clipboard",
            "Write the clipboard", "Take media buttons", "Take audio focus", "Change master volume",
            "Change voice volume", "Change ring volume", "Change media volume", "Change alarm volume",
            "Change notification volume", "Change Bluetooth volume", "Keep the device awake",
            "Monitor location", "Monitor location with high power", "Read app usage statistics",
            "Mute the microphone", "Show toast messages", "Project media", "Activate a VPN",
            "Change the wallpaper", "Read the screen content (assist)", "Take screenshots (assist)",
            "Read phone state and device ID", "Add voicemail", "Use SIP calls",
            "Process outgoing calls", "Use the fingerprint sensor", "Read body sensors",
            "Read cell broadcasts", "Mock location", "Read external storage",
            "Write external storage", "Turn the screen on",
            "Read the Android ID", "Read the Wi-Fi MAC address", "Use mobile data", "Use Wi-Fi"
    };

    private OpsUtil() {
    }

    /**
     * First op number after the classic ones; PMP's own ops count up from here.
     */
    public static int getNewOpStart() {
        return NEW_OP_START;
    }

    public static int getMobileDataOpNumber() {
        return OP_MOBILE_DATA;
    }

    public static int getWifiOpNumber() {
        return OP_WIFI;
    }

    /**
     * Android's own AppOps, 0..61.
     */
    public static boolean isClassic(int op) {
        return op >= 0 && op < NEW_OP_START;
    }

    /**
     * The two network ops the firewall enforces.
     */
    public static boolean isFirewallOp(int op) {
        return op == OP_MOBILE_DATA || op == OP_WIFI;
    }

    /**
     * The ops PMP decides: those of a group in OpGroupsUtil, those a hook asks for (location,
     * clipboard, the device ID behind the phone state) and PMP's own ops.
     */
    public static boolean isHookableOp(int op) {
        return OpGroupsUtil.getGroupForOp(op) != OpGroupsUtil.GROUP_NONE
                || op == OP_COARSE_LOCATION || op == OP_FINE_LOCATION || op == OP_GPS
                || op == OP_READ_CLIPBOARD || op == OP_READ_PHONE_STATE
                || (op >= NEW_OP_START && op < NEW_OP_START + 4);
    }

    /**
     * An op can be faked when its group is fakeable (OpGroupsUtil.canFake). The location ops
     * belong to the location group and the identifier ops (device ID, Android ID, MAC address) to
     * the device identifiers group, though OpGroupsUtil maps no op there.
     */
    public static boolean canFake(int op) {
        int group = OpGroupsUtil.getGroupForOp(op);
        if (op == OP_COARSE_LOCATION || op == OP_FINE_LOCATION || op == OP_GPS) {
            group = OpGroupsUtil.GROUP_LOCATION;
        } else if (op == OP_READ_PHONE_STATE || op == OP_ANDROID_ID || op == OP_MAC_ADDRESS) {
            group = OpGroupsUtil.GROUP_DEVICE_IDENTIFIERS;
        }
        return OpGroupsUtil.canFake(group);
    }

    /**
     * The op's name as prompts and the selection history show it; a group op is named by
     * OpGroupsUtil.groupOpToString, e.g. "Group_Phone".
     */
    public static String opToString(int op) {
        if (OpGroupsUtil.isGroupOp(op)) {
            return OpGroupsUtil.groupOpToString(op);
        }
        if (op >= 0 && op < opNames.length) {
            return opNames[op];
        }
        return "Unknown op " + op;
    }

    /**
     * The op's label on the permission page; ops without one get their opToString name.
     */
    public static String opToReadableString(int op) {
        if (op >= 0 && op < readableOpNames.length) {
            return readableOpNames[op];
        }
        return opToString(op);
    }
}
