/*
 * Turns privacy-grade purpose codes into display names and builds a query URL that fetches purpose
 * data for a list of package names. A static initializer fills the code-to-name map and the URL
 * fragments once, when the class loads.
 */
package org.ixnerio.pmpandroid.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurposesUtil {
    private static final Logger logger = LoggerFactory.getLogger(PurposesUtil.class);

    // name>display
    public static final String[] DISPLAY_PURPOSES = {"Targeted Ads", "Analytics", "Social",
            "Game Engine", "Development Aid"};

    // name>pg-code
    public static final String[] PRIVACY_GRADE_PURPOSES = {"TARGETED_ADS", "MOBILE_ANALYTICS",
            "SNS", "CONTENT", "SOCIAL_GAMING", "GAME_ENGINE", "SEARCH", "DEVELOPMENT_AID",
            "INTERNAL", "UTILITY"};

    private static HashMap<String, String> pgToDisplayPurpose = new HashMap<>();

    private static String baseURL;

    private static String baseappURL;

    private static String endAppURL;

    private static String endURL;

    static {
        // The first three codes pair with the first three display names by index; the game
        // engine and development aid codes take the last two. Other codes get no display name.
        for (int i=0;i<3;i++) {
            pgToDisplayPurpose.put(PRIVACY_GRADE_PURPOSES[i], DISPLAY_PURPOSES[i]);
        }
        pgToDisplayPurpose.put(PRIVACY_GRADE_PURPOSES[5], DISPLAY_PURPOSES[3]);
        pgToDisplayPurpose.put(PRIVACY_GRADE_PURPOSES[7], DISPLAY_PURPOSES[4]);

        // The base query already contains one fixed package filter and leaves the $or array open,
        // so each app appended after it starts with a comma.
        baseURL = "https://grades.example" +
                "/privacygrading/packagePair?keys={labeledPermissionPurposesPairs:1," +
                "packagename:1}&filter={%27\\$or%27:[{%27packagename%27:%27com.google.android" +
                ".apps.maps%27}";

        // %27 is a URL-encoded single quote and %20 a space, so each app adds a comma and a
        // packagename filter holding its name in quotes.
        baseappURL = ",%20{%27packagename%27:%27";
        endAppURL = "%27}";
        endURL = "]}";

    }

    public static String getDisplayPurpose(String privacyGradePurpose) {
        String display = pgToDisplayPurpose.get(privacyGradePurpose);
        // Codes with no display name, and null, return the literal INTERNAL; for example SEARCH
        // gives INTERNAL, while GAME_ENGINE gives Game Engine.
        if (display == null)
            display = "INTERNAL";
        return display;
    }

    public static String getPrivacyGradePurposeFetchURL(ArrayList<String> myApps) {
        // An empty list yields the base URL followed by the closing brackets, which still queries
        // the one fixed package.
        String finalURL = baseURL;                                              // base url
        for (String packageName: myApps)
            finalURL += getAppURL(packageName);                                 // append apps
        return finalURL + endURL;                                             // end with closing params
    }

    private static String getAppURL(String packageName) {
        return baseappURL + packageName + endAppURL;
    }

}
