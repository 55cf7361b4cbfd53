package org.ixnerio.pmpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of running the app, as Android does it: an activity started from an intent,
 * then each activity the app starts, one after another, with the services it starts run, until
 * none is started. Used by the start and by the tests.
 */
public final class AppRunner {

	private static final long SETTLE_MILLIS = 20000;

	/**
	 * The services running in the current application: a started service is created once and
	 * gets each later start as another onStartCommand, as on a device.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static Application runningFor;

	private AppRunner() {
	}

	/**
	 * Launches the app from its launcher activity and follows it to the screen it lands on.
	 */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launcher);
	}

	/**
	 * Starts the activity an intent names and follows the app from there.
	 */
	public static Activity start(Intent intent) {
		return follow(create(intent));
	}

	/**
	 * Runs the work an activity left (background tasks, started services) and opens each
	 * activity the app starts, one after another; returns the last one.
	 */
	public static Activity follow(Activity current) {
		Application app = RuntimeEnvironment.getApplication();
		while (true) {
			settle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				return current;
			}
			current = create(next);
		}
	}

	/**
	 * Waits until the main looper and the background tasks are idle, running each service the
	 * app started in between.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + SETTLE_MILLIS;
		while (System.currentTimeMillis() < end) {
			boolean ranService = runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (!ranService && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(Looper.getMainLooper()).isIdle()
					&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		if (runningFor != app) {
			running.clear();
			runningFor = app;
		}
		boolean ran = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			if (service == null) {
				service = Robolectric.buildService(classOf(intent, Service.class), intent).create();
				running.put(name, service);
			}
			service.withIntent(intent).startCommand(0, running.size());
			ran = true;
		}
		return ran;
	}

	private static Activity create(Intent intent) {
		return Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup().get();
	}

	private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
