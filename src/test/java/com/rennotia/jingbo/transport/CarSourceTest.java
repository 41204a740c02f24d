package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CarSourceTest extends AppTestCase {

	/** Opens the main menu entry with that label. */
	private static void menu(MainActivity main, String label) {
		ListView list = main.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.menu_txt);
			if (t.getText().toString().equals(label)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** The list a screen made in code, in its content container. */
	private static ListView list(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
	}

	/** The text of one view in each row of the list (the footer left out). */
	private static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	private static List<String> details(ListView list) {
		return column(list, R.id.value_txt);
	}

	@Test
	public void carSourcesComeTenAPageAndARowOpensItsDetails() {
		MainActivity main = login("huozhu");
		menu(main, "车源信息");
		CarSourceListActivity sources = next(main, CarSourceListActivity.class);
		ListView list = list(sources);
		waitFor(() -> list.getAdapter().getCount() > 1);
		assertEquals(10, list.getAdapter().getCount() - 1);
		assertEquals("天津市-市辖区-和平区→上海市-市辖区-浦东新区", column(list, R.id.start_target_txt).get(0));
		sources.loadMore.performClick();
		waitFor(() -> list.getAdapter().getCount() > 11);
		assertEquals(12, list.getAdapter().getCount() - 1);
		assertEquals(View.GONE, sources.loadMore.getVisibility());
		list.performItemClick(null, 11, 11);
		ListView details = next(sources, CarSourceDetailsActivity.class).findViewById(R.id.list_view);
		List<String> values = details(details);
		assertEquals("鲁A12345", values.get(0));
		assertEquals("返程车", values.get(1));
		assertEquals("北京市-市辖区-朝阳区", values.get(6));
		assertEquals("9.6米", values.get(9));
		assertEquals("李车主", values.get(13));
		assertTrue(values.contains("回程车，可拼货"));
	}
}
