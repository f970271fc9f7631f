/*
 * Robolectric tests of downloading the offered ROM R1004 from the main screen against a local
 * server. They cover a free ROM, a paid ROM, a failed download retried by a tap, the login prompt
 * and removal by long press. setUp starts a server and resets the su log. start() then clears the
 * app's .SunOTA folder, launches MainActivity and turns down the app-update offer. login() signs
 * in through LoginActivity, and downloaded() waits for the stored file. RomInstallTest shares the
 * static helpers, the dialog-id constants and the server field, and fills server in its own setUp
 * before calling them.
 */
package com.sun.beizikeji.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanlera.liulei.login.LoginActivity;
import com.lanlera.liulei.util.FileDataCommon;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.server.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

/** Downloading the ROM the phone is offered (R1004) from the main screen. */
@RunWith(AppTestRunner.class)
public class RomDownloadTest {
	/**
	 * File name of the offered ROM on the server; the app stores it as enc_ plus this name and
	 * decrypts it to dec_ plus this name.
	 */
	static final String ZIP = "SunROM_V1.2_20190520.zip";
	/**
	 * View ids inside SweetAlertDialog's layout, used to read and click the app's dialogs.
	 */
	static final int CONTENT = cn.pedant.SweetAlert.R.id.content_text, TITLE = cn.pedant.SweetAlert.R.id.title_text,
			OK = cn.pedant.SweetAlert.R.id.confirm_button;
	/**
	 * Static so the static helpers can reach it, including login, which reads passwords from it,
	 * and so can RomInstallTest. It is reassigned when a test restarts the server.
	 */
	static OtaServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer(0);
		AppHost.resetSu(false);
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	@Test
	public void freeRomDownloadsWhenLoggedIn() throws Exception {
		// A price of 0 makes R1004 free, so the download needs only a login.
		server.setRomMoney("R1004", 0);
		MainActivity main = start();
		login(main, "testuser");
		click(main, R.id.download_rom_btn);
		// on the mobile network the app asks first
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.use_mobile_net_tip).equals(text(showing(), CONTENT)), 10000));
		click(showing(), OK);
		File stored = downloaded(main);
		// The link request carries the logged-in user's number. The stored file equals the served
		// bytes, and romInfo marks it unencrypted even though its name starts with enc_.
		assertEquals("10002", server.lastForm("ota/get-rom-links.serv").get("userNo"));
		assertArrayEquals(Files.readAllBytes(server.file(ZIP)), Files.readAllBytes(stored.toPath()));
		JSONObject info = romInfo();
		assertEquals("N", info.getString("isEncrypt"));
		assertEquals(stored.getPath(), info.getString("romPath"));
		// When the download ends, notification id 134 carries the download_ok text.
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		assertEquals(main.getString(R.string.download_ok),
				shadowOf(nm).getNotification(134).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void failedDownloadIsTriedAgainByATap() throws Exception {
		server.setRomMoney("R1004", 0);
		MainActivity main = start();
		login(main, "testuser");
		click(main, R.id.download_rom_btn);
		// Any non-empty dialog content means the mobile-network ask is up, so the link request has
		// already been answered.
		assertTrue(AppHost.waitFor(() -> showing() != null && !text(showing(), CONTENT).isEmpty(), 10000));
		// The port is kept so that the restarted server answers at the address the app already
		// holds.
		int port = URI.create(server.baseUrl()).getPort();
		AppHost.stopServer(); // the link is known, the file cannot be fetched
		click(showing(), OK);
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.rom_download_fail_angin)
				.equals(text(main.findViewById(R.id.downloadpro_btn))), 10000));
		server = AppHost.startServer(port);
		// Wi-Fi skips the mobile-network ask, so the retry tap goes straight to the download.
		wifi();
		click(main, R.id.downloadpro_btn);
		downloaded(main);
	}

	@Test
	public void notLoggedInAsksToLogIn() throws Exception {
		// Without a login the app asks to log in and opens LoginActivity on OK, and it never sends
		// the link request.
		MainActivity main = start();
		click(main, R.id.download_rom_btn);
		assertEquals(main.getString(R.string.tip_login_ask), text(showing(), CONTENT));
		click(showing(), OK);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(server.lastForm("ota/get-rom-links.serv"));
	}

	@Test
	public void paidRomIsRefusedUntilPaid() throws Exception {
		MainActivity main = start();
		login(main, "testuser");
		click(main, R.id.download_rom_btn);
		// Without setRomMoney the ROM is paid. The ask shows 6.6 formatted into buy_rom_tip, and
		// confirming calls abuyRom.serv with romNo R1004. With the purchase unpaid, nothing is
		// downloaded.
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.buy_rom_ask).equals(text(showing(), TITLE)), 10000));
		assertEquals(String.format(main.getString(R.string.buy_rom_tip), 6.6), text(showing(), CONTENT));
		click(showing(), OK);
		// abuyRom.serv: billing says "not paid" (no test marked this purchase paid)
		assertTrue(AppHost.waitFor(() -> text(showing(), CONTENT).startsWith("未支付"), 10000));
		assertEquals("R1004", server.lastForm("ota/abuyRom.serv").get("romNo"));
		assertEquals(0, server.downloadCount(ZIP));
	}

	@Test
	public void paidRomIsStoredEncryptedAndDecryptedForTheAutomaticInstall() throws Exception {
		// markPaid lets the purchase through, so the stored file differs from the served bytes and
		// romInfo says Y. Auto install is on, so the app goes on to decrypt and install.
		server.markPaid("10002", "R1004");
		AppConfig.persistAutoInstall(true, AppHost.app());
		MainActivity main = start();
		login(main, "testuser");
		wifi();
		click(main, R.id.download_rom_btn);
		File stored = downloaded(main);
		byte[] served = Files.readAllBytes(server.file(ZIP));
		assertFalse(Arrays.equals(served, Files.readAllBytes(stored.toPath())));
		assertEquals("Y", romInfo().getString("isEncrypt"));
		// the setting installs at once: decrypted beside it, md5 checked, handed to the recovery
		File dec = new File(stored.getParent(), "dec_" + ZIP);
		assertTrue(AppHost.waitFor(() -> su().contains("--update_package=" + dec.getPath()), 15000));
		assertArrayEquals(served, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void longPressRemovesTheDownload() throws Exception {
		server.setRomMoney("R1004", 0);
		MainActivity main = start();
		login(main, "testuser");
		wifi();
		click(main, R.id.download_rom_btn);
		File stored = downloaded(main);
		// A long press on the progress button asks to cancel. OK deletes the stored file and swaps
		// the download button back in.
		assertTrue(main.findViewById(R.id.downloadpro_btn).performLongClick());
		assertEquals(main.getString(R.string.this_cancal_update_ask), text(showing(), TITLE));
		click(showing(), OK);
		assertFalse(stored.exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.download_rom_btn).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.downloadpro_btn).getVisibility());
	}

	// ---------------------------------------------------------------- shared with RomInstallTest

	/** Launches the main screen as the launcher does and lets the startup check offer R1004. */
	static MainActivity start() throws Exception {
		// Clearing the static instance and the .SunOTA folder keeps files and the activity from an
		// earlier test out of this one.
		MainActivity.instance = null;
		deleteTree(new File(FileDataCommon.getInstance(AppHost.app()).getSavePath(".SunOTA")));
		// the phone's storage has room (Robolectric's StatFs reports 0 free bytes unless told)
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		// the startup check offers R1004, then the app's own release 1.1: the user says not now
		String appUpdate = main.getString(R.string.is_download_new_app);
		// A non-null main.rom means the ROM offer arrived. The app-update dialog that follows is
		// cancelled, so the app's own update is not taken.
		assertTrue(AppHost.waitFor(() -> main.rom != null && appUpdate.equals(text(showing(), TITLE)), 15000));
		click(showing(), cn.pedant.SweetAlert.R.id.cancel_button);
		return main;
	}

	/** Logs in on the login screen, as a user does. */
	static void login(MainActivity main, String name) throws Exception {
		// Signs in with the password the server holds for the name, then waits until the main
		// screen reports a login and the login screen has finished.
		LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_username)).setText(name);
		((EditText) login.findViewById(R.id.login_userpass)).setText(server.password(name));
		click(login, R.id.login_btn);
		assertTrue(AppHost.waitFor(() -> main.isLogin && login.isFinishing(), 10000));
	}

	/**
	 * Makes Wi-Fi the active network, which skips the ask the app shows on the mobile network.
	 */
	static void wifi() {
		ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Waits for the download to be stored and the button to offer the install; the stored file. */
	static File downloaded(MainActivity main) throws Exception {
		// The path joins getSavePath(".SunOTA/rom", true), "enc_" and ZIP. The wait needs both the
		// file and this_install on the progress button.
		File stored = new File(FileDataCommon.getInstance(AppHost.app()).getSavePath(".SunOTA/rom", true) + "enc_" + ZIP);
		assertTrue(AppHost.waitFor(() -> stored.exists() && !main.isFinishing()
				&& main.getString(R.string.this_install).equals(text(main.findViewById(R.id.downloadpro_btn))), 20000));
		return stored;
	}

	/**
	 * Parses the romInfo.json the app writes in the ROM folder; the tests read isEncrypt and
	 * romPath from it.
	 */
	static JSONObject romInfo() throws Exception {
		return JSON.parseObject(new String(Files.readAllBytes(new File(FileDataCommon.getInstance(AppHost.app())
				.getSavePath(".SunOTA/rom/romInfo.json")).toPath()), "UTF-8"));
	}

	/**
	 * The log of commands sent to su, as AppHost records it. A read failure is rethrown as an
	 * AssertionError, so the waitFor lambdas can call this without a checked exception.
	 */
	static String su() {
		try {
			return AppHost.suLog();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The latest dialog if it is still showing, else null. text(Dialog, int) turns null into an
	 * empty string, so waits can poll before any dialog exists.
	 */
	static Dialog showing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/**
	 * Asserting performClick's result fails the test when the view has no click listener.
	 */
	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static void click(Dialog d, int id) {
		assertTrue(d.findViewById(id).performClick());
	}

	/** Ticks the check box of the dialog (SweetAlertCheckDialog's wipe box). */
	static void check(Dialog d) {
		find(d.getWindow().getDecorView(), CheckBox.class).setChecked(true);
	}

	/**
	 * Depth-first search that returns v itself when it is an instance of cls, else the first
	 * matching descendant, else null.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Gives an empty string for a missing dialog, so the comparisons inside waits never throw.
	 */
	static String text(Dialog d, int id) {
		return d == null ? "" : text(d.findViewById(id));
	}

	/**
	 * Gives an empty string for a null view or one that is not a TextView.
	 */
	static String text(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	/**
	 * Children are deleted first because File.delete removes only empty directories. listFiles
	 * returns null for plain files and missing paths, which ends the recursion.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		f.delete();
	}
}
