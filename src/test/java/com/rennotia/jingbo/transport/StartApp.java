/*
 * Runs the app end to end inside Robolectric. It starts a Backend on a local port, points
 * ServerAddress.HOST at it, and builds the launcher activity from the package manager's launch
 * intent. The main looper is then advanced until the splash starts its next screen, and that
 * screen is built and captured. With a user property set, the login fields are filled and the
 * screen started after the click is captured too. show builds each activity from its intent, draws
 * its decor view to a bitmap and writes it as a numbered file, so the file names keep the order
 * the screens appeared in.
 */
package com.rennotia.jingbo.transport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.network.ServerAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (not a test; README: "Start"): runs the backend stand-in on 127.0.0.1, points
 * ServerAddress.HOST at it, launches the manifest's launcher activity, lets the splash's delay run
 * so the login screen shows and, given -Duser and -Dpassword, logs in. Each screen shown is saved
 * as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppTestCase.DeviceTabHost.class, AppTestCase.DeviceTabSpec.class})
public class StartApp {

	// Counts captured screens; show increments it before use, so the first file is numbered 1.
	private int shown = 0;

	@Test
	public void start() throws Exception {
		Backend backend = new Backend().start(Integer.getInteger("port", 0));
		// Set before the launcher activity is built below.
		ServerAddress.HOST = backend.host();
		System.out.println("backend stand-in on " + backend.host());
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Activity splash = show(launch);
		long end = System.currentTimeMillis() + 10000;
		Intent next;
		// Polls for at most 10 s of wall time. Each pass advances the main looper's clock by 500
		// ms, so a delay the splash has posted can elapse without waiting for it in real time.
		while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		Activity login = show(next);
		String user = System.getProperty("user");
		if (user != null) {
			((EditText) login.findViewById(R.id.username_edit)).setText(user);
			((EditText) login.findViewById(R.id.password_edit)).setText(System.getProperty("password", "123456"));
			login.findViewById(R.id.login_btn).performClick();
			end = System.currentTimeMillis() + 10000;
			// idle() runs only what is already queued and does not advance the clock; the sleep
			// gives work off the main thread time to post its result.
			while ((next = shadowOf(login).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			show(next);
		}
		// Stopped only after the last screen has been captured.
		backend.stop();
	}

	/** Opens the screen the intent names and saves it as target/screens/N-Name.png. */
	private Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The decor view has its size after setup and idle; ARGB_8888 keeps full colour for the
		// PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// For example, the third screen shown, of class X, is written to target/screens/3-X.png.
		File out = new File(dir, (++shown) + "-" + type.getSimpleName() + ".png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("screen shown: " + activity.getTitle() + " -> " + out.getPath());
		return activity;
	}
}
