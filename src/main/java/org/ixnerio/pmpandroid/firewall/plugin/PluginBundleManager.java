/*
 * Builds and checks the plug-in setting bundle, which carries one command string under the message
 * key that FireReceiver reads.
 */
package org.ixnerio.pmpandroid.firewall.plugin;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public final class PluginBundleManager {


    private PluginBundleManager()
    {
        // Throwing here keeps even reflective callers from creating an instance.
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }

    public static final String BUNDLE_EXTRA_STRING_MESSAGE = "org.ixnerio.pmpandroid.firewall.plugin.APPLY_PROFILE"; //$NON-NLS-1$

    public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "org.ixnerio.pmpandroid.firewall.plugin.extra.INT_VERSION_CODE" ; //$NON-NLS-1$



    public static boolean isBundleValid(final Bundle bundle)
    {
        if (null == bundle)
        {
            return false;
        }

        // A key with a non-string or empty value also fails, since getString then yields null or
        // "" and TextUtils.isEmpty treats both as empty.
        if (bundle.containsKey(BUNDLE_EXTRA_STRING_MESSAGE))
        {
            return !TextUtils.isEmpty(bundle.getString(BUNDLE_EXTRA_STRING_MESSAGE));
        }
        return false;
    }

    public static Bundle generateBundle(final Context context, final String message)
    {
        final Bundle result = new Bundle();

        result.putString(BUNDLE_EXTRA_STRING_MESSAGE, message);

        return result;
    }
}
