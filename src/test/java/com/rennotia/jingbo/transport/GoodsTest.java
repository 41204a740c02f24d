/*
 * Drives the goods board and its search, details, grab, bid and split screens under Robolectric
 * against the in-process backend stub. Each test checks both what the screens show and the records
 * left in the backend store. Most tests start from board, which builds the tab host from the
 * intent the main menu started, and then use tab to switch tabs and read one list. Every step that
 * sends a request is followed by settle, because replies arrive asynchronously and the progress
 * dialog is the only completion signal the tests watch. The ids, row and text helpers read the
 * unwrapped adapter, so the footer row never counts.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.Goods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The assertions show the seeded goods by trade mode: 401 to 412 on the grab tab, 413 onward on
 * the bidding tab, and 427 first on the split tab; chezhu's user id in the store is "3".
 */
public class GoodsTest extends AppTestCase {

	/** Idles until every request sent so far has been answered (the progress dialog is gone). */
	private static void settle() {
		// Any dialog other than a ProgressDialog counts as settled, so a result alert ends the
		// wait. When no dialog has been shown yet, getLatestDialog gives null, instanceof is
		// false, and the wait ends at once.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
	}

	/** Logs in (or skips login when user is null) and opens the board from the main menu. */
	private ActivityController<GoodsTabHostActivity> board(String user) {
		MainActivity main;
		// The null path taps go_through and skips login, so the session has no user; the test that
		// asks for login relies on this.
		if (user == null) {
			LoginActivity login = open(LoginActivity.class);
			login.findViewById(R.id.go_through).performClick();
			main = next(login, MainActivity.class);
		} else {
			main = login(user);
		}
		((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		ActivityController<GoodsTabHostActivity> c = Robolectric.buildActivity(GoodsTabHostActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// setup starts the first page request; this waits for it to be answered before the caller
		// reads any list.
		settle();
		return c;
	}

	private static ListAdapter items(ListView list) {
		// The list carries a footer, so its adapter is a HeaderViewListAdapter. Unwrapping it
		// leaves only goods rows, so counts and positions skip the footer. A list without a header
		// or footer would make this cast throw ClassCastException.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<>();
		// items is called again on each pass, so the loop always reads whatever adapter the list
		// holds at that moment.
		for (int i = 0; i < items(list).getCount(); i++) {
			ids.add(((Goods) items(list).getItem(i)).cgID);
		}
		return ids;
	}

	private static View row(ListView list, int position) {
		// A fresh row is inflated with no convertView. The tests click buttons on these detached
		// rows, relying on getView to bind the same listeners a shown row gets.
		return items(list).getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ListView tab(GoodsTabHostActivity board, int tab) {
		((TabHost) board.findViewById(R.id.tabhost)).setCurrentTab(tab);
		// Switching tabs can start that tab's first load, so the list is read only after the
		// requests settle.
		settle();
		// The array order must match the tab order: 0 is grab, 1 is bidding, 2 is split. Any index
		// above 2 throws ArrayIndexOutOfBoundsException.
		return board.findViewById(new int[] {R.id.goods_capture_list, R.id.goods_bid_list, R.id.goods_divide_list}[tab]);
	}

	private JsonObject record(String table, String field, String value) {
		// The returned JsonObject is the store's live record, so tests change server state by
		// calling addProperty on it, as the grab-refusal and ended-bidding tests do.
		return backend.store.find(table, field, value);
	}

	@Test
	public void boardShowsEachTradeModeTenAPageAndEachGoodsOnce() {
		ActivityController<GoodsTabHostActivity> c = board("chezhu");
		ListView list = tab(c.get(), 0);
		// The first page comes in the server's order, not by id: ten of the twelve grab-mode
		// goods.
		List<String> first = List.of("407", "403", "411", "406", "402", "410", "409", "405", "401", "408");
		assertEquals(first, ids(list));
		assertEquals("江苏省-南京市-玄武区→河南省-郑州市-金水区", text(row(list, 0), R.id.start_target_txt));
		assertEquals("29 吨", text(row(list, 0), R.id.goods_quantity_txt));
		// The footer is the last item of the outer adapter. Clicking it asks for page two, which
		// holds only 404 and 412, and the footer must then be GONE.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		settle();
		assertEquals(List.of("404", "412"), ids(list).subList(10, 12));
		assertEquals(View.GONE, footer.getVisibility());
		// If the list appended on resume it would hold twelve or more rows. Equality with the
		// first page proves that coming back reloads page one and replaces the rows.
		c.pause().stop().restart().start().resume(); // back from another screen
		settle();
		assertEquals(first, ids(list));
		ListView bids = tab(c.get(), 1);
		assertEquals(10, ids(bids).size());
		assertEquals("按重量计价", text(row(bids, 0), R.id.trade_type_txt));
		assertEquals("按体积计价", text(row(bids, 9), R.id.trade_type_txt)); // 416, priced by volume
		// On bid rows the grab button is INVISIBLE, not GONE, so the row keeps its space.
		assertEquals(View.VISIBLE, row(bids, 0).findViewById(R.id.bid_goods_btn).getVisibility());
		assertEquals(View.INVISIBLE, row(bids, 0).findViewById(R.id.capture_goods_btn).getVisibility());
	}

	/**
	 * route holds six spinner positions: origin province, city and district, then destination
	 * province, city and district. An empty name picks position 0 for both the goods type and car
	 * type spinners; otherwise it picks position 1.
	 */
	private void search(ActivityController<GoodsTabHostActivity> c, int[] route, String name, String day, String published) {
		c.get().findViewById(R.id.search_btn).performClick();
		// peek leaves the intent queued so next can still take it. The kept intent supplies the
		// request code that receiveResult matches later.
		Intent request = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
		GoodsSearchActivity form = next(c.get(), GoodsSearchActivity.class);
		int[] spinners = {R.id.from_province_btn, R.id.from_city_btn, R.id.from_district_btn,
				R.id.to_province_btn, R.id.to_city_btn, R.id.to_district_btn};
		for (int i = 0; i < spinners.length; i++) {
			((Spinner) form.findViewById(spinners[i])).setSelection(route[i]);
			// Each spinner change posts work that fills the next spinner. Idling before the next
			// setSelection lets that spinner be filled before it is set.
			shadowOf(Looper.getMainLooper()).idle();
		}
		((Spinner) form.findViewById(R.id.goods_type_value_edit)).setSelection(name.isEmpty() ? 0 : 1);
		((Spinner) form.findViewById(R.id.want_car_type_value_edit)).setSelection(name.isEmpty() ? 0 : 1);
		((EditText) form.findViewById(R.id.goods_name_value_edit)).setText(name);
		((TextView) form.findViewById(R.id.start_date_value_edit)).setText(day);
		((TextView) form.findViewById(R.id.publish_date_value_edit)).setText(published);
		// The search button must finish the form with a result, which is then handed back by hand
		// to the separately built board.
		form.findViewById(R.id.goods_search_btn).performClick();
		assertTrue(form.isFinishing());
		// pause and resume surround receiveResult, as on a device, where onActivityResult runs
		// before onResume.
		c.pause();
		shadowOf(c.get()).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		c.resume();
		settle();
	}

	@Test
	public void searchNarrowsTheTabToTheMatchingGoods() {
		ActivityController<GoodsTabHostActivity> c = board("chezhu");
		// 河北省 唐山市 路南区 → 天津市 市辖区 和平区, 普货, name, loading and publish day; 厢式车
		search(c, new int[] {3, 2, 1, 2, 1, 1}, "家", "2026-7-6", "2026-6-8");
		ListView list = c.get().findViewById(R.id.goods_capture_list);
		assertEquals(List.of("405"), ids(list));
		// a new search without route, types, name and days: the earlier filters are gone
		search(c, new int[] {0, 0, 0, 0, 0, 0}, "", "", "");
		// A full page of ten again means the first search's filters were not kept.
		assertEquals(10, ids(list).size());
	}

	@Test
	public void detailsShowTheGoodsAsPublishedAndOpenTheAgreement() {
		GoodsTabHostActivity board = board("chezhu").get();
		ListView list = tab(board, 0);
		list.performItemClick(row(list, 0), 0, 0);
		GoodsDetailsActivity details = next(board, GoodsDetailsActivity.class);
		assertEquals("木材", text(details, R.id.goods_name));
		assertEquals("3390元/吨", text(details, R.id.amount_value));
		assertEquals("江苏省-南京市-玄武区", text(details, R.id.start_place));
		assertEquals("河南省-郑州市-金水区", text(details, R.id.target_place));
		assertEquals("2026-07-08", text(details, R.id.deliver_date));
		ViewGroup rows = details.findViewById(R.id.goods_details);
		// Child 1 of the goods_details container is the goods type row.
		assertEquals("普货", text(rows.getChildAt(1), R.id.value_edit));
		assertEquals("抢单", text(details, R.id.action_btn));
		// On the details screen the view with id search_btn opens the agreement.
		details.findViewById(R.id.search_btn).performClick();
		next(details, TransportAgreementActivity.class);
	}

	@Test
	public void grabMakesAnOrderAndOpensItsDetails() {
		GoodsTabHostActivity board = board("chezhu").get();
		ListView list = tab(board, 0);
		// The grab button on row 0 acts on 407. The success alert's positive button then opens the
		// new order's details.
		row(list, 0).findViewById(R.id.capture_goods_btn).performClick();
		settle();
		assertEquals("抢单成功,请到订单详情页拆分订单", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		OrderDetailsActivity details = next(board, OrderDetailsActivity.class);
		ListView rows = details.findViewById(R.id.list_view);
		// Row 0 of the order details shows the order id. It links the shown order to its store
		// record, whose cgId and userId are checked below.
		String orderId = text(rows.getAdapter().getView(0, null, rows), R.id.value_txt);
		assertEquals("木材", text(rows.getAdapter().getView(1, null, rows), R.id.value_txt));
		assertEquals("张货主", text(rows.getAdapter().getView(9, null, rows), R.id.value_txt));
		JsonObject stored = record("orders", "orderId", orderId);
		assertEquals("407", Store.text(stored, "cgId"));
		assertEquals("3", Store.text(stored, "userId"));
		// A grab must also mark the goods itself dealt, with cgIsDeal 2.
		assertEquals("2", Store.text(record("goods", "cgID", "407"), "cgIsDeal"));
	}

	@Test
	public void grabOfGoodsAlreadyTakenIsRefused() {
		GoodsTabHostActivity board = board("chezhu").get();
		ListView list = tab(board, 0);
		list.performItemClick(row(list, 0), 0, 0);
		GoodsDetailsActivity details = next(board, GoodsDetailsActivity.class);
		// The goods is marked dealt only after the details page has loaded, so the page still
		// offers a grab and only the server's answer can refuse it. No order may be stored.
		record("goods", "cgID", "407").addProperty("cgIsDeal", 2);
		details.findViewById(R.id.action_btn).performClick();
		settle();
		assertEquals("该货源已成交", dialogMessage());
		assertNull(record("orders", "cgId", "407"));
	}

	@Test
	public void detailsActionFollowsTheTradeMode() {
		GoodsTabHostActivity board = board("chezhu").get();
		ListView bids = tab(board, 1);
		bids.performItemClick(row(bids, 0), 0, 0);
		GoodsDetailsActivity details = next(board, GoodsDetailsActivity.class);
		// On the bidding tab the action sends a request before opening bid details, hence the
		// settle. On the split tab the action opens split details with no wait.
		assertEquals("竞价", text(details, R.id.action_btn));
		details.findViewById(R.id.action_btn).performClick();
		settle();
		next(details, GoodsBidDetailsActivity.class);
		ListView parts = tab(board, 2);
		parts.performItemClick(row(parts, 0), 0, 0);
		details = next(board, GoodsDetailsActivity.class);
		details.findViewById(R.id.action_btn).performClick();
		assertEquals("化肥", text(next(details, GoodsDivideDetailsActivity.class), R.id.name_value_txt));
	}

	@Test
	public void bidShowsTheOffersAndPlacesANewOne() {
		GoodsTabHostActivity board = board("chezhu").get();
		ListView list = tab(board, 1);
		// Position 7 of the bidding tab is 413, the goods with seeded offers.
		assertEquals("413", ids(list).get(7));
		row(list, 7).findViewById(R.id.bid_goods_btn).performClick();
		settle();
		GoodsBidDetailsActivity bid = next(board, GoodsBidDetailsActivity.class);
		assertEquals("￥1310", text(bid, R.id.min_value_txt));
		assertEquals("￥1350", text(bid, R.id.s_min_value_txt));
		assertEquals("￥1410", text(bid, R.id.price_value_txt));
		// Starting from a lowest offer of 1310, two minus clicks must leave the entry at 1308.
		bid.findViewById(R.id.minus_btn).performClick();
		bid.findViewById(R.id.minus_btn).performClick();
		assertEquals("￥1308", text(bid, R.id.price_edit));
		bid.findViewById(R.id.offer_btn).performClick();
		settle();
		assertEquals("出价成功", dialogMessage());
		// Lets posted work due within 600 ms run, which the offer refresh after the success alert
		// needs. The new 1308 then becomes lowest and 1310 moves to second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		settle();
		assertEquals("￥1308", text(bid, R.id.min_value_txt));
		assertEquals("￥1310", text(bid, R.id.s_min_value_txt));
		// The bid just placed is the second bid of user 3 in the store.
		assertEquals(1308, backend.store.where("bids", "userID", "3").get(1).get("currentQuote").getAsInt());
	}

	@Test
	public void endedBiddingTakesNoOffersAndGoesToTheLowest() {
		// Both bid ends are moved into the past before the board loads. 413 must leave the list
		// and become an order for its lowest bidder (user 3, quote 1310, cgType 2). 419 has no
		// offers, so it stays listed with its countdown at zero and offering disabled.
		record("goods", "cgID", "413").addProperty("cgBidEnd", "2026-01-01 00:00:00");
		record("goods", "cgID", "419").addProperty("cgBidEnd", "2026-01-01 00:00:00");
		GoodsTabHostActivity board = board("chezhu").get();
		ListView list = tab(board, 1);
		assertFalse(ids(list).contains("413"));
		JsonObject order = record("orders", "cgId", "413");
		assertEquals("3", Store.text(order, "userId"));
		assertEquals(1310, order.get("orderQuote").getAsInt());
		assertEquals(2, order.get("cgType").getAsInt());
		row(list, 0).findViewById(R.id.bid_goods_btn).performClick(); // 419, no offers
		settle();
		GoodsBidDetailsActivity bid = next(board, GoodsBidDetailsActivity.class);
		assertEquals("00时00分00秒", text(bid, R.id.time_value_txt));
		assertFalse(bid.findViewById(R.id.offer_btn).isEnabled());
	}

	@Test
	public void splitTakesTheAmountPickedFromTheGoods() {
		GoodsTabHostActivity board = board("chezhu").get();
		ListView list = tab(board, 2);
		row(list, 0).findViewById(R.id.divide_goods_btn).performClick();
		GoodsDivideDetailsActivity split = next(board, GoodsDivideDetailsActivity.class);
		// The split goods 427 holds 19 t, so entering 20 is refused by an alert before any request
		// is sent.
		assertEquals("19吨", text(split, R.id.goods_weight_txt));
		((EditText) split.findViewById(R.id.pick_num_edit)).setText("20");
		split.findViewById(R.id.capture_btn).performClick();
		assertEquals("抢单量不能大于货源总量，请重新输入！", dialogMessage());
		((EditText) split.findViewById(R.id.pick_num_edit)).setText("");
		// From an empty entry, three add clicks pick 3. The goods then holds 16 and the order
		// records cgNumber 3.
		for (int i = 0; i < 3; i++) {
			split.findViewById(R.id.add_btn).performClick();
		}
		split.findViewById(R.id.capture_btn).performClick();
		settle();
		assertEquals("抢单成功,请到订单详情页拆分订单", dialogMessage());
		assertEquals(16, record("goods", "cgID", "427").get("cgWeight").getAsInt());
		JsonObject order = record("orders", "cgId", "427");
		assertEquals(3, order.get("cgNumber").getAsInt());
		assertEquals("3", Store.text(order, "userId"));
	}

	@Test
	public void grabAfterSkippingLoginAsksForLoginAndReturnsToTheBoard() {
		// The session has no user, so a grab must first ask for login. The positive button opens
		// LoginActivity for a result.
		GoodsTabHostActivity board = board(null).get();
		ListView list = tab(board, 0);
		row(list, 0).findViewById(R.id.capture_goods_btn).performClick();
		assertEquals("登录后才能使用此功能.现在登录？", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent request = shadowOf(board).peekNextStartedActivityForResult().intent;
		LoginActivity login = next(board, LoginActivity.class);
		((EditText) login.findViewById(R.id.username_edit)).setText("chezhu");
		((EditText) login.findViewById(R.id.password_edit)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// Login sends a request, so the test waits until the login screen finishes itself.
		waitFor(login::isFinishing);
		assertEquals(2, shadowOf(login).getResultCode());
		// Result code 2 marks a completed login. The board is not paused here, and the same
		// detached row then grabs with success.
		shadowOf(board).receiveResult(request, 2, shadowOf(login).getResultIntent());
		row(list, 0).findViewById(R.id.capture_goods_btn).performClick();
		settle();
		assertEquals("抢单成功,请到订单详情页拆分订单", dialogMessage());
	}

	@Test
	public void goodsListGrabsFromItsRows() {
		login("chezhu");
		GoodsListActivity goods = open(GoodsListActivity.class);
		settle();
		// With no extras, GoodsListActivity shows goods with grab controls; its ListView is the
		// first child of container.
		ListView list = (ListView) ((ViewGroup) goods.findViewById(R.id.container)).getChildAt(0);
		assertEquals("407", ids(list).get(0));
		row(list, 0).findViewById(R.id.capture_goods_btn).performClick();
		settle();
		assertEquals("抢单成功,请到订单详情页拆分订单", dialogMessage());
		assertEquals("3", Store.text(record("orders", "cgId", "407"), "userId"));
	}

	@Test
	public void myGoodsListShowsRowsWithoutControls() {
		login("huozhu");
		// The extra mode 1 lists the logged-in user's own goods, where 435 comes first. Every
		// action button on those rows must be GONE.
		GoodsListActivity mine = open(GoodsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GoodsListActivity.class).putExtra("mode", 1));
		settle();
		ListView list = (ListView) ((ViewGroup) mine.findViewById(R.id.container)).getChildAt(0);
		assertEquals("435", ids(list).get(0));
		for (int id : new int[] {R.id.capture_goods_btn, R.id.bid_goods_btn, R.id.divide_goods_btn}) {
			assertEquals(View.GONE, row(list, 0).findViewById(id).getVisibility());
		}
	}

	@Test
	public void priceListOpensTheBidAndPriceDetailsPlacesAnOffer() {
		login("chezhu");
		GoodsPriceListActivity prices = open(GoodsPriceListActivity.class);
		settle();
		ListView list = (ListView) ((ViewGroup) prices.findViewById(R.id.container)).getChildAt(0);
		View row = row(list, 7);
		assertEquals("钢材", text(row, R.id.username_txt));
		assertEquals("1410元", text(row, R.id.user_type_txt));
		row.findViewById(R.id.jingjia_btn).performClick();
		settle();
		// getNextStartedActivity takes the bid intent off the queue. Its extras are copied into a
		// fresh intent, so GoodsPriceDetailsActivity opens on the same goods. The offer then
		// counts as a third bid under 413.
		Intent bid = shadowOf(prices).getNextStartedActivity();
		assertEquals(GoodsBidDetailsActivity.class.getName(), bid.getComponent().getClassName());
		GoodsPriceDetailsActivity offer = open(GoodsPriceDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GoodsPriceDetailsActivity.class).putExtras(bid));
		assertEquals("￥1310", text(offer, R.id.min_value_txt));
		offer.findViewById(R.id.offer_btn).performClick();
		settle();
		assertEquals("出价成功", dialogMessage());
		assertEquals(3, backend.store.where("bids", "cgID", "413").size());
	}

	@Test
	public void searchRefillsTheDistrictsWhenTheCityKeepsItsPlace() {
		ActivityController<GoodsTabHostActivity> c = board("chezhu");
		c.get().findViewById(R.id.search_btn).performClick();
		GoodsSearchActivity form = next(c.get(), GoodsSearchActivity.class);
		int[][] sides = {{R.id.from_province_btn, R.id.from_city_btn, R.id.from_district_btn},
				{R.id.to_province_btn, R.id.to_city_btn, R.id.to_district_btn}};
		for (int[] side : sides) {
			Spinner province = form.findViewById(side[0]);
			Spinner city = form.findViewById(side[1]);
			Spinner district = form.findViewById(side[2]);
			province.setSelection(3); // 河北省
			shadowOf(Looper.getMainLooper()).idle();
			city.setSelection(1); // 石家庄市
			shadowOf(Looper.getMainLooper()).idle();
			province.setSelection(4); // 山西省: the city stays second, now 太原市
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("太原市", city.getSelectedItem().toString());
			// The city keeps index 1 across the province change. The district spinner must still
			// be refilled for the new city, so a refill that depends on the city's selection
			// changing would miss this case.
			assertEquals(12, district.getAdapter().getCount());
			assertEquals("小店区", district.getAdapter().getItem(1));
		}
	}

	@Test
	public void aReplyForATabLeftBehindStaysOutOfTheShownTab() {
		// the first tab's page comes late, after the user has gone to the bidding tab
		backend.route("cargoQuery/cargoinfolistfp.shtml", r -> {
			String mode = r.param("cgtrademode");
			if (mode.equals("1")) {
				Thread.sleep(700);
			}
			// This route answers from the store in store order, which is why the grab ids come
			// ascending here, unlike on the normal board.
			return Backend.page(backend.store.where("goods", "cgTradeMode", mode), 1, 10);
		});
		MainActivity main = login("chezhu");
		((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		GoodsTabHostActivity board = Robolectric.buildActivity(GoodsTabHostActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView bids = tab(board, 1);
		assertEquals(List.of("413", "414", "415", "416", "417", "418", "419", "420", "421", "422"), ids(bids));
		ListView captures = tab(board, 0);
		assertEquals(List.of("401", "402", "403", "404", "405", "406", "407", "408", "409", "410"), ids(captures));
	}

	/** The alert shown now says the reply could not be read; it is closed after. */
	private static void parseError() {
		// The alert is dismissed so that it does not stay on top of the next step's screen.
		assertTrue(dialog().isShowing());
		assertEquals("数据解析出错", dialogMessage());
		dialog().dismiss();
	}

	@Test
	public void emptyRepliesShowTheParseError() {
		// Each screen first loads with normal replies. Only then is its action's endpoint rerouted
		// to an empty Backend.Raw reply, because the board list itself uses the list endpoint that
		// is broken last. Each action must then show the parse-error alert: split pick, offer,
		// grab, reload on resume, and opening the goods list.
		ActivityController<GoodsTabHostActivity> c = board("chezhu");
		ListView parts = tab(c.get(), 2);
		row(parts, 0).findViewById(R.id.divide_goods_btn).performClick();
		GoodsDivideDetailsActivity split = next(c.get(), GoodsDivideDetailsActivity.class);
		backend.route("minuscg/pickcargo.shtml", r -> new Backend.Raw());
		split.findViewById(R.id.add_btn).performClick();
		split.findViewById(R.id.capture_btn).performClick();
		settle();
		parseError();
		ListView bids = tab(c.get(), 1);
		row(bids, 7).findViewById(R.id.bid_goods_btn).performClick();
		settle();
		GoodsBidDetailsActivity bid = next(c.get(), GoodsBidDetailsActivity.class);
		backend.route("cargoBid/addBid.shtml", r -> new Backend.Raw());
		bid.findViewById(R.id.offer_btn).performClick();
		settle();
		parseError();
		ListView list = tab(c.get(), 0);
		backend.route("cargo/pickCargo.shtml", r -> new Backend.Raw());
		row(list, 0).findViewById(R.id.capture_goods_btn).performClick();
		settle();
		parseError();
		backend.route("cargoQuery/cargoinfolistfp.shtml", r -> new Backend.Raw());
		c.pause().stop().restart().start().resume();
		settle();
		parseError();
		open(GoodsListActivity.class);
		settle();
		parseError();
	}
}
