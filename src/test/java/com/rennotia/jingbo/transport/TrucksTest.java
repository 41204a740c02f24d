package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.ImageHolder;
import com.rennotia.jingbo.transport.model.SubmitModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrucksTest extends AppTestCase {

	private static void clickMenu(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(R.id.menu_txt)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		fail("no menu entry " + label);
	}

	/** Login → 用户中心 → 我的车辆, once the first page has come. */
	private MyTrucksActivity myTrucks(String user) {
		MainActivity main = login(user);
		clickMenu(main.findViewById(R.id.list_view), "用户中心");
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		clickMenu(centre.findViewById(R.id.list_view), "我的车辆");
		return loaded(next(centre, MyTrucksActivity.class));
	}

	private static MyTrucksActivity loaded(MyTrucksActivity trucks) {
		ListView list = trucks.findViewById(R.id.list_view);
		waitFor(() -> list.getCount() > list.getFooterViewsCount());
		return trucks;
	}

	/** Taps the row showing the plate and opens the details it starts. */
	private static TruckDetailsActivity details(MyTrucksActivity trucks, String plate) {
		ListView list = trucks.findViewById(R.id.list_view);
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (plate.equals(((TextView) row.findViewById(R.id.licence_plate)).getText().toString())) {
				list.performItemClick(row, i, i);
				return next(trucks, TruckDetailsActivity.class);
			}
		}
		throw new AssertionError("no row " + plate);
	}

	private static Map<String, String> shown(TruckDetailsActivity details) {
		ListView list = details.findViewById(R.id.list_view);
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 0; i < list.getCount(); i++) {
			SubmitModel m = (SubmitModel) list.getAdapter().getItem(i);
			values.put(m.getLabel(), m.getValue());
		}
		return values;
	}

	/** The shown widget of the form row with the label (colons and spaces left out). */
	private static View field(Activity form, String label) {
		ViewGroup rows = form.findViewById(R.id.list_view);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (((TextView) row.findViewById(R.id.label_txt)).getText().toString().replaceAll("[ ：]", "").equals(label)) {
				for (int id : new int[] {R.id.value_edit, R.id.value_date, R.id.value_select}) {
					if (row.findViewById(id).getVisibility() == View.VISIBLE) {
						return row.findViewById(id);
					}
				}
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static String value(Activity form, String label) {
		View f = field(form, label);
		return f instanceof Spinner ? String.valueOf(((Spinner) f).getSelectedItem()) : ((TextView) f).getText().toString();
	}

	/** Types into a text field, or picks the entry shown as value in a spinner. */
	private static void fill(Activity form, String... labelsAndValues) {
		for (int n = 0; n < labelsAndValues.length; n += 2) {
			View f = field(form, labelsAndValues[n]);
			String value = labelsAndValues[n + 1];
			if (f instanceof Spinner) {
				Spinner s = (Spinner) f;
				int i = 0;
				while (!value.equals(String.valueOf(s.getAdapter().getItem(i)))) {
					i++;
				}
				s.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				((TextView) f).setText(value);
			}
		}
	}

	private static final String[] NEW_CAR = {"车牌号", "鲁B55555", "车主姓名", "李车主", "车主电话", "13800000003",
			"身份证号", "370102198001011234", "车辆识别码", "LGAX3A131A1009876", "年审日期", "2026-12-1",
			"始发省", "山东省", "始发市", "济南市", "始发县区", "历下区", "目的省", "天津市", "目的市", "市辖区", "目的县区", "和平区",
			"车辆类型", "高栏车", "车辆长度", "9.6", "随车联系电话", "13900000009", "驾驶员", "李车主",
			"运输类型", "普货", "挂靠公司名称", "顺达物流有限公司"};

	private AddNewCarActivity addCarForm(MyTrucksActivity trucks) {
		trucks.findViewById(R.id.search_btn).performClick();
		AddNewCarActivity form = next(trucks, AddNewCarActivity.class);
		Spinner companies = (Spinner) field(form, "挂靠公司名称");
		waitFor(() -> companies.getCount() > 1);
		return form;
	}

	@Test
	public void myVehiclesListsTheUsersCarsAndARowOpensItsDetails() {
		MyTrucksActivity trucks = myTrucks("chezhu");
		ListView list = trucks.findViewById(R.id.list_view);
		assertEquals(2, list.getCount() - list.getFooterViewsCount());
		Map<String, String> car = shown(details(trucks, "鲁A12345"));
		assertEquals("李车主", car.get("联系人："));
		assertEquals("山东省-济南市-历下区", car.get("起始地："));
		assertEquals("9.6米", car.get("车辆长度："));
		assertEquals("已审核", car.get("审核状态："));
		assertEquals("顺达物流有限公司", car.get("挂靠公司名称："));
	}

	@Test
	public void addedVehicleIsStoredAndListedWaitingForAudit() {
		MyTrucksActivity trucks = myTrucks("chezhu");
		AddNewCarActivity form = addCarForm(trucks);
		fill(form, NEW_CAR);
		form.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "车辆添加成功，请等待审核".equals(dialogMessage()));
		JsonObject car = backend.store.find("cars", "carPlate", "鲁B55555");
		assertEquals("3", Store.text(car, "userID"));
		assertEquals("济南市", Store.text(car, "carFcity"));
		assertEquals(9.6, car.get("carLength").getAsDouble(), 1e-6);
		assertEquals(1, car.get("transType").getAsInt());
		assertEquals("4", Store.text(car, "compId"));
		Map<String, String> shown = shown(details(loaded(open(MyTrucksActivity.class)), "鲁B55555"));
		assertEquals("未审核", shown.get("审核状态："));
		assertEquals("天津市-市辖区-和平区", shown.get("目的地："));
		assertEquals("高栏车", shown.get("车辆类型："));
	}

	@Test
	public void addFormRefusesAnEmptyRequiredFieldAndAWrongNumber() {
		AddNewCarActivity form = addCarForm(myTrucks("chezhu"));
		fill(form, NEW_CAR);
		fill(form, "驾驶员", "");
		form.findViewById(R.id.search_btn).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("驾驶员：不能为空", dialogMessage());
		fill(form, "驾驶员", "李车主", "车辆长度", "九米六");
		form.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "车辆长度：必须为数字".equals(dialogMessage()));
		assertNull(backend.store.find("cars", "carPlate", "鲁B55555"));
	}
}
