/*
 * Robolectric tests of the account flows against a local OtaServer restarted for each test. They
 * cover login and its effect on the main screen and the stored user, auto-login on relaunch,
 * registration, password recovery, the user info screen and the paged balance records, plus the
 * refusals on each path. Helpers at the bottom act as a user would, typing into fields and
 * clicking buttons. Each started-activity intent is followed by building that activity, and the
 * current user is read back from the app's SQLite database. Dialog helpers and button ids come
 * from RomDownloadTest.
 */
package com.sun.beizikeji.ota;

import static com.sun.beizikeji.ota.RomDownloadTest.CONTENT;
import static com.sun.beizikeji.ota.RomDownloadTest.OK;
import static com.sun.beizikeji.ota.RomDownloadTest.click;
import static com.sun.beizikeji.ota.RomDownloadTest.showing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlera.liulei.data.util.Code;
import com.lanlera.liulei.data.util.CustomDialog;
import com.lanlera.liulei.data.util.DBSqlComm;
import com.lanlera.liulei.data.util.MyDatabaseUtil;
import com.lanlera.liulei.data.util.OkHttpUtil;
import com.lanlera.liulei.login.FindPassActivity;
import com.lanlera.liulei.login.LoginActivity;
import com.lanlera.liulei.login.ZCActivity;
import com.lanlera.liulei.util.FileDataCommon;
import com.lanlera.liulei.util.Sd;
import com.sun.beizikeji.ota.entity.ResultEntity;
import com.sun.beizikeji.ota.entity.UserEntity;
import com.sun.browser.MyWebPage;
import com.sun.ota.server.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Login, auto-login, register, find password, user info and balance records. */
@RunWith(AppTestRunner.class)
public class AccountTest {

	private OtaServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer(0);
		AppHost.grantPermissions();
		// Cleared so each test starts without a MainActivity reference left over from the previous
		// one.
		MainActivity.instance = null;
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	// ---------------------------------------------------------------- what a user does

