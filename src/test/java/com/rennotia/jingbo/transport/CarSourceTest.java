/*
 * Robolectric tests of the car-source screens: the paged list and its details, the two publish
 * forms, route, condition and nearby-map search, the user's own car sources, and the parse error
 * shown on bad replies. Forms are rows in a container, so the helpers reach widgets by row
 * position and fill the cascading province, city and county spinners one at a time, waiting for
 * each to be refilled from the backend before picking from it. Results are checked both on screen
 * and in the backend's carSources table, which holds twelve records before a test publishes.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.network.ServerAddress;
import com.rennotia.jingbo.transport.view.MyDatePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CarSourceTest extends AppTestCase {

	/** The list a screen made in code, in its content container. */
	private static ListView list(Activity a) {
		// The list is made in code and has no id, so it is taken as the container's first child.
		return (ListView) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
	}

	/** The text of one view in each row of the list (the footer left out). */
	private static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<>();
		// The adapter's count includes footers, which sit at the end; header views are not taken
		// off.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	private static List<String> details(ListView list) {
		return column(list, R.id.value_txt);
	}

	/** The widget of a form row (rows in the order the screen adds them). */
	@SuppressWarnings("unchecked")
	private static <T extends View> T field(Activity a, int form, int row, int id) {
		// Row numbers are child positions in the form; the unchecked cast fails at the caller if
		// the widget is of another type.
		return (T) ((ViewGroup) a.findViewById(form)).getChildAt(row).findViewById(id);
	}

	/** Picks the entry at each position in turn, letting each pick refill the next spinner. */
	private static void pick(Activity a, int form, int firstRow, int... positions) {
		// Positions go to consecutive rows from firstRow. Each wait makes sure that spinner's
		// entries have arrived, which for a cascading spinner happens only after the previous pick
		// triggered its reload.
		for (int i = 0; i < positions.length; i++) {
			Spinner s = field(a, form, firstRow + i, R.id.value_select);
			int at = positions[i];
			waitFor(() -> s.getCount() > at);
			s.setSelection(at);
			// Idling runs the selection handling that starts the next spinner's reload.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Fills a publish form: 北京市-市辖区-朝阳区 → 山东省-济南市-历下区, the second plate, 本地车, a date. */
	private static void fillPublishForm(Activity a, int form) {
		// Eight positions fill rows 0 to 7: start province, city and county, then the target ones,
		// position 1 of the plate at row 6 and row 7; row 8 keeps its default.
		pick(a, form, 0, 1, 1, 3, 15, 1, 1, 1, 1);
		MyDatePicker date = field(a, form, 9, R.id.value_date);
		date.setText("2027-1-5");
		EditText comment = field(a, form, 10, R.id.value_edit);
		comment.setText("整车直达");
	}

	@Test
	public void carSourcesComeTenAPageAndARowOpensItsDetails() {
		MainActivity main = login("huozhu");
		tap(main.findViewById(R.id.list_view), "车源信息");
		CarSourceListActivity sources = next(main, CarSourceListActivity.class);
		ListView list = list(sources);
		waitFor(() -> list.getAdapter().getCount() > 1);
		// The count includes the load-more footer, so ten data rows make a count of 11.
		assertEquals(10, list.getAdapter().getCount() - 1);
		assertEquals("天津市-市辖区-和平区→上海市-市辖区-浦东新区", column(list, R.id.start_target_txt).get(0));
		// The second page brings the last two of the twelve stored sources, and loadMore is then
		// hidden.
		sources.loadMore.performClick();
		waitFor(() -> list.getAdapter().getCount() > 11);
		assertEquals(12, list.getAdapter().getCount() - 1);
		assertEquals(View.GONE, sources.loadMore.getVisibility());
		// Row 11 is the last source; its values are checked by position in the details list.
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

	@Test
	public void publishedCarSourceShowsInTheList() {
		MainActivity main = login("chezhu");
		tap(main.findViewById(R.id.list_view), "发布车源");
		PublishCarSourceActivity publish = next(main, PublishCarSourceActivity.class);
		Spinner plates = field(publish, R.id.list_view, 6, R.id.value_select);
		// Waiting for both plate entries makes sure the plate request has returned before the form
		// is filled, since row 6 then picks position 1.
		waitFor(() -> plates.getCount() == 2);
		fillPublishForm(publish, R.id.list_view);
		publish.search_btn.performClick();
		waitFor(() -> dialog() != null);
		assertEquals("车源发布成功", dialogMessage());
		// Pressing the positive button closes the publish screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(publish.isFinishing());
		// The new record is appended after the twelve seeded ones, at index 12.
		JsonObject record = backend.store.table("carSources").get(12);
		assertEquals("3", Store.text(record, "userID"));
		assertEquals("2", Store.text(record, "carDriveType"));
		assertEquals("平板车", Store.text(record, "carType"));
		// A new list shows the published source first.
		CarSourceListActivity sources = open(CarSourceListActivity.class);
		waitFor(() -> list(sources).getAdapter().getCount() > 1);
		assertEquals("北京市-市辖区-朝阳区→山东省-济南市-历下区", column(list(sources), R.id.start_target_txt).get(0));
		assertEquals("鲁A67890", column(list(sources), R.id.licence_plate).get(0));
		assertEquals("2027-1-5", column(list(sources), R.id.car_departure_date).get(0));
	}

	@Test
	public void secondPublishScreenTakesItsPlatesFromMyVehicles() {
		login("chezhu");
		PublishCarActivity publish = open(PublishCarActivity.class);
		// This screen's form has the id listview, not list_view; the rows are the same.
		Spinner plates = field(publish, R.id.listview, 6, R.id.value_select);
		waitFor(() -> plates.getCount() == 2);
		fillPublishForm(publish, R.id.listview);
		publish.search_btn.performClick();
		waitFor(() -> dialog() != null);
		assertEquals("车源发布成功", dialogMessage());
		JsonObject record = backend.store.table("carSources").get(12);
		assertEquals("鲁A67890", Store.text(record, "carPlate"));
		assertEquals("山东省", Store.text(record, "carTprovince"));
		assertEquals("整车直达", Store.text(record, "carComment"));
	}

	@Test
	public void publishWithoutADepartureDateIsRefused() {
		login("chezhu");
		PublishCarSourceActivity publish = open(PublishCarSourceActivity.class);
		// Only the plate is picked and no date is set: the refusal is shown at once and the table
		// keeps its twelve records.
		pick(publish, R.id.list_view, 6, 0);
		publish.search_btn.performClick();
		assertEquals("发车时间：不能为空", dialogMessage());
		assertEquals(12, backend.store.table("carSources").size());
	}

	@Test
	public void routeSearchListsTheMatchingCarSourcesPageByPage() {
		login("huozhu");
		CarSearchActivity search = open(CarSearchActivity.class);
		search.findViewById(R.id.address_search_btn).performClick();
		// The result screen starts only after the reply; peek leaves the intent in the queue for
		// next to take.
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		CarListActivity all = next(search, CarListActivity.class);
		assertEquals(10, column(list(all), R.id.goods_name_txt).size());
		all.loadMore.performClick();
		waitFor(() -> column(list(all), R.id.goods_name_txt).size() == 12);
		assertEquals(View.GONE, all.loadMore.getVisibility());
		((Spinner) search.findViewById(R.id.province_btn)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		search.findViewById(R.id.address_search_btn).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		List<String> routes = column(list(next(search, CarListActivity.class)), R.id.target_txt);
		assertEquals(4, routes.size());
		for (String route : routes) {
			assertTrue(route, route.startsWith("北京市-"));
		}
	}

	@Test
	public void conditionSearchNeedsADateAndListsTheMatches() {
		login("huozhu");
		CarSearchActivity search = open(CarSearchActivity.class);
		search.findViewById(R.id.show_condition_btn).performClick();
		search.findViewById(R.id.condition_search_btn).performClick();
		// Without a departure date the condition search is refused at once.
		assertEquals("发车时间不能为空", dialogMessage());
		((MyDatePicker) search.findViewById(R.id.start_date_edit)).setText("2026-12-20");
		search.findViewById(R.id.condition_search_btn).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		ListView found = list(next(search, CarListActivity.class));
		// Two sources leave on that day, in the order the backend returns them.
		assertEquals(List.of("津B11111", "鲁A12345"), column(found, R.id.goods_name_txt));
		assertEquals(List.of("2026-12-20", "2026-12-20"), column(found, R.id.date_txt));
	}

	@Test
	public void nearbyTabMarksTheCarSourcesAroundTheDevice() {
		// The fix is set before login, and the wait is for it to reach
		// ServerAddress.baiduLocation.
		giveFix(39.9, 116.4);
		login("chezhu");
		waitFor(() -> ServerAddress.baiduLocation != null);
		CarSearchActivity search = open(CarSearchActivity.class);
		search.findViewById(R.id.right_btn).performClick();
		// Five markers mean the nearby reply has arrived and been drawn.
		waitFor(() -> search.mBaiduMap.getMarkers().size() == 5);
		Marker nearest = search.mBaiduMap.getMarkers().get(0);
		// Clicking the first marker must be handled; it opens an info window whose view shows the
		// plate and car type.
		assertTrue(search.mBaiduMap.clickMarker(nearest));
		View window = search.mBaiduMap.getInfoWindow().getBitmapDescriptor().getView();
		assertEquals("津B11111", ((TextView) window.findViewById(R.id.text1)).getText().toString());
		assertEquals("高栏车", ((TextView) window.findViewById(R.id.text2)).getText().toString());
		// The same five sources then open as a list, the first marker's source first.
		search.search_btn.performClick();
		ListView nearby = list(next(search, CarListActivity.class));
		assertEquals(5, column(nearby, R.id.goods_name_txt).size());
		assertEquals("津B11111", column(nearby, R.id.goods_name_txt).get(0));
	}

	@Test
	public void myCarSourcesListOnlyMineAndARowShowsItsDetails() {
		login("chezhu");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarListActivity.class);
		// Mode 1 turns the list into the user's own sources, with its own title.
		intent.putExtra("mode", 1);
		CarListActivity mine = open(CarListActivity.class, intent);
		waitFor(() -> list(mine).getAdapter().getCount() > 1);
		assertEquals("我的车源", text(mine, R.id.title_txt));
		List<String> plates = column(list(mine), R.id.goods_name_txt);
		// Eight stored sources belong to this user, all with plates starting 鲁A.
		assertEquals(8, plates.size());
		for (String plate : plates) {
			assertTrue(plate, plate.startsWith("鲁A"));
		}
		list(mine).performItemClick(null, 0, 0);
		List<String> values = details(next(mine, CarDetailsActivity.class).findViewById(R.id.listview));
		// The detail values come in this fixed order, with sizes and weight formatted to one
		// decimal plus a unit.
		assertEquals(List.of("鲁A67890", "李车主", "13800000003", "山东省-济南市-历下区", "河北省-石家庄市-长安区", "平板车",
				"13.0米", "2.5米", "0.5米", "30.0吨", "返程车", "即时车源", "2026-12-11", "2026-12-29"), values);
	}

	@Test
	public void repliesThatAreEmptyOrNotJsonShowAParseError() {
		login("chezhu");
		backend.route("carSourceInfoQuery/getList.shtml", r -> new Backend.Raw());
		// Each part swaps one route for a reply that is empty or not JSON, then waits through
		// alertAfter for a new alert with the parse-error message.
		assertEquals("数据解析出错", alertAfter(() -> open(CarSourceListActivity.class)));

		backend.route("carSourceInfoQuery/getList.shtml", r -> "<html><body>500 Internal Server Error</body></html>");
		CarSearchActivity search = open(CarSearchActivity.class);
		search.findViewById(R.id.show_condition_btn).performClick();
		((MyDatePicker) search.findViewById(R.id.start_date_edit)).setText("2026-12-20");
		assertEquals("数据解析出错", alertAfter(() -> search.findViewById(R.id.condition_search_btn).performClick()));

		backend.route("carInfoQuery/findByUserIDList.shtml", r -> "<html><body>500 Internal Server Error</body></html>");
		// PublishCarActivity asks for the user's vehicles as it opens, so the bad reply surfaces
		// at once.
		assertEquals("数据解析出错", alertAfter(() -> open(PublishCarActivity.class)));

		PublishCarSourceActivity publish = open(PublishCarSourceActivity.class);
		Spinner plates = field(publish, R.id.list_view, 6, R.id.value_select);
		// This screen still gets its two plates, so its plate list comes from a route other than
		// the one swapped just above.
		waitFor(() -> plates.getCount() == 2);
		fillPublishForm(publish, R.id.list_view);
		// The publish reply is emptied only after the form is filled, so the form's own requests
		// are untouched.
		backend.route("carSourceInfo/addCarSourceInfo.shtml", r -> "");
		assertEquals("数据解析出错", alertAfter(() -> publish.search_btn.performClick()));
	}

	/** The county entries of a publish form once the province at row province is changed, its city kept. */
	private static String countyAfterProvinceChange(Activity a, int form, int province) {
		// Picks position 1 in the province and city rows, then changes the province to position 2
		// while the city stays at position 1.
		pick(a, form, province, 1, 1);
		pick(a, form, province, 2);
		Spinner county = field(a, form, province + 2, R.id.value_select);
		// Returns the county spinner's second entry, or null when only its first entry is there.
		return county.getCount() > 1 ? String.valueOf(county.getAdapter().getItem(1)) : null;
	}

	@Test
	public void countiesFollowAProvinceChangeWhenTheCityKeepsItsPlace() {
		login("chezhu");
		PublishCarSourceActivity publish = open(PublishCarSourceActivity.class);
		// Rows 0 and 3 are the start and target triples; both forms must show the new province's
		// counties for each.
		assertEquals("和平区", countyAfterProvinceChange(publish, R.id.list_view, 0));
		assertEquals("和平区", countyAfterProvinceChange(publish, R.id.list_view, 3));
		PublishCarActivity second = open(PublishCarActivity.class);
		assertEquals("和平区", countyAfterProvinceChange(second, R.id.listview, 0));
		assertEquals("和平区", countyAfterProvinceChange(second, R.id.listview, 3));
	}

	@Test
	public void nearbyCarsComeWithTheFirstFixWhenTheMapOpenedBeforeAny() {
		MainActivity main = login("chezhu");
		main.mLocClient.stop(); // as its onPause does when the search screen covers it
		CarSearchActivity search = open(CarSearchActivity.class);
		search.findViewById(R.id.right_btn).performClick();
		// Idling opens the nearby tab before any fix exists.
		shadowOf(Looper.getMainLooper()).idle();
		giveFix(39.9, 116.4);
		// Advances the looper clock by a second so delayed work, such as delivering the new fix,
		// can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The markers come only once that first fix arrives.
		waitFor(() -> search.mBaiduMap.getMarkers().size() == 5);
		search.search_btn.performClick();
		assertEquals(5, column(list(next(search, CarListActivity.class)), R.id.goods_name_txt).size());
	}
}
