/*
 * Application subclass whose onCreate runs only the platform's default startup.
 */
package org.ixnerio.pmpandroid;

import android.app.Application;

public class PMPApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}

}
