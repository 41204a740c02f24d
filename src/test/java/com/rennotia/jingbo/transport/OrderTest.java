package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;

import org.junit.Test;

import java.util.List;

public class OrderTest extends AppTestCase {

	/** Rows shown, footers left out. */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int row) {
		return list.getAdapter().getView(row, null, list);
	}

	private static String cell(ListView list, int row, int id) {
		return ((TextView) row(list, row).findViewById(id)).getText().toString();
	}

	private JsonObject order(String id) {
		return backend.store.find("orders", "orderId", id);
	}

	private List<JsonObject> history(String id) {
		return backend.store.where("orderStatus", "orderId", id);
	}

	private void track(String userId, String x, String y, String time) {
		JsonObject point = new JsonObject();
		point.addProperty("userId", userId);
		point.addProperty("coordx", x);
		point.addProperty("coordy", y);
		point.addProperty("time", time);
		backend.store.table("tracks").add(point);
	}

	/** The older order list (nothing starts it), once its first page has come. */
	private MyOrderListActivity olderList(String user, int count) {
		login(user);
		MyOrderListActivity list = open(MyOrderListActivity.class);
		waitFor(() -> rows(olderListView(list)) == count);
		return list;
	}

	private static ListView olderListView(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
	}

	private MyOrderDetailsActivity olderDetails(MyOrderListActivity list, String orderId) {
		ListView lv = olderListView(list);
		for (int i = 0; i < rows(lv); i++) {
			if (cell(lv, i, R.id.order_name_txt).equals(orderId)) {
				lv.performItemClick(null, i, i);
			}
		}
		return next(list, MyOrderDetailsActivity.class);
	}

	@Test
	public void olderListShowsCurrentThenHistoryOrders() {
		MyOrderListActivity list = olderList("huozhu", 3);
		ListView lv = olderListView(list);
		assertEquals("903", cell(lv, 0, R.id.order_name_txt));
		assertEquals("执行中", cell(lv, 0, R.id.order_type_txt));
		assertEquals("河北省-石家庄市-长安区", cell(lv, 0, R.id.from_txt));
		list.findViewById(R.id.right_btn).performClick();
		waitFor(() -> rows(lv) == 2);
		assertEquals("已取消", cell(lv, 0, R.id.order_type_txt));
		assertEquals("已完成", cell(lv, 1, R.id.order_type_txt));
	}

	@Test
	public void olderDetailsListTheCarsAndTheirTrail() {
		track("4", "116.30", "39.90", "2026-12-11 08:00:00");
		track("4", "116.40", "39.95", "2026-12-11 09:00:00");
		MyOrderDetailsActivity details = olderDetails(olderList("wuliu", 2), "903");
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
		assertEquals(39.95, map.getCenter().latitude, 1e-9);
		map.clickMarker(map.getMarkers().get(1));
		View window = map.getInfoWindow().getBitmapDescriptor().getView();
		assertEquals("津B33333", ((TextView) window.findViewById(R.id.text1)).getText().toString());
		assertEquals("2026-12-11 08:00:00", ((TextView) window.findViewById(R.id.text2)).getText().toString());
	}

	@Test
	public void olderDetailsCancelAPendingOrder() {
		MyOrderDetailsActivity details = olderDetails(olderList("chezhu", 1), "901");
		details.findViewById(R.id.cancel_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("订单已取消", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		assertEquals(4, order("901").get("orderStatus").getAsInt());
		assertEquals("订单取消：无", Store.text(history("901").get(0), "orderComment"));
	}
}
