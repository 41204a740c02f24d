/*
 * Tests the publishing side: publishing goods from the main menu and from the My Goods tab,
 * listing, deleting and editing one's own goods, and an empty reply on each endpoint. The goods
 * table starts empty and goods inserts fixtures as publishing stores them. Forms are filled by row
 * label through enter and choose, and fill gives a complete valid form that each test then varies.
 * Outcomes are checked in store records and again on the goods board. This file's settle treats
 * any showing dialog, not only progress, as a request in flight.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.Goods;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MyGoodsTest extends AppTestCase {

	@Before
	public void noSeededGoods() {
		// Clearing the seeded goods means names and store lookups see only the goods a test
		// creates.
		backend.store.table("goods").clear();
	}

	private static Spinner spinner(Activity a, String label) {
		return row(a, label).findViewById(R.id.value_select);
	}

	private static void choose(Activity a, String label, String item) {
		Spinner s = spinner(a, label);
		// Items are matched by text, not position, so placeholder entries don't matter; a missing
		// item fails the test with its text. The 100 ms idle lets the dependent spinner refill
		// before the next choice.
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			if (s.getAdapter().getItem(i).toString().equals(item)) {
				s.setSelection(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return;
			}
		}
		fail(item);
	}

	/** Fills the publish form as a user does. */
	private static void fill(Activity a) {
		// The order matters: each province choice refills its city spinner and each city refills
		// its district, so parents are chosen first. The destination district is left as the
		// refill set it.
		enter(a, "货物名称：", "钢材");
		choose(a, "货源类型：", "普货");
		choose(a, "计价方式", "按体积计价");
		enter(a, "货物重量：", "30");
		enter(a, "货物体积：", "40");
		((TextView) row(a, "发货截止日期：").findViewById(R.id.value_date)).setText("2026-3-1");
		choose(a, "始发省：", "河北省");
		choose(a, "始发市：", "石家庄市");
		choose(a, "始发区县：", "长安区");
		choose(a, "目的省：", "北京市");
		choose(a, "目的市：", "市辖区");
		choose(a, "期望车辆类型：", "平板车");
		enter(a, "运输费用：", "2500");
		enter(a, "联系人：", "张货主");
		enter(a, "联系电话：", "13800000002");
		choose(a, "交易模式：", "竞价货源");
	}

	@Test
	public void publishFromTheMainMenuStoresTheGoods() {
		MainActivity main = login("huozhu");
		((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 2, 2);
		PublishGoodsActivity publish = next(main, PublishGoodsActivity.class);
		fill(publish);
		// A weight of 12.5 is stored as "13", so the half is rounded up, not truncated.
		enter(publish, "货物重量：", "12.5");
		publish.findViewById(R.id.search_btn).performClick();
		// The success alert appears only after the reply, so the test waits for any dialog.
		waitFor(() -> dialog() != null);
		assertEquals("货源发布成功", dialogMessage());
		List<JsonObject> goods = backend.store.where("goods", "cgName", "钢材");
		assertEquals(1, goods.size());
		JsonObject g = goods.get(0);
		// The choices in fill map to stored codes: cgType "1" for the goods type, cgTradeType "2"
		// for volume pricing, and cgTradeMode "2" for the bidding mode.
		assertEquals("1", Store.text(g, "cgType"));
		assertEquals("2", Store.text(g, "cgTradeType"));
		assertEquals("2", Store.text(g, "cgTradeMode"));
		assertEquals("河北省-石家庄市-长安区", Store.text(g, "cgFprovince") + "-" + Store.text(g, "cgFcity") + "-" + Store.text(g, "cgFcountry"));
		assertEquals("市辖区", Store.text(g, "cgTcity"));
		assertEquals("平板车", Store.text(g, "cgCarType"));
		assertEquals("2500", Store.text(g, "cgTransCost"));
		assertEquals("13", Store.text(g, "cgWeight")); // model.Goods reads it as int
		// cgUserID "2" is huozhu's id, taken from the session.
		assertEquals("2", Store.text(g, "cgUserID"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(publish.isFinishing());
		// A bidding-mode goods belongs on tab 1. Its details must show the cost with the
		// volume-price unit, following cgTradeType.
		ListView bids = board(main, 1);
		assertEquals(List.of("钢材"), names(bids));
		bids.performItemClick(null, 0, 0);
		GoodsDetailsActivity details = next((Activity) bids.getContext(), GoodsDetailsActivity.class);
		assertEquals("2500元/方", text(details, R.id.amount_value));
		ViewGroup rows = details.findViewById(R.id.goods_details);
		assertEquals("普货", ((TextView) rows.getChildAt(1).findViewById(R.id.value_edit)).getText().toString());
	}

	@Test
	public void publishRefusesAnEmptyRequiredFieldAndANonNumber() {
		login("huozhu");
		PublishGoodsActivity publish = open(PublishGoodsActivity.class);
		fill(publish);
		enter(publish, "联系人：", "");
		publish.findViewById(R.id.search_btn).performClick();
		assertEquals("联系人：不能为空", dialogMessage());
		enter(publish, "联系人：", "张货主");
		enter(publish, "货物重量：", "三十");
		publish.findViewById(R.id.search_btn).performClick();
		assertEquals("货物重量：必须为数字", dialogMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Even after 500 ms of idling, neither refused submission may have stored anything.
		assertTrue(backend.store.table("goods").isEmpty());
	}

	/** A goods of the user's, as publishing stores it. */
	private JsonObject goods(String name, String userId, int deal) {
		// Unlike a form submission, the trade codes are numbers and cgType is a string. No
		// destination district is set. The store keys the record by cgID and returns the live
		// object, so later reads see updates.
		JsonObject g = new JsonObject();
		g.addProperty("cgName", name);
		g.addProperty("cgUserID", userId);
		g.addProperty("cgType", "1");
		g.addProperty("cgTradeType", 2);
		g.addProperty("cgTradeMode", 2);
		g.addProperty("cgIsDeal", deal);
		g.addProperty("cgFprovince", "河北省");
		g.addProperty("cgFcity", "石家庄市");
		g.addProperty("cgFcountry", "长安区");
		g.addProperty("cgTprovince", "北京市");
		g.addProperty("cgTcity", "市辖区");
		g.addProperty("cgDate", "2026-3-1");
		g.addProperty("cgVolume", 40);
		g.addProperty("cgTransCost", 2500);
		g.addProperty("cgLinkMan", "张货主");
		g.addProperty("cgPhone", "13800000002");
		return backend.store.insert("goods", "cgID", g);
	}

	/** Opens 用户中心 → 我的货源 from the main menu, waiting for the first page. */
	private static MyGoodsActivity myGoods(MainActivity main) {
		((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 3, 3);
		// Menu position 3 opens the user centre, and position 1 there opens My Goods; settle waits
		// for its first page.
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		((ListView) centre.findViewById(R.id.list_view)).performItemClick(null, 1, 1);
		MyGoodsActivity my = next(centre, MyGoodsActivity.class);
		settle();
		return my;
	}

	/** Waits until no request is in flight. */
	private static void settle() {
		// Any showing dialog keeps this waiting, so callers close alerts before calling it.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opens the goods board (main menu 货源信息) on a trade mode's tab and returns its list. */
	private static ListView board(MainActivity main, int tab) {
		((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		// The board is opened through next, not an ActivityController, so its lifecycle is not
		// driven here.
		GoodsTabHostActivity board = next(main, GoodsTabHostActivity.class);
		settle();
		((TabHost) board.findViewById(R.id.tabhost)).setCurrentTab(tab);
		settle();
		return board.findViewById(new int[] {R.id.goods_capture_list, R.id.goods_bid_list, R.id.goods_divide_list}[tab]);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads the outer adapter and keeps only Goods items, so footer rows are skipped.
			if (list.getAdapter().getItem(i) instanceof Goods) {
				names.add(((Goods) list.getAdapter().getItem(i)).cgName);
			}
		}
		return names;
	}

	@Test
	public void myGoodsListsTheUsersGoodsOnceAndItsTabPublishes() {
		goods("钢材", "2", 1);
		goods("水泥", "2", 1);
		goods("木材", "4", 1);
		MainActivity main = login("huozhu");
		MyGoodsActivity my = myGoods(main);
		ListView list = my.findViewById(R.id.my_goods_list);
		// Only user 2's goods appear, newest first: 水泥 was inserted after 钢材. Switching to the
		// publish tab and back must not duplicate them.
		assertEquals(List.of("水泥", "钢材"), names(list));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("2500", ((TextView) first.findViewById(R.id.goods_price)).getText().toString());
		assertEquals("元/方", ((TextView) first.findViewById(R.id.price_label)).getText().toString());
		assertEquals("河北省-石家庄市-长安区→北京市-市辖区", ((TextView) first.findViewById(R.id.start_target)).getText().toString());
		TabHost tabs = my.findViewById(R.id.tabhost);
		tabs.setCurrentTab(1);
		settle();
		tabs.setCurrentTab(0);
		settle();
		assertEquals(List.of("水泥", "钢材"), names(list));
		tabs.setCurrentTab(1);
		settle();
		fill(my);
		enter(my, "货物名称：", "玻璃");
		my.findViewById(R.id.save_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("货源发布成功", dialogMessage());
		assertEquals("1", Store.text(backend.store.find("goods", "cgName", "玻璃"), "cgType"));
		press(DialogInterface.BUTTON_POSITIVE);
		// Saving from the My Goods tab finishes the activity once the alert is confirmed, as
		// publishing does.
		assertTrue(my.isFinishing());
	}

	@Test
	public void deleteRemovesTheGoodsFromTheListAndTheRecords() {
		goods("钢材", "2", 1);
		goods("水泥", "2", 1);
		MainActivity main = login("huozhu");
		MyGoodsActivity my = myGoods(main);
		ListView list = my.findViewById(R.id.my_goods_list);
		// Row 0 is 水泥, the newest. After deletion the row must leave the list, the store and the
		// board.
		list.getAdapter().getView(0, null, list).findViewById(R.id.cancel_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("货源已删除", dialogMessage());
		assertEquals(List.of("钢材"), names(list));
		assertNull(backend.store.find("goods", "cgName", "水泥"));
		assertEquals(List.of("钢材"), names(board(main, 1)));
	}

	@Test
	public void detailsOpenTheEditorOnTheStoredValuesAndSavingChangesTheGoods() {
		JsonObject g = goods("钢材", "2", 1);
		// 水泥 is dealt (cgIsDeal 2) and sorts first, so its details disable editing; row 1 opens
		// 钢材.
		goods("水泥", "2", 2);
		MainActivity main = login("huozhu");
		MyGoodsActivity my = myGoods(main);
		ListView list = my.findViewById(R.id.my_goods_list);
		list.performItemClick(null, 0, 0);
		MyGoodsDetailsActivity dealt = next(my, MyGoodsDetailsActivity.class);
		assertFalse(dealt.findViewById(R.id.search_btn).isEnabled());
		list.performItemClick(null, 1, 1);
		MyGoodsDetailsActivity details = next(my, MyGoodsDetailsActivity.class);
		ListView rows = details.findViewById(R.id.list_view);
		View type = rows.getAdapter().getView(1, null, rows);
		assertEquals("货源类型：普货", ((TextView) type.findViewById(R.id.label_txt)).getText() + "" + ((TextView) type.findViewById(R.id.value_txt)).getText());
		details.findViewById(R.id.search_btn).performClick();
		MyGoodsEditorActivity editor = next(details, MyGoodsEditorActivity.class);
		// Lets the editor fill its spinner chain and select the stored values before they are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("钢材", ((TextView) row(editor, "货物名称：").findViewById(R.id.value_edit)).getText().toString());
		assertEquals("普货", spinner(editor, "货源类型：").getSelectedItem().toString());
		assertEquals("按体积计价", spinner(editor, "计价方式").getSelectedItem().toString());
		assertEquals("竞价货源", spinner(editor, "交易模式：").getSelectedItem().toString());
		// The editor labels the origin district "始发县区：" while the publish form uses "始发区县：", so
		// lookups must use each form's own label.
		assertEquals("长安区", spinner(editor, "始发县区：").getSelectedItem().toString());
		assertEquals("市辖区", spinner(editor, "目的市：").getSelectedItem().toString());
		enter(editor, "货物名称：", "钢管");
		enter(editor, "运输费用：", "2800");
		// A car length of 9.6 is stored as "10". Fields left untouched keep their stored values,
		// as the asserts below show.
		enter(editor, "车辆长度：", "9.6");
		editor.findViewById(R.id.search_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("货源修改成功", dialogMessage());
		assertEquals("钢管", Store.text(g, "cgName"));
		assertEquals("2800", Store.text(g, "cgTransCost"));
		assertEquals("10", Store.text(g, "cgCarLength"));
		assertEquals("2", Store.text(g, "cgTradeType"));
		assertEquals("1", Store.text(g, "cgType"));
		assertEquals("长安区", Store.text(g, "cgFcountry"));
		assertEquals(List.of("钢管"), names(board(main, 1)));
	}

	/**
	 * After fill: a new origin province and a new destination province, each keeping the city's
	 * place (second), and a district of the city now shown.
	 */
	private static void moveRoute(Activity a) {
		// Each new province keeps its city at index 1. The district spinner must still be
		// refilled, or choose fails because 小店区 and 和平区 are missing.
		choose(a, "始发省：", "山西省");
		assertEquals("太原市", spinner(a, "始发市：").getSelectedItem().toString());
		choose(a, "始发区县：", "小店区");
		choose(a, "目的省：", "天津市");
		assertEquals("市辖区", spinner(a, "目的市：").getSelectedItem().toString());
		choose(a, "目的区县：", "和平区");
	}

	private void assertMovedRoute(String name) {
		JsonObject g = backend.store.find("goods", "cgName", name);
		assertEquals("山西省-太原市-小店区", Store.text(g, "cgFprovince") + "-" + Store.text(g, "cgFcity") + "-" + Store.text(g, "cgFcountry"));
		assertEquals("天津市-市辖区-和平区", Store.text(g, "cgTprovince") + "-" + Store.text(g, "cgTcity") + "-" + Store.text(g, "cgTcountry"));
	}

	@Test
	public void publishFormsRefillTheDistrictsWhenTheCityKeepsItsPlace() {
		MainActivity main = login("huozhu");
		PublishGoodsActivity publish = open(PublishGoodsActivity.class);
		fill(publish);
		moveRoute(publish);
		publish.findViewById(R.id.search_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("货源发布成功", dialogMessage());
		assertMovedRoute("钢材");
		// The success alert is kept so the second save can wait for a different dialog, not this
		// one.
		AlertDialog published = dialog();
		press(DialogInterface.BUTTON_POSITIVE);
		MyGoodsActivity my = myGoods(main);
		((TabHost) my.findViewById(R.id.tabhost)).setCurrentTab(1);
		settle();
		fill(my);
		enter(my, "货物名称：", "玻璃");
		moveRoute(my);
		my.findViewById(R.id.save_btn).performClick();
		waitFor(() -> dialog() != published);
		assertEquals("货源发布成功", dialogMessage());
		assertMovedRoute("玻璃");
	}

	@Test
	public void editorRefillsTheCountiesWhenTheCityKeepsItsPlace() {
		JsonObject g = goods("钢材", "2", 1);
		MainActivity main = login("huozhu");
		MyGoodsActivity my = myGoods(main);
		((ListView) my.findViewById(R.id.my_goods_list)).performItemClick(null, 0, 0);
		MyGoodsDetailsActivity details = next(my, MyGoodsDetailsActivity.class);
		details.findViewById(R.id.search_btn).performClick();
		MyGoodsEditorActivity editor = next(details, MyGoodsEditorActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("长安区", spinner(editor, "始发县区：").getSelectedItem().toString());
		// 北京市 市辖区 → 天津市: the stored city's name is the second of both
		choose(editor, "目的省：", "天津市");
		assertEquals("市辖区", spinner(editor, "目的市：").getSelectedItem().toString());
		choose(editor, "目的县区：", "和平区");
		editor.findViewById(R.id.search_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("货源修改成功", dialogMessage());
		assertEquals("天津市-市辖区-和平区", Store.text(g, "cgTprovince") + "-" + Store.text(g, "cgTcity") + "-" + Store.text(g, "cgTcountry"));
		assertEquals("河北省-石家庄市-长安区", Store.text(g, "cgFprovince") + "-" + Store.text(g, "cgFcity") + "-" + Store.text(g, "cgFcountry"));
	}

	/** Waits for an alert saying the reply could not be read, and closes it. */
	private static void parseError() {
		// The failure alert follows an asynchronous reply, so the test waits for it to show.
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("数据解析出错", dialogMessage());
		dialog().dismiss();
	}

	@Test
	public void emptyRepliesShowTheParseError() {
		goods("钢材", "2", 1);
		MainActivity main = login("huozhu");
		MyGoodsActivity my = myGoods(main);
		((ListView) my.findViewById(R.id.my_goods_list)).performItemClick(null, 0, 0);
		MyGoodsDetailsActivity details = next(my, MyGoodsDetailsActivity.class);
		details.findViewById(R.id.search_btn).performClick();
		MyGoodsEditorActivity editor = next(details, MyGoodsEditorActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		backend.route("cargo/updateCargo.shtml", r -> new Backend.Raw());
		editor.findViewById(R.id.search_btn).performClick();
		parseError();
		backend.route("cargo/addCargo.shtml", r -> new Backend.Raw());
		PublishGoodsActivity publish = open(PublishGoodsActivity.class);
		fill(publish);
		publish.findViewById(R.id.search_btn).performClick();
		parseError();
		((TabHost) my.findViewById(R.id.tabhost)).setCurrentTab(1);
		settle();
		fill(my);
		my.findViewById(R.id.save_btn).performClick();
		parseError();
		backend.route("cargoQuery/cargocuilist.shtml", r -> new Backend.Raw());
		((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 3, 3);
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		((ListView) centre.findViewById(R.id.list_view)).performItemClick(null, 1, 1);
		next(centre, MyGoodsActivity.class);
		parseError();
	}
}
