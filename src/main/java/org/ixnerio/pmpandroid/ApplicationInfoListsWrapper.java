/*
 * Holds the protected and system ApplicationInfo lists that MainActivity's background package scan
 * fills, along with the owning activity; both lists start empty.
 */
package org.ixnerio.pmpandroid;

import android.content.pm.ApplicationInfo;

import com.google.common.collect.Lists;

import java.util.ArrayList;

class ApplicationInfoListsWrapper
{
    ArrayList<ApplicationInfo> protectedAppsPackages;
    ArrayList<ApplicationInfo> systemAppsPackages;
    final MainActivity activity;
    ApplicationInfoListsWrapper(MainActivity activity)
    {
        this.activity = activity;
        this.protectedAppsPackages = Lists.newArrayList();
        this.systemAppsPackages = Lists.newArrayList();
    }
}
