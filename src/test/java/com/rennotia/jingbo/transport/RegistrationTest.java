/*
 * Tests for the registration flows and for password reset, driven through the forms' labelled rows
 * against the in-memory backend. The SMS code sent to a phone is read back from the store's
 * smsCodes table, so that a test can type the real code, or a wrong one, to check that it is
 * refused. Two forms share chained province, city and county spinners, and the same scenario is
 * run on both. Canned empty or error replies on the code and reset routes check the alert that
 * each screen shows.
 */
package com.rennotia.jingbo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.rennotia.jingbo.transport.backend.Store;

import org.junit.Test;

import java.util.List;

public class RegistrationTest extends AppTestCase {

	private String lastCode(String phone) {
		// Codes are kept per send, so the last row for the phone is the one the latest tap
		// produced. An empty list makes get(-1) throw IndexOutOfBoundsException.
		List<JsonObject> codes = backend.store.where("smsCodes", "phone", phone);
		return Store.text(codes.get(codes.size() - 1), "code");
	}

	@Test
	public void shipperRegistersFromTheLoginScreenAndLogsIn() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.reg_btn).performClick();
		SelectRegisterRoleActivity role = next(login, SelectRegisterRoleActivity.class);
		// Choosing the shipper role decides the member type saved at the end.
		role.findViewById(R.id.huo_zhu_btn).performClick();
		BasicRegisterInfoActivity basic = next(role, BasicRegisterInfoActivity.class);
		enter(basic, "用户名：", "xinhuozhu");
		enter(basic, "密码：", "pw2026");
		enter(basic, "确认密码：", "pw2026");
		// Username and passwords are checked on this first page before the detail page opens.
		basic.findViewById(R.id.nextBtn).performClick();
		DetailRegisterInfoActivity detail = next(basic, DetailRegisterInfoActivity.class);
		enter(detail, "联系人：", "赵六");
		enter(detail, "联系电话：", "13900000009");
		enter(detail, "组织机构代码：", "JG001");
		enter(detail, "税务登记证号码：", "SW001");
		enter(detail, "营业执照号码：", "YZ001");
		// Opening the protocol page must not lose what was already typed on the detail form.
		detail.findViewById(R.id.protocal).performClick();
		assertNotNull(next(detail, ShowProtocalActivity.class));
		row(detail, "验证码：").findViewById(R.id.value_layout_button).performClick();
		// The code has been sent once the confirmation dialog with its five-minute validity
		// message appears.
		waitFor(() -> "验证码已发送，有效期为5分钟，请注意查收，过期请重新获取".equals(dialogMessage()));
		enter(detail, "验证码：", "wrong");
		detail.findViewById(R.id.registerBtn).performClick();
		waitFor(() -> "验证码错误".equals(dialogMessage()));
		// The code typed now is the one the backend actually stored for this phone, so the second
		// attempt must succeed.
		enter(detail, "验证码：", lastCode("13900000009"));
		detail.findViewById(R.id.registerBtn).performClick();
		waitFor(() -> "注册成功，请登录".equals(dialogMessage()));
		JsonObject user = backend.store.find("users", "userName", "xinhuozhu");
		// The shipper role is stored as member type "3".
		assertEquals("3", Store.text(user, "memberType"));
		assertEquals("赵六", Store.text(user, "userRealName"));
		press(DialogInterface.BUTTON_POSITIVE);
		LoginActivity again = next(detail, LoginActivity.class);
		((EditText) again.findViewById(R.id.username_edit)).setText("xinhuozhu");
		((EditText) again.findViewById(R.id.password_edit)).setText("pw2026");
		again.findViewById(R.id.login_btn).performClick();
		// A successful login finishes the login screen, and that is what this waits for.
		waitFor(again::isFinishing);
		assertEquals(List.of("货源信息", "车源信息", "发布货源", "用户中心"), menu((ListView) next(again, MainActivity.class).findViewById(R.id.list_view)));
	}

	/** Picks the entry of the form row's spinner, as a user does, and lets the chained spinners follow. */
	private static void pick(Activity a, String label, String item) {
		Spinner s = row(a, label).findViewById(R.id.value_select);
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(item)) {
				s.setSelection(i);
			}
		}
		// Waits until the spinner really shows the item, so a chained listener that repopulates it
		// cannot be read half-done; an item that never appears makes the wait fail.
		waitFor(() -> s.getSelectedItem() != null && s.getSelectedItem().toString().equals(item));
	}

	/** Another province while the city spinner keeps its place: the counties follow the city shown. */
	private static void countiesFollowTheNewProvince(Activity a) {
		// Beijing and 市辖区 are picked first, so that the city spinner has a position to keep when
		// the province changes.
		pick(a, "省份：", "北京市");
		pick(a, "市区：", "市辖区");
		pick(a, "县区：", "东城区");
		pick(a, "省份：", "河北省");
		// The new province's first city is shown, and 长安区 must then be one of its counties.
		assertEquals("石家庄市", ((Spinner) row(a, "市区：").findViewById(R.id.value_select)).getSelectedItem().toString());
		pick(a, "县区：", "长安区");
	}

	@Test
	public void countiesFollowTheProvinceOnBothRegistrationForms() {
		countiesFollowTheNewProvince(open(RegisterActivity.class));
		countiesFollowTheNewProvince(open(DetailRegisterInfoActivity.class));
	}

	@Test
	public void codeButtonComesBackAfterAnErrorReply() {
		// The reply is "exception: 短信网关忙", and the dialog shows the text after "exception", ":
		// 短信网关忙".
		backend.route("getregcode.shtml", r -> "exception: 短信网关忙");
		RegisterActivity reg = open(RegisterActivity.class);
		enter(reg, "注册人电话：", "13900000008");
		View button = row(reg, "验证码：").findViewById(R.id.value_layout_button);
		button.performClick();
		waitFor(() -> ": 短信网关忙".equals(dialogMessage()));
		// The code button is enabled again after the error, so the user can retry.
		assertTrue(button.isEnabled());
		DetailRegisterInfoActivity detail = open(DetailRegisterInfoActivity.class);
		enter(detail, "注册人电话：", "13900000009");
		View button2 = row(detail, "验证码：").findViewById(R.id.value_layout_button);
		// The previous screen left a dialog with the same message, so the wait also requires a new
		// dialog object.
		AlertDialog first = dialog();
		button2.performClick();
		waitFor(() -> dialog() != first && ": 短信网关忙".equals(dialogMessage()));
		assertTrue(button2.isEnabled());
	}

	/** Taps the view and waits for a new alert with that message. */
	private static void alertAfter(View view, String message) {
		AlertDialog before = dialog();
		view.performClick();
		waitFor(() -> dialog() != before && message.equals(dialogMessage()));
	}

	@Test
	public void emptyRepliesToCodeAndResetRequestsShowTheParseError() {
		backend.route("getregcode.shtml", r -> "");
		backend.route("getcode.shtml", r -> "");
		backend.route("resetpwd.shtml", r -> "");
		RegisterActivity reg = open(RegisterActivity.class);
		enter(reg, "注册人电话：", "13900000008");
		// Both registration forms word the parse failure as "数据解析错误".
		alertAfter(row(reg, "验证码：").findViewById(R.id.value_layout_button), "数据解析错误");
		DetailRegisterInfoActivity detail = open(DetailRegisterInfoActivity.class);
		enter(detail, "注册人电话：", "13900000009");
		alertAfter(row(detail, "验证码：").findViewById(R.id.value_layout_button), "数据解析错误");
		ForgetPasswordActivity forget = open(ForgetPasswordActivity.class);
		enter(forget, "用户名：", "huozhu");
		enter(forget, "手机号码：", "13800000002");
		// The reset screen words it differently, "数据解析出错", and its code button has the
		// add_car_button id.
		alertAfter(row(forget, "验证码：").findViewById(R.id.add_car_button), "数据解析出错");
		enter(forget, "验证码：", "123456");
		enter(forget, "新密码：", "newpw");
		enter(forget, "确认密码：", "newpw");
		alertAfter(forget.findViewById(R.id.search_btn), "数据解析出错");
	}

	@Test
	public void basicInfoRefusesAMismatchAndAnEmptyName() {
		BasicRegisterInfoActivity basic = open(BasicRegisterInfoActivity.class);
		basic.findViewById(R.id.nextBtn).performClick();
		// The message is the row label followed by "must not be empty".
		assertEquals("用户名：不能为空", dialogMessage());
		enter(basic, "用户名：", "a");
		enter(basic, "密码：", "1");
		enter(basic, "确认密码：", "2");
		basic.findViewById(R.id.nextBtn).performClick();
		// A mismatch between the password and its confirmation is caught before any request is
		// made.
		assertEquals("请确保两次密码输入一致", dialogMessage());
	}

	@Test
	public void onePageRegistrationThenLogin() {
		RegisterActivity reg = open(RegisterActivity.class);
		enter(reg, "注册人电话：", "13900000008");
		row(reg, "验证码：").findViewById(R.id.value_layout_button).performClick();
		// Waits for the code row to be stored, so that lastCode has a row to read.
		waitFor(() -> !backend.store.where("smsCodes", "phone", "13900000008").isEmpty());
		enter(reg, "用户名：", "yiye");
		enter(reg, "身份证号：", "110101199001011234");
		enter(reg, "注册人姓名：", "钱七");
		enter(reg, "密码：", "pw1");
		enter(reg, "确认密码：", "pw1");
		enter(reg, "验证码：", lastCode("13900000008"));
		reg.findViewById(R.id.search_btn).performClick();
		// The one-page form registers directly, so the new user row is what this waits for.
		waitFor(() -> backend.store.find("users", "userName", "yiye") != null);
		assertNotNull(login("yiye", "pw1"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.forget_btn).performClick();
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		enter(forget, "用户名：", "huozhu");
		enter(forget, "手机号码：", "13800000002");
		row(forget, "验证码：").findViewById(R.id.add_car_button).performClick();
		waitFor(() -> !backend.store.where("smsCodes", "phone", "13800000002").isEmpty());
		enter(forget, "验证码：", lastCode("13800000002"));
		enter(forget, "新密码：", "newpw");
		enter(forget, "确认密码：", "newpw");
		forget.findViewById(R.id.search_btn).performClick();
		// After the reset succeeds, OK finishes the screen, the old password 123456 is refused and
		// the new one logs in.
		waitFor(() -> "密码已重置，请用新密码登录".equals(dialogMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(forget.isFinishing());
		LoginActivity old = open(LoginActivity.class);
		((EditText) old.findViewById(R.id.username_edit)).setText("huozhu");
		((EditText) old.findViewById(R.id.password_edit)).setText("123456");
		old.findViewById(R.id.login_btn).performClick();
		waitFor(() -> "用户名或密码不正确".equals(dialogMessage()));
		assertNotNull(login("huozhu", "newpw"));
	}

	@Test
	public void resetWithAWrongCodeIsRefused() {
		ForgetPasswordActivity forget = open(ForgetPasswordActivity.class);
		enter(forget, "用户名：", "huozhu");
		enter(forget, "手机号码：", "13800000002");
		enter(forget, "验证码：", "000000x");
		enter(forget, "新密码：", "newpw");
		enter(forget, "确认密码：", "newpw");
		forget.findViewById(R.id.search_btn).performClick();
		// The reset is refused with "code wrong", and the stored password below shows nothing
		// changed.
		waitFor(() -> "验证码错误".equals(dialogMessage()));
		assertEquals("123456", Store.text(backend.store.find("users", "userName", "huozhu"), "password"));
	}

	@Test
	public void transportAgreementShowsItsText() {
		TransportAgreementActivity page = open(TransportAgreementActivity.class);
		assertEquals("运输协议", text(page, R.id.title_txt));
		// The page title is checked on screen, and the agreement text is checked in the string
		// resource.
		assertTrue(page.getString(R.string.transport_agreement).startsWith("运输协议："));
	}
}
