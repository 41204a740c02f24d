/*
 * Robolectric tests of the audit screens, reached by logging in as the "pingtai" account: the
 * waiting-user and waiting-vehicle lists with their paging footer and search, the detail screens
 * that approve a record, and vehicle photo upload, zoom and delete. Each test drives the screens
 * through AppTestCase and checks both what the screen shows and what the backend store holds
 * afterwards. Error cases swap a backend route or skip the login and check the alert the screen
 * shows.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.TruckInfo;
import com.rennotia.jingbo.transport.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class AuditTest extends AppTestCase {

	/** The list screen the main menu entry opens, once its first page has come. */
	private <T extends Activity> T fromMenu(int entry, Class<T> type) {
		// Logs in anew on every call, so each caller gets its own main menu; entry is a menu
		// position, not a label.
		MainActivity main = login("pingtai");
		ListView menu = main.findViewById(R.id.list_view);
		menu.performItemClick(null, entry, entry);
		T list = next(main, type);
		// A count above zero means the first page's reply has been shown.
		waitFor(() -> rows(list) > 0);
		return list;
	}

	private static ListView listView(Activity a) {
		return a.findViewById(R.id.listView);
	}

	/** Rows shown, the load-more footer left out. */
	private static int rows(Activity a) {
		// This relies on the footer always being the adapter's last item, even while hidden;
		// footer() uses the same position.
		return listView(a).getAdapter().getCount() - 1;
	}

	private static String cell(Activity a, int row, int id) {
		ListView list = listView(a);
		// The row view is built from the adapter, so rows beyond the visible area can be read too.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static void search(Activity a, int condition, String term) {
		((Spinner) a.findViewById(R.id.search_condition)).setSelection(condition);
		// Idling runs the spinner's selection handling before the term is typed and the search
		// started, so the search uses the new condition.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.search_text)).setText(term);
		a.findViewById(R.id.search_button).performClick();
	}

	private static View footer(Activity a) {
		ListView list = listView(a);
		// The footer sits at position rows(a), right after the last data row.
		return list.getAdapter().getView(rows(a), null, list);
	}

	@Test
	public void waitingUsersPageBySearchAndOpen() {
		UserVerificationListActivity list = fromMenu(2, UserVerificationListActivity.class);
		// The first page holds ten rows; the footer loads the next page, which adds one more,
		// after which the footer is GONE.
		assertEquals(10, rows(list));
		assertEquals("zhaoyun", cell(list, 0, R.id.user_name));
		assertEquals("车主", cell(list, 0, R.id.member_type));
		footer(list).performClick();
		waitFor(() -> rows(list) == 11);
		assertEquals(View.GONE, footer(list).getVisibility());

		// Spinner position 2 with this term leaves a single row.
		search(list, 2, "张");
		waitFor(() -> rows(list) == 1);
		assertEquals("张伟", cell(list, 0, R.id.user_name));
		assertEquals("13900000804", cell(list, 0, R.id.phone_number));
		// The image record for user 804 with type 1 is stored before the row is opened, so the
		// detail's image lookup finds it for the front ID image only.
		JsonObject photo = new JsonObject(); // the ID card the user uploaded
		photo.addProperty("imgId", "1");
		photo.addProperty("imgUrl", "img/show.shtml?imgid=1");
		photo.addProperty("userId", "804");
		photo.addProperty("type", "1");
		photo.addProperty("file", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		backend.store.table("images").add(photo);
		listView(list).performItemClick(null, 0, 0);
		UserVerificationDetailActivity detail = next(list, UserVerificationDetailActivity.class);
		assertEquals("车主", text(detail, R.id.user_role));
		// For this role the ID card panel shows and the business licence panel is hidden.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.identity_card_front_panel).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.business_license_panel).getVisibility());
		ImageView front = detail.findViewById(R.id.identity_card_front_image);
		// The image comes from a worker thread, hence the wait; the back image has no record and
		// stays empty.
		waitFor(() -> front.getDrawable() != null);
		assertNull(((ImageView) detail.findViewById(R.id.identity_card_back_image)).getDrawable());
	}

	@Test
	public void approvedUserLeavesTheWaitingList() {
		UserVerificationListActivity list = fromMenu(2, UserVerificationListActivity.class);
		// Opens row 1; the list is reloaded afterwards to check that this user is gone.
		listView(list).performItemClick(null, 1, 1);
		UserVerificationDetailActivity detail = next(list, UserVerificationDetailActivity.class);
		assertEquals("货主", text(detail, R.id.user_role));
		detail.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "审核通过".equals(dialogMessage()));
		// The store keeps checkStatus as text, and approval sets it to "0".
		assertEquals("0", Store.text(backend.store.find("users", "userName", "liuxing"), "checkStatus"));
		// A newly opened list queries the backend again; with the approved user gone, row 1 holds
		// the user that came after it.
		UserVerificationListActivity again = open(UserVerificationListActivity.class);
		waitFor(() -> rows(again) > 0);
		assertEquals("hengtong", cell(again, 1, R.id.user_name));
	}

	@Test
	public void waitingVehicleIsFoundOpenedAndApproved() {
		CarVerificationListActivity list = fromMenu(3, CarVerificationListActivity.class);
		// Two vehicles wait; searching by the plate prefix leaves one.
		assertEquals(2, rows(list));
		search(list, 0, "津B");
		waitFor(() -> rows(list) == 1);
		assertEquals("顺达物流有限公司", cell(list, 0, R.id.user_name));
		listView(list).performItemClick(null, 0, 0);
		CarVerificationDetailActivity detail = next(list, CarVerificationDetailActivity.class);
		assertEquals("津B22222", ((TextView) field(detail, "车牌号：", R.id.value_edit)).getText().toString());
		Spinner company = (Spinner) field(detail, "挂靠公司名称：", R.id.value_select);
		// The company spinner is filled by its own request: a count above 1 means the entries have
		// arrived, and the vehicle's company is then the selection.
		waitFor(() -> company.getCount() > 1);
		assertEquals("顺达物流有限公司", company.getSelectedItem().toString());
		detail.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "审核通过".equals(dialogMessage()));

		// Logging in as the owner replaces the session, so MyTrucksActivity lists that user's
		// vehicles.
		login("wuliu");
		ListView mine = open(MyTrucksActivity.class).findViewById(R.id.list_view);
		// The list has one item beyond the vehicles, so the wait needs more than 1 and the loop
		// stops one short.
		waitFor(() -> mine.getCount() > 1);
		Map<String, String> status = new HashMap<>();
		for (int i = 0; i < mine.getCount() - 1; i++) {
			TruckInfo car = (TruckInfo) mine.getAdapter().getItem(i);
			status.put(car.carPlate, car.getCheckStatus());
		}
		assertEquals("已审核", status.get("津B22222"));
		// Approval stores carCheck as "1", which the owner sees as the audited label.
		assertEquals("1", Store.text(backend.store.find("cars", "carID", "702"), "carCheck"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void vehiclePhotosAreReplacedZoomedAndDeleted() throws Exception {
		CarVerificationListActivity list = fromMenu(3, CarVerificationListActivity.class);
		listView(list).performItemClick(null, 0, 0);
		CarVerificationDetailActivity detail = next(list, CarVerificationDetailActivity.class);
		detail.findViewById(R.id.delete_car_photo).performClick();
		// With no car photo yet, delete only brings up the not-found alert.
		assertEquals("图片不存在", dialogMessage());

		// Undoes the manifest check set in startBackend, since the pick and capture intents are
		// handled outside the app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // as with a gallery and a camera app
		ImageView carPhoto = detail.findViewById(R.id.car_photo_image);
		carPhoto.performClick();
		// Tapping the photo shows a chooser alert; its file entry starts an ACTION_PICK intent.
		dialog().findViewById(R.id.file).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 72-pixel square makes this picture recognisable by its width once shown in the view.
		File chosen = picture(new File(detail.getCacheDir(), "a.png"), 72);
		// The chosen file's URI comes back as the pick result.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		waitFor(() -> width(carPhoto) == 72);
		JsonObject image = backend.store.find("images", "type", "6");
		// The upload is stored as a type-6 image carrying user id 3 and the vehicle's plate.
		assertEquals("3 鲁A67890", Store.text(image, "userId") + " " + Store.text(image, "plate"));
		detail.findViewById(R.id.zoom_in_car_photo).performClick();
		ImageDetailActivity zoom = next(detail, ImageDetailActivity.class);
		// The zoom screen shows the very same Drawable object.
		assertSame(carPhoto.getDrawable(), ((ImageView) zoom.findViewById(R.id.imageView)).getDrawable());

		ImageView travel = detail.findViewById(R.id.travel_photo_image);
		travel.performClick(); // no photo folder yet, as on a new install
		dialog().findViewById(R.id.photo).performClick();
		Intent camera = shadowOf(detail).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent carries the output URI; the test writes a 90-pixel picture there
		// itself, and the result comes back with no data intent.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 90);
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> width(travel) == 90);
		// The travel photo is stored as a type-4 image with the plate.
		assertEquals("鲁A67890", Store.text(backend.store.find("images", "type", "4"), "plate"));

		// Now that the car photo exists, delete succeeds, its type-6 record is removed and the
		// view no longer shows the 72-pixel picture.
		detail.findViewById(R.id.delete_car_photo).performClick();
		waitFor(() -> "删除成功".equals(dialogMessage()));
		assertNull(backend.store.find("images", "type", "6"));
		assertTrue(width(carPhoto) != 72);
	}

	/** A square picture of the given side, saved as a PNG. */
	private static File picture(File file, int side) throws Exception {
		// Creates missing folders, so the camera's output path can be written even where its
		// folder does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank ARGB_8888 bitmap saved as PNG; the quality 100 does not matter for PNG,
			// which is lossless.
			Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static int width(ImageView view) {
		Drawable d = view.getDrawable();
		// -1 when the view shows nothing or a drawable without a bitmap, so a width check fails
		// rather than throws.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** The value widget of the form row with the label. */
	private static View field(Activity form, String label, int widget) {
		// Here the rows are real children of list_view, so only rows laid out on screen are
		// searched; labels must match exactly, including the full-width colon.
		ViewGroup rows = form.findViewById(R.id.list_view);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text(rows.getChildAt(i), R.id.label_txt).equals(label)) {
				return rows.getChildAt(i).findViewById(widget);
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void approvalWithoutASessionShowsTheServersError() {
		// Opened straight with a user extra and no login, so sessionId stays null as startBackend
		// left it.
		UserInfo user = new UserInfo();
		user.id = "801";
		user.memberType = 2;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserVerificationDetailActivity.class);
		UserVerificationDetailActivity detail = open(UserVerificationDetailActivity.class, intent.putExtra("user", user));
		detail.findViewById(R.id.save_btn).performClick();
		waitFor(() -> dialog() != null);
		// The server's error text is shown, and the user's checkStatus stays "1".
		assertEquals("未登录", dialogMessage());
		assertEquals("1", Store.text(backend.store.find("users", "id", "801"), "checkStatus"));
	}

	@Test
	public void searchWithoutATermIsRefused() {
		UserVerificationListActivity list = fromMenu(2, UserVerificationListActivity.class);
		// A blank term is refused at once, with no wait, and the ten rows stay as they were.
		search(list, 1, " ");
		assertEquals("请输入查询条件", dialogMessage());
		assertEquals(10, rows(list));
	}

	@Test
	public void filteredSearchPagesOnWithTheFooter() {
		UserVerificationListActivity users = fromMenu(2, UserVerificationListActivity.class);
		// Position 1 with "139" matches more than a page: the footer stays visible at ten rows,
		// and the next page brings the eleventh and hides it.
		search(users, 1, "139");
		waitFor(() -> rows(users) == 10);
		assertEquals(View.VISIBLE, footer(users).getVisibility());
		footer(users).performClick();
		waitFor(() -> rows(users) == 11);
		assertEquals("zhaoyun", cell(users, 0, R.id.user_name));
		assertEquals("zhengli", cell(users, 10, R.id.user_name));
		assertEquals(View.GONE, footer(users).getVisibility());
	}

	@Test
	public void approvalWithAnEmptyReplyShowsAParseError() {
		UserVerificationListActivity list = fromMenu(2, UserVerificationListActivity.class);
		listView(list).performItemClick(null, 1, 1);
		UserVerificationDetailActivity detail = next(list, UserVerificationDetailActivity.class);
		// Swapped only after the detail has opened, so only the approval request gets the empty
		// body.
		backend.route("member/appmemcheck.shtml", r -> "");
		detail.findViewById(R.id.save_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("数据解析出错", dialogMessage());
	}

	@Test
	public void vehicleAuditLeavesOneLookupThreadAfterPausesAndResumes() {
		login("pingtai");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarVerificationDetailActivity.class);
		// The car extra is made by Gson from the stored record of car 704.
		intent.putExtra("car", new Gson().fromJson(backend.store.find("cars", "carID", "704"), TruckInfo.class));
		// The controller is kept, not just the activity, so the screen can be paused and resumed.
		ActivityController<CarVerificationDetailActivity> screen = Robolectric.buildActivity(CarVerificationDetailActivity.class, intent).setup();
		assertOneLookupThreadAcrossPauses(screen);
	}
}
