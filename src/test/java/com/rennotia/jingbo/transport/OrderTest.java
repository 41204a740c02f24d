/*
 * Drives the app's order screens end to end under Robolectric against an in-memory backend whose
 * store tables the tests both seed and inspect. Each test logs in as a role, opens a screen, moves
 * on through list taps and button clicks, and waits with waitFor for the asynchronous replies. It
 * then checks both what the views show and what the store now holds. Routes can be replaced per
 * path with empty, malformed or delayed replies, which exercises the parse-error dialogs and pages
 * that arrive late. The helpers chain: myOrders leads to details, which leads to dispatch, and
 * olderList leads to olderDetails.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.OrderInfo;
import com.rennotia.jingbo.transport.view.CustSubmitListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * backend, login, open, next, waitFor, text, press, giveFix, dialog and dialogMessage are
 * inherited from AppTestCase and are used without qualification throughout.
 */
public class OrderTest extends AppTestCase {

	/** Rows shown, footers left out. */
	private static int rows(ListView list) {
		// The adapter's count includes views added as footers, so a page of three orders with a
		// load-more footer reports four; subtracting the footers gives three.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int row) {
		// Builds a fresh row view from the adapter with no view to recycle, rather than reading a
		// laid-out child, so any row can be read even if the list was never measured or scrolled.
		return list.getAdapter().getView(row, null, list);
	}

	private static String cell(ListView list, int row, int id) {
		// The view under the id must be a TextView, or the cast fails.
		return ((TextView) row(list, row).findViewById(id)).getText().toString();
	}

