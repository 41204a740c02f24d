/*
 * Base class for the app's Robolectric tests. Before each test it starts a Backend on port 0 and
 * points ServerAddress at it, clearing the static session fields so a login from an earlier test
 * does not carry over; after each test it stops that backend. The helpers drive the real screens
 * as a user would: open a screen or follow the one a screen started, fill form rows, tap menu
 * entries and dialog buttons. Replies arrive on worker threads, so every helper that needs a reply
 * goes through waitFor, which idles the main looper and polls until a condition holds or ten
 * seconds pass. Alerts are found in Robolectric's list of shown dialogs, newest first.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.network.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the backend stand-in in-process on a free port, points the app at it and offers the steps
 * a user takes: open a screen, log in, wait for a reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestCase.DeviceTabHost.class, AppTestCase.DeviceTabSpec.class})
public abstract class AppTestCase {

	/**
	 * Robolectric's own TabHost shadow runs the change listener on every setCurrentTab, even for
	 * the current tab, and never switches the tabs' content: these let the framework's TabHost run
	 * as on a device.
	 */
	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	// Empty like DeviceTabHost, so it replaces Robolectric's own TabSpec shadow with one that adds
	// no behaviour.
	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}

	// A new one is started for each test; tests use its store to seed or check records and its
	// route to swap a reply.
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets the system pick a free port, so the host is read from the started backend
		// and not fixed in advance.
		backend = new Backend().start(0);
		// ServerAddress fields are static and outlive a test, so HOST is redirected and the
		// session fields reset here every time.
		ServerAddress.HOST = backend.host();
		ServerAddress.sessionId = null;
		ServerAddress.user = null;
		ServerAddress.permission = null;
		ServerAddress.baiduLocation = null;
		// as on a device, a screen missing from the manifest cannot be started
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	// JUnit runs this even when the test fails, so the backend is always stopped before the next
	// test starts its own.
	@After
	public void stopBackend() {
		backend.stop();
	}

	/** The labels of a menu's entries. */
	protected static List<String> menu(ListView menu) {
		List<String> labels = new ArrayList<>();
		// Each entry's view is built from the adapter instead of read from the list's children, so
		// entries not laid out on screen are still read.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			TextView entry = menu.getAdapter().getView(i, null, menu).findViewById(R.id.menu_txt);
			labels.add(entry.getText().toString());
		}
		return labels;
	}

	/** Taps the menu entry with the label. */
	protected static void tap(ListView menu, String label) {
		// indexOf returns the first match, so with duplicate labels the first entry is tapped; -1
		// fails the test.
		int i = menu(menu).indexOf(label);
		if (i < 0) {
			fail("no menu entry " + label);
		}
		// The view may be null: the list's item click listener still gets the position, and the id
		// is passed as the same number.
		menu.performItemClick(null, i, i);
	}

	/** The form row (of SimpleSubmitAdapter) with that label. */
	protected static View row(Activity activity, String label) {
		ArrayList<View> rows = new ArrayList<>();
		// findViewsWithText matches by case-insensitive containment, so it can also return other
		// text views or labels that merely contain this one.
		activity.findViewById(R.id.container).findViewsWithText(rows, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : rows) {
			// Only a label_txt view whose text equals the label exactly counts; its parent is the
			// whole row.
			if (v.getId() == R.id.label_txt && ((TextView) v).getText().toString().equals(label)) {
				return (View) v.getParent();
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Types into the form row with the label, as a user does. */
	protected static void enter(Activity activity, String label, String value) {
		EditText edit = row(activity, label).findViewById(R.id.value_edit);
		// A row shows one of two edit fields; when value_edit is hidden, the text goes to
		// value_layout_edit instead.
		if (edit.getVisibility() != View.VISIBLE) {
			edit = row(activity, label).findViewById(R.id.value_layout_edit);
		}
		edit.setText(value);
	}

	/** Gives the device a position, as its GPS would. */
	protected static void giveFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider's last known location is set; app code that reads it from the
		// LocationManager sees this fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Idles the main looper until the condition holds (replies arrive from a worker thread). */
	protected static void waitFor(BooleanSupplier condition) {
		// Wall-clock time, because the reply comes from a real thread that the looper does not
		// drive.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever the worker posted to the main thread before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The newest alert's message is put in the failure, so a timeout shows what the
				// screen ended on, such as an error alert.
				fail("timed out; last dialog: " + dialogMessage());
			}
			try {
				// The short sleep gives the worker thread time to run between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the screen through create, start, postCreate, resume and visible, so it is
		// fully shown when returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Opens the activity that from started last, with the intent it was given. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// intent can be followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		// Compared by class name, so a screen that started something else fails with the name of
		// what it did start.
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		return open(type, intent);
	}

	/** Logs in on the login screen as a user does, from the splash's "source"; returns the main menu. */
	protected MainActivity login(String userName, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// Class.toString() gives "class " plus the full name, and that string is what is put in
		// the extra.
		intent.putExtra("source", StartActivity.class.toString());
		LoginActivity login = open(LoginActivity.class, intent);
		((EditText) login.findViewById(R.id.username_edit)).setText(userName);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Success finishes the login screen; a refusal shows an alert owned by it. On a refusal,
		// next then fails with "nothing started".
		waitFor(() -> login.isFinishing() || (dialog() != null && dialog().getOwnerActivity() == login));
		return next(login, MainActivity.class);
	}

	protected MainActivity login(String userName) {
		// The password used when a test passes only a user name.
		return login(userName, "123456");
	}

	/** The alert shown last, leaving out the progress dialogs; null when there is none. */
	protected static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// getShownDialogs lists dialogs in the order shown, so walking back from the end finds the
		// newest first.
		for (int i = shown.size() - 1; i >= 0; i--) {
			// ProgressDialog extends AlertDialog, hence the second check.
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	protected static String dialogMessage() {
		AlertDialog alert = dialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** Taps a button of the alert shown last. */
	protected static void press(int which) {
		dialog().getButton(which).performClick();
		// Idling afterwards runs what the button's handler posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert that the step brings up. */
	protected static String alertAfter(Runnable step) {
		AlertDialog before = dialog();
		step.run();
		// Compared by identity: any newer alert counts, even one with the same message as before.
		waitFor(() -> dialog() != before);
		return dialogMessage();
	}

	/** Runs the step and waits for a new alert with the parse error. */
	protected static void parseErrorAfter(Runnable step) {
		AlertDialog before = dialog();
		step.run();
		// Both conditions must hold, so a different new alert keeps the wait going until it times
		// out.
		waitFor(() -> dialog() != before && "数据解析出错".equals(dialogMessage()));
	}

	/** The screen's photo lookup thread is one, however often it pauses and resumes, and none once paused. */
	protected static void assertOneLookupThreadAcrossPauses(ActivityController<?> screen) {
		// The screen's own thread counts as one; the rest come from other screens, so the checks
		// below are made relative to them.
		int others = lookupThreads() - 1;
		for (int i = 0; i < 3; i++) {
			// Three pause and resume rounds, each of which may start another lookup thread.
			screen.pause().resume();
		}
		// After the rounds, exactly one thread above the others is left; the ones from earlier
		// rounds have ended.
		waitFor(() -> lookupThreads() - others == 1);
		screen.pause();
		waitFor(() -> lookupThreads() == others);
	}

	/** The photo lookup threads of the screens still running. */
	private static int lookupThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Counted across the whole JVM by the name "image_path" and by being alive.
			if (thread.getName().equals("image_path") && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
