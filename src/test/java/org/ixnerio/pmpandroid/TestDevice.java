package org.ixnerio.pmpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.XposedExample;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.ixnerio.appops.AppopsManagerRemoteStub;
import org.ixnerio.pmpandroid.services.PMPService;
import org.ixnerio.pmpandroid.ui.fragments.PackageCardsFragment;
import org.robolectric.RuntimeEnvironment;

/**
 * The device the tests run the app on: apps installed as the package manager knows them, their
 * AppOps entries, and the Xposed module brought up as the framework does it.
 */
public final class TestDevice {

	private TestDevice() {
	}

	/**
	 * Installs an app with a uid and a label; system apps get FLAG_SYSTEM.
	 */
	public static void install(String packageName, int uid, String label, boolean system) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
	}

	/**
	 * Gives an installed app an entry for the op in the system's AppOps.
	 */
	public static void setAppOp(String packageName, int uid, int op, int mode) {
		appOps().setMode(op, uid, packageName, mode);
	}

	public static AppOpsManager appOps() {
		return RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
	}

	/**
	 * What the framework does in the process that builds the system's AppOpsManager: the module is
	 * loaded, the package is handed to it, and the AppOpsManager's constructor hook starts the
	 * AppOps bridge; returns once the bridge answers.
	 */
	public static XposedExample bringUpModule() throws Throwable {
		XposedExample xposed = XposedExample.load(XposedExample.XPOSED_INIT);
		xposed.loadPackage(RuntimeEnvironment.getApplication().getPackageName());
		xposed.constructed(appOps());
		long end = System.currentTimeMillis() + 10000;
		while (new AppopsManagerRemoteStub().getAllPackages() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return xposed;
	}

	/**
	 * The card list of one of the main screen's tabs (0 My Apps, 1 System Apps, 2 Libraries).
	 */
	public static RecyclerView tab(MainActivity main, int tab) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment.getArguments().getInt(PackageCardsFragment.TAB_NUM) == tab) {
				return fragment.getView().findViewById(R.id.app_recycler_view);
			}
		}
		throw new AssertionError("no tab " + tab);
	}

	/**
	 * The names on a card list's cards, top first.
	 */
	public static List<String> cardTitles(RecyclerView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
		}
		return titles;
	}

	/**
	 * Taps the view of a screen that shows the text (a button, a row), as the user does.
	 */
	public static void click(Activity screen, String text) {
		View view = withText(screen.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("nothing shows " + text);
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Ends the PMPService an earlier test of this JVM left running, as the end of that test's
	 * process would: its server socket is closed and its listening thread ends, so the decision
	 * port is free for the service the next test starts.
	 */
	public static void stopLeftoverDecisionService() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals(PMPService.class.getName() + "$1")) {
				Field outer = thread.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				Object service = outer.get(thread);
				Field sock = service.getClass().getDeclaredField("sock");
				sock.setAccessible(true);
				((ServerSocket) sock.get(service)).close();
				thread.join(5000);
			}
		}
	}

	/**
	 * Runs a shell line with the PATH and environment the app's root shell has, as the device's
	 * own shell would; returns what it printed.
	 */
	public static String shell(String line) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		p.waitFor();
		return out.toString("UTF-8");
	}
}
