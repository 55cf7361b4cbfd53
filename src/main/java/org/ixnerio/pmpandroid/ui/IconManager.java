/*
 * Supplies icons for the UI. Permission ops and op groups get drawable resource ids from static
 * tables. Known third-party library package keys get bundled logos, and installed apps get their
 * launcher icons through PackageManager. The static lookups need no instance; the rest go through
 * one lazily created shared instance that keeps the Context and PackageManager from its first
 * call. Installed-app icons are turned into BitmapDrawable by drawableToBitmap, and lookups that
 * find no match fall back to a fixed icon instead of failing: the key icon for ops and groups,
 * ic_pmp elsewhere.
 */
package org.ixnerio.pmpandroid.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.util.OpsUtil;

public class IconManager {

    private final OpsPermissionDatabase db;
    /**
     * Taken from the Context given to the first getInstance call; getIconForApps uses it to look
     * up application info and to load app icons.
     */
    final private PackageManager mPackageManager;
    /**
     * Context of the first getInstance call, held for the singleton's lifetime and used to reach
     * Resources whenever a bundled bitmap is decoded.
     */
    final private Context mContext;

    private static Logger logger = LoggerFactory.getLogger(IconManager.class);
    /**
     * Created on the first getInstance call and never replaced, so all later callers share it
     * whatever Context they pass.
     */
    private static IconManager instance = null;
    /**
     * Private, so instances only come from getInstance; the database handle is obtained here too,
     * from the same Context.
     */
    private IconManager(Context con) {
        db = OpsPermissionDatabase.getInstance(con);
        mPackageManager = con.getPackageManager();
        mContext = con;
    }

