package org.ixnerio.pmpandroid.firewall.plugin;

import android.content.Intent;
import android.os.Bundle;

/**
 * Clears Bundles that cannot be read, e.g. ones carrying classes unknown to this app.
 */
public final class BundleScrubber {

    /**
     * @param intent The Intent whose extra Bundle will be scrubbed. May be null.
     * @return {@code true} if the Bundle was modified, {@code false} if it was left untouched.
     * Modified means removing elements or changing their values.
     */
    @SuppressWarnings("nls")
    public static boolean scrub(final Intent intent)
    {
        return (null == intent) ? false : scrub(intent.getExtras());
    }

    /**
     * @param bundle The Bundle to scrub. May be null.
     * @return {@code true} if the Bundle was modified, {@code false} if it was left untouched.
     * Modified means removing elements or changing their values.
     */
    @SuppressWarnings("nls")
    public static boolean scrub(final Bundle bundle)
    {
        if (null == bundle) return false;

        try
        {
            bundle.containsKey(null);
        }
        catch (Exception e)
        {
            bundle.clear();
            return true;
        }
        return false;

    }
}
