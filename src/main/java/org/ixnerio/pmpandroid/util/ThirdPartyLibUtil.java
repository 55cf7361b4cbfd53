/*
 * Maps known third-party library package prefixes to readable names and to purpose labels taken
 * from PurposesUtil.DISPLAY_PURPOSES. The name table is built lazily on the first call to
 * getBasic3PLNames, getCommonName or isThirdPartyLib. The purpose table is filled once when the
 * class is initialized. Both tables are shared static state keyed by the same package-prefix
 * constants. getCommonName turns a package into a display name, getPurposeFor3pl turns a package
 * into a purpose, and isThirdPartyLib checks a display name against the name table's values.
 */
package org.ixnerio.pmpandroid.util;

import com.google.common.collect.Maps;

import java.util.HashMap;

public class ThirdPartyLibUtil {

    public static final String THIRD_PARTY_LIB_PACKAGE_KEYWORD = "Third Party Library";

    /**
     * Package prefix to display name. It stays null until one of the three name methods first
     * runs, and the same instance is handed out afterwards.
     */
    private static HashMap<String, String> packageNameMapping;
    /**
     * Package prefix to purpose label. It is created here and filled by the static block below,
     * before any method of the class can run.
     */
    private static HashMap<String, String> purposeMapping = new HashMap<String, String>();

    static {
        // This runs after purposeMapping is assigned above in textual order, so the map exists
        // when it is filled. The *_PKG constants read inside are compile-time constant strings, so
        // their later declaration does not leave them null here. If PurposesUtil.DISPLAY_PURPOSES
        // has fewer than five entries, the index lookups throw and class initialization fails.
        setUpPurposeMapping();
    }

    /**
     * Each constant is a package prefix used as the key in both tables. A library needs an entry
     * in both tables to have both a name and a purpose. Two constants with equal strings would
     * make the later put overwrite the earlier one.
     */
    public static final String ADMOB_PKG = "com.google";
    public static final String FLURRY_PKG = "com.flurry";
    public static final String MOPUB_PKG = "com.mopub";
    public static final String TAPJOY_PKG = "com.tapjoy";
    public static final String APPBRAIN_PKG = "com.appbrain";
    public static final String APPLOVIN_PKG = "com.applovin";
    public static final String ADCOLONY_PKG = "com.adcolony";
    public static final String ADFALCON_PKG = "com.noqoush.adfalcon.android.sdk";
    public static final String ADSTIR_PKG = "com.ad_stir";
    public static final String CAULY_PKG = "com.fsn.cauly";
    public static final String DISPLAY_PKG = "io.display.sdk";
    public static final String FYBER_PKG = "com.fyber";
    public static final String HEYZAP_PKG = "com.heyzap";
    public static final String INMOBI_PKG = "com.inmobi";
    public static final String INNERACTIVE_PKG = "com.inneractive.api.ads.sdk";
    public static final String UNITYADS_PKG = "com.unity3d";
    public static final String CHARTBOOST_PKG = "com.chartboost";
    public static final String VUNGLE_PKG = "com.vungle";
    public static final String MILLENIALMEDIA_PKG = "com.millennialmedia";
    public static final String APPNEXT_PKG = "com.appnext";
    public static final String LEADBOLT_PKG = "com.apptracker.android";
    public static final String SMAATO_PKG = "com.smaato";
    public static final String REVMOB_PKG = "com.revmob";
    public static final String STARTAPP_PKG = "com.startapp";
    public static final String ADMARVEL_PKG = "com.admarvel";
    public static final String FB_PKG = "com.facebook";
    public static final String AMAZON_PKG = "com.amazon";
    public static final String ADJUST_PKG = "com.adjust";
    public static final String FABRIC_PKG = "io.fabric";
    public static final String HOCKEY_PKG = "net.hockeyapp";
    public static final String SUPERSONIC_PKG = "com.ironsource";
    public static final String BOLTS_PKG = "com.parse.bolts";
    public static final String APPS_FLYER_PKG = "com.appsflyer";
    public static final String AERSERV_PKG = "com.aerserv";
    public static final String APPBOY_PKG = "com.appboy";
    public static final String APPODEAL_PKG = "com.appodeal";
    public static final String AVOCARROT_PKG = "com.avocarrot";
    public static final String CALLDORADO_PKG = "com.calldorado";
    public static final String KOCHAVA_PKG = "com.kochava";
    public static final String LIBGDX_PKG = "com.badlogicgames.gdx";
    public static final String MDOTM_PKG = "com.mdotm";
    public static final String MADVERTISE_PKG = "de.madvertise.android.sdk";
    public static final String MOBILE_APP_TRACKING_PKG = "com.mobileapptracking.developers";
    public static final String NEND_PKG = "net.nend.android";
    public static final String POLFISH_PKG = "com.polfish";
    public static final String PUBNATIVE_PKG = "net.pubnative";
    public static final String TENJIN_PKG = "io.tenjin";
    public static final String WECHAT_PKG = "com.wechat.dev";
    public static final String ADBUDDIZ_PKG = "com.purplebrain.adbuddiz";
    public static final String AIRPUSH_PKG = "com.ncini.epnyf299513";
    public static final String AMPIRI_PKG = "com.ampiri";
    public static final String AXONIX_PKG = "com.axonix";
    public static final String CONVERSANT_PKG = "com.conversantmedia";
    public static final String GETJAR_PKG = "com.wrt.android.getjar";
    public static final String HYPR_MX_PKG = "com.hyprmx.mediate";