    /**
     * Lazy creation with a plain null check and no locking. The argument only matters on the first
     * call: a second call with a different Context still returns the instance holding the first
     * one.
     */
    public static IconManager getInstance(Context con) {
        if(instance == null) {
            instance = new IconManager(con);
        }
        return instance;
    }
    /**
     * Icons for the classic app ops, indexed by op number.
     */
    private static int[] opIcon = {
            R.drawable.ic_coarse_location_white_24dp, //AppOpsManager.OP_COARSE_LOCATION = 0
            R.drawable.ic_fine_location_white_24dp, //AppOpsManager.OP_FINE_LOCATION = 1
            R.drawable.ic_gps_white_24dp, //AppOpsManager.OP_GPS = 2
            R.drawable.ic_vibration_white_24dp, //AppOpsManager.OP_VIBRATE = 3
            R.drawable.ic_account_multiple_white_24dp, //AppOpsManager.OP_READ_CONTACTS = 4
            R.drawable.ic_account_multiple_plus_white_24dp, //AppOpsManager.OP_WRITE_CONTACTS = 5
            R.drawable.ic_phone_log_white_24dp, //AppOpsManager.OP_READ_CALL_LOG = 6
            R.drawable.ic_phone_log_white_24dp, //AppOpsManager.OP_WRITE_CALL_LOG = 7
            R.drawable.ic_calendar_white_24dp, //AppOpsManager.OP_READ_CALENDAR = 8
            R.drawable.ic_calendar_plus_white_24dp, //AppOpsManager.OP_WRITE_CALENDAR = 9
            R.drawable.ic_perm_scan_wifi_white_24dp, //AppOpsManager.OP_WIFI_SCAN = 10
            R.drawable.ic_notifications_active_white_24dp, //AppOpsManager.OP_POST_NOTIFICATION = 11
            R.drawable.ic_phone_android_white_24dp, //AppOpsManager.OP_NEIGHBORING_CELLS = 12
            R.drawable.ic_phone_white_24dp, //AppOpsManager.OP_CALL_PHONE = 13
            R.drawable.ic_chat_white_24dp, //AppOpsManager.OP_READ_SMS = 14
            R.drawable.ic_chat_white_24dp, //AppOpsManager.OP_WRITE_SMS = 15
            R.drawable.ic_sms_white_24dp, //AppOpsManager.OP_RECEIVE_SMS = 16
            R.drawable.ic_emergency_white_24dp, //AppOpsManager.OP_RECEIVE_EMERGECY_SMS = 17
            R.drawable.ic_sms_white_24dp, //AppOpsManager.OP_RECEIVE_MMS = 18
            R.drawable.ic_account_key_white_24dp, //AppOpsManager.OP_RECEIVE_WAP_PUSH = 19
            R.drawable.ic_message_send_white_24dp, //AppOpsManager.OP_SEND_SMS = 20
            R.drawable.ic_sms_white_24dp, //AppOpsManager.OP_READ_ICC_SMS = 21
            R.drawable.ic_sms_white_24dp, //AppOpsManager.OP_WRITE_ICC_SMS = 22
            R.drawable.ic_settings_white_24dp, //AppOpsManager.OP_WRITE_SETTINGS = 23
            R.drawable.ic_alert_white_24dp, //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            R.drawable.ic_access_notifications_white_24dp, //AppOpsManager.OP_ACCESS_NOTIFICATIONS = 25
            R.drawable.ic_photo_camera_white_24dp, //AppOpsManager.OP_CAMERA = 26
            R.drawable.ic_audio_input_white_24dp, //AppOpsManager.OP_RECORD_AUDIO = 27
            R.drawable.ic_speaker_phone_white_24dp, //AppOpsManager.OP_PLAY_AUDIO = 28
            R.drawable.ic_clipboard_read_white_24dp, //AppOpsManager.OP_READ_CLIPBOARD = 29
            R.drawable.ic_clipboard_write_24dp, //AppOpsManager.OP_WRITE_CLIPBOARD = 30
            R.drawable.ic_media_white_24dp, //AppOpsManager.OP_TAKE_MEDIA_BUTTONS = 31
            R.drawable.ic_speaker_white_24dp, //AppOpsManager.OP_TAKE_AUDIO_FOCUS = 32
            R.drawable.ic_volume_high_white_24dp, //AppOpsManager.OP_AUDIO_MASTER_VOLUME = 33
            R.drawable.ic_speaker_phone_white_24dp, //AppOpsManager.OP_AUDIO_VOICE_VOLUME = 34
            R.drawable.ic_ring_volume_white_24dp, //AppOpsManager.OP_AUDIO_RING_VOLUME = 35
            R.drawable.ic_audiotrack_white_24dp, //AppOpsManager.OP_AUDIO_MEDIA_VOLUME = 36
            R.drawable.ic_speaker_phone_white_24dp, //AppOpsManager.OP_AUDIO_ALARM_VOLUME = 37
            R.drawable.ic_phonelink_ring_white_24dp, //AppOpsManager.OP_AUDIO_NOTIFICATION_VOLUME = 38
            R.drawable.ic_bluetooth_audio_white_24dp, //AppOpsManager.OP_AUDIO_BLUETOOTH_VOLUME = 39
            R.drawable.ic_phonelink_lock_white_24dp, //AppOpsManager.OP_WAKE_LOCK = 40
            R.drawable.ic_location_on_white_24dp, //AppOpsManager.OP_MONITOR_LOCATION = 41
            R.drawable.ic_location_on_white_24dp, //AppOpsManager.OP_MONITOR_HIGH_POWER_LOCATION = 42
            R.drawable.ic_perm_device_information_white_24dp, //AppOpsManager.OP_GET_USAGE_STATS = 43
            R.drawable.ic_mic_off_white_24dp, //AppOpsManager.OP_MUTE_MICROPHONE = 44
            R.drawable.ic_toast_bubble_white_24dp, //AppOpsManager.OP_TOAST_WINDOW = 45
            R.drawable.ic_media_white_24dp, //AppOpsManager.OP_PROJECT_MEDIA = 46
            R.drawable.ic_vpn_lock_white_24dp, //AppOpsManager.OP_ACTIVATE_VPN = 47
            R.drawable.ic_wallpaper_white_24dp, //AppOpsManager.OP_WRITE_WALLPAPER = 48
            R.drawable.ic_assistant_white_24dp, //AppOpsManager.OP_ASSIST_STRUCTURE = 49
            R.drawable.ic_assistant_white_24dp, //AppOpsManager.OP_ASSIST_SCREENSHOT = 50
            R.drawable.ic_perm_device_information_white_24dp, //AppOpsManager.OP_READ_PHONE_STATE = 51
            R.drawable.ic_voicemail_white_24dp, //AppOpsManager.OP_ADD_VOICEMAIL = 52
            R.drawable.ic_dialer_sip_white_24dp, //AppOpsManager.OP_USE_SIP = 53
            R.drawable.ic_call_log_white_24dp, //AppOpsManager.OP_PROCESS_OUTGOING_CALLS = 54
            R.drawable.ic_fingerprint_white_24dp, //AppOpsManager.OP_USE_FINGERPRINT = 55
            R.drawable.ic_walk_white_24dp, //AppOpsManager.OP_BODY_SENSORS = 56
            R.drawable.ic_radio_tower_white_24dp, //AppOpsManager.OP_READ_CELL_BROADCASTS = 57
            R.drawable.ic_map_white_24dp, //AppOpsManager.OP_MOCK_LOCATION = 58
            R.drawable.ic_storage_white_24dp, //AppOpsManager.OP_READ_EXTERNAL_STORAGE = 59
            R.drawable.ic_write_storage_white_24dp, //AppOpsManager.OP_WRITE_EXTERNAL_STORAGE = 60
            R.drawable.ic_screen_on_white_24dp  //AppOpsManager.OP_TURN_SCREEN_ON = 61
    };

