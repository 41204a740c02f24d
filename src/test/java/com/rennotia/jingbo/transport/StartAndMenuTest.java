/*
 * Tests the start screen's version check and update download, login and its remembered
 * credentials, and the menus each role sees. The version row in the backend store decides whether
 * the splash goes straight on to login after its delay or offers an update, which is downloaded
 * and handed to an install intent. Logins seed the shared ServerAddress session and user, and the
 * main screen then reports the device token and the first location fix to the backend. Looper
 * idling drives the splash delay, and waits cover the asynchronous backend replies.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.network.ServerAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StartAndMenuTest extends AppTestCase {

	@Test
	public void splashChecksTheVersionThenOpensLogin() {
		StartActivity start = open(StartActivity.class);
		// The version check replies asynchronously, and a toast saying the app is current appears
		// when there is nothing newer.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前应用是最新版本", ShadowToast.getTextOfLatestToast());
		// Only after 3.5 seconds of looper time has the splash started the login screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		next(start, LoginActivity.class);
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() {
		// Raising the stored version to 2 makes the check offer an update, and the version name
		// fills the dialog text.
		backend.store.table("version").get(0).addProperty("versionCode", 2);
		backend.store.table("version").get(0).addProperty("versionName", "1.1");
		StartActivity start = open(StartActivity.class);
		waitFor(() -> dialog() != null);
		assertEquals("发现新版本，版本号：1.1，是否立即更新", dialogMessage());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // no package installer here
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		Intent install = shadowOf(start).getNextStartedActivity();
		// The downloaded package is started with the Android package archive MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file handed to the installer has the full 204800 bytes that the backend serves.
		assertEquals(204800, new java.io.File(install.getData().getPath()).length());
	}

	@Test
	public void declinedUpdateGoesOnToLogin() {
		backend.store.table("version").get(0).addProperty("versionCode", 2);
		StartActivity start = open(StartActivity.class);
		waitFor(() -> dialog() != null);
		// Declining the update still leads to login after the same splash delay.
		press(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		next(start, LoginActivity.class);
	}

	@Test
	public void shipperAndTruckerSeeTheirOwnMenus() {
		MainActivity main = login("huozhu");
		assertEquals(List.of("货源信息", "车源信息", "发布货源", "用户中心"), menu(main.findViewById(R.id.list_view)));
		// Login fills ServerAddress with the user's real name and a non-empty session id.
		assertEquals("张货主", ServerAddress.user.realname);
		assertTrue(ServerAddress.sessionId.length() > 0);
		main = login("chezhu");
		// The trucker's third menu entry publishes car sources instead of goods.
		assertEquals(List.of("货源信息", "车源信息", "发布车源", "用户中心"), menu(main.findViewById(R.id.list_view)));
	}

	@Test
	public void wrongOrEmptyLoginIsRefused() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.login_btn).performClick();
		// Empty fields are refused at once, with no request.
		assertEquals("用户名或密码不能为空", dialogMessage());
		((EditText) login.findViewById(R.id.username_edit)).setText("huozhu");
		((EditText) login.findViewById(R.id.password_edit)).setText("wrong");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> "用户名或密码不正确".equals(dialogMessage()));
		// A wrong password keeps the login screen open.
		assertFalse(login.isFinishing());
	}

	@Test
	public void rememberedPasswordFillsTheNextLogin() {
		LoginActivity first = open(LoginActivity.class);
		((CheckBox) first.findViewById(R.id.mStorePswdCheckBox)).setChecked(true);
		// The remember box is ticked before logging in, so the credentials are stored.
		login("huozhu");
		LoginActivity again = open(LoginActivity.class);
		assertEquals("huozhu", text(again, R.id.username_edit));
		assertEquals("123456", text(again, R.id.password_edit));
		((CheckBox) again.findViewById(R.id.mStorePswdCheckBox)).setChecked(false);
		// After the box is unticked, a fresh login screen no longer shows the saved username.
		assertEquals("", text(open(LoginActivity.class), R.id.username_edit));
	}

	@Test
	public void passwordIsNotKeptWhenRememberIsUnchecked() {
		login("huozhu");
		// Without remembering, the password key in the "Transport" preferences is empty.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Transport", Context.MODE_PRIVATE)
				.getString(LoginActivity.LOGIN_PASSWORD, ""));
	}

	@Test
	public void anEmptyLoginReplyShowsTheParseError() {
		backend.route("applogin.shtml", r -> "");
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.username_edit)).setText("huozhu");
		((EditText) login.findViewById(R.id.password_edit)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// An empty login reply shows the parse error and leaves the screen open.
		waitFor(() -> "数据解析错误".equals(dialogMessage()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void skippingLoginShowsGoodsAndCarSourcesOnly() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.go_through).performClick();
		MainActivity main = next(login, MainActivity.class);
		// Skipping login gives only the two browsing entries.
		assertEquals(List.of("货源信息", "车源信息"), menu(main.findViewById(R.id.list_view)));
	}

	@Test
	public void menuEntryOpensItsScreenAndBackAsksBeforeLeaving() {
		MainActivity main = login("huozhu");
		ListView list = main.findViewById(R.id.list_view);
		// Position 3 is the fourth entry, 用户中心, which must start UserCenterActivity.
		list.performItemClick(null, 3, 3);
		assertEquals(UserCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("您确定要退出吗？", dialogMessage());
		// Back asks for confirmation first, and OK finishes the main screen.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void mainScreenRegistersTheDeviceToken() {
		login("huozhu");
		waitFor(() -> !backend.store.table("devices").isEmpty());
		JsonObject device = backend.store.table("devices").get(0);
		// The device row is saved under huozhu's user id 2, with the system set to "android".
		assertEquals("2", Store.text(device, "userId"));
		assertEquals("android", Store.text(device, "system"));
		assertFalse(Store.text(device, "device").isEmpty());
	}

	@Test
	public void firstFixIsReportedAsTheUsersTrack() {
		// The fix is given as latitude 39.9 and longitude 116.4 before login.
		giveFix(39.9, 116.4);
		login("chezhu");
		waitFor(() -> !backend.store.table("tracks").isEmpty());
		JsonObject point = backend.store.table("tracks").get(0);
		assertEquals("3", Store.text(point, "userId"));
		// The longitude is stored as coordx and the latitude as coordy, so the two values swap
		// places relative to giveFix.
		assertEquals("116.4", Store.text(point, "coordx"));
		assertEquals("39.9", Store.text(point, "coordy"));
	}

	@Test
	public void userCentreShowsGrantedEntries() {
		login("huozhu");
		UserCenterActivity centre = open(UserCenterActivity.class);
		ListView list = centre.findViewById(R.id.list_view);
		assertEquals(List.of("我的订单", "我的货源", "我的账户", "我的信息"), menu(list));
	}

	@Test
	public void settingsShowTheCustomerServiceRow() {
		SettingActivity settings = open(SettingActivity.class);
		ListView list = settings.findViewById(R.id.listview);
		// Builds the adapter's first row directly, to read the service number it shows.
		TextView value = list.getAdapter().getView(0, null, list).findViewById(R.id.value_txt);
		assertEquals("400-000-0000", value.getText().toString());
	}
}
