package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class MyGoodsTest extends AppTestCase {

	/** The form row with that label. */
	private static View row(Activity a, String label) {
		ViewGroup form = a.findViewById(R.id.list_view);
		for (int i = 0; i < form.getChildCount(); i++) {
			View row = form.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.label_txt)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(label);
	}

	private static void type(Activity a, String label, String value) {
		((TextView) row(a, label).findViewById(R.id.value_edit)).setText(value);
	}

	private static Spinner spinner(Activity a, String label) {
		return row(a, label).findViewById(R.id.value_select);
	}

	private static void choose(Activity a, String label, String item) {
		Spinner s = spinner(a, label);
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
		type(a, "货物名称：", "钢材");
		choose(a, "货源类型：", "普货");
		choose(a, "计价方式", "按体积计价");
		type(a, "货物重量：", "30");
		type(a, "货物体积：", "40");
		((TextView) row(a, "发货截止日期：").findViewById(R.id.value_date)).setText("2026-3-1");
		choose(a, "始发省：", "河北省");
		choose(a, "始发市：", "石家庄市");
		choose(a, "始发区县：", "长安区");
		choose(a, "目的省：", "北京市");
		choose(a, "目的市：", "市辖区");
		choose(a, "期望车辆类型：", "平板车");
		type(a, "运输费用：", "2500");
		type(a, "联系人：", "张货主");
		type(a, "联系电话：", "13800000002");
		choose(a, "交易模式：", "竞价货源");
	}

	@Test
	public void publishFromTheMainMenuStoresTheGoods() {
		MainActivity main = login("huozhu");
		((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 2, 2);
		PublishGoodsActivity publish = next(main, PublishGoodsActivity.class);
		fill(publish);
		publish.findViewById(R.id.search_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("货源发布成功", dialogMessage());
		List<JsonObject> goods = backend.store.where("goods", "cgName", "钢材");
		assertEquals(1, goods.size());
		JsonObject g = goods.get(0);
		assertEquals("1", Store.text(g, "cgType"));
		assertEquals("2", Store.text(g, "cgTradeType"));
		assertEquals("2", Store.text(g, "cgTradeMode"));
		assertEquals("河北省-石家庄市-长安区", Store.text(g, "cgFprovince") + "-" + Store.text(g, "cgFcity") + "-" + Store.text(g, "cgFcountry"));
		assertEquals("市辖区", Store.text(g, "cgTcity"));
		assertEquals("平板车", Store.text(g, "cgCarType"));
		assertEquals("2500", Store.text(g, "cgTransCost"));
		assertEquals("2", Store.text(g, "cgUserID"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(publish.isFinishing());
	}

	@Test
	public void publishRefusesAnEmptyRequiredFieldAndANonNumber() {
		login("huozhu");
		PublishGoodsActivity publish = open(PublishGoodsActivity.class);
		fill(publish);
		type(publish, "联系人：", "");
		publish.findViewById(R.id.search_btn).performClick();
		assertEquals("联系人：不能为空", dialogMessage());
		type(publish, "联系人：", "张货主");
		type(publish, "货物重量：", "三十");
		publish.findViewById(R.id.search_btn).performClick();
		assertEquals("货物重量：必须为数字", dialogMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(backend.store.table("goods").isEmpty());
	}
}
