/*
 * Robolectric tests of the in-app browser screen MyWebPage. The tests launch it through intents
 * built by page or by the VIEW action. They inspect its WebView through a ShadowWebView found by a
 * recursive search of the window's view tree. setUp starts a fresh server with port 0 and resets
 * the app, and tearDown stops that server, so page addresses built from server.baseUrl() hold only
 * inside one test. The tests cover loading and sharing, the title tap and back key against the
 * page history, the menu on the update-log page, the JavaScript bridge called from another thread,
 * and the file chooser and download hand-offs.
 */
package com.sun.beizikeji.ota;

import static com.sun.beizikeji.ota.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.browser.MyWebPage;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.server.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class BrowserTest {

	/**
	 * Set anew by setUp before every test; its baseUrl prefixes every page address the tests load.
	 */
	private OtaServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer(0);
		AppHost.resetApp();
		CookieSyncManager.createInstance(app()); // on a phone, creating a WebView allows CookieSyncManager.getInstance()
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	/**
	 * Builds the launch intent MyWebPage reads: the address plus two flags passed as strings, for
	 * which the tests use "1" and "0".
	 */
	private static Intent page(String url, String share, String menu) {
		return new Intent(app(), MyWebPage.class).putExtra("urlAddress", url).putExtra("isSupportShare", share)
				.putExtra("isMoreMenu", menu);
	}

	/**
	 * Depth-first search that returns v itself when it is a WebView, else the first WebView found
	 * among its descendants, else null. The loop condition tests instanceof before casting, so a
	 * leaf view ends the loop at once. DeepLinkTest also uses this helper.
	 */
	static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Shadow of the page's WebView, which records loaded URLs, reload calls, pushed history and
	 * the clients the activity set.
	 */
	private static ShadowWebView web(Activity a) {
		return shadowOf(webView(a.getWindow().getDecorView()));
	}

	@Test
	public void opensTheAddressAndSharesIt() throws Exception {
		String url = server.baseUrl() + "smartBots.html";
		MyWebPage p = AppHost.launch(MyWebPage.class, page(url, "1", "0"));
		assertEquals(url, web(p).getLastLoadedUrl());
		// With share set to "1", the button starts a chooser that wraps a SEND intent whose text
		// ends with a space and the address.
		p.findViewById(R.id.web_share_btn).performClick();
		Intent chooser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + url));

		// With share set to "0", the same button shows the no_support_share toast.
		p = AppHost.launch(MyWebPage.class, page(url, "0", "0"));
		p.findViewById(R.id.web_share_btn).performClick();
		assertEquals(p.getString(R.string.no_support_share), ShadowToast.getTextOfLatestToast());

		// A plain VIEW intent that carries the address as its data and no extras loads the same
		// address.
		p = AppHost.launch(MyWebPage.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url), app(), MyWebPage.class));
		assertEquals(url, web(p).getLastLoadedUrl());
	}

	@Test
	public void titleTapReloadsAndBackGoesBackInThePageHistory() throws Exception {
		String first = server.baseUrl() + "smartBots.html", second = server.baseUrl() + "userFeedback.html";
		MyWebPage p = AppHost.launch(MyWebPage.class, page(first, "1", "0"));
		ShadowWebView web = web(p);
		// A tap on the title calls reload exactly once.
		p.findViewById(R.id.web_con_title).performClick();
		assertEquals(1, web.getReloadInvocations());

		// Two history entries let back step once: the first press returns to the earlier URL and
		// keeps the activity, and the second, with no earlier entry left, finishes it.
		web.pushEntryToHistory(first);
		web.pushEntryToHistory(second); // the user followed a link
		back(p);
		assertEquals(first, webView(p.getWindow().getDecorView()).getUrl());
		assertFalse(p.isFinishing());
		back(p);
		assertTrue(p.isFinishing());
	}

	/**
	 * Dispatches a full press, down then up, so code that reacts to either half sees the back key.
	 */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void versionNotesEntryOpensTheUpdateLogWithItsMoreMenu() throws Exception {
		// The more button opens a popup whose app_tool entry starts MyWebPage on the update log,
		// with the phone model, ROM series, ROM version and user number as query parameters.
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.more_btn).performClick();
		// Clearing the started activities recorded so far makes getNextStartedActivity return the
		// intent that the menu entry starts.
		shadowOf(app()).clearNextStartedActivities();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.app_tool).performClick();
		Intent notes = shadowOf(app()).getNextStartedActivity();
		String url = server.baseUrl() + "ota/updateLog.serv?phoneModel=SP-X1&romSeries=SunROM"
				+ "&romVersion=SunROM_V1.0_20181101&userNo=10001";
		assertEquals(url, notes.getStringExtra("urlAddress"));

		MyWebPage p = AppHost.launch(MyWebPage.class, notes);
		assertEquals(url, web(p).getLastLoadedUrl());
		// Item 0 must start a chooser, and items 1 and 2 must start the named screens by
		// component. Each round clicks the button again and takes the latest popup before clicking
		// position i.
		String[] opens = {null, ChooseAutoCheck.class.getName(), RomHistoryVersionActivity.class.getName()};
		for (int i = 0; i < opens.length; i++) {
			p.findViewById(R.id.web_share_btn).performClick();
			ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
			menu.performItemClick(null, i, i);
			Intent next = shadowOf(p).getNextStartedActivity();
			assertEquals(opens[i] == null ? Intent.ACTION_CHOOSER : Intent.ACTION_VIEW, next.getAction());
			if (opens[i] != null) {
				assertEquals(opens[i], next.getComponent().getClassName());
			}
		}
	}

	@Test
	public void javaScriptBridgeOpensTheHiddenMenuAndShowsTips() throws Exception {
		MyWebPage p = AppHost.launch(MyWebPage.class, page(server.baseUrl() + "smartBots.html", "1", "0"));
		// The bridge registered under the name Android is looked up on the shadow, and its
		// doSunOTAJs method is called by reflection with a command string.
		Object bridge = web(p).getJavascriptInterface("Android");
		java.lang.reflect.Method js = bridge.getClass().getMethod("doSunOTAJs", String.class);
		js.setAccessible(true);
		// Opening the hidden about menu twice shows open_ycjn_ok first and opened_ycjn second,
		// while the stored setting stays true both times.
		String[] toasts = {p.getString(R.string.open_ycjn_ok), p.getString(R.string.opened_ycjn)};
		for (String toast : toasts) {
			callFromPage(js, bridge, "openSunOTAAboutMenu");
			assertTrue(AppConfig.getIsOpenAboutMenu(p));
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		// Command and argument are separated by ??; ShowTipDialog shows the text after the
		// separator in the dialog titled succeed_tip.
		callFromPage(js, bridge, "ShowTipDialog??今晚八点发布新版");
		assertEquals("今晚八点发布新版", AboutAndAppUpdateTest.dialog(p.getString(R.string.succeed_tip)).getContentText());
	}

	/** A page's script calls the bridge on the WebView's own background thread, not the main thread. */
	private static void callFromPage(java.lang.reflect.Method js, Object bridge, String arg) throws Exception {
		// join waits until the call has returned. AppHost.idle(100) then lets the main-thread work
		// the bridge posted, such as toasts and dialogs, run before the assertions.
		Thread t = new Thread(() -> {
			try {
				js.invoke(bridge, arg);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
		AppHost.idle(100);
	}

	@Test
	public void fileChooserAndDownloadsAreHandedOut() throws Exception {
		MyWebPage p = AppHost.launch(MyWebPage.class, page(server.baseUrl() + "userFeedback.html", "1", "0"));
		ShadowWebView web = web(p);
		// One-slot array, so the lambda can store the Uris it receives.
		Uri[][] chosen = new Uri[1][];
		ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
		web.getWebChromeClient().onShowFileChooser(webView(p.getWindow().getDecorView()), callback, null);
		AppHost.idle(100);
		Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri file = Uri.parse("content://media/external/file/7");
		shadowOf(p).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[]{file}, chosen[0]);

		// An APK download is handed to an outside VIEW intent for the same address.
		String apk = server.baseUrl() + "ota/downloadApk.serv?fileName=OTAUpdater_1.1.apk";
		web.getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 1);
		Intent view = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(apk, view.getDataString());
	}
}