    /**
     * Icons for ops numbered after the classic table. getIconForOp reaches entry i through op
     * number opIcon.length + i, so with 62 classic entries op 62 maps to the first element and op
     * 65 to the last.
     */
    private static int [] newOpIcon = {
            R.drawable.ic_perm_identity_white_24dp,
            R.drawable.ic_account_network_white_24dp,
            R.drawable.ic_mobile_data_white_24dp,
            R.drawable.ic_wifi_white_24dp
    };

    /**
     * Icons for permission groups, indexed directly by group number 0 to 8; getIconForOpGroup
     * turns any other index into the key icon fallback.
     */
    private static int [] groupIcons = {
            R.drawable.ic_location_on_white_24dp,
            R.drawable.ic_perm_identity_white_24dp,
            R.drawable.ic_contacts_white_24dp,
            R.drawable.ic_phone_white_24dp,
            R.drawable.ic_audio_input_white_24dp,
            R.drawable.ic_sms_white_24dp,
            R.drawable.ic_calendar_white_24dp,
            R.drawable.ic_photo_camera_white_24dp,
            R.drawable.ic_storage_white_24dp
    };

    /**
     * Picks the table with OpsUtil.isClassic. Classic ops index opIcon by their own number; others
     * index newOpIcon after subtracting the classic count. Example: a non-classic op 63 gives
     * index 63 - 62 = 1, the network account icon, while op 70 gives index 8, past the four
     * entries, so the catch returns the key icon. A negative or too large index in either table
     * ends the same way.
     */
    public static int getIconForOp(int opNumber) {
        try {
            return OpsUtil.isClassic(opNumber) ? opIcon[opNumber] : newOpIcon[opNumber - opIcon.length];
        } catch (ArrayIndexOutOfBoundsException e) {
            // Fallback for op numbers with no table entry; it is the same drawable opIcon uses for
            // op 19.
            return R.drawable.ic_account_key_white_24dp;
        }

    }

    /**
     * Unboxes the group and indexes groupIcons. For example, group 3 gives the phone icon, and
     * group 9 or -1 falls into the catch. A null group fails during unboxing with
     * NullPointerException, which this catch does not handle.
     */
    public static int getIconForOpGroup(Integer group) {
        try {
            return groupIcons[group];
        } catch (ArrayIndexOutOfBoundsException e) {
            return R.drawable.ic_account_key_white_24dp;
        }

    }

    private static final String imageDownloadPath = "http://downloads.example/files/";


