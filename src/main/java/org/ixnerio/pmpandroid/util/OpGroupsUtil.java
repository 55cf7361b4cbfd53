/*
 * Sorts app-ops into nine permission groups and keeps a default mode for each group, along with a
 * user-chosen display order. Each group also has an op number of 2000 plus its index, which is
 * used to name the group and to tell MonitorService that a default changed. Default modes are
 * stored as a serialized map in groupDefaults.txt. getGroupMode loads that map into a static cache
 * on first use, and storeAndSendGroupDefaults replaces the cache after each write. The display
 * order is kept as a Gson JSON list in the default SharedPreferences. Mode 2 means ask and is the
 * fallback throughout.
 */
package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.services.MonitorService;

public class OpGroupsUtil {
    /**
     * Group numbers index fakeableGroups, groupNames and groupDescriptions, so those arrays hold
     * one entry per group, TOTAL_GROUPS in all.
     */
    public static final int GROUP_NONE = -1;
    public static final int GROUP_LOCATION = 0;
    public static final int GROUP_DEVICE_IDENTIFIERS = 1;
    public static final int GROUP_CONTACTS = 2;
    public static final int GROUP_PHONE = 3;
    public static final int GROUP_MICROPHONE = 4;
    public static final int GROUP_MESSAGES = 5;
    public static final int GROUP_CALENDAR = 6;
    public static final int GROUP_CAMERA = 7;
    public static final int GROUP_STORAGE = 8;
    public static final int TOTAL_GROUPS = 9;

    private static final Logger logger = LoggerFactory.getLogger(Util.class);
    private static HashMap<Integer, Integer> groupDefaults;
    /**
     * Only six groups get a default order and default modes; location, device identifiers and
     * camera are left out.
     */
    public static Integer[] opGroupsDefaultOrder = {GROUP_CONTACTS, GROUP_PHONE, GROUP_MICROPHONE, GROUP_MESSAGES,
            GROUP_CALENDAR, GROUP_STORAGE};
    /**
     * Indexed by group number: microphone, camera and storage cannot be faked.
     */
    private static boolean[] fakeableGroups = {
            true, true, true, true, false, true, true, false, false
    };
    private static String[] groupNames = {
            "Location", "Device Identifiers", "Contacts", "Phone", "Microphone", "Messages", "Calendar",
            "Camera", "Storage"
    };
    private static String[] groupDescriptions = {
            "location description",
            "ID numbers used to track you across apps",
            "Reading from/Writing to your contacts",
            "Reading from/Writing to call logs",
            "Recording microphone input",
            "Reading/writing message history, receiving messages",
            "Reading from/writing to your calendar",
            "camera description",
            "Storing/accessing files on your device"
    };
    // indexed by op number, gives the group of each classic op
    private static int[] opToGroupMapping = {-1, -1, -1, -1, 2, 2, 3, 3, 6, 6, -1, -1, -1, 3, 5, 5, 5, -1, 5, 5, 5, 5,
            5, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 3, 3, 3, -1, -1, -1, -1, 8, 8, -1};

    public static String groupOpToString(int op) {
        // Expects a group op number; 2003 gives index 3 and so Group_Phone, while any op outside
        // 2000 to 2008 throws in the lookup and keeps Group_Default.
        int index = op - 2000;
        String groupName = "Group_Default";
        try {
            groupName = "Group_" + groupNames[index];
        } catch (Exception ex) {
        }
        return groupName;
    }

    public static int getGroupForOp(int op) {
        // Non-classic ops get GROUP_NONE without indexing the array.
        return OpsUtil.isClassic(op) ? opToGroupMapping[op] : GROUP_NONE;

    }

    public static int getGroupOpNumber(int groupNumber) {
        // Group 3 becomes op 2003; groupOpToString subtracts the same 2000 to recover the index.
        return groupNumber + 2000;
    }

    public static int getGroupMode(Context mContext, int opGroupNumber) {
        // Read from file on first use and kept, with each stored change, for the rest of the
        // process.
        if (OpGroupsUtil.groupDefaults == null) {
            OpGroupsUtil.groupDefaults = OpGroupsUtil.getGroupDefaultsFromFile(mContext);
        }
        int groupMode;
        // GROUP_NONE is what getGroupForOp returns for ops that belong to no group.
        if (opGroupNumber != GROUP_NONE) {
            groupMode = OpGroupsUtil.groupDefaults.get(opGroupNumber);
        } else {
            // no group: fall back to ask
            groupMode = 2;
        }
        return groupMode;
    }

