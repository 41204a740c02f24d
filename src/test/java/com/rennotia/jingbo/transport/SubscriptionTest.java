package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;

import org.junit.Test;

import java.util.List;

public class SubscriptionTest extends AppTestCase {

	/** Picks the entry with the label, as a user does, and lets the chained spinners follow. */
	private static void choose(AddSubscribeActivity add, int spinner, String label) {
		Spinner s = add.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(label)) {
				s.setSelection(i);
			}
		}
		waitFor(() -> s.getSelectedItem().toString().equals(label));
	}

	@Test
	public void routeWithoutProvinceIsRefusedAndAChosenOneIsAdded() {
		login("chezhu");
		AddSubscribeActivity add = open(AddSubscribeActivity.class);
		add.findViewById(R.id.address_search_btn).performClick();
		assertEquals("请填写起始省份", dialogMessage());
		choose(add, R.id.province_btn, "河北省");
		choose(add, R.id.city_btn, "石家庄市");
		choose(add, R.id.district_btn, "长安区");
		choose(add, R.id.t_province_btn, "天津市");
		choose(add, R.id.t_city_btn, "市辖区");
		add.findViewById(R.id.address_search_btn).performClick();
		waitFor(() -> "添加订阅成功".equals(dialogMessage()));
		List<JsonObject> mine = backend.store.where("subscriptions", "userID", "3");
		JsonObject route = mine.get(mine.size() - 1);
		assertEquals("河北省 石家庄市 长安区 → 天津市 市辖区 ", Store.text(route, "fromProv") + " " + Store.text(route, "fromCity") + " "
				+ Store.text(route, "fromCounty") + " → " + Store.text(route, "toProv") + " " + Store.text(route, "toCity") + " " + Store.text(route, "toCounty"));
	}
}
