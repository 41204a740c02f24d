package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;

import org.junit.Test;

public class AuditTest extends AppTestCase {

	/** The list screen the main menu entry opens, once its first page has come. */
	private <T extends Activity> T fromMenu(int entry, Class<T> type) {
		MainActivity main = login("pingtai");
		ListView menu = main.findViewById(R.id.list_view);
		menu.performItemClick(null, entry, entry);
		T list = next(main, type);
		waitFor(() -> rows(list) > 0);
		return list;
	}

	private static ListView listView(Activity a) {
		return a.findViewById(R.id.listView);
	}

	/** Rows shown, the load-more footer left out. */
	private static int rows(Activity a) {
		return listView(a).getAdapter().getCount() - 1;
	}

	private static String cell(Activity a, int row, int id) {
		ListView list = listView(a);
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static void search(Activity a, int condition, String term) {
		((Spinner) a.findViewById(R.id.search_condition)).setSelection(condition);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.search_text)).setText(term);
		a.findViewById(R.id.search_button).performClick();
	}

	private static View footer(Activity a) {
		ListView list = listView(a);
		return list.getAdapter().getView(rows(a), null, list);
	}

	@Test
	public void waitingUsersPageBySearchAndOpen() {
		UserVerificationListActivity list = fromMenu(2, UserVerificationListActivity.class);
		assertEquals(10, rows(list));
		assertEquals("zhaoyun", cell(list, 0, R.id.user_name));
		assertEquals("车主", cell(list, 0, R.id.member_type));
		footer(list).performClick();
		waitFor(() -> rows(list) == 11);
		assertEquals(View.GONE, footer(list).getVisibility());

		search(list, 2, "张");
		waitFor(() -> rows(list) == 1);
		assertEquals("张伟", cell(list, 0, R.id.user_name));
		assertEquals("13900000804", cell(list, 0, R.id.phone_number));
		listView(list).performItemClick(null, 0, 0);
		UserVerificationDetailActivity detail = next(list, UserVerificationDetailActivity.class);
		assertEquals("车主", text(detail, R.id.user_role));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.identity_card_front_panel).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.business_license_panel).getVisibility());
	}

	@Test
	public void approvedUserLeavesTheWaitingList() {
		UserVerificationListActivity list = fromMenu(2, UserVerificationListActivity.class);
		listView(list).performItemClick(null, 1, 1);
		UserVerificationDetailActivity detail = next(list, UserVerificationDetailActivity.class);
		assertEquals("货主", text(detail, R.id.user_role));
		detail.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "审核通过".equals(dialogMessage()));
		assertEquals("0", Store.text(backend.store.find("users", "userName", "liuxing"), "checkStatus"));
		UserVerificationListActivity again = open(UserVerificationListActivity.class);
		waitFor(() -> rows(again) > 0);
		assertEquals("hengtong", cell(again, 1, R.id.user_name));
	}

	@Test
	public void searchWithoutATermIsRefused() {
		UserVerificationListActivity list = fromMenu(2, UserVerificationListActivity.class);
		search(list, 1, " ");
		assertEquals("请输入查询条件", dialogMessage());
		assertEquals(10, rows(list));
	}
}
