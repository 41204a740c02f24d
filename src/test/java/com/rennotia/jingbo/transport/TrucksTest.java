/*
 * Covers the vehicle screens reached through 用户中心 → 我的车辆: the list, a car's details, the add and
 * edit forms, photo upload with delete and pinch zoom, and the sign-off code check. Form screens
 * show label rows under R.id.list_view. field finds a row by its label text and returns whichever
 * of its value widgets is visible, and fill and value work through it, so tests name fields as the
 * user sees them. Results are checked both on screen and in the Backend's store. Some tests
 * reroute a path to a failing, empty or non-JSON reply.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.model.TruckInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrucksTest extends AppTestCase {

	/** Login → 用户中心 → 我的车辆, once the first page has come. */
	private MyTrucksActivity myTrucks(String user) {
		MainActivity main = login(user);
		tap(main.findViewById(R.id.list_view), "用户中心");
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		tap(centre.findViewById(R.id.list_view), "我的车辆");
		return loaded(next(centre, MyTrucksActivity.class));
	}

	private static MyTrucksActivity loaded(MyTrucksActivity trucks) {
		ListView list = trucks.findViewById(R.id.list_view);
		// Waits for one data row past the footers, that is, for the first page.
		waitFor(() -> list.getCount() > list.getFooterViewsCount());
		return trucks;
	}

	/** Taps the row showing the plate and opens the details it starts. */
	private static TruckDetailsActivity details(MyTrucksActivity trucks, String plate) {
		ListView list = trucks.findViewById(R.id.list_view);
		// Only data rows are searched; if no row shows the plate, an AssertionError naming it is
		// thrown.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (plate.equals(((TextView) row.findViewById(R.id.licence_plate)).getText().toString())) {
				// Passes the built row, with its position as the id, to the click listener.
				list.performItemClick(row, i, i);
				return next(trucks, TruckDetailsActivity.class);
			}
		}
		throw new AssertionError("no row " + plate);
	}

	private static Map<String, String> shown(TruckDetailsActivity details) {
		ListView list = details.findViewById(R.id.list_view);
		// LinkedHashMap keeps the list's order; a repeated label keeps the later value.
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Values come from the adapter's SubmitModel items, not from drawn rows.
			SubmitModel m = (SubmitModel) list.getAdapter().getItem(i);
			values.put(m.getLabel(), m.getValue());
		}
		return values;
	}

	/** The shown widget of the form row with the label (colons and spaces left out). */
	private static View field(Activity form, String label) {
		// Only attached child views are searched, so a row must be laid out to be found.
		ViewGroup rows = form.findViewById(R.id.list_view);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Spaces and full-width colons are dropped, so a row labelled 始发省： matches 始发省.
			if (((TextView) row.findViewById(R.id.label_txt)).getText().toString().replaceAll("[ ：]", "").equals(label)) {
				// Of the edit, date and select widgets, the first visible one is the field.
				for (int id : new int[] {R.id.value_edit, R.id.value_date, R.id.value_select}) {
					if (row.findViewById(id).getVisibility() == View.VISIBLE) {
						return row.findViewById(id);
					}
				}
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static String value(Activity form, String label) {
		View f = field(form, label);
		// A spinner gives its selected item; the other widgets give their text.
		return f instanceof Spinner ? String.valueOf(((Spinner) f).getSelectedItem()) : ((TextView) f).getText().toString();
	}

	/** Types into a text field, or picks the entry shown as value in a spinner. */
	private static void fill(Activity form, String... labelsAndValues) {
		// Arguments come as label and value pairs; an odd count fails on the missing value.
		for (int n = 0; n < labelsAndValues.length; n += 2) {
			View f = field(form, labelsAndValues[n]);
			String value = labelsAndValues[n + 1];
			if (f instanceof Spinner) {
				Spinner s = (Spinner) f;
				int i = 0;
				while (!value.equals(String.valueOf(s.getAdapter().getItem(i)))) {
					i++;
				}
				s.setSelection(i);
				// Idling lets the selection listener run, so dependent spinners refill before the
				// next pair is set.
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				((TextView) f).setText(value);
			}
		}
	}

	/**
	 * Pairs for fill, ordered so that each province is set before its city and county.
	 */
	private static final String[] NEW_CAR = {"车牌号", "鲁B55555", "车主姓名", "李车主", "车主电话", "13800000003",
			"身份证号", "370102198001011234", "车辆识别码", "LGAX3A131A1009876", "年审日期", "2026-12-1",
			"始发省", "山东省", "始发市", "济南市", "始发县区", "历下区", "目的省", "天津市", "目的市", "市辖区", "目的县区", "和平区",
			"车辆类型", "高栏车", "车辆长度", "9.6", "随车联系电话", "13900000009", "驾驶员", "李车主",
			"运输类型", "普货", "挂靠公司名称", "顺达物流有限公司"};

	private AddNewCarActivity addCarForm(MyTrucksActivity trucks) {
		trucks.findViewById(R.id.search_btn).performClick();
		AddNewCarActivity form = next(trucks, AddNewCarActivity.class);
		Spinner companies = (Spinner) field(form, "挂靠公司名称");
		// Waiting past the first entry means the company list has come, so 挂靠公司名称 can be set.
		waitFor(() -> companies.getCount() > 1);
		return form;
	}

	/** 我的车辆 → the plate's details → 编辑, once the company list has come. */
	private TruckEditActivity editScreen(String user, String plate) {
		TruckDetailsActivity details = details(myTrucks(user), plate);
		details.findViewById(R.id.search_btn).performClick();
		TruckEditActivity edit = next(details, TruckEditActivity.class);
		Spinner companies = (Spinner) field(edit, "挂靠公司名称");
		waitFor(() -> companies.getCount() > 1);
		return edit;
	}

	/** A solid picture of the size, saved as a PNG. */
	private static File picture(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid colour; only the width matters, since shownWidth tells the pictures apart by it.
		bitmap.eraseColor(Color.BLUE);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static int shownWidth(ImageView view) {
		Drawable d = view.getDrawable();
		// Returns -1 when nothing is shown or the drawable is not a bitmap, so width checks keep
		// failing until the picture appears.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** A touch with one pointer at each x, all on the line y. */
	private static void touch(View v, int action, float y, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		// After the pointer arrays come metaState 0, buttonState 0, x and y precision 1, then
		// deviceId, edgeFlags, source and flags all 0. Pointer i has id i.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void myVehiclesListsTheUsersCarsAndARowOpensItsDetails() {
		MyTrucksActivity trucks = myTrucks("chezhu");
		ListView list = trucks.findViewById(R.id.list_view);
		// chezhu has two cars in the Backend's data.
		assertEquals(2, list.getCount() - list.getFooterViewsCount());
		Map<String, String> car = shown(details(trucks, "鲁A12345"));
		assertEquals("李车主", car.get("联系人："));
		assertEquals("山东省-济南市-历下区", car.get("起始地："));
		assertEquals("9.6米", car.get("车辆长度："));
		assertEquals("已审核", car.get("审核状态："));
		assertEquals("顺达物流有限公司", car.get("挂靠公司名称："));
	}

	@Test
	public void addedVehicleIsStoredAndListedWaitingForAudit() {
		MyTrucksActivity trucks = myTrucks("chezhu");
		AddNewCarActivity form = addCarForm(trucks);
		fill(form, NEW_CAR);
		form.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "车辆添加成功，请等待审核".equals(dialogMessage()));
		JsonObject car = backend.store.find("cars", "carPlate", "鲁B55555");
		// The store holds the owner as userID 3, the length parsed to 9.6, 普货 as transType 1 and
		// the chosen company as compId 4.
		assertEquals("3", Store.text(car, "userID"));
		assertEquals("济南市", Store.text(car, "carFcity"));
		assertEquals(9.6, car.get("carLength").getAsDouble(), 1e-6);
		assertEquals(1, car.get("transType").getAsInt());
		assertEquals("4", Store.text(car, "compId"));
		// A freshly opened list reloads from the Backend, so the new car appears with its audit
		// state.
		Map<String, String> shown = shown(details(loaded(open(MyTrucksActivity.class)), "鲁B55555"));
		assertEquals("未审核", shown.get("审核状态："));
		assertEquals("天津市-市辖区-和平区", shown.get("目的地："));
		assertEquals("高栏车", shown.get("车辆类型："));
	}

	@Test
	public void addFormRefusesAnEmptyRequiredFieldAndAWrongNumber() {
		AddNewCarActivity form = addCarForm(myTrucks("chezhu"));
		fill(form, NEW_CAR);
		// Clears one required field after all of them were filled.
		fill(form, "驾驶员", "");
		form.findViewById(R.id.search_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("驾驶员：不能为空", dialogMessage());
		fill(form, "驾驶员", "李车主", "车辆长度", "九米六");
		form.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "车辆长度：必须为数字".equals(dialogMessage()));
		// Neither refused submit reached the store.
		assertNull(backend.store.find("cars", "carPlate", "鲁B55555"));
	}

	@Test
	public void editShowsTheVehiclesValuesAndSavesTheChanges() {
		TruckEditActivity edit = editScreen("chezhu", "鲁A67890");
		assertEquals("鲁A67890", value(edit, "车牌号"));
		assertEquals("2026-8-15", value(edit, "年审日期"));
		assertEquals("济南市", value(edit, "始发市"));
		assertEquals("石家庄市", value(edit, "目的市"));
		assertEquals("平板车", value(edit, "车辆类型"));
		assertEquals("普货", value(edit, "运输类型"));
		fill(edit, "驾驶员", "张师傅", "车辆长度", "12.5", "挂靠公司名称", "顺达物流有限公司");
		edit.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "车辆信息已保存".equals(dialogMessage()));
		JsonObject car = backend.store.find("cars", "carID", "702");
		// Picking 顺达物流有限公司 stores compId 4.
		assertEquals("4", Store.text(car, "compId"));
		Map<String, String> shown = shown(details(loaded(open(MyTrucksActivity.class)), "鲁A67890"));
		assertEquals("张师傅", shown.get("驾驶员姓名："));
		assertEquals("12.5米", shown.get("车辆长度："));
		assertEquals("顺达物流有限公司", shown.get("挂靠公司名称："));
	}

	@Test
	public void approvedVehicleKeepsItsPapersAndPhotosLocked() {
		TruckEditActivity edit = editScreen("chezhu", "鲁A12345");
		assertEquals("鲁A12345", value(edit, "车牌号"));
		// An approved car keeps its plate, type and photos locked, while fields such as 驾驶员 stay
		// editable.
		assertFalse(field(edit, "车牌号").isFocusable());
		assertFalse(field(edit, "车辆类型").isEnabled());
		assertTrue(field(edit, "驾驶员").isFocusable());
		assertFalse(edit.findViewById(R.id.car_photo_image).isEnabled());
		assertFalse(edit.findViewById(R.id.delete_car_photo).isEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photosUploadFromGalleryAndCameraThenShowDeleteAndZoom() throws Exception {
		TruckEditActivity edit = editScreen("chezhu", "鲁A67890");
		ImageView carPhoto = edit.findViewById(R.id.car_photo_image);
		ImageView papers = edit.findViewById(R.id.operation_photo_image);
		edit.findViewById(R.id.delete_car_photo).performClick();
		// Deleting a photo before one exists shows 图片不存在.
		assertEquals("图片不存在", dialogMessage());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // as with a gallery and a camera app
		carPhoto.performClick();
		dialog().findViewById(R.id.file).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 72×40 PNG under the cache dir; a shown width of 72 means the car photo view took this
		// picture.
		File chosen = picture(new File(edit.getCacheDir(), "gallery/a.png"), 72, 40);
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		waitFor(() -> shownWidth(carPhoto) == 72);
		JsonObject image = backend.store.find("images", "type", "6");
		assertEquals("鲁A67890", Store.text(image, "plate"));
		assertEquals("3", Store.text(image, "userId"));
		byte[] sent = Base64.getDecoder().decode(Store.text(image, "file"));
		assertEquals((byte) 0xFF, sent[0]); // the JPEG GraphUtils made, not the PNG chosen
		assertEquals((byte) 0xD8, sent[1]);

		papers.performClick(); // the photo folder does not exist yet
		dialog().findViewById(R.id.photo).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the camera output at the intent's path, 90 wide, so the papers view is told apart
		// from the car photo.
		picture(new File(output.getPath()), 90, 50);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> shownWidth(papers) == 90);
		// The papers upload is stored as type 3 and the car photo as type 6.
		assertEquals("鲁A67890", Store.text(backend.store.find("images", "type", "3"), "plate"));

		edit.findViewById(R.id.delete_car_photo).performClick();
		waitFor(() -> "删除成功".equals(dialogMessage()));
		assertNull(backend.store.find("images", "type", "6"));
		// After the delete the car photo view no longer shows the 72-wide picture.
		assertTrue(shownWidth(carPhoto) != 72);

		edit.findViewById(R.id.zoom_in_operation_photo).performClick();
		ImageView zoomed = next(edit, ImageDetailActivity.class).findViewById(R.id.imageView);
		// The zoom screen shows the very same drawable object.
		assertSame(papers.getDrawable(), zoomed.getDrawable());
		touch(zoomed, MotionEvent.ACTION_DOWN, 100, 100);
		// Pointer index 1 goes in the action's index bits; the two pointers are 100 px apart, at x
		// 100 and 200.
		touch(zoomed, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200);
		// Moving the second pointer to 300 widens the gap from 100 to 200, so the expected scale
		// is 200 / 100 = 2.
		touch(zoomed, MotionEvent.ACTION_MOVE, 100, 100, 300); // fingers twice as far apart
		float[] m = new float[9];
		zoomed.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.001);
	}

	@Test
	public void signOffCodeIsCheckedAgainstTheOrdersCars() {
		login("huozhu");
		JsonObject rel = new JsonObject();
		rel.addProperty("orderId", "701");
		rel.addProperty("carPlate", "津B11111");
		rel.addProperty("orderCode", "357159");
		// The link between order and car is put straight into the store, so the Backend can match
		// the plate and code.
		backend.store.table("orderCars").add(rel);
		CarVerifyActivity verify = open(CarVerifyActivity.class);
		((TextView) verify.findViewById(R.id.mCarNum)).setText("津B11111");
		((TextView) verify.findViewById(R.id.mVerifyCode)).setText("357159");
		verify.findViewById(R.id.mConfirmBtn).performClick();
		waitFor(() -> "签收码正确：车辆津B11111，订单701".equals(dialogMessage()));
	}

	@Test
	public void signOffCheckRefusesEmptyFieldsAndAWrongCode() {
		login("huozhu");
		CarVerifyActivity verify = open(CarVerifyActivity.class);
		verify.findViewById(R.id.mConfirmBtn).performClick();
		// Each empty field is refused in turn before a wrong code reaches the Backend.
		waitFor(() -> "车牌号码不能为空".equals(dialogMessage()));
		((TextView) verify.findViewById(R.id.mCarNum)).setText("津B11111");
		verify.findViewById(R.id.mConfirmBtn).performClick();
		waitFor(() -> "验证码不能为空".equals(dialogMessage()));
		((TextView) verify.findViewById(R.id.mVerifyCode)).setText("000000");
		verify.findViewById(R.id.mConfirmBtn).performClick();
		waitFor(() -> "验证码错误".equals(dialogMessage()));
	}

	@Test
	public void saveAndSignOffRepliesThatAreEmptyOrNotJsonShowAParseError() {
		AddNewCarActivity form = addCarForm(myTrucks("chezhu"));
		fill(form, NEW_CAR);
		// An empty reply to adding the car must end in 数据解析出错.
		backend.route("carInfo/addCarInfo.shtml", r -> new Backend.Raw());
		assertEquals("数据解析出错", alertAfter(() -> form.findViewById(R.id.search_btn).performClick()));

		TruckEditActivity edit = editScreen("chezhu", "鲁A67890");
		// A non-JSON HTML body must give the same dialog as an empty one.
		backend.route("carInfo/updateCarInfo.shtml", r -> "<html><body>502 Bad Gateway</body></html>");
		assertEquals("数据解析出错", alertAfter(() -> edit.findViewById(R.id.save_btn).performClick()));

		CarVerifyActivity verify = open(CarVerifyActivity.class);
		backend.route("orderInfo/validatecode.shtml", r -> "");
		((TextView) verify.findViewById(R.id.mCarNum)).setText("津B11111");
		((TextView) verify.findViewById(R.id.mVerifyCode)).setText("357159");
		// The sign-off screen words its parse error differently.
		assertEquals("数据解析错误", alertAfter(() -> verify.findViewById(R.id.mConfirmBtn).performClick()));
	}

	@Test
	public void editSavedWithoutTheCompanyListKeepsTheCarsCompany() {
		// The company list request fails with this message, so the edit form gets no company list.
		backend.route("member/getmemlist.shtml", r -> Backend.fail("暂无挂靠公司"));
		TruckDetailsActivity details = details(myTrucks("wuliu"), "津B22222");
		details.findViewById(R.id.search_btn).performClick();
		TruckEditActivity edit = next(details, TruckEditActivity.class);
		waitFor(() -> "暂无挂靠公司".equals(dialogMessage()));
		fill(edit, "驾驶员", "张师傅");
		edit.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "车辆信息已保存".equals(dialogMessage()));
		JsonObject car = backend.store.find("cars", "carID", "704");
		assertEquals("张师傅", Store.text(car, "driverName"));
		// compId stays 4 even though no company list came.
		assertEquals("4", Store.text(car, "compId"));
	}

	@Test
	public void editCountiesFollowAProvinceChangeWhenTheCityKeepsItsPlace() {
		TruckEditActivity edit = editScreen("wuliu", "津B22222");
		// 和平区 shows as the origin county before the province changes.
		assertEquals("和平区", value(edit, "始发县区"));
		fill(edit, "始发省", "北京市");
		// The city keeps its place, the first entry, across the province change.
		assertEquals("市辖区", value(edit, "始发市"));
		Spinner counties = (Spinner) field(edit, "始发县区");
		assertTrue(counties.getCount() > 1);
		// The counties must still reload for the new province, so position 1 reads 东城区.
		assertEquals("东城区", String.valueOf(counties.getAdapter().getItem(1)));
	}

	@Test
	public void editLeavesOneLookupThreadAfterPausesAndResumes() {
		login("chezhu");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TruckEditActivity.class);
		// Built straight from stored car 702 as the intent extra, without going through the list
		// and details.
		intent.putExtra("car", new Gson().fromJson(backend.store.find("cars", "carID", "702"), TruckInfo.class));
		ActivityController<TruckEditActivity> screen = Robolectric.buildActivity(TruckEditActivity.class, intent).setup();
		assertOneLookupThreadAcrossPauses(screen);
	}
}
