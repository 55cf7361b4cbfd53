package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the app, its services and the hooks: the app's private object files, the
 * install ID, installed apps, stack traces and the fake values hooks hand out.
 */
public class Util {

    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    /**
     * The file InitActivity.saveInstalledApps writes: package name, then version, per app.
     */
    private static final String INSTALLED_APPS_FILE = "installed_apps";
    private static final String INSTALL_ID_FILE = "installID.txt";

    /**
     * Preinstalled apps that still count as protected apps rather than system apps.
     */
    private static final Set<String> predefinedProtectedApps = new HashSet<>(Arrays.asList(
            "com.android.chrome",
            "com.android.browser",
            "com.google.android.gm",
            "com.google.android.apps.maps",
            "com.google.android.youtube"
    ));

    /**
     * The point location hooks report; MapsPage sets it. Starts at New York, NY.
     */
    public static double fakeLat = 40.7127;
    public static double fakeLng = -74.0059;

    /**
     * The default home app, found by getLauncher. Its requests are let through.
     */
    private static String launcherPackage;

    private Util() {
    }

    /**
     * Reads a Java-serialized object from the app's private file. A missing file throws
     * FileNotFoundException.
     */
    public static Object readObject(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        }
    }

    /**
     * Replaces the app's private file with the Java serialization of the object.
     */
    public static void writeObject(Context context, String fileName, Object object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        }
    }

    /**
     * The install ID stored in "installID.txt", or null when there is none.
     */
    public static String getDeviceInstallID(Context context) {
        try {
            return (String) readObject(context, INSTALL_ID_FILE);
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A new random install ID; the caller stores it.
     */
    public static String getNewInstallID(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * The read/write key of one install for one day: SHA-1 of the install ID and the day.
     */
    public static String getRWK(Context context, String day) {
        String source = getDeviceInstallID(context) + ":" + day;
        try {
            return SHA1(source);
        } catch (NoSuchAlgorithmException e) {
            logger.error("SHA-1 not available for the read/write key", e);
            return null;
        }
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getCurrentDay() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * The SHA-1 of the UTF-8 text, as lower-case hex.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * True for an installed package flagged as a system app.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app's label, or the package name when it has none or is not installed.
     */
    public static String appName(String packageName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Exception e) {
            // not installed: fall back to the package name
        }
        return packageName;
    }

    /**
     * The app's versionName, or "" when it has none or is not installed.
     */
    public static String appVersion(String packageName, Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            if (version != null) {
                return version;
            }
        } catch (Exception e) {
            // not installed
        }
        return "";
    }

    /**
     * All installed apps; the list is an ArrayList.
     */
    public static List<ApplicationInfo> getInstalledApplications(Context context) {
        return new ArrayList<>(context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA));
    }

    public static boolean isPredefinedProtectedApp(String packageName) {
        return predefinedProtectedApps.contains(packageName);
    }

    /**
     * True for apps whose requests PMP decides: every app except the default home app.
     */
    public static boolean isAllowedApp(String packageName) {
        return packageName != null && !packageName.equals(launcherPackage);
    }

    /**
     * When true the module hooks nothing. Nothing turns hooking off, so it is false.
     */
    public static boolean isWhiteListed() {
        return false;
    }

    /**
     * PackageManager.getNameForUid gives "name:uid" for apps sharing a uid
     * ("android.uid.system:1000"), so the part before the colon is the name.
     */
    public static String getSanitizedProcessUID(String nameForUid) {
        if (nameForUid == null) {
            return null;
        }
        int colon = nameForUid.indexOf(':');
        return colon < 0 ? nameForUid : nameForUid.substring(0, colon);
    }

    /**
     * One frame per line; a null trace gives "".
     */
    public static String stackTraceToString(StackTraceElement[] stackTrace) {
        if (stackTrace == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : stackTrace) {
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    /**
     * One frame per line; a null trace gives null.
     */
    public static String stackTraceToString(String[] stackTrace) {
        if (stackTrace == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String element : stackTrace) {
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    /**
     * The frames as text, so a trace can travel in an Intent; a null trace gives null.
     */
    public static String[] stackTraceToDisplayString(StackTraceElement[] stackTrace) {
        if (stackTrace == null) {
            return null;
        }
        String[] lines = new String[stackTrace.length];
        for (int i = 0; i < stackTrace.length; i++) {
            lines[i] = stackTrace[i].toString();
        }
        return lines;
    }

    /**
     * Finds the default home app and keeps it for isAllowedApp. Null when there is none.
     */
    public static String getLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        launcherPackage = (ri == null || ri.activityInfo == null) ? null : ri.activityInfo.packageName;
        logger.info("The launcher is {}", launcherPackage);
        return launcherPackage;
    }

    /**
     * The package -> version map InitActivity.saveInstalledApps saved in "installed_apps"; empty
     * when there is no such file.
     */
    public static HashMap<String, String> getInstalledAppsFromCache(Context context) {
        HashMap<String, String> apps = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.openFileInput(INSTALLED_APPS_FILE), StandardCharsets.UTF_8))) {
            String packageName;
            while ((packageName = in.readLine()) != null) {
                String version = in.readLine();
                if (version == null) {
                    break;
                }
                apps.put(packageName, version);
            }
        } catch (FileNotFoundException e) {
            logger.info("No installed apps cache yet");
        } catch (IOException e) {
            logger.error("Error reading the installed apps cache", e);
        }
        return apps;
    }

    /**
     * The same characters in another order (when the text has two different ones); null stays
     * null.
     */
    public static String getShuffled(String text) {
        if (text == null) {
            return null;
        }
        List<Character> chars = new ArrayList<>();
        for (char c : text.toCharArray()) {
            chars.add(c);
        }
        if (new HashSet<>(chars).size() < 2) {
            return text;
        }
        String shuffled;
        do {
            Collections.shuffle(chars);
            StringBuilder sb = new StringBuilder();
            for (char c : chars) {
                sb.append(c);
            }
            shuffled = sb.toString();
        } while (shuffled.equals(text));
        return shuffled;
    }

    /**
     * The birthday hooks hand out instead of the real one.
     */
    public static Date getFakeDate() {
        return new GregorianCalendar(1980, Calendar.JANUARY, 1).getTime();
    }

    /**
     * Moves the location to the fake point.
     */
    public static void modifyLocation(Location location) {
        location.setLatitude(fakeLat);
        location.setLongitude(fakeLng);
    }

    /**
     * The name of a mode: 0 Allow, 1 Deny, 2 Ask, 3 Fake.
     */
    public static String getReadablePermission(int mode) {
        switch (mode) {
            case 0:
                return "Allow";
            case 1:
                return "Deny";
            case 2:
                return "Ask";
            case 3:
                return "Fake";
            default:
                return "Unknown";
        }
    }
}