    public static boolean isGroupOp(int op) {
        // Accepts 1999 through 2009, which spans every op number getGroupOpNumber produces for
        // groups 0 to 8.
        return op >= 1999 && op <= 2009;
    }

    public static ArrayList<Integer> loadGroupsOrder(Context context) {
        Gson gson = new Gson();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<Integer> order;
        if (mPrefs.contains("groupOrder")) {
            String json = mPrefs.getString("groupOrder", "");
            // The anonymous TypeToken keeps the Integer element type, which erasure would lose, so
            // Gson builds Integer elements instead of Doubles.
            order = gson.fromJson(json, new TypeToken<ArrayList<Integer>>() { }.getType());
        } else {
            // Without a saved order, returns a new mutable list copied from opGroupsDefaultOrder,
            // so callers can reorder it without touching the shared array.
            order = new ArrayList<>(Arrays.asList(opGroupsDefaultOrder));
        }
        return order;
    }

    public static synchronized void setGroupsOrder(Context context, ArrayList<Integer> newOrder) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(newOrder);
        prefsEditor.putString("groupOrder", json);
        // commit writes to storage before returning, so a loadGroupsOrder call made right
        // afterwards sees the new order.
        prefsEditor.commit();
    }

    @SuppressWarnings("unchecked")
    public static HashMap<Integer, Integer> getGroupDefaultsFromFile(Context context) {
        HashMap<Integer, Integer> groupDefaults;
        try {
            groupDefaults = (HashMap<Integer, Integer>) Util.readObject(context,
                    "groupDefaults.txt");
        } catch (FileNotFoundException e1) {
            // A missing file means defaults were never stored, so each default-order group starts
            // at 2 (ask); any other read error returns null instead.
            groupDefaults = new HashMap<>();
            for (Integer key : OpGroupsUtil.opGroupsDefaultOrder) {
                groupDefaults.put(key, 2);
            }
        } catch (IOException | ClassNotFoundException e) {
            logger.error("Error reading the default groups {}", e);
            groupDefaults = null;
        }
        return groupDefaults;
    }

    public static synchronized void storeAndSendGroupDefaults(Context context, HashMap<Integer,
            Integer> map) {
        try {
            // Compares against the copy on file rather than the cache, and sends MonitorService
            // one message for each group whose mode changed, using that group's op number.
            HashMap<Integer, Integer> prevMap = getGroupDefaultsFromFile(context);
            for (Map.Entry<Integer, Integer> entry : prevMap.entrySet()) {
                int prevGroupNumber = entry.getKey();
                int prevGroupMode = entry.getValue();
                int newGroupMode = map.get(prevGroupNumber);
                if (prevGroupMode != newGroupMode) {
                    // send msg to service
                    MonitorService.informServiceOfSelection(context, "pmp.groupdefault", null,
                            getGroupOpNumber(prevGroupNumber), newGroupMode, 0, null);

                }
            }
            // The cache is replaced only after the write succeeds; on IOException the file and
            // cache keep their old values, but messages already sent stay sent.
            Util.writeObject(context, "groupDefaults.txt", map);
            OpGroupsUtil.groupDefaults = map;
        } catch (IOException e) {
            logger.error("Error writing default groups {}", e);
        }
    }

    public static boolean isDefaultsSet(final Context mContext,
                                        final HashMap<Integer, Integer> groupDefaults) {
        try {
            getGroupDefaultsFromFile(mContext);
            // True only when every group in the given map is 2 (ask); an empty map gives true, and
            // any exception, such as a null map or a null mode, gives false.
            for (Map.Entry<Integer, Integer> entry :  groupDefaults.entrySet()) {
                int groupNumber = entry.getKey(), groupMode = entry.getValue();
                if (groupMode != 2) return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean canFake(Integer group) {
        boolean fakeable;
        try {
            // Indexes outside 0 to 8, including GROUP_NONE, give false instead of throwing.
            fakeable = fakeableGroups[group];
        } catch (ArrayIndexOutOfBoundsException e) {
            fakeable = false;
        }
        return fakeable;
    }

    public static String getName(Integer group) {
        String name;
        try {
            // Out-of-range groups yield an empty string; getDescription below does the same.
            name = groupNames[group];
        } catch (ArrayIndexOutOfBoundsException e) {
            name = "";
        }
        return name;
    }

    public static String getDescription(Integer group) {
        String description;
        try {
            description = groupDescriptions[group];
        } catch (ArrayIndexOutOfBoundsException e) {
            description = "";
        }
        return description;
    }
}