	/** The row whose view id shows the value, or -1. */
	private static int find(ListView list, int id, String value) {
		// rows() is re-read on each pass, and the first match wins if the value appears on more
		// than one row.
		for (int i = 0; i < rows(list); i++) {
			if (cell(list, i, id).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the row that shows the value and opens the screen it starts. */
	private static <T extends Activity> T tap(Activity from, ListView list, int id, String value, Class<T> type) {
		// The value must already be shown, so callers wait for the page before tapping.
		int i = find(list, id, value);
		// The row index is passed as both position and id, so the screen's item listener sees the
		// same number in both arguments.
		list.performItemClick(row(list, i), i, i);
		// Returns the activity that the tap asked `from` to start, as an instance of the given
		// type.
		return next(from, type);
	}

	private JsonObject order(String id) {
		// Reads the stored order back, so tests can check orderStatus after the screens have acted
		// on it.
		return backend.store.find("orders", "orderId", id);
	}

	/** The dispatch record of the car on the order, or null. */
	private JsonObject sent(String orderId, String plate) {
		// An order can have several dispatch rows, so they are scanned for the one whose carPlate
		// matches.
		for (JsonObject rel : backend.store.where("orderCars", "orderId", orderId)) {
			if (Store.text(rel, "carPlate").equals(plate)) {
				return rel;
			}
		}
		return null;
	}

	private void track(String userId, String x, String y, String time) {
		JsonObject point = new JsonObject();
		point.addProperty("userId", userId);
		point.addProperty("coordx", x);
		point.addProperty("coordy", y);
		point.addProperty("time", time);
		// Appended straight to the table. The map tests seed two points for user 4 and then expect
		// two markers centred on the later point.
		backend.store.table("tracks").add(point);
	}

	/** My orders, as the user centre opens it, on its last tab once each tab's first page has come. */
	private MyOrdersActivity myOrders(String user) {
		// Clears the record of shown dialogs, so a later dialogMessage() reflects only what this
		// screen shows and not a leftover from earlier in the test.
		ShadowDialog.reset();
		login(user);
		MyOrdersActivity orders = open(MyOrdersActivity.class);
		TabHost tabs = orders.findViewById(android.R.id.tabhost);
		// The first wait is for the default tab's first page.
		waitFor(() -> rows(list(orders)) > 0);
		// A user with a single tab stays on it. Otherwise, switching to tab 1 loads the second
		// list, and list() now returns that list, so the second wait watches the new tab.
		if (tabs.getTabWidget().getTabCount() > 1) {
			tabs.setCurrentTab(1);
			waitFor(() -> rows(list(orders)) > 0);
		}
		return orders;
	}

	private static ListView list(MyOrdersActivity orders) {
		TabHost tabs = orders.findViewById(android.R.id.tabhost);
		// The tab tagged "tab1" maps to the delivery list and any other tag to the carriage list,
		// which is why tests that go through myOrders read carriage orders for a two-tab user.
		return orders.findViewById("tab1".equals(tabs.getCurrentTabTag()) ? R.id.delivery_order_list : R.id.carriage_order_list);
	}

	private OrderDetailsActivity details(String user, String orderId) {
		MyOrdersActivity orders = myOrders(user);
		// Opens the details by tapping the cell that shows the order number.
		return tap(orders, list(orders), R.id.order_number, orderId, OrderDetailsActivity.class);
	}

	private static String detail(OrderDetailsActivity details, int row) {
		ListView list = details.findViewById(R.id.list_view);
		// Label and value are joined with nothing between them, so the expected strings in the
		// tests are the label text followed directly by the value.
		return cell(list, row, R.id.label_txt) + cell(list, row, R.id.value_txt);
	}

	/** The dispatch screen of the order, once its list of cars has come. */
	private DispatchOrderActivity dispatch(String user, String orderId, int cars) {
		OrderDetailsActivity details = details(user, orderId);
		// The split button opens the dispatch screen, which loads its car list itself.
		details.findViewById(R.id.spliter_order).performClick();
		DispatchOrderActivity dispatch = next(details, DispatchOrderActivity.class);
		// Waits for exactly `cars` rows. A wrong count never matches, and the wait runs until
		// waitFor gives up.
		waitFor(() -> rows(dispatch.findViewById(R.id.list_view)) == cars);
		return dispatch;
	}

	/** A solid picture of the size, saved as a JPEG. */
	private static File picture(File file, int width, int height) throws Exception {
		// The camera's output folder may not exist yet, so it is created before writing.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Filled with a solid colour so the file is a decodable JPEG of known size; the pixels
		// themselves are never checked.
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The stream is closed by try-with-resources before the screen under test reads the
			// file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The older order list (nothing starts it), once its first page has come. */
	private MyOrderListActivity olderList(String user) {
		ShadowDialog.reset();
		login(user);
		// This screen is opened directly, since no other screen starts it.
		MyOrderListActivity list = open(MyOrderListActivity.class);
		// olderListView reads the list inside the container, so the wait sees the first page once
		// it is added.
		waitFor(() -> rows(olderListView(list)) > 0);
		return list;
	}

	/** Holds the path's replies until the latch returned is opened; then the reply given is sent. */
	private CountDownLatch hold(String path, Backend.Route reply) {
		CountDownLatch gate = new CountDownLatch(1);
		// Replaces the path's handler. Each request blocks the backend thread on the latch and
		// then answers with the given reply, so a test can act on the screen while a page is still
		// outstanding.
		backend.route(path, r -> {
			// The result of await is ignored, so after ten seconds the reply goes out even if the
			// latch was never opened.
			gate.await(10, TimeUnit.SECONDS);
			return reply.handle(r);
		});
		return gate;
	}

	/** A receipt picture of the car 津B33333 on order 903, as uploaded, served at imgUrl (or its own). */
	private void receiptPicture(String imgUrl) {
		JsonObject image = new JsonObject();
		image.addProperty("userId", "4");
		// Type "7" is also the type the upload test searches images by, and relpk "931" matches
		// the relPK of order 903's dispatch row.
		image.addProperty("type", "7");
		image.addProperty("plate", "津B33333");
		image.addProperty("orderid", "903");
		image.addProperty("relpk", "931");
		image.addProperty("file", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
		backend.store.insert("images", "imgId", image);
		// Set after insert because the default URL needs the imgId that the insert added to this
		// object.
		image.addProperty("imgUrl", imgUrl != null ? imgUrl : "img/show.shtml?imgid=" + Store.text(image, "imgId"));
	}

	private static ListView olderListView(Activity activity) {
		// The older list screen places its ListView as the first child of the container view.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
	}

	private static MyOrderDetailsActivity olderDetails(MyOrderListActivity list, String orderId) {
		return tap(list, olderListView(list), R.id.order_name_txt, orderId, MyOrderDetailsActivity.class);
	}

	@Test
	public void userCentreOpensMyOrdersAndARowItsDetails() {
		login("huozhu");
		UserCenterActivity centre = open(UserCenterActivity.class);
		((ListView) centre.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		MyOrdersActivity orders = next(centre, MyOrdersActivity.class);
		ListView list = orders.findViewById(R.id.delivery_order_list);
		// More than four rows means the first page has arrived, and 902 is expected first.
		waitFor(() -> rows(list) > 4);
		assertEquals("902", cell(list, 0, R.id.order_number));
		int row = find(list, R.id.order_number, "903");
		assertEquals("玻璃", cell(list, row, R.id.goods_name));
		assertEquals("执行中", cell(list, row, R.id.order_status));
		assertEquals("分包", cell(list, row, R.id.transaction_type));
		// The start and target areas are joined with an arrow, each written as
		// province-city-district.
		assertEquals("河北省-石家庄市-长安区 -> 北京市-市辖区-朝阳区", cell(list, row, R.id.start_target));
		OrderDetailsActivity details = tap(orders, list, R.id.order_number, "903", OrderDetailsActivity.class);
		assertEquals("订单号：903", detail(details, 0));
		// Detail rows 6 and 8 hold price and weight, both shown with one decimal and a unit.
		assertEquals("价格：5000.0元", detail(details, 6));
		assertEquals("货物重量/体积：10.0吨", detail(details, 8));
	}

	@Test
	public void logisticsCompanySeesItsCarriageOrdersInTheSecondTab() {
		// myOrders leaves this two-tab user on the carriage tab, so list(orders) is the carriage
		// list. The delivery list still holds its own first page.
		MyOrdersActivity orders = myOrders("wuliu");
		ListView delivery = orders.findViewById(R.id.delivery_order_list);
		// Order 903 must appear only among carriage orders and 1004 only among delivery orders.
		assertTrue(find(list(orders), R.id.order_number, "903") >= 0);
		assertEquals(-1, find(list(orders), R.id.order_number, "1004"));
		assertEquals(-1, find(delivery, R.id.order_number, "903"));
		assertTrue(find(delivery, R.id.order_number, "1004") >= 0);
	}

	@Test
	public void cancelledOrderChangesInTheListAndCannotBeCancelledAgain() {
		OrderDetailsActivity details = details("huozhu", "901");
		details.findViewById(R.id.cancel_order).performClick();
		// Cancelling sets the stored orderStatus to 4, and a second attempt is refused with a
		// different message.
		waitFor(() -> "订单已取消".equals(dialogMessage()));
		assertEquals(4, order("901").get("orderStatus").getAsInt());
		details.findViewById(R.id.cancel_order).performClick();
		waitFor(() -> "订单已取消，不能取消".equals(dialogMessage()));
		// Reopening My Orders must show the new status and not a stale row.
		ListView list = list(myOrders("huozhu"));
		assertEquals("已取消", cell(list, find(list, R.id.order_number, "901"), R.id.order_status));
	}

	@Test
	public void statusHistoryNewestFirst() {
		OrderDetailsActivity details = details("chezhu", "904");
		details.findViewById(R.id.track_status).performClick();
		// The history screen is started only once its reply arrives, so next() would fail if
		// called before this wait.
		waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		ListView list = next(details, OrderStatusActivity.class).findViewById(R.id.list_view);
		// Five entries, newest first: row 0 is the completion and row 4 the creation.
		assertEquals(5, rows(list));
		assertEquals("订单已完成", cell(list, 0, R.id.order_comment));
		assertEquals("2026-12-05 16:00:00", cell(list, 0, R.id.order_date));
		assertEquals("订单生成", cell(list, 4, R.id.order_comment));
	}

	@Test
	public void carrierDispatchesItsCarsAndTheShipperConfirmsOne() {
		DispatchOrderActivity dispatch = dispatch("wuliu", "902", 2);
		ListView cars = dispatch.findViewById(R.id.list_view);
		assertEquals("订单派车", text(dispatch, R.id.dispatch_btn));
		assertEquals("鲁A12345", cell(cars, 0, R.id.licence_plate));
		assertEquals("王司机", cell(cars, 1, R.id.user_name));
		dispatch.findViewById(R.id.dispatch_btn).performClick();
		// No wait is needed here, because with nothing selected the prompt appears at once without
		// a backend call.
		assertEquals("请选择相关车辆信息后才可以进行订单拆分", dialogMessage());
		// Selecting every car and submitting marks each dispatch row with carStatus 1, the order
		// with status 2, and the car itself with carStatus 2.
		dispatch.findViewById(R.id.check_all).performClick();
		dispatch.findViewById(R.id.dispatch_btn).performClick();
		waitFor(() -> "派车成功".equals(dialogMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Pressing OK on the success dialog closes the dispatch screen.
		assertTrue(dispatch.isFinishing());
		assertEquals(2, order("902").get("orderStatus").getAsInt());
		assertEquals("1", Store.text(sent("902", "鲁A12345"), "carStatus"));
		assertEquals("1", Store.text(sent("902", "津B11111"), "carStatus"));
		assertEquals("2", Store.text(backend.store.find("cars", "carPlate", "津B11111"), "carStatus"));

		// The shipper's row count comes from the store, because dispatching has changed the
		// order's dispatch rows.
		DispatchOrderActivity confirm = dispatch("huozhu", "902", backend.store.where("orderCars", "orderId", "902").size());
		ListView cars2 = confirm.findViewById(R.id.list_view);
		assertEquals("确认派车", text(confirm, R.id.dispatch_btn));
		((CheckBox) row(cars2, find(cars2, R.id.licence_plate, "津B11111")).findViewById(R.id.checkbox)).setChecked(true);
		confirm.findViewById(R.id.dispatch_btn).performClick();
		waitFor(() -> "确认派车成功".equals(dialogMessage()));
		assertEquals("2", Store.text(sent("902", "津B11111"), "carStatus"));
		assertEquals("1", Store.text(sent("902", "鲁A12345"), "carStatus"));
	}

	@Test
	public void sentCarsLocationShowsItsTrackOnTheMap() {
		// Two points for user 4, the driver of the car on order 903. The map must show both and
		// centre on the later one, at longitude 116.40.
		track("4", "116.30", "39.90", "2026-12-11 08:00:00");
		track("4", "116.40", "39.95", "2026-12-11 09:00:00");
		DispatchOrderActivity dispatch = dispatch("huozhu", "903", 1);
		ListView cars = dispatch.findViewById(R.id.list_view);
		assertEquals("津B33333", cell(cars, 0, R.id.licence_plate));
		row(cars, 0).findViewById(R.id.check_car).performClick();
		waitFor(() -> shadowOf(dispatch).peekNextStartedActivity() != null);
		CarLocationActivity location = next(dispatch, CarLocationActivity.class);
		assertEquals("津B33333", text(location, R.id.car_plate));
		BaiduMap map = ((MapView) location.findViewById(R.id.bmapView)).getMap();
		assertEquals(2, map.getMarkers().size());
		assertEquals(116.40, map.getCenter().longitude, 1e-9);
		// Marker 0 is the newest point, so its info window carries the later time.
		map.clickMarker(map.getMarkers().get(0));
		View window = map.getInfoWindow().getBitmapDescriptor().getView();
		assertEquals("2026-12-11 09:00:00", ((TextView) window.findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void carWithoutTrackPointsIsRefused() {
		DispatchOrderActivity dispatch = dispatch("huozhu", "903", 1);
		row(dispatch.findViewById(R.id.list_view), 0).findViewById(R.id.check_car).performClick();
		// With no track points seeded, the location check is refused with a dialog instead of
		// opening the map.
		waitFor(() -> "暂无该车辆的位置信息".equals(dialogMessage()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void receiptPhotosUploadAndTheShipperConfirmsTheAmounts() throws Exception {
		// Supplies a location fix, whose longitude is later stored with the uploaded picture as x
		// "116.4".
		giveFix(39.9, 116.4);
		DispatchOrderActivity dispatch = dispatch("wuliu", "903", 1);
		row(dispatch.findViewById(R.id.list_view), 0).findViewById(R.id.check_receipt).performClick();
		OrderReceiptActivity receipt = next(dispatch, OrderReceiptActivity.class);
		assertEquals("津B33333", text(receipt, R.id.car_plate));
		// The carrier does not get the confirm button; only the shipper sees it, as checked
		// further down.
		assertTrue(receipt.findViewById(R.id.search_btn).getVisibility() != View.VISIBLE);
		GridView grid = receipt.findViewById(R.id.grid_view);
		// Lets startActivity succeed for camera and gallery intents that no installed app would
		// resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // as with a gallery and a camera app
		receipt.findViewById(R.id.upload_receipt).performClick();
		dialog().findViewById(R.id.photo).performClick(); // the photo folder does not exist yet
		Intent camera = shadowOf(receipt).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test plays the camera: it writes a 90x50 JPEG to the path the screen asked for, then
		// returns RESULT_OK with no data, so the screen must read the file it named itself.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 90, 50);
		shadowOf(receipt).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		receipt.findViewById(R.id.upload_receipt).performClick();
		dialog().findViewById(R.id.file).performClick();
		Intent pick = shadowOf(receipt).getNextStartedActivity();
		File chosen = picture(new File(receipt.getCacheDir(), "gallery/b.jpg"), 60, 80);
		// The gallery answer carries the chosen file as the intent's data Uri.
		shadowOf(receipt).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// The stored picture must carry the relPK 931 dispatch row, user 4 and the location fix.
		JsonObject image = backend.store.find("images", "type", "7");
		assertEquals("931", Store.text(image, "relpk"));
		assertEquals("4", Store.text(image, "userId"));
		assertEquals("116.4", Store.text(image, "x"));

		dispatch = dispatch("huozhu", "903", 1);
		row(dispatch.findViewById(R.id.list_view), 0).findViewById(R.id.check_receipt).performClick();
		receipt = next(dispatch, OrderReceiptActivity.class);
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.search_btn).getVisibility());
		receipt.findViewById(R.id.search_btn).performClick();
		// An empty form is rejected before any upload, with the message that both amounts must be
		// numbers.
		waitFor(() -> "实际交付量和实际发货量必须为数字".equals(dialogMessage()));
		CustSubmitListView form = receipt.findViewById(R.id.confirm_details);
		((EditText) form.getChildAt(0).findViewById(R.id.value_edit)).setText("9.5");
		((EditText) form.getChildAt(1).findViewById(R.id.value_edit)).setText("10");
		receipt.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "回单确认成功".equals(dialogMessage()));
		JsonObject sent = backend.store.find("orderCars", "relPK", "931");
		// Confirmation sets the dispatch row's carStatus to 5, moves the order to status 3 and
		// frees the car back to carStatus 1.
		assertEquals("5", Store.text(sent, "carStatus"));
		assertEquals(9.5, sent.get("carPayNum").getAsDouble(), 0);
		assertEquals(3, order("903").get("orderStatus").getAsInt());
		assertEquals("1", Store.text(backend.store.find("cars", "carPlate", "津B33333"), "carStatus"));
	}

	@Test
	public void olderListShowsCurrentThenHistoryOrders() {
		MyOrderListActivity list = olderList("huozhu");
		ListView lv = olderListView(list);
		int row = find(lv, R.id.order_name_txt, "903");
		assertEquals("执行中", cell(lv, row, R.id.order_type_txt));
		assertEquals("河北省-石家庄市-长安区", cell(lv, row, R.id.from_txt));
		// Order 905 belongs only to the history list, which right_btn loads.
		assertEquals(-1, find(lv, R.id.order_name_txt, "905"));
		list.findViewById(R.id.right_btn).performClick();
		waitFor(() -> find(lv, R.id.order_name_txt, "905") >= 0);
		assertEquals("已取消", cell(lv, find(lv, R.id.order_name_txt, "905"), R.id.order_type_txt));
		assertEquals("已完成", cell(lv, find(lv, R.id.order_name_txt, "904"), R.id.order_type_txt));
		// The history page replaces the current rows instead of being appended to them, so 903 is
		// gone.
		assertEquals(-1, find(lv, R.id.order_name_txt, "903"));
	}

	@Test
	public void olderDetailsListTheCarsAndTheirTrail() {
		track("4", "116.30", "39.90", "2026-12-11 08:00:00");
		track("4", "116.40", "39.95", "2026-12-11 09:00:00");
		MyOrderDetailsActivity details = olderDetails(olderList("wuliu"), "903");
		// The status is shown in brackets in the older details screen.
		assertEquals("[执行中]", text(details, R.id.order_type_txt));
		ListView cars = details.findViewById(R.id.listview);
		waitFor(() -> rows(cars) == 1);
		assertEquals("津B33333", cell(cars, 0, R.id.plate));
		assertEquals("已发车", cell(cars, 0, R.id.status));
		row(cars, 0).findViewById(R.id.location).performClick();
		waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		CarTrailActivity trail = next(details, CarTrailActivity.class);
		BaiduMap map = ((MapView) trail.findViewById(R.id.bmapView)).getMap();
		assertEquals(2, map.getMarkers().size());
		// The trail is centred on the later point, at latitude 39.95.
		assertEquals(39.95, map.getCenter().latitude, 1e-9);
		// The second marker carries the earlier time together with the car's plate.
		map.clickMarker(map.getMarkers().get(1));
		View window = map.getInfoWindow().getBitmapDescriptor().getView();
		assertEquals("津B33333", ((TextView) window.findViewById(R.id.text1)).getText().toString());
		assertEquals("2026-12-11 08:00:00", ((TextView) window.findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void olderDetailsSplitThePendingOrderIntoChosenCars() {
		MyOrderDetailsActivity details = olderDetails(olderList("wuliu"), "902");
		details.findViewById(R.id.split_btn).performClick();
		SpliteOrderActivity split = next(details, SpliteOrderActivity.class);
		ListView rows = split.findViewById(R.id.listview);
		// Before a car is chosen, the first row shows the column captions as placeholders.
		assertEquals("车牌号", cell(rows, 0, R.id.plate_no_txt));
		assertEquals("电话号码", cell(rows, 0, R.id.phone_no_txt));
		split.findViewById(R.id.search_btn).performClick();
		assertEquals("请选择相关车辆信息后才可以进行订单拆分", dialogMessage());
		// The car list loads asynchronously, and the choice dialog has a list only once it has
		// arrived, so the tap is repeated until a showing dialog with a list appears.
		waitFor(() -> {
			rows.performItemClick(row(rows, 0), 0, 0);
			return dialog() != null && dialog().getListView() != null && dialog().isShowing();
		});
		// Picking entry 1 fills the row with that car's plate and phone.
		dialog().getListView().performItemClick(null, 1, 1);
		assertEquals("津B11111", cell(rows, 0, R.id.plate_no_txt));
		assertEquals("13800000005", cell(rows, 0, R.id.phone_no_txt));
		split.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "订单拆分成功,请等待确认。".equals(dialogMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		// The split screen returns RESULT_OK to the details screen after the success dialog is
		// confirmed, and the new dispatch row records the chosen car's driver.
		assertEquals(Activity.RESULT_OK, shadowOf(split).getResultCode());
		assertEquals("王司机", Store.text(sent("902", "津B11111"), "driverName"));
		assertEquals(2, order("902").get("orderStatus").getAsInt());
	}

	@Test
	public void olderDetailsCancelAPendingOrder() {
		MyOrderDetailsActivity details = olderDetails(olderList("chezhu"), "901");
		details.findViewById(R.id.cancel_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("订单已取消", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals(4, order("901").get("orderStatus").getAsInt());
		// Cancelling also writes a status-history row carrying the cancel comment.
		assertEquals("订单取消：无", Store.text(backend.store.where("orderStatus", "orderId", "901").get(0), "orderComment"));
	}

	@Test
	public void aPageAskedBeforeATabSwitchLandsInItsOwnTab() {
		// Holds the delivery-page request and answers it with order 1004 alone, so its reply
		// arrives after the tab switch below.
		CountDownLatch gate = hold("orderInfo/cgUserOrders.shtml", r -> Backend.rows(List.of(order("1004"))));
		login("wuliu");
		MyOrdersActivity orders = open(MyOrdersActivity.class);
		((TabHost) orders.findViewById(android.R.id.tabhost)).setCurrentTab(1); // the delivery page is not back yet
		// Releasing now means the reply lands while the carriage tab is current. It must still
		// fill the delivery list that asked for it and must not leak into the carriage list.
		gate.countDown();
		ListView delivery = orders.findViewById(R.id.delivery_order_list);
		ListView carriage = orders.findViewById(R.id.carriage_order_list);
		waitFor(() -> rows(delivery) == 1 && rows(carriage) > 0);
		assertEquals("1004", cell(delivery, 0, R.id.order_number));
		assertEquals(-1, find(carriage, R.id.order_number, "1004"));
	}

	@Test
	public void ownerOfAPendingOrderKeepsItsTrucksWhenAReceiptArrives() {
		DispatchOrderActivity dispatch = dispatch("wuliu", "902", 2);
		OrderInfo done = new OrderInfo();
		done.orderId = "902";
		done.userId = "4";
		done.orderStatus = 3;
		// A receipt broadcast for this order, now at status 3, coming from outside the screen.
		Intent receipt = new Intent(OrderReceiptActivity.CONFIRM_RECEIPT_ACTION).putExtra("order", done);
		dispatch.sendBroadcast(receipt);
		// The screen must update its status text while keeping both trucks, the first still in
		// first place.
		waitFor(() -> "已完成".equals(text(dispatch, R.id.order_status)));
		waitFor(() -> rows(dispatch.findViewById(R.id.list_view)) == 2);
		assertEquals("鲁A12345", cell(dispatch.findViewById(R.id.list_view), 0, R.id.licence_plate));
	}

	@Test
	public void dispatchShowsAParseErrorForCarListsThatAreNotJsonAndAnEmptyCarCheck() {
		// Error pages and an empty reply on three paths. The carrier's dispatch of 902 fails on
		// the car list, the shipper's dispatch of 903 fails on the dispatch-row path, and the car
		// check fails on the track path.
		backend.route("carInfoQuery/findSendCarList.shtml", r -> "<html>502 Bad Gateway</html>");
		backend.route("orderInfo/getordercarrel.shtml", r -> "<html>502 Bad Gateway</html>");
		backend.route("member/getcartrack.shtml", r -> new Backend.Raw());
		OrderDetailsActivity details = details("wuliu", "902");
		details.findViewById(R.id.spliter_order).performClick();
		next(details, DispatchOrderActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
		ShadowDialog.reset();
		details = details("huozhu", "903");
		details.findViewById(R.id.spliter_order).performClick();
		next(details, DispatchOrderActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));

		// The dispatch-row path is restored with the stored rows so the list loads, leaving only
		// the empty track reply to trigger the error.
		backend.route("orderInfo/getordercarrel.shtml", r -> Backend.rows(backend.store.where("orderCars", "orderId", "903")));
		DispatchOrderActivity dispatch = dispatch("huozhu", "903", 1);
		row(dispatch.findViewById(R.id.list_view), 0).findViewById(R.id.check_car).performClick();
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
	}

	@Test
	public void splitShowsAParseErrorForACarListThatIsNotJson() {
		// The split screen reads the same car-list path, so an error page there shows the parse
		// error too.
		backend.route("carInfoQuery/findSendCarList.shtml", r -> "<html>502 Bad Gateway</html>");
		MyOrderDetailsActivity older = olderDetails(olderList("wuliu"), "902");
		older.findViewById(R.id.split_btn).performClick();
		next(older, SpliteOrderActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void receiptPicturesShowWhenOneOfThemCannotBeFetched() {
		receiptPicture(null);
		// A second picture of the same car whose URL serves nothing. The grid settles at one
		// picture instead of failing as a whole.
		receiptPicture("img/show.shtml?imgid=999"); // no such picture: no redirect
		DispatchOrderActivity dispatch = dispatch("wuliu", "903", 1);
		row(dispatch.findViewById(R.id.list_view), 0).findViewById(R.id.check_receipt).performClick();
		OrderReceiptActivity receipt = next(dispatch, OrderReceiptActivity.class);
		GridView grid = receipt.findViewById(R.id.grid_view);
		waitFor(() -> grid.getCount() == 1);
	}

	@Test
	public void olderListKeepsEachTabsRowsAndItsFooter() {
		// Holds the current-orders page, and the history path returns ten copies of order 904.
		CountDownLatch gate = hold("orderInfo/findByUserIDList.shtml", r -> Backend.rows(List.of(order("903"))));
		List<JsonObject> ten = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			ten.add(order("904"));
		}
		backend.route("orderInfo/findbyUserIdHisList.shtml", r -> Backend.rows(ten));
		login("huozhu");
		MyOrderListActivity list = open(MyOrderListActivity.class);
		ListView lv = olderListView(list);
		// Switching to history before the held page is released; the late current page must then
		// not replace the history rows.
		list.findViewById(R.id.right_btn).performClick(); // the current orders are not back yet
		gate.countDown();
		waitFor(() -> rows(lv) == 10);
		assertEquals(-1, find(lv, R.id.order_name_txt, "903"));

		// a short page hides the footer; a full page on the other tab shows it again
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		list.findViewById(R.id.left_btn).performClick();
		// One row is a short page, so the footer hides. Ten rows count as a full page and show it
		// again.
		waitFor(() -> rows(lv) == 1);
		assertEquals(View.GONE, footer.getVisibility());
		list.findViewById(R.id.right_btn).performClick();
		waitFor(() -> rows(lv) == 10);
		assertEquals(View.VISIBLE, footer.getVisibility());
	}

	@Test
	public void olderListShowsAParseErrorForAnEmptyOrErrorPage() {
		// An empty reply on the current list and an error page on history must each produce the
		// parse-error dialog.
		backend.route("orderInfo/findByUserIDList.shtml", r -> new Backend.Raw());
		backend.route("orderInfo/findbyUserIdHisList.shtml", r -> "<html>Server Error</html>");
		login("huozhu");
		MyOrderListActivity list = open(MyOrderListActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
		// Clears the first dialog, so the next wait needs a new one from the history tab.
		ShadowDialog.reset();
		list.findViewById(R.id.right_btn).performClick();
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
	}

	@Test
	public void orderScreensShowAParseErrorForAnEmptyReply() {
		// Empty replies on cancel, status history, car list and picture details. Each screen that
		// calls one of these paths must show the parse error instead of crashing.
		for (String path : List.of("orderInfo/orderCancel.shtml", "orderInfo/getorderstatus.shtml", "carInfoQuery/findSendCarList.shtml", "img/detail.shtml")) {
			backend.route(path, r -> "");
		}
		OrderDetailsActivity details = details("wuliu", "902");
		for (int button : new int[] {R.id.cancel_order, R.id.track_status}) {
			// Reset before each button, so each wait needs a dialog raised by that click.
			ShadowDialog.reset();
			details.findViewById(button).performClick();
			waitFor(() -> "数据解析出错".equals(dialogMessage()));
		}
		ShadowDialog.reset();
		details.findViewById(R.id.spliter_order).performClick();
		next(details, DispatchOrderActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
		MyOrderDetailsActivity older = olderDetails(olderList("wuliu"), "902");
		older.findViewById(R.id.split_btn).performClick();
		next(older, SpliteOrderActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
		// Order 903's dispatch list uses a path left untouched, so it loads, and only the receipt
		// screen's picture request gets the empty reply.
		DispatchOrderActivity dispatch = dispatch("wuliu", "903", 1);
		row(dispatch.findViewById(R.id.list_view), 0).findViewById(R.id.check_receipt).performClick();
		next(dispatch, OrderReceiptActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));

		// The last check covers My Orders itself, with an empty delivery page for a fresh login.
		backend.route("orderInfo/cgUserOrders.shtml", r -> "");
		login("huozhu");
		ShadowDialog.reset();
		open(MyOrdersActivity.class);
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
	}
}
