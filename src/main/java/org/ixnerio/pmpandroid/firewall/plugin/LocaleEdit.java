package org.ixnerio.pmpandroid.firewall.plugin;

import android.support.v7.app.AppCompatActivity;

public class LocaleEdit extends AppCompatActivity {
}