	@Test
	public void loginFromMainScreenShowsUserAndAvatar() throws Exception {
		ActivityController<MainActivity> mc = startMain();
		MainActivity main = mc.get();
		// Clicking the avatar while logged out asks whether to log in, and confirming opens the
		// login screen.
		click(main, R.id.userPhoto_main_layout);
		assertEquals(main.getString(R.string.tip_login_ask), text(showing(), CONTENT));
		click(showing(), OK);
		LoginActivity login = next(main);
		// The main screen is paused while the login screen is in front, as on a device; the photo
		// is awaited only after it resumes.
		mc.pause();
		submitLogin(login, "testuser", "test1234");
		assertTrue(AppHost.waitFor(() -> main.isLogin && login.isFinishing(), 10000));
		UserEntity stored = currentUser();
		assertEquals("10002", stored.getUserNo());
		assertEquals("test1234", stored.getUserPass());
		assertEquals("test1234", main.userLoginEntity.getUserPass()); // message 45's user, as a download sends it
		// A green avatar border marks the logged-in state; the failed auto-login test expects red.
		assertEquals(Color.GREEN, main.userPhoto.getBorderColor());

		mc.resume();
		File photo = new File(FileDataCommon.getInstance(main).getSavePath(Sd.userPicFilePath_AP));
		byte[] served = Files.readAllBytes(server.file("photo-10002.png"));
		// Waits until the saved file has the served size and the avatar shows a bitmap 96 px wide,
		// then compares the bytes exactly.
		assertTrue(AppHost.waitFor(() -> photo.length() == served.length
				&& main.userPhoto.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) main.userPhoto.getDrawable()).getBitmap().getWidth() == 96, 10000));
		assertArrayEquals(served, Files.readAllBytes(photo.toPath()));
	}

	@Test
	public void autoLoginOnReopen() throws Exception {
		// Logging in first stores the user, so the next main screen logs in by itself.
		login("testuser", "test1234");
		MainActivity main = startMain().get();
		assertTrue(AppHost.waitFor(() -> main.isLogin && main.userLoginEntity != null, 10000));
		// Confirms the automatic request went to the alogin endpoint with the stored name.
		assertEquals("testuser", server.lastForm("user/alogin.serv").get("userName"));
		assertEquals("10002", main.userLoginEntity.getUserNo());
		assertTrue(AppHost.waitFor(() -> main.userPhoto.getBorderColor() == Color.GREEN, 5000));
	}

	@Test
	public void registerThenLoginWithNewAccount() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		click(login, R.id.login_zc);
		ZCActivity zc = next(login);
		fillRegister(zc, "newuser", "newpass88", "13900000009", "上海");
		// The captcha field gets the current Code value, so the local check passes.
		type(zc, R.id.zc_usrphonenum, Code.getInstance().getCode());
		click(zc, R.id.zc_btn);
		assertTrue(AppHost.waitFor(() -> showing() instanceof SweetAlertDialog
				&& zc.getString(R.string.zc_succees_tip).equals(text(showing(), CONTENT)), 10000));
		assertEquals("newpass88", server.password("newuser"));
		assertEquals("3", server.lastForm("user/userInsert.serv").get("askNos")); // the third question chosen
		click(showing(), OK);
		// OK on the success dialog leads to a new login screen, where the new account is used.
		LoginActivity again = next(zc);
		submitLogin(again, "newuser", "newpass88");
		assertTrue(AppHost.waitFor(again::isFinishing, 10000));
		assertEquals("newuser", currentUser().getUserName());
	}

	@Test
	public void findPasswordThenLoginWithNewPassword() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		click(login, R.id.login_txtForgotPwd);
		FindPassActivity find = next(login);
		// The correct answer opens the new-password dialog, and both entries must match.
		CustomDialog dialog = askSecurity(find, "testuser", "北京");
		type(dialog, R.id.custom_pass_input, "newpass99");
		type(dialog, R.id.custom_pass_angin_input, "newpass99");
		click(dialog, R.id.custom_pass_positive);
		assertTrue(AppHost.waitFor(() -> showing() instanceof SweetAlertDialog
				&& find.getString(R.string.reset_userPass_success_is_login).equals(text(showing(), CONTENT)), 10000));
		assertEquals("newpass99", server.password("testuser"));
		click(showing(), OK);
		LoginActivity again = next(find);
		submitLogin(again, "testuser", "newpass99");
		assertTrue(AppHost.waitFor(again::isFinishing, 10000));
		assertEquals("newpass99", currentUser().getUserPass());
	}

	@Test
	public void userInfoOpensBalanceRecordsAndRecordDetail() throws Exception {
		for (String rom : new String[] { "R1001", "R1002", "R1003", "R1004", "R2001", "R2002" }) {
			server.setRomMoney(rom, 1.0);
			server.markPaid("10002", rom); // 5 seed records + 6 purchases: two pages
		}
		MainActivity main = startMain().get();
		login("testuser", "test1234");
		assertTrue(AppHost.waitFor(() -> main.isLogin, 5000));
		click(main, R.id.userPhoto_main_layout);
		UserInfoSetActivity info = next(main);
		assertEquals("testuser", text(info, R.id.user_info_name));
		assertEquals("10002", text(info, R.id.user_info_no));
		assertEquals("20002000", text(info, R.id.user_info_qq));
		assertEquals("13800000002", text(info, R.id.user_info_phone));
		assertEquals("user@sunrom.example", text(info, R.id.user_info_email));
		assertEquals("46.20", text(info, R.id.user_info_money));

		click(info, R.id.user_info_money_row);
		// Pulled to refresh while the first page is still loading: that page is added once.
		ActivityController<MoneyRecord> shown = Robolectric.buildActivity(MoneyRecord.class, shadowOf(info).getNextStartedActivity()).create();
		// Read from the layout's private mListener field so the test can fire a refresh directly,
		// after create and before start.
		SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(shown.get().findViewById(R.id.main_srl), "mListener");
		refresh.onRefresh();
		MoneyRecord records = shown.start().resume().visible().get();
		ListView list = records.findViewById(R.id.yuebao_record_listview);
		assertTrue(AppHost.waitFor(() -> list.getCount() == 10 + 1, 10000)); // rows + the footer
		// Selecting the last row reaches the footer, which loads the next page; its single record
		// brings the count to 11 rows plus the footer.
		list.setSelection(list.getCount() - 1);
		assertTrue(AppHost.waitFor(() -> list.getCount() == 11 + 1, 10000));
		// Once the last page is in, the footer shows the load-finished text.
		assertEquals(records.getString(R.string.load_ok), text(records, R.id.load_finish_textview));

		// Row 0 is expected to be an outgoing record and row 10 an incoming one of 50.0 with its
		// order number.
		MoneyRecordInfo out = openRecord(records, list, 0);
		assertEquals("转出", text(out, R.id.chu_or_ru));
		MoneyRecordInfo in = openRecord(records, list, 10);
		assertEquals("转入", text(in, R.id.chu_or_ru));
		assertEquals("+50.0", text(in, R.id.do_info_money));
		assertEquals(in.getString(R.string.order_num, "201811050001"), text(in, R.id.do_money_order_num));
	}

	// ---------------------------------------------------------------- error paths

	@Test
	public void loginRefusesEmptyFieldsShowsServerTextAndOpensRef() throws Exception {
		String ref = server.baseUrl() + "smartBots.html";
		LoginActivity login = open(LoginActivity.class, new Intent().putExtra("ref", ref));
		// The empty name is refused before the empty password, each by a toast shown before any
		// request.
		submitLogin(login, "", "");
		assertEquals(login.getString(R.string.userName_null), ShadowToast.getTextOfLatestToast());
		submitLogin(login, "testuser", "");
		assertEquals(login.getString(R.string.userPass_null), ShadowToast.getTextOfLatestToast());
		submitLogin(login, "testuser", "wrongpass");
		// The server's own message appears in a dialog, the screen stays open and no user is
		// stored.
		assertTrue(AppHost.waitFor(() -> showing() != null && "用户名或密码错误".equals(text(showing(), CONTENT)), 10000));
		assertFalse(login.isFinishing());
		assertNull(currentUser());

		submitLogin(login, "testuser", "test1234");
		assertTrue(AppHost.waitFor(login::isFinishing, 10000));
		// After a successful login with a ref extra, the login screen opens that URL in the app
		// browser.
		Intent web = shadowOf(login).getNextStartedActivity();
		assertEquals(MyWebPage.class.getName(), web.getComponent().getClassName());
		assertEquals(ref, web.getStringExtra("urlAddress"));
	}

	@Test
	public void failedAutoLoginShowsToast() throws Exception {
		login("testuser", "test1234");
		// Changing the password on the server leaves the stored credentials stale for auto-login.
		changePasswordOnServer("10002", "test1234", "elsewhere1");
		MainActivity main = startMain().get();
		assertTrue(AppHost.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(main.isLogin);
		assertTrue(AppHost.waitFor(() -> main.userPhoto.getBorderColor() == Color.RED, 5000));

		// With the server stopped, the generic auto-login failure toast appears instead of server
		// text.
		AppHost.stopServer();
		MainActivity.instance = null;
		MainActivity again = startMain().get();
		assertTrue(AppHost.waitFor(() -> again.getString(R.string.auto_login_fail).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertFalse(again.isLogin);
	}

	@Test
	public void registerChecksFieldsInOrderCaptchaAndTakenName() throws Exception {
		ZCActivity zc = open(ZCActivity.class, new Intent());
		Object[][] steps = { // a field typed, then the refusal that the next click shows
				{ 0, null, R.string.userName_null }, { R.id.zc_userno, "testuser", R.string.userPass_null },
				{ R.id.zc_userpass, "short", R.string.userPass_length_less }, { R.id.zc_userpass, "longenough1", R.string.phone_null },
				{ R.id.zc_phone, "13900000009", R.string.mb_null }, { R.id.zc_userpass_mb, "上海", R.string.idencode_null },
				{ R.id.zc_usrphonenum, Code.getInstance().getCode() + "x", R.string.idencode_error } };
		// Each step adds one more valid field, so the refusal comes from the next missing or bad
		// field; the first step types nothing, and no dialog shows at any step.
		for (Object[] s : steps) {
			if (s[1] != null) {
				type(zc, (Integer) s[0], (String) s[1]);
			}
			click(zc, R.id.zc_btn);
			assertEquals(zc.getString((Integer) s[2]), ShadowToast.getTextOfLatestToast());
			assertNull(showing());
		}
		// Every field is valid but the name is already taken; the server's refusal appears and the
		// existing password is left unchanged.
		type(zc, R.id.zc_usrphonenum, Code.getInstance().getCode());
		click(zc, R.id.zc_btn);
		assertTrue(AppHost.waitFor(() -> showing() != null
				&& zc.getString(R.string.userName_is_exits).equals(text(showing(), CONTENT)), 10000));
		assertEquals("test1234", server.password("testuser"));
	}

	@Test
	public void findPasswordRefusalsKeepOldPassword() throws Exception {
		FindPassActivity find = open(FindPassActivity.class, new Intent());
		type(find, R.id.find_pass_myno_input, "testuser");
		type(find, R.id.zc_userpass_mb, "北京");
		// A wrong captcha is refused locally, by toast.
		type(find, R.id.find_mypass_code_input, Code.getInstance().getCode() + "x");
		click(find, R.id.find_mypass_btn);
		assertEquals(find.getString(R.string.idencode_error), ShadowToast.getTextOfLatestToast());

		// A wrong answer is refused by a server dialog before the correct one is tried.
		askSecurityExpectingRefusal(find);
		CustomDialog dialog = askSecurity(find, "testuser", "北京");
		click(dialog, R.id.custom_pass_positive);
		assertEquals(find.getString(R.string.userPass_null), ShadowToast.getTextOfLatestToast());
		type(dialog, R.id.custom_pass_input, "newpass99");
		type(dialog, R.id.custom_pass_angin_input, "newpass98");
		click(dialog, R.id.custom_pass_positive);
		assertEquals(find.getString(R.string.userPass_angin_error), ShadowToast.getTextOfLatestToast());
		// Waits so a late request would have finished, then checks that the dialog is still open
		// and the password unchanged.
		AppHost.idle(1500);
		assertTrue(dialog.isShowing());
		assertEquals("test1234", server.password("testuser"));

		// Leaving the screen while the answer is checked: no dialog comes up for it afterwards.
		dialog.dismiss();
		fillSecurity(find, "testuser", "北京");
		click(find, R.id.find_mypass_btn);
		find.finish();
		AppHost.idle(1500);
		assertNull(showing());
	}

	@Test
	public void balanceRecordsShowServerTextWhenRefused() throws Exception {
		login("testuser", "test1234");
		changePasswordOnServer("10002", "test1234", "elsewhere1");
		UserInfoSetActivity info = open(UserInfoSetActivity.class, new Intent());
		click(info, R.id.user_info_money_row);
		MoneyRecord records = next(info);
		// Stale credentials make the records request fail; the server message replaces the footer
		// text and the list holds only the footer.
		assertTrue(AppHost.waitFor(() -> "账号或密码错误，请重新登录".equals(text(records, R.id.load_finish_textview)), 10000));
		assertEquals(1, ((ListView) records.findViewById(R.id.yuebao_record_listview)).getCount());
	}

	// ---------------------------------------------------------------- steps

	private ActivityController<MainActivity> startMain() throws Exception {
		// setup runs create, start, resume and visible in order.
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		assertTrue(AppHost.waitFor(() -> mc.get().isFirstCheck == 1, 20000));
		while (showing() != null) { // the startup check's offers
			showing().dismiss();
		}
		return mc;
	}

	/** Logs in through the login screen as a user does; the screen closes on success. */
	private void login(String name, String pass) throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		submitLogin(login, name, pass);
		// Returns only after the screen finishes, which happens on a successful login.
		assertTrue(AppHost.waitFor(login::isFinishing, 10000));
	}

	private static void submitLogin(LoginActivity login, String name, String pass) {
		type(login, R.id.login_username, name);
		type(login, R.id.login_userpass, pass);
		click(login, R.id.login_btn);
	}

	private static void fillRegister(ZCActivity zc, String name, String pass, String phone, String answer) {
		type(zc, R.id.zc_userno, name);
		type(zc, R.id.zc_userpass, pass);
		type(zc, R.id.zc_phone, phone);
		// After the contact field, spinner position 2 picks the third question, which the server
		// receives as askNos 3.
		type(zc, R.id.zc_qq, "12345");
		((Spinner) zc.findViewById(R.id.zc_userpass_mb_qus_spi)).setSelection(2);
		type(zc, R.id.zc_userpass_mb, answer);
	}

	/** Types the account, the security question (askNo 2) and answer and the captcha; returns the new-password dialog. */
	private static CustomDialog askSecurity(FindPassActivity find, String account, String answer) throws Exception {
		fillSecurity(find, account, answer);
		click(find, R.id.find_mypass_btn);
		assertTrue(AppHost.waitFor(() -> showing() instanceof CustomDialog, 10000));
		return (CustomDialog) showing();
	}

	private static void askSecurityExpectingRefusal(FindPassActivity find) throws Exception {
		fillSecurity(find, "testuser", "上海");
		click(find, R.id.find_mypass_btn);
		assertTrue(AppHost.waitFor(() -> showing() != null && "密保问题或答案错误".equals(text(showing(), CONTENT)), 10000));
		showing().dismiss();
	}

	private static void fillSecurity(FindPassActivity find, String account, String answer) throws Exception {
		type(find, R.id.find_pass_myno_input, account);
		((Spinner) find.findViewById(R.id.findpass_userpass_mb_qus_spi)).setSelection(1);
		// The spinner set just before is at position 1, the second question.
		type(find, R.id.zc_userpass_mb, answer);
		type(find, R.id.find_mypass_code_input, Code.getInstance().getCode());
		AppHost.idle(100);
	}

	private MoneyRecordInfo openRecord(MoneyRecord records, ListView list, int position) throws Exception {
		// getView builds a row for the click even if the list has not laid out that position;
		// performItemClick returns true only when a listener handled it.
		assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
		return next(records);
	}

	/** The password changed on another phone (find password's second step, as the server takes it). */
	private void changePasswordOnServer(String userNo, String old, String pass) throws Exception {
		Map<String, String> form = new HashMap<>();
		form.put("userNo", userNo);
		// The old password goes encoded through Sd.enc and the new one as typed, the form this
		// endpoint takes.
		form.put("oldUserPass", Sd.enc.encode(old));
		form.put("userPass", pass);
		ResultEntity r = OkHttpUtil.okhttpPostResult(server.baseUrl() + "user/aupdateUserPass.serv", form);
		// Fails the test unless the server answers with code 200.
		assertEquals(200, r.getCode());
	}

	private static UserEntity currentUser() {
		// Opens the app's database for one query and closes it even if the query throws; null
		// means no user is stored.
		SQLiteDatabase db = new MyDatabaseUtil(AppHost.app()).getReadableDatabase();
		try {
			return DBSqlComm.selectCurrUser(db);
		} finally {
			db.close();
		}
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity that the given one started last, created as the system does. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) throws Exception {
		Intent it = shadowOf(from).getNextStartedActivity();
		// Loads the class named in the last started intent and sets it up with that intent; the
		// cast is unchecked, so the caller's type must match.
		return open((Class<T>) Class.forName(it.getComponent().getClassName()), it);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
