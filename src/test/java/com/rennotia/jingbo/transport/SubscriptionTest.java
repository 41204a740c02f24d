/*
 * Drives the subscription screens against the Backend that AppTestCase provides. Each test logs in
 * as chezhu and then checks the route list, the add-route form with its chained province, city and
 * county spinners, or the goods list on the second tab. Some tests reroute a Backend path to an
 * empty or held reply. These check the error dialog, and that a list reloaded on resume stays in
 * step with its views. Waits are polled because replies arrive asynchronously, and
 * screen.pause().resume() is how a return to the screen is simulated.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.rennotia.jingbo.transport.backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;


public class SubscriptionTest extends AppTestCase {

	/** Picks the entry with the label, as a user does, and lets the chained spinners follow. */
	private static void choose(AddSubscribeActivity add, int spinner, String label) {
		Spinner s = add.findViewById(spinner);
		// Every match is selected, so with duplicate labels the last one wins. With no match the
		// selection is left as it was, and the wait below never sees the label.
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(label)) {
				s.setSelection(i);
			}
		}
		// Waiting on the selected item, and not only calling setSelection, lets the dependent
		// spinners refill before the next choice.
		waitFor(() -> s.getSelectedItem().toString().equals(label));
	}

	private static int rows(ListView list) {
		// Lists may carry a load-more footer, and subtracting footers gives data rows: 11 items
		// with one footer count as 10 rows.
		return list.getCount() - list.getFooterViewsCount();
	}

	/** From the main menu: 用户中心 → 我的订阅; the routes have loaded. */
	private ActivityController<MySubscriptionActivity> openSubscriptions() {
		MainActivity main = login("chezhu");
		tap(main.findViewById(R.id.list_view), "用户中心");
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		tap(centre.findViewById(R.id.list_view), "我的订阅");
		// Built from the intent UserCenterActivity started, so the controller is kept for the
		// later pause and resume.
		ActivityController<MySubscriptionActivity> subs = Robolectric.buildActivity(MySubscriptionActivity.class,
				shadowOf(centre).getNextStartedActivity()).setup();
		// chezhu has three routes in the Backend's data; the screen is returned only once all of
		// them are listed.
		waitFor(() -> rows(subs.get().findViewById(R.id.listview)) == 3);
		return subs;
	}

	@Test
	public void routesAreListedAddedAndDeleted() {
		ActivityController<MySubscriptionActivity> screen = openSubscriptions();
		MySubscriptionActivity subs = screen.get();
		ListView routes = subs.findViewById(R.id.listview);
		// getView with a null convertView builds a fresh row, so the test reads what the adapter
		// would show without laying the list out.
		View first = routes.getAdapter().getView(0, null, routes);
		assertEquals("山东省 济南市 → 山东省 青岛市", text(first, R.id.from) + " → " + text(first, R.id.to));

		subs.findViewById(R.id.search_btn).performClick();
		AddSubscribeActivity add = next(subs, AddSubscribeActivity.class);
		add.findViewById(R.id.address_search_btn).performClick();
		// Submitting with nothing chosen is refused with this message.
		assertEquals("请填写起始省份", dialogMessage());
		choose(add, R.id.province_btn, "河北省");
		choose(add, R.id.city_btn, "石家庄市");
		choose(add, R.id.district_btn, "长安区");
		choose(add, R.id.t_province_btn, "天津市");
		choose(add, R.id.t_city_btn, "市辖区");
		add.findViewById(R.id.address_search_btn).performClick();
		waitFor(() -> "添加订阅成功".equals(dialogMessage()));
		// Pausing and resuming makes the screen reload its routes, which brings the added route in
		// as the fourth row.
		screen.pause().resume();
		waitFor(() -> rows(routes) == 4);
		View added = routes.getAdapter().getView(3, null, routes);
		assertEquals("河北省 石家庄市 长安区 → 天津市 市辖区", text(added, R.id.from) + " → " + text(added, R.id.to));

		// The row built earlier still holds the delete button of the first route. The store entry
		// checked below, subID 1001, is that route's.
		first.findViewById(R.id.delete_btn).performClick();
		waitFor(() -> "删除订阅路线成功".equals(dialogMessage()));
		// Checked right after the dialog, so the row must already be gone when the success message
		// shows.
		assertEquals(3, rows(routes));
		assertNull(backend.store.find("subscriptions", "subID", "1001"));
	}

	@Test
	public void goodsOnTheRoutesLoadMoreAndReloadFromTheFirstPage() {
		ActivityController<MySubscriptionActivity> screen = openSubscriptions();
		MySubscriptionActivity subs = screen.get();
		// right_btn switches to the goods tab, listview2.
		subs.findViewById(R.id.right_btn).performClick();
		ListView goods = subs.findViewById(R.id.listview2);
		waitFor(() -> rows(goods) == 10);
		View row = goods.getAdapter().getView(0, null, goods);
		assertEquals(View.GONE, row.findViewById(R.id.capture_goods_btn).getVisibility());
		// Position 10, right after ten rows, is the footer, and it is a Button.
		Button more = (Button) goods.getAdapter().getView(10, null, goods);
		more.performClick();
		waitFor(() -> rows(goods) > 10);
		// The footer hides once the next page has come.
		assertEquals(View.GONE, more.getVisibility());
		// back from adding a route: the goods list starts again from its first page
		screen.pause().resume();
		waitFor(() -> rows(goods) == 10);
		// A reload starts again from the first page, so the footer shows again.
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void countiesFollowANewProvinceAtBothEnds() {
		login("chezhu");
		AddSubscribeActivity add = open(AddSubscribeActivity.class);
		choose(add, R.id.province_btn, "北京市");
		choose(add, R.id.city_btn, "市辖区");
		// Changing the province after a city was picked must refill the city list with the new
		// province's first entry.
		choose(add, R.id.province_btn, "河北省");
		assertEquals("石家庄市", ((Spinner) add.findViewById(R.id.city_btn)).getSelectedItem().toString());
		choose(add, R.id.district_btn, "长安区");
		choose(add, R.id.t_province_btn, "北京市");
		choose(add, R.id.t_city_btn, "市辖区");
		// The destination end must follow a province change in the same way.
		choose(add, R.id.t_province_btn, "天津市");
		choose(add, R.id.t_district_btn, "和平区");
	}

	@Test
	public void anEmptyReplyToANewRouteIsShownAsAnError() {
		login("chezhu");
		AddSubscribeActivity add = open(AddSubscribeActivity.class);
		choose(add, R.id.province_btn, "河北省");
		choose(add, R.id.city_btn, "石家庄市");
		choose(add, R.id.t_province_btn, "天津市");
		choose(add, R.id.t_city_btn, "市辖区");
		// With this reply for adding a route, the screen must show 数据解析出错 and must not report
		// success.
		backend.route("usersc/addus.shtml", r -> new Backend.Raw());
		add.findViewById(R.id.address_search_btn).performClick();
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
	}

	@Test
	public void twoQuickDeletesRemoveTheirOwnRows() {
		MySubscriptionActivity subs = openSubscriptions().get();
		ListView routes = subs.findViewById(R.id.listview);
		String third = text(routes.getAdapter().getView(2, null, routes), R.id.from);
		// Both deletes are clicked before either reply is handled.
		routes.getAdapter().getView(0, null, routes).findViewById(R.id.delete_btn).performClick();
		routes.getAdapter().getView(1, null, routes).findViewById(R.id.delete_btn).performClick();
		// Both rows and both store entries must go. The remaining row must be the former third
		// one, so neither delete may act on a row shifted by the other.
		waitFor(() -> rows(routes) == 1 && backend.store.where("subscriptions", "userID", "3").size() == 1);
		assertEquals(third, text(routes.getAdapter().getView(0, null, routes), R.id.from));
	}

	/** Holds the replies of that path until the gate opens; rows are the reply's. */
	private CountDownLatch hold(String path, Supplier<List<?>> rows) {
		CountDownLatch gate = new CountDownLatch(1);
		// Blocks the Backend's reply for up to 10 s, then builds the rows at release time, so a
		// reply can be made to arrive after a layout change.
		backend.route(path, r -> {
			gate.await(10, TimeUnit.SECONDS);
			return Backend.rows(rows.get());
		});
		return gate;
	}

	/** Lays the list out at that height, as the screen does when it is measured anew or resized. */
	private static void layout(ListView list, int height, boolean measure) {
		// With measure false the list is laid out at a new height without a fresh measure, as
		// happens on a resize.
		if (measure) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		}
		list.layout(0, 0, 480, height);
	}

	/** Reloads the screen's list on its return while the reply is held, and resizes the list meanwhile. */
	private void reloadWhileResized(ActivityController<?> screen, ListView list, String path, Supplier<List<?>> rows) {
		// Measures at 800, holds the reload, resumes to start it, lays out again at 700 while the
		// reply is pending, and then releases it.
		layout(list, 800, true);
		CountDownLatch gate = hold(path, rows);
		screen.pause().resume();
		layout(list, 700, false); // e.g. the keyboard shows
		gate.countDown();
	}

	@Test
	public void listsReloadedOnReturnAreClearedInStepWithTheirViews() {
		ActivityController<MySubscriptionActivity> screen = openSubscriptions();
		ListView routes = screen.get().findViewById(R.id.listview);
		// The supplier reads the store when the gate opens, so the reply carries the current three
		// routes.
		reloadWhileResized(screen, routes, "usersc/getsclist.shtml", () -> backend.store.where("subscriptions", "userID", "3"));
		waitFor(() -> rows(routes) == 3);
		screen.get().findViewById(R.id.right_btn).performClick();
		ListView goods = screen.get().findViewById(R.id.listview2);
		waitFor(() -> rows(goods) == 10);
		// List::of makes the reply empty, so the goods list must end with no rows.
		reloadWhileResized(screen, goods, "cargoQuery/cargonuslist.shtml", List::of);
		waitFor(() -> rows(goods) == 0);
	}

	@Test
	public void olderScreenReloadsInStepWithItsViews() {
		login("chezhu");
		ActivityController<SubscribeActivity> older = Robolectric.buildActivity(SubscribeActivity.class).setup();
		ListView routes2 = older.get().findViewById(R.id.listview);
		waitFor(() -> rows(routes2) == 3);
		reloadWhileResized(older, routes2, "usersc/getsclist.shtml", () -> backend.store.where("subscriptions", "userID", "3"));
		waitFor(() -> rows(routes2) == 3);
		// Only the first two stored goods are sent, so a count of 2 tells this load apart from the
		// usual 10.
		backend.route("cargoQuery/cargonuslist.shtml", r -> Backend.rows(backend.store.table("goods").subList(0, 2)));
		older.get().findViewById(R.id.right_btn).performClick();
		ListView goods2 = older.get().findViewById(R.id.listview2);
		waitFor(() -> rows(goods2) == 2);
		reloadWhileResized(older, goods2, "cargoQuery/cargonuslist.shtml", List::of);
		waitFor(() -> rows(goods2) == 0);
	}

	@Test
	public void emptyRepliesOnBothSubscriptionScreensShowTheParseError() {
		ActivityController<MySubscriptionActivity> screen = openSubscriptions();
		ListView routes = screen.get().findViewById(R.id.listview);
		// From here on all three paths reply with an empty string, and each action below sends one
		// of these requests.
		backend.route("usersc/del.shtml", r -> "");
		backend.route("usersc/getsclist.shtml", r -> "");
		backend.route("cargoQuery/cargonuslist.shtml", r -> "");
		parseErrorAfter(routes.getAdapter().getView(0, null, routes).findViewById(R.id.delete_btn)::performClick);
		parseErrorAfter(() -> screen.pause().resume());
		parseErrorAfter(screen.get().findViewById(R.id.right_btn)::performClick);
		// Built without setup, so that setup itself, which loads the routes, is the action
		// checked.
		ActivityController<SubscribeActivity> older = Robolectric.buildActivity(SubscribeActivity.class);
		parseErrorAfter(older::setup);
		parseErrorAfter(older.get().findViewById(R.id.right_btn)::performClick);
	}

	@Test
	public void olderSubscriptionScreenListsRoutesAndTheirGoods() {
		login("chezhu");
		SubscribeActivity subs = open(SubscribeActivity.class);
		waitFor(() -> rows(subs.findViewById(R.id.listview)) == 3);
		subs.findViewById(R.id.right_btn).performClick();
		waitFor(() -> rows(subs.findViewById(R.id.listview2)) == 10);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