    /**
     * Compares the whole key exactly against a fixed list of library package names and sets the
     * matching bundled logo. A longer name, such as a subpackage of a listed one, does not match
     * and gets the default ic_pmp icon. A switch on a String throws NullPointerException when
     * pkgKey is null. Each branch decodes its resource anew through setIconFromResource.
     */
    public void setIconFor3PL(String pkgKey, ImageView imageView) {
        switch (pkgKey) {
            case "com.purplebrain.adbuddiz":	                        setIconFromResource(R.drawable.ic_3pl_adbuddiz, imageView, mContext);break;
            case "com.adcolony":	                                    setIconFromResource(R.drawable.ic_3pl_adcolony, imageView, mContext);break;
            case "com.noqoush.adfalcon.android.sdk":	                setIconFromResource(R.drawable.ic_3pl_adfalcon, imageView, mContext);break;
            case "com.adjust":	                                        setIconFromResource(R.drawable.ic_3pl_adjust, imageView, mContext);break;
            case "com.admarvel":	                                    setIconFromResource(R.drawable.ic_3pl_admarvel, imageView, mContext);break;
            case "com.google":	                                        setIconFromResource(R.drawable.ic_3pl_admob, imageView, mContext);break;
            case "com.ad_stir":	                                        setIconFromResource(R.drawable.ic_3pl_ad_stir, imageView, mContext);break;
            case "com.aerserv":	                                        setIconFromResource(R.drawable.ic_3pl_aerserv, imageView, mContext);break;
            case "com.ncini.epnyf299513":                               setIconFromResource(R.drawable.ic_3pl_airpush, imageView, mContext);break;
            case "com.amazon":	                                        setIconFromResource(R.drawable.ic_3pl_amazon, imageView, mContext);break;
            case "com.ampiri":	                                        setIconFromResource(R.drawable.ic_3pl_ampiri, imageView, mContext);break;
            case "com.appbrain":	                                    setIconFromResource(R.drawable.ic_3pl_appbrain, imageView, mContext);break;
            case "com.appboy":	                                        setIconFromResource(R.drawable.ic_3pl_appboy, imageView, mContext);break;
            case "com.applovin":	                                    setIconFromResource(R.drawable.ic_3pl_applovin, imageView, mContext);break;
            case "com.appnext":	                                        setIconFromResource(R.drawable.ic_3pl_appnext, imageView, mContext);break;
            case "com.appodeal":	                                    setIconFromResource(R.drawable.ic_3pl_appodeal, imageView, mContext);break;
            case "com.appsflyer":	                                    setIconFromResource(R.drawable.ic_3pl_appsflyer, imageView, mContext);break;
            case "com.avocarrot":	                                    setIconFromResource(R.drawable.ic_3pl_avocarrot, imageView, mContext);break;
            case "com.axonix":	                                        setIconFromResource(R.drawable.ic_3pl_axonix, imageView, mContext);break;
            case "com.parse.bolts":	                                    setIconFromResource(R.drawable.ic_3pl_bolts, imageView, mContext);break;
            case "com.calldorado":	                                    setIconFromResource(R.drawable.ic_3pl_calldorado, imageView, mContext);break;
            case "com.fsn.cauly":	                                    setIconFromResource(R.drawable.ic_3pl_cauly, imageView, mContext);break;
            case "com.chartboost":	                                    setIconFromResource(R.drawable.ic_3pl_chartboost, imageView, mContext);break;
            case "com.conversantmedia":	                                setIconFromResource(R.drawable.ic_3pl_conversant, imageView, mContext);break;
            case "io.display.sdk":	                                    setIconFromResource(R.drawable.ic_3pl_display, imageView, mContext);break;
            case "io.fabric":	                                        setIconFromResource(R.drawable.ic_3pl_fabric, imageView, mContext);break;
            case "com.facebook":	                                    setIconFromResource(R.drawable.ic_3pl_facebook, imageView, mContext);break;
            case "com.flurry":	                                        setIconFromResource(R.drawable.ic_3pl_flurry, imageView, mContext);break;
            case "com.fyber":	                                        setIconFromResource(R.drawable.ic_3pl_fyber, imageView, mContext);break;
            case "com.wrt.android.getjar":	                            setIconFromResource(R.drawable.ic_3pl_getjar, imageView, mContext);break;
            case "com.heyzap":	                                        setIconFromResource(R.drawable.ic_3pl_hezap, imageView, mContext);break;
            case "net.hockeyapp":	                                    setIconFromResource(R.drawable.ic_3pl_hockeyapp, imageView, mContext);break;
            case "com.hyprmx.mediate":	                                setIconFromResource(R.drawable.ic_3pl_hyprmx, imageView, mContext);break;
            case "com.kochava":	                                        setIconFromResource(R.drawable.ic_3pl_kochava, imageView, mContext);break;
            case "com.apptracker.android":	                            setIconFromResource(R.drawable.ic_3pl_apptracker, imageView, mContext);break;
            case "com.badlogicgames.gdx":	                            setIconFromResource(R.drawable.ic_3pl_libgdx, imageView, mContext);break;
            case "com.inmobi":	                                        setIconFromResource(R.drawable.ic_3pl_inmobi, imageView, mContext);break;
            case "com.inneractive.api.ads.sdk":	                        setIconFromResource(R.drawable.ic_3pl_inneractive, imageView, mContext);break;
            case "de.madvertise.android.sdk":	                        setIconFromResource(R.drawable.ic_3pl_madvertise, imageView, mContext);break;
            case "com.mdotm":	                                        setIconFromResource(R.drawable.ic_3pl_mdotm, imageView, mContext);break;
            case "com.millennialmedia":	                                setIconFromResource(R.drawable.ic_3pl_millennialmedia, imageView, mContext);break;
            case "com.mobileapptracking.developers":	                setIconFromResource(R.drawable.ic_3pl_mobileapptracking, imageView, mContext);break;
            case "com.mopub":	                                        setIconFromResource(R.drawable.ic_3pl_mopub, imageView, mContext);break;
            case "net.nend.android":	                                setIconFromResource(R.drawable.ic_3pl_nend, imageView, mContext);break;
            case "com.polfish":	                                        setIconFromResource(R.drawable.ic_3pl_pollfish, imageView, mContext);break;
            case "net.pubnative":	                                    setIconFromResource(R.drawable.ic_3pl_pubnative, imageView, mContext);break;
            case "com.revmob":	                                        setIconFromResource(R.drawable.ic_3pl_revmob, imageView, mContext);break;
            case "com.smaato":	                                        setIconFromResource(R.drawable.ic_3pl_smaato, imageView, mContext);break;
            case "com.startapp":	                                    setIconFromResource(R.drawable.ic_3pl_startapp, imageView, mContext);break;
            case "com.ironsource":	                                    setIconFromResource(R.drawable.ic_3pl_ironsource, imageView, mContext);break;
            case "com.tapjoy":	                                        setIconFromResource(R.drawable.ic_3pl_tapjoy, imageView, mContext);break;
            case "io.tenjin":	                                        setIconFromResource(R.drawable.ic_3pl_tenjin, imageView, mContext);break;
            case "com.unity3d":	                                        setIconFromResource(R.drawable.ic_3pl_unity, imageView, mContext);break;
            case "com.vpon":	                                        setIconFromResource(R.drawable.ic_3pl_vpon, imageView, mContext);break;
            case "com.vungle":	                                        setIconFromResource(R.drawable.ic_3pl_vungle, imageView, mContext);break;
            case "com.wechat.dev":	                                    setIconFromResource(R.drawable.ic_3pl_wechat, imageView, mContext);break;
            // Any key not in the list gets the ic_pmp icon; no break is needed because this is the
            // last branch.
            default:                                                    setIconFromResource(R.drawable.ic_pmp, imageView, mContext);
        }

    }