    /**
     * Builds the name table once and returns that same map on every call. Any change a caller
     * makes to the returned map is therefore also seen by getCommonName and isThirdPartyLib. Keys
     * are exact package strings, not patterns or prefixes to match against.
     */
    public static HashMap<String, String> getBasic3PLNames(){
        if (packageNameMapping == null){
            // Guava's factory returns an empty java.util.HashMap, matching the field's declared
            // type.
            packageNameMapping = Maps.newHashMap();
            packageNameMapping.put(ADMOB_PKG, "AdMob");
            packageNameMapping.put(FLURRY_PKG, "Flurry");
            packageNameMapping.put(MOPUB_PKG, "Mopub");
            packageNameMapping.put(TAPJOY_PKG, "TapJoy");
            packageNameMapping.put(APPBRAIN_PKG, "AppBrain");
            packageNameMapping.put(APPLOVIN_PKG, "AppLovin");
            packageNameMapping.put(ADCOLONY_PKG,"AdColony");
            packageNameMapping.put(ADFALCON_PKG,"AdFalcon");
            packageNameMapping.put(ADSTIR_PKG,"AdStir");
            packageNameMapping.put(CAULY_PKG,"Cauly");
            packageNameMapping.put(DISPLAY_PKG,"Display.io");
            packageNameMapping.put(FYBER_PKG,"Fyber");
            packageNameMapping.put(HEYZAP_PKG,"heyZap");
            packageNameMapping.put(INMOBI_PKG,"Inmobi");
            packageNameMapping.put(INNERACTIVE_PKG,"Inneractive");
            packageNameMapping.put(UNITYADS_PKG,"Unity Ads");
            packageNameMapping.put(CHARTBOOST_PKG,"Chartboost");
            packageNameMapping.put(VUNGLE_PKG,"Vungle");
            packageNameMapping.put(MILLENIALMEDIA_PKG,"Millenial Media");
            packageNameMapping.put(APPNEXT_PKG,"AppNext");
            packageNameMapping.put(LEADBOLT_PKG,"Leadbolt");
            packageNameMapping.put(SMAATO_PKG,"Smaato");
            packageNameMapping.put(REVMOB_PKG,"Revmob");
            packageNameMapping.put(STARTAPP_PKG,"Startapp");
            packageNameMapping.put(ADMARVEL_PKG,"AdMarvel");
            packageNameMapping.put(FB_PKG,"Facebook");
            packageNameMapping.put(AMAZON_PKG,"Amazon Mobile Ads");
            packageNameMapping.put(ADJUST_PKG,"Adjust Package");
            packageNameMapping.put(FABRIC_PKG,"Fabric");
            packageNameMapping.put(HOCKEY_PKG,"Hockey App");
            packageNameMapping.put(SUPERSONIC_PKG,"SuperSonic");
            packageNameMapping.put(BOLTS_PKG,"Bolts Framework");
            packageNameMapping.put(APPS_FLYER_PKG,"AppsFlyer");
            packageNameMapping.put(AERSERV_PKG,"AerServ");
            packageNameMapping.put(APPBOY_PKG, "Appboy");
            packageNameMapping.put(APPODEAL_PKG, "Appodeal");
            packageNameMapping.put(AVOCARROT_PKG, "Avocarrot");
            packageNameMapping.put(CALLDORADO_PKG, "Calldorado");
            packageNameMapping.put(KOCHAVA_PKG, "Kochava");
            packageNameMapping.put(LIBGDX_PKG, "libGDX");
            packageNameMapping.put(MDOTM_PKG, "MdotM");
            packageNameMapping.put(MADVERTISE_PKG, "Madvertise");
            packageNameMapping.put(MOBILE_APP_TRACKING_PKG, "MobileAppTracking");
            packageNameMapping.put(NEND_PKG, "Nend");
            packageNameMapping.put(POLFISH_PKG, "Polfish");
            packageNameMapping.put(PUBNATIVE_PKG, "PubNative");
            packageNameMapping.put(TENJIN_PKG, "Tenjin");
            packageNameMapping.put(WECHAT_PKG, "WeChat Developers");
            packageNameMapping.put(ADBUDDIZ_PKG, "AdBuddiz");
            packageNameMapping.put(AIRPUSH_PKG, "Airpush");
            packageNameMapping.put(AMPIRI_PKG, "Ampiri");
            packageNameMapping.put(AXONIX_PKG, "Axonix");
            packageNameMapping.put(CONVERSANT_PKG, "Conversant");
            packageNameMapping.put(GETJAR_PKG, "GetJar");
            packageNameMapping.put(HYPR_MX_PKG, "HyprMX");
        }
        return packageNameMapping;
    }

