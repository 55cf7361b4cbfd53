package org.ixnerio.pmpandroid.firewall.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.ixnerio.pmpandroid.R;

/**
 * The Locale/Tasker plug-in's setting screen: the user picks "apply rules" (command "0") or
 * "disable firewall" ("1"); the host app gets the setting's bundle and a blurb describing it,
 * and later hands the bundle to FireReceiver.
 */
public class LocaleEdit extends AppCompatActivity {

    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"; //$NON-NLS-1$
    private static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"; //$NON-NLS-1$

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locale_edit);
    }

    public void onApplyRules(View view) {
        finishWith("0", getString(R.string.plugin_apply_rules));
    }

    public void onDisableFirewall(View view) {
        finishWith("1", getString(R.string.plugin_disable_firewall));
    }

    private void finishWith(String command, String blurb) {
        Intent result = new Intent();
        result.putExtra(EXTRA_BUNDLE, PluginBundleManager.generateBundle(getApplicationContext(), command));
        result.putExtra(EXTRA_BLURB, blurb);
        setResult(RESULT_OK, result);
        finish();
    }
}
