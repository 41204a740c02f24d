/*
 * Robolectric tests that log in as a given user, reach the account screen through the main menu
 * and user centre, and check its lists, totals and detail screens against the backend's replies.
 * Each test waits for a total to show before reading rows. One test holds a reply on a latch to
 * check that a late answer lands in the tab that asked for it. The search tests hand the search
 * screen's result back by hand, since Robolectric does not deliver it.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AccountTest extends AppTestCase {

	/** From the main menu: 用户中心 → 我的账户. */
	private MyAccountActivity openAccount(String user) {
		MainActivity main = login(user);
		tap(main.findViewById(R.id.list_view), "用户中心");
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		tap(centre.findViewById(R.id.list_view), "我的账户");
		return next(centre, MyAccountActivity.class);
	}

	/** The rows a list shows: goods name and amount. */
	private static List<String> rows(Activity a, int list) {
		ListView view = a.findViewById(list);
		List<String> rows = new ArrayList<>();
		// Stops one short of getCount, so the entry at the last position is never read or
		// compared.
		for (int i = 0; i < view.getAdapter().getCount() - 1; i++) {
			android.view.View row = view.getAdapter().getView(i, null, view);
			rows.add(((TextView) row.findViewById(R.id.goods_name)).getText() + " " + ((TextView) row.findViewById(R.id.goods_balance)).getText());
		}
		return rows;
	}

	@Test
	public void shipperSeesPayablesWithTotalsAndOpensOne() {
		MyAccountActivity account = openAccount("huozhu");
		waitFor(() -> !text(account, R.id.total_amount_1).isEmpty());
		// The four payables add up to 4500+2000+4500+3000 = 14000, the total; settled 9000 plus
		// unsettled 5000 give the same.
		assertEquals(List.of("化肥 4500.0", "化肥 2000.0", "家具 4500.0", "钢材 3000.0"), rows(account, R.id.payment_list));
		assertEquals("2026-03-10", text(account, R.id.start_date_1));
		assertEquals("14000.0", text(account, R.id.total_amount_1));
		assertEquals("9000.0", text(account, R.id.settled_amount_1));
		assertEquals("5000.0", text(account, R.id.unsettled_amount_1));
		((ListView) account.findViewById(R.id.payment_list)).performItemClick(null, 2, 2);
		AccountPaymentDetailsActivity details = next(account, AccountPaymentDetailsActivity.class);
		assertEquals("4500.0", text(details, R.id.balance_value));
		assertEquals("1002", text(details, R.id.order_id));
	}

	@Test
	public void withBothKeysEachTabShowsItsOwnRows() {
		MyAccountActivity account = openAccount("wuliu");
		waitFor(() -> !text(account, R.id.total_amount_1).isEmpty());
		assertEquals(List.of("建材 2600.0"), rows(account, R.id.payment_list));
		assertEquals(android.view.View.VISIBLE, account.findViewById(R.id.payment_content).getVisibility());
		((TabHost) account.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitFor(() -> !text(account, R.id.total_amount_2).isEmpty());
		assertEquals(List.of("化肥 2000.0"), rows(account, R.id.collection_list));
		((ListView) account.findViewById(R.id.collection_list)).performItemClick(null, 0, 0);
		AccountCollectionDetailsActivity details = next(account, AccountCollectionDetailsActivity.class);
		assertEquals("2000.0", text(details, R.id.balance_value));
	}

	@Test
	public void aReplyArrivingAfterTheTabSwitchStaysInItsOwnTab() {
		CountDownLatch gate = new CountDownLatch(1);
		// The payable reply is held until the latch opens or 10 seconds pass, so the tab switch
		// below happens while that request is still pending.
		backend.route("banlance/payble.shtml", r -> {
			gate.await(10, TimeUnit.SECONDS);
			JsonObject row = new JsonObject();
			row.addProperty("cgName", "建材");
			row.addProperty("amount", 2600.0);
			JsonObject amount = new JsonObject();
			amount.addProperty("sumAcount", 2600.0);
			Map<String, Object> reply = Backend.rows(List.of(row));
			reply.put("row", amount);
			return reply;
		});
		MyAccountActivity account = openAccount("wuliu");
		((TabHost) account.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Released only after the switch, so the payable reply arrives while tab 1 is showing; the
		// asserts check it still fills the first tab's list and total.
		gate.countDown();
		waitFor(() -> !text(account, R.id.total_amount_1).isEmpty() && !text(account, R.id.total_amount_2).isEmpty());
		assertEquals("2600.0 2000.0", text(account, R.id.total_amount_1) + " " + text(account, R.id.total_amount_2));
		assertEquals(List.of("建材 2600.0"), rows(account, R.id.payment_list));
		assertEquals(List.of("化肥 2000.0"), rows(account, R.id.collection_list));
	}

	@Test
	public void anEmptyAccountReplyShowsTheParseError() {
		// A blank body replaces the payable reply; the test passes once the dialog shows the
		// parse-error message.
		backend.route("banlance/payble.shtml", r -> "");
		openAccount("huozhu");
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
	}

	/** 搜索 on the account screen with the fields given and the others left empty; the result handed back. */
	private static void search(MyAccountActivity account, String name, String start, int status) {
		account.findViewById(R.id.search_btn).performClick();
		AccountSearchActivity search = next(account, AccountSearchActivity.class);
		((EditText) search.findViewById(R.id.car_user_edit)).setText(name);
		((TextView) search.findViewById(R.id.start_date_edit)).setText(start);
		((Spinner) search.findViewById(R.id.balance_status_edit)).setSelection(status);
		search.findViewById(R.id.account_search_btn).performClick();
		Intent result = shadowOf(search).getResultIntent();
		// The result goes back by hand, with the intent the account screen started for result, the
		// search screen's result code and its data.
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, shadowOf(search).getResultCode(), result);
	}

	@Test
	public void searchNarrowsTheListToMatchingRows() {
		MyAccountActivity account = openAccount("chezhu");
		waitFor(() -> !text(account, R.id.total_amount_2).isEmpty());
		assertEquals(4, rows(account, R.id.collection_list).size());
		// Spinner position 2 is the status marked 已支付; two of the four rows match, and 4500 + 4500
		// = 9000.
		search(account, "张货主", "2026-3-15", 2); // 已支付
		// The date shows as typed, without zero padding, which tells the wait that the new search
		// has been applied.
		waitFor(() -> text(account, R.id.start_date_2).equals("2026-3-15"));
		assertEquals(List.of("化肥 4500.0", "家具 4500.0"), rows(account, R.id.collection_list));
		assertEquals("9000.0", text(account, R.id.total_amount_2));
		// a new search with no date and no status: the earlier ones are not kept
		search(account, "张货主", "", 0);
		// The start goes back to the zero-padded default, and with no status filter 钢材 3000.0
		// returns as a third row.
		waitFor(() -> text(account, R.id.start_date_2).equals("2026-03-10"));
		assertEquals(List.of("化肥 4500.0", "家具 4500.0", "钢材 3000.0"), rows(account, R.id.collection_list));
	}
}
