package org.ixnerio.pmpandroid;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.XposedExample;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.ixnerio.backend.standin.BackendStandIn;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (`mvn -B -q test-compile exec:exec@start`): the app runs the way Android runs it,
 * under Robolectric, its host. The backend stand-in and the Xposed module (and with it the AppOps
 * bridge) come up first; then the launcher activity and each activity the app starts, with the
 * services it starts. It prints the visible text of the screen it lands on and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Throwable {
		BackendStandIn.start(Paths.get("stubs/backend/data"),
				Paths.get(System.getProperty("javax.net.ssl.trustStore")).getParent());
		Application app = RuntimeEnvironment.getApplication();
		XposedExample xposed = XposedExample.load(XposedExample.XPOSED_INIT);
		xposed.loadPackage(app.getPackageName());
		xposed.constructed(app.getSystemService(AppOpsManager.class));

		Activity screen = AppRunner.launch();

		System.out.println("Screen: " + screen.getClass().getName());
		printText(screen.getWindow().getDecorView());
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		String png = System.getProperty("start.screen", "target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + png);
		BackendStandIn.stop();
	}

	private static void printText(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0
				&& view.getGlobalVisibleRect(new Rect())) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
