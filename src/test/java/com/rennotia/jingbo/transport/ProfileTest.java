/*
 * Robolectric tests that drive the two profile screens as a user would and then check both the
 * screen and the in-memory backend's store. MyInfoActivity builds its form rows from SubmitModel
 * tags, so the helpers find widgets by key rather than by id and wait until the "mobile" row
 * exists before reading anything. A credentials tab uploads, shows, zooms and deletes images. The
 * test fakes the picker and camera results with small JPEGs that are 72 pixels wide, and tells a
 * loaded picture from the 64-wide placeholder by width. UserInfoActivity is reached by intent
 * after login and is given 600 ms of looper time to restore its spinners. Each test seeds the
 * backend's routes or rows before opening a screen, because screens fetch their data as they open.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.ImageHolder;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.network.ServerAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import java.time.Duration;

import javax.imageio.ImageIO;

public class ProfileTest extends AppTestCase {

	/** The widget of the my-info form row with that key. */
	private static View field(Activity a, String key) {
		// Walks every row of the form and every child of each row, and returns the first child
		// tagged with a SubmitModel whose key matches. Returns null when none matches, which
		// openMyInfo uses to tell that the form has not been built yet.
		ViewGroup list = a.findViewById(R.id.my_info_base);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				Object tag = row.getChildAt(j).getTag();
				if (tag instanceof SubmitModel && ((SubmitModel) tag).getKey().equals(key)) {
					return row.getChildAt(j);
				}
			}
		}
		return null;
	}

	private static String value(Activity a, String key) {
		View v = field(a, key);
		// Any widget that is not a Spinner is cast to EditText, so a missing key (null) or another
		// widget type fails here with an exception rather than returning a value.
		return v instanceof Spinner ? ((Spinner) v).getSelectedItem().toString() : ((EditText) v).getText().toString();
	}

	private static void select(Activity a, String key, String item) {
		select((Spinner) field(a, key), item);
	}

	private static void select(Spinner s, String item) {
		// Does not stop at the first match, so with duplicate labels the last matching position
		// wins.
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(item)) {
				s.setSelection(i);
			}
		}
		// Idles the main looper so that selection listeners run before the caller reads the
		// dependent spinners.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main menu's 用户中心 → 我的信息 (each the last entry), once the profile has loaded. */
	private MyInfoActivity openMyInfo(String user) {
		ListView list = login(user).findViewById(R.id.list_view);
		// Clicks the last entry of the main menu, and then the last entry of the user centre, so
		// these helpers break if either menu's order changes.
		list.performItemClick(null, list.getCount() - 1, 0);
		UserCenterActivity centre = next((Activity) list.getContext(), UserCenterActivity.class);
		list = centre.findViewById(R.id.list_view);
		list.performItemClick(null, list.getCount() - 1, 0);
		MyInfoActivity info = next(centre, MyInfoActivity.class);
		// The profile loads asynchronously, so this waits until the form rows have been created
		// from the reply.
		waitFor(() -> field(info, "mobile") != null);
		return info;
	}

	@Test
	public void myInfoShowsTheProfileAndKeepsWhatIsSaved() {
		MyInfoActivity info = openMyInfo("chezhu");
		assertEquals("李车主", value(info, "userRealName"));
		assertEquals("车主", value(info, "memberType"));
		// Province, city and county are separate spinners, joined here so that a single assertion
		// checks the whole address chain.
		assertEquals("山东省/济南市/历下区", value(info, "province") + "/" + value(info, "city") + "/" + value(info, "county"));
		((EditText) field(info, "mobile")).setText("13911112222");
		((EditText) field(info, "bank")).setText("工商银行");
		((EditText) field(info, "account")).setText("6222000011112222");
		// The order matters: each choice repopulates the next spinner, so the city can only be
		// chosen once the province is set, and the county once the city is set.
		select(info, "province", "河北省");
		select(info, "city", "石家庄市");
		select(info, "county", "长安区");
		info.findViewById(R.id.save_btn).performClick();
		// Saving goes through the backend, so the test waits for the success dialog ("modified
		// successfully") before it reads the store.
		waitFor(() -> "修改成功".equals(dialogMessage()));
		JsonObject user = backend.store.find("users", "userName", "chezhu");
		assertEquals("13911112222 河北省 石家庄市 长安区 工商银行", String.join(" ", Store.text(user, "mobile"),
				Store.text(user, "province"), Store.text(user, "city"), Store.text(user, "county"), Store.text(user, "bank")));
		// A fresh screen reloads from the backend, which proves the values were persisted and are
		// not just still on screen.
		MyInfoActivity again = open(MyInfoActivity.class);
		waitFor(() -> field(again, "mobile") != null);
		assertEquals("13911112222", value(again, "mobile"));
		assertEquals("河北省/石家庄市/长安区", value(again, "province") + "/" + value(again, "city") + "/" + value(again, "county"));
		assertEquals("6222000011112222", value(again, "account"));
	}

	@Test
	public void anEmptyRequiredRowIsNotSent() {
		MyInfoActivity info = openMyInfo("huozhu");
		((EditText) field(info, "mobile")).setText("13900000000");
		// The bank row is left empty, so the screen refuses at once with "bank must not be empty",
		// and this assertion needs no wait.
		info.findViewById(R.id.save_btn).performClick();
		assertEquals("开户银行不能为空", dialogMessage());
		// The stored mobile is still the seeded value, which shows that no update request reached
		// the backend.
		assertEquals("13800000002", Store.text(backend.store.find("users", "userName", "huozhu"), "mobile"));
	}

	/** The credentials tab, with the picker or the camera answered by nothing but the test. */
	private static void credentials(MyInfoActivity info) {
		((TabHost) info.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// When Robolectric checks activities, it throws if no app resolves a started intent;
		// turning the check off lets the picker and camera intents be recorded as started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
	}

	/** Taps the image, picks the dialog's button and returns what it started. */
	private static IntentForResult choose(MyInfoActivity info, int image, int button) {
		// The image tap opens a chooser dialog, and `button` selects which of its buttons (file or
		// photo) is pressed.
		info.findViewById(image).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Returns the intent and request code that the shadow recorded, which receiveResult needs
		// in order to deliver a reply to the same request.
		return shadowOf(info).getNextStartedActivityForResult();
	}

	private static File jpeg(File file) throws IOException {
		file.getParentFile().mkdirs();
		// A blank 72×40 RGB image, written as JPEG; its width of 72 is what width() and the waits
		// below look for.
		ImageIO.write(new BufferedImage(72, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** 72 for the pictures the tests make, 64 for the placeholder. */
	private static int width(ImageView image) {
		// Reads the drawable's intrinsic width, so the comparison depends on the drawable that is
		// currently set and not on the view's layout size.
		return image.getDrawable().getIntrinsicWidth();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void credentialImageUploadsShowsZoomsAndIsDeletedOnce() throws Exception {
		MyInfoActivity info = openMyInfo("huozhu");
		credentials(info);
		// For huozhu only the business-licence panel is shown, and the identity-card panels stay
		// hidden.
		assertEquals(View.VISIBLE, info.findViewById(R.id.business_license_panel).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.identity_card_front_panel).getVisibility());
		ImageView image = info.findViewById(R.id.business_license_image);
		IntentForResult pick = choose(info, R.id.business_license_image, R.id.file);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "licence.jpg"));
		// Answers the picker with a file URI to the JPEG just written, as a gallery app would.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The width switches from 64 to 72 only once the picked file has been decoded and set on
		// the view.
		waitFor(() -> width(image) == 72);
		assertEquals("上传图片成功", dialogMessage());
		JsonObject stored = backend.store.table("images").get(0);
		// The stored image row carries huozhu's user id 2 and type 8, the type that this licence
		// slot sends.
		assertEquals("2/8", Store.text(stored, "userId") + "/" + Store.text(stored, "type"));
		info.findViewById(R.id.zoom_in_business_license_image).performClick();
		// assertSame shows that the detail screen displays the very same Drawable instance, not a
		// reloaded copy.
		assertSame(image.getDrawable(), ((ImageView) next(info, ImageDetailActivity.class).findViewById(R.id.imageView)).getDrawable());

		MyInfoActivity again = open(MyInfoActivity.class);
		waitFor(() -> field(again, "mobile") != null);
		credentials(again);
		ImageView shown = again.findViewById(R.id.business_license_image);
		// Just after reopening, the slot shows the 64-wide placeholder; the stored picture then
		// arrives asynchronously and replaces it.
		assertEquals(64, width(shown));
		waitFor(() -> width(shown) == 72);
		again.findViewById(R.id.delete_business_license_image).performClick();
		waitFor(() -> "删除成功".equals(dialogMessage()));
		assertEquals(0, backend.store.table("images").size());
		// A second delete of the same slot shows "image does not exist" straight after the click,
		// with no wait, and the placeholder stays.
		again.findViewById(R.id.delete_business_license_image).performClick();
		assertEquals("图片不存在", dialogMessage());
		assertEquals(64, width(shown));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void firstCameraTapOpensTheCameraAndThePhotoUploads() throws Exception {
		MyInfoActivity info = openMyInfo("chezhu");
		credentials(info);
		// The camera output file does not exist yet, so this covers the first-ever tap, when the
		// photo file still has to be provided.
		assertFalse(new File(info.getExternalFilesDir(null), "photo").exists());
		IntentForResult camera = choose(info, R.id.identity_card_front_image, R.id.photo);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Writes the JPEG at the EXTRA_OUTPUT path that the intent named, standing in for the
		// camera app.
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The data is null because a camera result is read from the output file and not from the
		// returned intent.
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor(() -> width(info.findViewById(R.id.identity_card_front_image)) == 72);
		JsonObject stored = backend.store.table("images").get(0);
		// Uploaded for chezhu (user id 3) with type 1 from the identity-card front slot.
		assertEquals("3/1", Store.text(stored, "userId") + "/" + Store.text(stored, "type"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageServedWithoutARedirectIsShown() throws Exception {
		byte[] picture = java.nio.file.Files.readAllBytes(jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "direct.jpg")).toPath());
		JsonObject record = new JsonObject();
		record.addProperty("userId", "2");
		record.addProperty("type", "8");
		record.addProperty("imgUrl", "img/direct.shtml");
		// Seeds an image row for huozhu's licence slot before the screen opens, so the screen will
		// request it while loading.
		backend.store.insert("images", "imgId", record);
		// The route replies directly with JPEG bytes and an image content type, and the screen
		// must still display them.
		backend.route("img/direct.shtml", r -> {
			Backend.Raw raw = new Backend.Raw();
			raw.contentType = "image/jpeg";
			raw.body = picture;
			return raw;
		});
		MyInfoActivity info = openMyInfo("huozhu");
		credentials(info);
		waitFor(() -> width(info.findViewById(R.id.business_license_image)) == 72);
	}

	@Test
	public void verifiedUsersCredentialsAreLocked() {
		// Setting checkStatus to 2 on the stored user before login makes the credentials screen
		// disable both the image and its delete button.
		backend.store.find("users", "userName", "huozhu").addProperty("checkStatus", 2);
		MyInfoActivity info = openMyInfo("huozhu");
		credentials(info);
		assertFalse(info.findViewById(R.id.business_license_image).isEnabled());
		assertFalse(info.findViewById(R.id.delete_business_license_image).isEnabled());
	}

	@Test
	public void myInfoCountiesFollowTheCityShownAfterAProvinceChange() {
		MyInfoActivity info = openMyInfo("chezhu");
		select(info, "province", "河北省");
		select(info, "city", "石家庄市");
		// Switching back to the first province resets the city to that province's first city, 济南市,
		// even though 石家庄市 was selected before.
		select(info, "province", "山东省");
		assertEquals("济南市", value(info, "city"));
		// 历城区 can only be found if the county list was rebuilt for 济南市 and not for the earlier
		// 石家庄市.
		select(info, "county", "历城区");
		assertEquals("历城区", value(info, "county"));
	}

	/** A finger's touch event at the points given (one or two fingers). */
	private static MotionEvent touch(int action, float... xy) {
		// Takes x,y pairs, one pair per finger; an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow array order, so the second finger always has id 1.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Uses zero times and meta state, precision 1, and no device, edge flags, source or flags;
		// only the action and the pointer positions matter here.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchStartedWithTheFingersCloseTogetherDoesNotBreakTheImage() {
		// ImageDetailActivity shows whatever drawable ImageHolder holds, so it is set before the
		// screen opens.
		ImageHolder.getInstance().setImage(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(72, 40, Bitmap.Config.ARGB_8888)));
		ImageView image = open(ImageDetailActivity.class).findViewById(R.id.imageView);
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index 1 is packed into the action bits, and the two fingers start only 5
		// pixels apart.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 105, 100));
		// The fingers end 150 pixels apart, a thirtyfold spread measured from that tiny starting
		// distance.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 200, 100));
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		// The x scale of the image matrix must stay exactly 1 (with zero tolerance), so this
		// start-up pinch must not rescale the image.
		assertEquals(1f, m[0], 0f);
	}

	/** The older profile screen, opened by intent after login, once its address spinners are restored. */
	private UserInfoActivity openUserInfo(String user) {
		login(user);
		UserInfoActivity info = open(UserInfoActivity.class);
		// Idles 600 ms of main-looper time so that delayed tasks posted by the screen run before
		// the test reads the spinners.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return info;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String selected(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItem().toString();
	}

	@Test
	public void userInfoShowsAndSavesTheProfile() {
		UserInfoActivity info = openUserInfo("chezhu");
		// Joins the phone and address fields, which are filled from chezhu's seeded profile, into
		// a single string for one check.
		assertEquals("13800000003 泉城路5号", text(info, R.id.phone_edit) + " " + text(info, R.id.addr_edit));
		assertEquals("山东省/济南市/历下区", selected(info, R.id.province_btn) + "/" + selected(info, R.id.city_btn) + "/" + selected(info, R.id.district_btn));
		type(info, R.id.phone_edit, "13922223333");
		type(info, R.id.addr_edit, "中华路3号");
		type(info, R.id.bankname_edit, "建设银行");
		type(info, R.id.accountname_edit, "6217000022223333");
		select((Spinner) info.findViewById(R.id.province_btn), "河北省");
		select((Spinner) info.findViewById(R.id.city_btn), "石家庄市");
		select((Spinner) info.findViewById(R.id.district_btn), "长安区");
		info.findViewById(R.id.update_user_btn).performClick();
		waitFor(() -> "修改成功".equals(dialogMessage()));
		// Pressing OK on the success dialog finishes the screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, info.isFinishing());
		JsonObject user = backend.store.find("users", "userName", "chezhu");
		assertEquals("13922223333 中华路3号 河北省 石家庄市 长安区 建设银行 6217000022223333", String.join(" ", Store.text(user, "mobile"),
				Store.text(user, "userAddr"), Store.text(user, "province"), Store.text(user, "city"), Store.text(user, "county"),
				Store.text(user, "bank"), Store.text(user, "account")));
		// Besides the store, the in-memory logged-in user on ServerAddress also takes the new
		// address.
		assertEquals("中华路3号", ServerAddress.user.addr);
	}

	@Test
	public void userInfoOpensWithNoUserAndCountiesFollowTheCityShown() {
		UserInfoActivity none = open(UserInfoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// With no login, the province spinner shows its placeholder entry "省份".
		assertEquals("省份", selected(none, R.id.province_btn));
		UserInfoActivity info = openUserInfo("chezhu");
		select((Spinner) info.findViewById(R.id.province_btn), "河北省");
		// A province change moves the city to that province's first city, and the county list must
		// follow the city shown.
		assertEquals("石家庄市", selected(info, R.id.city_btn));
		select((Spinner) info.findViewById(R.id.district_btn), "长安区");
		assertEquals("长安区", selected(info, R.id.district_btn));
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneFails() {
		UserInfoActivity info = openUserInfo("chezhu");
		// The password panel is opened by this switch button.
		info.findViewById(R.id.switch_btn_1).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.password_panel).getVisibility());
		type(info, R.id.old_psw_edit, "123456");
		type(info, R.id.new_psw_edit, "654321");
		type(info, R.id.confirm_edit, "654321");
		info.findViewById(R.id.change_btn).performClick();
		waitFor(() -> "密码修改成功".equals(dialogMessage()));
		// The new password must work through the login helper, and the old one must then be
		// refused on a fresh login screen.
		login("chezhu", "654321");
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.username_edit, "chezhu");
		type(login, R.id.password_edit, "123456");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> "用户名或密码不正确".equals(dialogMessage()));
	}

	@Test
	public void passwordChangeNeedsAllThreeMatchingAndTheRightOldOne() {
		UserInfoActivity info = openUserInfo("huozhu");
		type(info, R.id.old_psw_edit, "123456");
		type(info, R.id.new_psw_edit, "654321");
		// The checks run in order: first all three fields filled, then new and confirm matching,
		// and only then the old password against the backend.
		info.findViewById(R.id.change_btn).performClick();
		// The confirm field is still empty, so the completeness message comes first and no request
		// is sent.
		assertEquals("请将原密码、新密码、确认密码各项填写完整！", dialogMessage());
		type(info, R.id.confirm_edit, "654320");
		info.findViewById(R.id.change_btn).performClick();
		assertEquals("请确保两次输入的密码一致", dialogMessage());
		type(info, R.id.old_psw_edit, "111111");
		type(info, R.id.confirm_edit, "654321");
		info.findViewById(R.id.change_btn).performClick();
		// Only the wrong old password reaches the backend, so only this refusal needs a wait.
		waitFor(() -> "原密码不正确".equals(dialogMessage()));
		// The stored password is unchanged after all three refusals.
		assertEquals("123456", Store.text(backend.store.find("users", "userName", "huozhu"), "password"));
	}

	@Test
	public void emptyRepliesToProfileRequestsShowTheParseError() {
		// Empty replies for updateuser and changepwd make each of these requests fail to parse.
		backend.route("user/updateuser.shtml", r -> "");
		backend.route("user/changepwd.shtml", r -> "");
		MyInfoActivity info = openMyInfo("chezhu");
		((EditText) field(info, "bank")).setText("工商银行");
		((EditText) field(info, "account")).setText("6222000011112222");
		parseErrorAfter(info.findViewById(R.id.save_btn)::performClick);
		UserInfoActivity old = openUserInfo("chezhu");
		parseErrorAfter(old.findViewById(R.id.update_user_btn)::performClick);
		type(old, R.id.old_psw_edit, "123456");
		type(old, R.id.new_psw_edit, "654321");
		type(old, R.id.confirm_edit, "654321");
		parseErrorAfter(old.findViewById(R.id.change_btn)::performClick);
		// The profile fetch is made to reply empty only now, after the earlier screens have
		// loaded, so that opening MyInfoActivity shows the parse error.
		backend.route("user/uinfo.shtml", r -> "");
		parseErrorAfter(() -> open(MyInfoActivity.class));
	}

	@Test
	public void shortcutsOpenMyGoodsOrMyCarSourcesAsTheKeysAllow() {
		UserInfoActivity info = openUserInfo("huozhu");
		// Which shortcut is shown depends on the user: huozhu gets only the goods shortcut and
		// chezhu only the car one.
		assertEquals(View.GONE, info.findViewById(R.id.go2car_btn).getVisibility());
		info.findViewById(R.id.go2goods_btn).performClick();
		assertEquals("我的货源", next(info, GoodsListActivity.class).getTitle());
		info = openUserInfo("chezhu");
		assertEquals(View.GONE, info.findViewById(R.id.go2goods_btn).getVisibility());
		info.findViewById(R.id.go2car_btn).performClick();
		assertEquals("我的车源", next(info, CarListActivity.class).getTitle());
	}
}