    /**
     * This is an exact-key lookup. getCommonName("com.flurry") gives "Flurry", but
     * "com.flurry.android" is not a key and comes back unchanged, as does any unlisted package. A
     * null argument yields null, since HashMap.get(null) finds no null key in this table.
     */
    public static String getCommonName(String tplName){
        if (packageNameMapping == null){
            getBasic3PLNames();
        }
        String commonName = packageNameMapping.get(tplName);
        if (commonName == null){
            // that means, its some other library, just return its package name
            commonName = tplName;
        }
        return commonName;
    }

    /**
     * Tests a display name, not a package. It scans every value of the name table with equals, so
     * the match is exact and case-sensitive: "Facebook" gives true, while "com.facebook" or
     * "facebook" give false. Passing getCommonName's output for an unlisted package therefore
     * gives false, unless that package string happens to equal a display name. A null argument
     * gives false because equals is called on the known name.
     */
    public static boolean isThirdPartyLib(String commonName){
        // first get the common names mapping, single source of truth of all third party libs
        if (packageNameMapping == null) packageNameMapping = getBasic3PLNames();

        // now, match the commonName vs values
        for (String knownCommonName: packageNameMapping.values()){
            // if it matches, it is present, so return true
            if (knownCommonName.equals(commonName)) return true;
        }

        // if nothing returned, it is not present, return false
        return false;

    }

    /**
     * Assigns each package one label from PurposesUtil.DISPLAY_PURPOSES by index. Indices 0 to 4
     * are used, and index 0 covers 43 of the 55 entries. Putting an existing key again replaces
     * its value, so a second run with the same array contents leaves the table as it was.
     */
    private static void setUpPurposeMapping(){

        purposeMapping.put(ADMOB_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(FLURRY_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(MOPUB_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(TAPJOY_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(APPBRAIN_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(APPLOVIN_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(ADCOLONY_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(ADFALCON_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(ADSTIR_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(CAULY_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(DISPLAY_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(FYBER_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(HEYZAP_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(INMOBI_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(INNERACTIVE_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(UNITYADS_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(CHARTBOOST_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(VUNGLE_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(MILLENIALMEDIA_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(APPNEXT_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(LEADBOLT_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(SMAATO_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(REVMOB_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(STARTAPP_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(ADMARVEL_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(FB_PKG,PurposesUtil.DISPLAY_PURPOSES[2]);
        purposeMapping.put(AMAZON_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(ADJUST_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(FABRIC_PKG,PurposesUtil.DISPLAY_PURPOSES[4]);
        purposeMapping.put(HOCKEY_PKG,PurposesUtil.DISPLAY_PURPOSES[1]);
        purposeMapping.put(SUPERSONIC_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(BOLTS_PKG,PurposesUtil.DISPLAY_PURPOSES[4]);
        purposeMapping.put(APPS_FLYER_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(AERSERV_PKG,PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(APPBOY_PKG, PurposesUtil.DISPLAY_PURPOSES[4]);
        purposeMapping.put(APPODEAL_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(AVOCARROT_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(CALLDORADO_PKG, PurposesUtil.DISPLAY_PURPOSES[4]);
        purposeMapping.put(KOCHAVA_PKG, PurposesUtil.DISPLAY_PURPOSES[1]);
        purposeMapping.put(LIBGDX_PKG, PurposesUtil.DISPLAY_PURPOSES[3]);
        purposeMapping.put(MDOTM_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(MADVERTISE_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(MOBILE_APP_TRACKING_PKG, PurposesUtil.DISPLAY_PURPOSES[1]);
        purposeMapping.put(NEND_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(POLFISH_PKG, PurposesUtil.DISPLAY_PURPOSES[4]);
        purposeMapping.put(PUBNATIVE_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(TENJIN_PKG, PurposesUtil.DISPLAY_PURPOSES[1]);
        purposeMapping.put(WECHAT_PKG, PurposesUtil.DISPLAY_PURPOSES[4]);
        purposeMapping.put(ADBUDDIZ_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(AIRPUSH_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(AMPIRI_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(AXONIX_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(CONVERSANT_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(GETJAR_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
        purposeMapping.put(HYPR_MX_PKG, PurposesUtil.DISPLAY_PURPOSES[0]);
    }

    /**
     * An exact-key lookup by package prefix that returns null for a package not in the table. For
     * example, "com.fabric" gives null while "io.fabric" gives DISPLAY_PURPOSES[4]. The table
     * keeps the string references read at class initialization, so later replacing an element of
     * DISPLAY_PURPOSES is not reflected here.
     */
    public static String getPurposeFor3pl(String tplName){
        if (purposeMapping == null){
            setUpPurposeMapping();
        }

        return purposeMapping.get(tplName);
    }

}
