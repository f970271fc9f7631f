package com.sun.beizikeji.ota;

import static com.sun.beizikeji.ota.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.lanlera.liulei.login.LoginActivity;
import com.lanlera.liulei.login.ZCActivity;
import com.lanlera.liulei.util.Sd;
import com.sun.browser.MyWebPage;
import com.sun.ota.utils.IfyBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URLEncoder;

/** Links from other apps (ViewActivity) and the verification answer another app broadcasts. */
@RunWith(AppTestRunner.class)
public class DeepLinkTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer(0);
		AppHost.resetApp();
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	private static Intent open(String link) throws Exception {
		ViewActivity v = AppHost.launch(ViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertTrue(v.isFinishing());
		return shadowOf(v).getNextStartedActivity();
	}

	@Test
	public void linksOpenTheScreensTheyName() throws Exception {
		// Each known host opens its own screen, and an unknown host with a path falls back to
		// MainActivity. The link doubles as the assertion message.
		String[][] cases = {{"sunota://main", MainActivity.class.getName()},
				{"sunota://user", UserInfoSetActivity.class.getName()}, {"sunota://zc", ZCActivity.class.getName()},
				{"sunota://login", LoginActivity.class.getName()}, {"sunota://nothing/here", MainActivity.class.getName()}};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], open(c[0]).getComponent().getClassName());
		}
	}

	@Test
	public void loginLinkPassesOnlyAWebPageToOpenAfterLogin() throws Exception {
		// The ref parameter reaches the login screen, decoded, only when it is a web address; a
		// file: ref yields no ref extra at all.
		assertEquals("https://example.org/pay?id=1",
				open("sunota://login?ref=" + URLEncoder.encode("https://example.org/pay?id=1", "UTF-8")).getStringExtra("ref"));
		assertNull(open("sunota://login?ref=file%3A%2F%2F%2Fsdcard%2Fx.html").getStringExtra("ref"));
	}

	@Test
	public void browserLinkOpensTheAddressInTheAppBrowser() throws Exception {
		// The address keeps its own query string through encoding and decoding, so the page loads
		// exactly the same URL.
		String url = "http://127.0.0.1:1/sun-ota-web/smartBots.html?a=1&b=2";
		Intent page = open("sunota://browser?url=" + URLEncoder.encode(url, "UTF-8"));
		assertEquals(MyWebPage.class.getName(), page.getComponent().getClassName());
		MyWebPage p = AppHost.launch(MyWebPage.class, page);
		assertEquals(url, shadowOf(BrowserTest.webView(p.getWindow().getDecorView())).getLastLoadedUrl());
		// Only web pages: a link naming a file on the phone opens nothing.
		assertNull(open("sunota://browser?url=" + URLEncoder.encode("file:///sdcard/x.html", "UTF-8")));
	}

	/**
	 * True while any registered receiver is an IfyBroadcastReceiver; the tests use it to see that
	 * the receiver unregisters after one answer.
	 */
	private static boolean verifierRegistered() {
		return shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof IfyBroadcastReceiver);
	}

	/** The answer another app sends: {"ad": ...} encoded with the receiver's key (Sd.enc's). */
	private static void answer(String ad) throws Exception {
		app().sendBroadcast(new Intent("com.android.powersmanager.DATA_RETURN")
				.putExtra("VERIFY_DATA_IFY", Sd.enc.encode("{\"ad\":\"" + ad + "\"}")));
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void answerNamingThisPhoneVerifiesItOnce() throws Exception {
		// Starting unverified, an ad made of Build.BOARD, Build.ID and "_100" sets the flag.
		MainActivity.setIfy(false);
		AppHost.launch(MainActivity.class, new Intent());
		assertTrue(verifierRegistered());
		answer(Build.BOARD + Build.ID + "_100");
		assertTrue(MainActivity.isIfy());
		assertFalse(verifierRegistered());
	}

	@Test
	public void answerNamingAnotherPhoneLeavesItUnverified() throws Exception {
		// Starting verified, an ad of only Build.BOARD and Build.ID clears the flag. In both tests
		// the receiver is unregistered after the answer.
		MainActivity.setIfy(true);
		AppHost.launch(MainActivity.class, new Intent());
		answer(Build.BOARD + Build.ID);
		assertFalse(MainActivity.isIfy());
		assertFalse(verifierRegistered());
	}
}
