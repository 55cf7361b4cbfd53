/*
 * Picks a tint color from the app's color resources for a permission mode, or a default tint, and
 * decodes the app icon into a Bitmap; each method is a static lookup against the given Context's
 * resources and keeps no state.
 */
package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;

import org.ixnerio.pmpandroid.R;

public class DrawableUtil {

    // permissionMode: 0 = allow, 1 = deny, 2 = ask, 3 = fake
    public static int getTintColor(Context mContext, int permissionMode) {
        int color;
        switch (permissionMode) {
            case 0:
                color = ContextCompat.getColor(mContext, R.color.allow_color);
                break;
            case 1:
                color = ContextCompat.getColor(mContext, R.color.deny_color);
                break;
            case 2:
                color = ContextCompat.getColor(mContext, R.color.ask_color);
                break;
            case 3:
                color = ContextCompat.getColor(mContext, R.color.fake_color);
                break;
            // Any mode outside 0 to 3 falls through to the ask color, the same result as mode 2.
            default:
                color = ContextCompat.getColor(mContext, R.color.ask_color);
        }
        return color;
    }

    public static int getDefaultTintColor(Context mContext) {
        return ContextCompat.getColor(mContext, R.color.default_color);
    }

    public static Bitmap getPMPIconBitmap(Context mContext) {
        // Decodes a fresh Bitmap on every call; this method keeps no cached copy.
        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_pmp);
    }
}
