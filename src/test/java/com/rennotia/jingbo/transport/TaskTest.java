/*
 * Covers the driver task screens against the AppTestCase Backend. These are the task list with its
 * current and history tabs, an own driver's details form that submits the start mileage, and a
 * social driver's details with a receipt photo upload and an SMS code check. The list is reached
 * as the first child of R.id.container, and rows are read by building adapter views directly. Some
 * tests reroute driver paths to held, empty or non-JSON replies. These check the parse error
 * dialogs, and that a late page does not land in the wrong tab.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Backend;
import com.rennotia.jingbo.transport.backend.Store;
import com.rennotia.jingbo.transport.model.MyTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskTest extends AppTestCase {

	private MyTaskListActivity taskList(String driver) {
		login(driver);
		MyTaskListActivity list = open(MyTaskListActivity.class);
		// A count above 1 means at least one task besides the load-more footer.
		waitFor(() -> rows(list).getAdapter().getCount() > 1);
		return list;
	}

	private static ListView rows(MyTaskListActivity list) {
		// The ListView is found by position, so it must stay the container's first child.
		return (ListView) ((android.view.ViewGroup) list.findViewById(R.id.container)).getChildAt(0);
	}

	private static String row(ListView lv, int i, int id) {
		return ((android.widget.TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** The social driver's task screen, its receipt count come, with the screens started so far taken. */
	private MyTaskSocialDetailsActivity socialDetails() {
		MyTaskListActivity list = taskList("shehui");
		// A click at position 0 with a null view still runs the item click listener.
		rows(list).performItemClick(null, 0, 0);
		MyTaskSocialDetailsActivity details = open(MyTaskSocialDetailsActivity.class, shadowOf(list).getNextStartedActivity());
		waitFor(() -> text(details, R.id.mReceiptTotal).equals("已上传回单数 0 张"));
		// Drains the started-for-result queue, so the next poll sees only what the test's own
		// click starts.
		while (shadowOf(details).getNextStartedActivityForResult() != null) {
			// the screens started so far, login's main menu among them
		}
		return details;
	}

	private JsonObject task(String missionId) {
		return backend.store.find("tasks", "missionId", missionId);
	}

	@Test
	public void driverSeesCurrentThenHistoryTasks() {
		MyTaskListActivity list = taskList("siji");
		ListView lv = rows(list);
		assertEquals(2, lv.getAdapter().getCount()); // one task and the load-more footer
		assertEquals("木材", row(lv, 0, R.id.order_name_txt));
		assertEquals("待执行", row(lv, 0, R.id.order_type_txt));
		Button right = list.findViewById(R.id.right_btn);
		right.performClick();
		// History loads asynchronously; waiting for 化肥 in the first row tells its page apart from
		// the current one.
		waitFor(() -> rows(list).getAdapter().getCount() > 1 && "化肥".equals(row(rows(list), 0, R.id.order_name_txt)));
		assertEquals("已完成", row(rows(list), 0, R.id.order_type_txt));
	}

	@Test
	public void ownDriverSubmitsTheStartMileageAndSeesItAgain() {
		MyTaskListActivity list = taskList("siji");
		rows(list).performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		MyTaskDetailsActivity details = next(list, MyTaskDetailsActivity.class);
		assertEquals("待执行", text(details, R.id.status_txt));
		details.findViewById(R.id.search_btn).performClick();
		details.findViewById(R.id.handle_btn).performClick();
		// Submitting with no mileage is refused with this message.
		assertEquals("起始里程数：必须大于0", dialogMessage());
		enter(details, "起始里程数：", "1500");
		details.findViewById(R.id.handle_btn).performClick();
		waitFor(() -> "任务信息已提交".equals(dialogMessage()));
		// The store now holds the submitted mileage and status 2.
		assertEquals(1500, task("1201").get("begin").getAsInt());
		assertEquals(2, task("1201").get("mStatus").getAsInt());
		// Dismisses the dialog with its positive button before the list is opened again.
		press(DialogInterface.BUTTON_POSITIVE);
		MyTaskListActivity reopened = open(MyTaskListActivity.class);
		waitFor(() -> rows(reopened).getAdapter().getCount() > 1);
		rows(reopened).performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(reopened).peekNextStartedActivity() != null);
		// The task is read from the started intent's extra, without opening the screen, to show
		// that the list reloaded the saved values.
		MyTask again = (MyTask) shadowOf(reopened).peekNextStartedActivity().getSerializableExtra("task");
		assertEquals(1500, again.begin);
		assertEquals(2, again.mStatus);
	}

	@Test
	public void socialDriverUploadsAReceiptPhotoWithThePosition() throws Exception {
		// The fix's second value is what the upload stores as x.
		giveFix(38.04, 114.51);
		MyTaskListActivity list = taskList("shehui");
		rows(list).performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		MyTaskSocialDetailsActivity details = open(MyTaskSocialDetailsActivity.class, intent);
		waitFor(() -> text(details, R.id.mReceiptTotal).equals("已上传回单数 0 张"));
		while (shadowOf(details).getNextStartedActivityForResult() != null) {
			// the screens started so far, login's main menu among them
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // no camera app here
		details.findViewById(R.id.handle_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		Intent camera = shadowOf(details).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real JPEG at the path the camera intent asked for, so the screen finds a file
		// when the result comes back.
		try (FileOutputStream fos = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
		// Delivers the camera result to the details screen as RESULT_OK.
		shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("拍照成功，请点击保存上传信息！", dialogMessage());
		enter(details, "短信验证码：", "000000");
		// A wrong code is refused first; only the accepted code stores the picture.
		details.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "验证码错误".equals(dialogMessage()));
		enter(details, "短信验证码：", "120303");
		details.findViewById(R.id.search_btn).performClick();
		waitFor(() -> "回单已上传".equals(dialogMessage()));
		JsonObject pic = backend.store.where("taskPics", "misId", "1203").get(0);
		assertEquals("114.51", Store.text(pic, "x"));
		assertTrue(pic.get("size").getAsInt() > 0);
		// Opening the same task again reads the count anew, and it must now be 1.
		MyTaskSocialDetailsActivity again = open(MyTaskSocialDetailsActivity.class, intent);
		waitFor(() -> text(again, R.id.mReceiptTotal).equals("已上传回单数 1 张"));
	}

	@Test
	public void aPageAskedBeforeATabSwitchStaysOutOfTheOtherTab() {
		CountDownLatch gate = new CountDownLatch(1);
		// The current-tasks reply is held until after the tab switch, so it arrives while history
		// is shown.
		backend.route("driver/milist.shtml", r -> {
			gate.await(10, TimeUnit.SECONDS);
			return "{\"success\":true,\"total\":1,\"rows\":[{\"missionId\":\"1201\",\"cgName\":\"木材\",\"mStatus\":1}]}";
		});
		login("siji");
		MyTaskListActivity list = open(MyTaskListActivity.class);
		list.findViewById(R.id.right_btn).performClick(); // the current tasks are not back yet
		gate.countDown();
		// If the held page leaked into the history tab, the first row would read 木材 or more rows
		// would show.
		waitFor(() -> rows(list).getAdapter().getCount() > 1 && "化肥".equals(row(rows(list), 0, R.id.order_name_txt)));
		assertEquals(2, rows(list).getAdapter().getCount()); // one history task and the load-more footer
	}

	@Test
	public void taskListShowsAParseErrorForAnEmptyOrErrorPage() {
		// An empty current page and an HTML history page must both end in 数据解析错误.
		backend.route("driver/milist.shtml", r -> new Backend.Raw());
		backend.route("driver/hismilist.shtml", r -> "<html>Server Error</html>");
		login("siji");
		// Clears the dialogs left from login, so dialogMessage sees only the list's own.
		ShadowDialog.reset();
		MyTaskListActivity list = open(MyTaskListActivity.class);
		waitFor(() -> "数据解析错误".equals(dialogMessage()));
		ShadowDialog.reset();
		list.findViewById(R.id.right_btn).performClick();
		waitFor(() -> "数据解析错误".equals(dialogMessage()));
	}

	@Test
	public void aPickedPictureTheGalleryGivesNoPathForIsNotTaken() {
		MyTaskSocialDetailsActivity details = socialDetails();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false); // as with a gallery app
		details.findViewById(R.id.handle_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.file).performClick();
		Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
		shadowOf(details).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("尚未选择任何照片", dialogMessage());
	}

	@Test
	public void taskScreensShowAParseErrorForAnEmptyReply() {
		MyTaskListActivity list = taskList("siji");
		rows(list).performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		MyTaskDetailsActivity details = next(list, MyTaskDetailsActivity.class);
		// The submit then shows 数据解析出错 and the reload 数据解析错误; the two screens word the error
		// differently.
		backend.route("driver/updatemisdata.shtml", r -> "");
		backend.route("driver/getmissiondata.shtml", r -> "");
		details.findViewById(R.id.search_btn).performClick();
		enter(details, "起始里程数：", "1500");
		details.findViewById(R.id.handle_btn).performClick();
		waitFor(() -> "数据解析出错".equals(dialogMessage()));
		ShadowDialog.reset();
		rows(list).performItemClick(null, 0, 0);
		waitFor(() -> "数据解析错误".equals(dialogMessage()));

		// The receipt count reply is empty, so opening the social details shows the parse error.
		backend.route("driver/getpicnum.shtml", r -> "");
		MyTaskListActivity social = taskList("shehui");
		ShadowDialog.reset();
		rows(social).performItemClick(null, 0, 0);
		open(MyTaskSocialDetailsActivity.class, shadowOf(social).getNextStartedActivity());
		waitFor(() -> "数据解析错误".equals(dialogMessage()));
	}
}
