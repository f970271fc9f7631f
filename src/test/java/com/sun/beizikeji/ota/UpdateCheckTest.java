package com.sun.beizikeji.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaydenxiao.guider.HighLightGuideView;
import com.lanlera.liulei.util.FileDataCommon;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.server.OtaServer;
import com.sun.util.CommWebViewWithProgressNoTitle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Checking for a ROM update on the main screen, against the OTA server stand-in. */
@RunWith(AppTestRunner.class)
public class UpdateCheckTest {

	private static final String NEW_ROM = "SunROM_V1.2_20190520";
	/**
	 * First value of each MyTool static field a test changes; tearDown puts them back.
	 */
	private final Map<String, String> phone = new HashMap<>();
	private OtaServer server;
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		AppHost.resetApp();
		server = AppHost.startServer(0);
	}

	@After
	public void tearDown() {
		// Restores the phone fields that setPhone changed.
		phone.forEach((k, v) -> ReflectionHelpers.setStaticField(MyTool.class, k, v));
		MyTool.QUERY_OFFICIAL_OTA_URL = null;
		// ROM files are removed so one test's files cannot reach the next.
		for (File f : romDir().listFiles()) {
			f.delete();
		}
		AppHost.stopServer();
	}

	@Test
	public void startupCheckFindsNewRomAndShowsItsUpdateLog() throws Exception {
		a = AppHost.launch(MainActivity.class, new Intent());
		// The check runs in the background; this polls for up to 15 s.
		assertTrue(AppHost.waitFor(() -> "发现新版本".equals(text(R.id.rom_status)), 15000));
		assertEquals(NEW_ROM, text(R.id.rom_curr_ver));
		assertEquals(View.GONE, a.findViewById(R.id.check_update).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.download_rom_btn).getVisibility());
		Map<String, String> asked = server.lastForm("ota/get-ota-info.serv");
		// The phone's default identity, as sent in the request form.
		assertEquals("SP-X1 SunROM_V1.0_20181101 100 SunROM 10001", asked.get("phoneModel") + " " + asked.get("currVersion")
				+ " " + asked.get("romIntVersion") + " " + asked.get("romSeries") + " " + asked.get("userNo"));
		assertEquals(server.baseUrl() + "shop.html?item=rom", Sd.shopUrl); // get_comm_par on the first check
		assertTrue(guideShown());
		// handler message 4: the app-update check follows the first ROM check
		assertTrue(AppHost.waitFor(() -> shown(t -> t.contains("下载更稳定")) == 1, 15000));
		// The phone info upload happens once, after the first check.
		assertTrue(AppHost.waitFor(() -> server.uploadedPhoneInfo().size() == 1, 10000));

		View log = a.findViewById(R.id.see_update_log_btn);
		log.performClick();
		AppHost.idle(300);
		// The web view is the layout's third child (index 2); reordering that layout breaks this
		// lookup.
		WebView web = ((CommWebViewWithProgressNoTitle) ((ViewGroup) a.findViewById(R.id.main_web_status_two_layout))
				.getChildAt(2)).getWebView();
		assertEquals(server.baseUrl() + "romHtmls/sunrom-v1.2.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("返回", ((TextView) log).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.rom_status).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rom_status_22).getVisibility());
		log.performClick();
		AppHost.idle(300);
		assertEquals("更新日志", ((TextView) log).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rom_status).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rom_status_22).getVisibility());

		// a second start the same day: no guide, the phone info is not uploaded again
		a.finish();
		a = AppHost.launch(MainActivity.class, new Intent());
		assertTrue(AppHost.waitFor(() -> "发现新版本".equals(text(R.id.rom_status)), 15000));
		AppHost.idle(1000);
		assertFalse(guideShown());
		// The count stays at 1 after the relaunch.
		assertEquals(1, server.uploadedPhoneInfo().size());
	}

	@Test
	public void pullToRefreshNotifiesTheNewRom() throws Exception {
		a = AppHost.launch(MainActivity.class, new Intent());
		assertTrue(AppHost.waitFor(() -> "发现新版本".equals(text(R.id.rom_status)), 15000));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 144 is absent after the startup check and present after a refresh.
		assertNull(shadowOf(nm).getNotification(144)); // the startup check ("Center") posts none
		SwipeRefreshLayout srl = a.findViewById(R.id.main_srl);
		int[] hearts = {0};
		((ViewGroup) a.findViewById(R.id.periscope)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				hearts[0]++;
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		srl.setRefreshing(true); // as the widget does when the user pulls, then it calls its listener
		// Depends on the support library's private field name mListener.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
		assertTrue(AppHost.waitFor(() -> !srl.isRefreshing(), 15000));
		assertNotNull(shadowOf(nm).getNotification(144));
		assertEquals("发现新版本ROM，点击查看", shadowOf(shadowOf(nm).getNotification(144)).getContentText());
		assertEquals(NEW_ROM, text(R.id.rom_curr_ver));
		// Hearts are counted as children added to the periscope view.
		assertEquals(6, hearts[0]); // six hearts float up
		assertNotNull(a.findViewById(R.id.cycleCenter).getAnimation()); // and the balloons grow
	}

	/** 203: up to date; downloaded ROM files are removed, the developer's release plan becomes the status. */
	@Test
	public void upToDate203RemovesRomFilesAndShowsReleasePlan() throws Exception {
		// Phone already on NEW_ROM with int version 120.
		phoneOn(NEW_ROM, "120");
		File dir = romDir();
		// Both the encrypted and the decrypted name, 200 bytes each.
		File enc = touch(new File(dir, "enc_R1004.zip")), dec = touch(new File(dir, "R1004.zip"));
		a = AppHost.launch(MainActivity.class, new Intent());
		assertTrue(AppHost.waitFor(() -> "开发者计划10天后发布新版本".equals(text(R.id.rom_status)), 15000));
		assertEquals(NEW_ROM, text(R.id.rom_curr_ver));
		assertTrue(ShadowToast.showedToast("系统已是最新版本")); // the first check only toasts
		assertFalse(enc.exists() || dec.exists());
		assertEquals(View.GONE, a.findViewById(R.id.download_rom_btn).getVisibility());
		// isFirstCheck reaching 1 marks the startup checks as done; only after that does a check
		// answer with a dialog.
		assertTrue(AppHost.waitFor(() -> a.isFirstCheck == 1, 15000)); // after the startup app-update check

		// later checks, from the check button and from a tap on the container, answer with a dialog
		List<String> tips = Arrays.asList(a.getResources().getStringArray(R.array.system_update_tip_array));
		assertEquals(0, shown(tips::contains));
		a.findViewById(R.id.check_update).performClick();
		assertTrue(AppHost.waitFor(() -> shown(tips::contains) == 1, 15000));
		a.findViewById(R.id.container).performClick();
		assertTrue(AppHost.waitFor(() -> shown(tips::contains) == 2, 15000));
	}

	/** 200 without links: up to date too, but only decrypted ROM files go; the downloaded package stays. */
	@Test
	public void romWithoutLinksIsUpToDateAndKeepsTheDownload() throws Exception {
		// The server keeps R1004 but without links.
		server.takeDown("R1004");
		Sd.developerName = "sunrom"; // developer already known in this run: no plan is fetched
		File dir = romDir();
		File enc = touch(new File(dir, "enc_R1004.zip")), dec = touch(new File(dir, "R1004.zip"));
		a = AppHost.launch(MainActivity.class, new Intent());
		assertTrue(AppHost.waitFor(() -> "当前系统已是最新".equals(text(R.id.rom_status)), 15000));
		assertEquals("SunROM_V1.0_20181101", text(R.id.rom_curr_ver));
		assertTrue(enc.exists());
		// The encrypted download stays; only the decrypted file goes.
		assertFalse(dec.exists());
		assertEquals(View.GONE, a.findViewById(R.id.download_rom_btn).getVisibility());
	}

	@Test
	public void serverTextAndNoServerShowWarnings() throws Exception {
		setPhone("phoneModel", "SP-Q9");
		a = AppHost.launch(MainActivity.class, new Intent());
		assertTrue(AppHost.waitFor(() -> shown("暂不支持该机型：SP-Q9"::equals) == 1, 15000));
		// The status stays empty after the warning.
		assertEquals("", text(R.id.rom_status));
		assertTrue(AppHost.waitFor(() -> a.isFirstCheck == 1, 15000));
		// With the server gone, the next check ends in a network warning.
		AppHost.stopServer();
		a.findViewById(R.id.check_update).performClick();
		assertTrue(AppHost.waitFor(() -> shown("检查更新失败，请检查网络"::equals) == 1, 15000));
	}

	/** Official mode (a setting) asks the official endpoint instead; this phone's model is unknown to it. */
	@Test
	public void officialModeAsksTheOfficialEndpoint() throws Exception {
		AppConfig.persistIsOpenOfficialUpgrade(true, AppHost.app()); // what the settings switch stores on OK
		a = AppHost.launch(MainActivity.class, new Intent());
		assertTrue(AppHost.waitFor(() -> shown("未识别的机型，无法查询官方更新"::equals) == 1, 15000));
		assertNotNull(server.lastForm("ota/get-official-ota.serv"));
		// Only the official endpoint is asked.
		assertNull(server.lastForm("ota/get-ota-info.serv"));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** How many dialogs have been shown with a text that matches. */
	private static long shown(Predicate<String> text) {
		// String.valueOf turns a null content text into "null", so the predicate never receives
		// null.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SweetAlertDialog
				&& text.test(String.valueOf(((SweetAlertDialog) d).getContentText()))).count();
	}

	private boolean guideShown() {
		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		// Looks at every child, not only the last one.
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof HighLightGuideView) {
				return true;
			}
		}
		return false;
	}

	/** The phone's ROM as getprop would answer (MyTool keeps what it read for the run). */
	private void phoneOn(String version, String intVersion) {
		setPhone("currVersion", version);
		setPhone("romIntVersion", intVersion);
	}

	private void setPhone(String field, String value) {
		// putIfAbsent keeps the first original value, even when a test sets the same field twice.
		phone.putIfAbsent(field, ReflectionHelpers.getStaticField(MyTool.class, field));
		ReflectionHelpers.setStaticField(MyTool.class, field, value);
	}

	private static File romDir() {
		File dir = new File(FileDataCommon.getInstance(AppHost.app()).getSavePath(".SunOTA/rom"));
		// Created here so listFiles in tearDown finds the folder.
		dir.mkdirs();
		return dir;
	}

	private static File touch(File f) throws Exception {
		// Only the file's existence matters; the 200 bytes are zero.
		java.nio.file.Files.write(f.toPath(), new byte[200]);
		return f;
	}
}