    /**
     * Decodes the resource into a new bitmap on every call, with nothing cached. It wraps the
     * bitmap with the context's Resources so density scaling applies when the ImageView draws it.
     */
    private void setIconFromResource(int res, ImageView imageView, Context context) {
        BitmapDrawable thumb = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), res));
        imageView.setImageDrawable(thumb);
    }

    /**
     * Looks up the package's ApplicationInfo, loads its icon and converts it with
     * drawableToBitmap, so the caller gets a BitmapDrawable in each path. A package that is not
     * installed makes getApplicationInfo throw NameNotFoundException, which is swallowed so
     * control reaches the ic_pmp fallback at the end.
     */
    public BitmapDrawable getIconForApps(String pkgKey) {
        try {
            ApplicationInfo fullAppInfo = mPackageManager.getApplicationInfo(pkgKey, PackageManager.GET_META_DATA);
            // Guards the icon load; when the info is null, control also falls through to the
            // ic_pmp fallback below.
            if(fullAppInfo != null) {
                Drawable iconDrawable = fullAppInfo.loadIcon(mPackageManager);
                return drawableToBitmap(iconDrawable);
            }
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        // Reached for packages that are not installed and for null info; the bitmap is decoded
        // fresh each time, as in setIconFromResource.
        return new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_pmp));
    }


    /**
     * An existing BitmapDrawable passes through; other drawables with a size (vector, adaptive)
     * are drawn into a new bitmap; anything else, including null, becomes the ic_pmp icon.
     */
    public BitmapDrawable drawableToBitmap(Drawable drawable) {
        // Returned as is rather than copied, so the caller shares this drawable and its bitmap
        // with whatever produced it.
        if(drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }
        else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Sizes the bitmap to the drawable's intrinsic size at 4 bytes per pixel; a 48 by 48
            // icon needs 48 * 48 * 4 = 9216 bytes. The checks above keep both sizes positive,
            // which createBitmap requires.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // The canvas draws straight into the new bitmap, so whatever the drawable paints below
            // ends up in the returned image.
            Canvas canvas = new Canvas(bitmap);
            // A Drawable paints only inside its bounds, which start out empty, so without this
            // call the bitmap would stay transparent. Setting them to the full canvas stretches
            // the drawing over the whole bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            // Wraps the new bitmap with the context Resources so it is scaled for screen density
            // like the other icons this class returns.
            return new BitmapDrawable(mContext.getResources(), bitmap);
        }
        else {
            // Null drawables and drawables that report no intrinsic size get the ic_pmp icon.
            // Plain color drawables are an example, since they report -1 for width and height.
            return new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_pmp));
        }
    }


}
