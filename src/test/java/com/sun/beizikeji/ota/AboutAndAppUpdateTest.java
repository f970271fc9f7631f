/*
 * Robolectric tests of the About screen and the in-app update flow, run against a local OtaServer
 * started for each test. The About tests check the version and developer rows, the pages and apps
 * those rows open, and the fallbacks when no app handles a link. The update tests take the
 * start-up offer of a newer release through DownloadManager to the install intent, with a test
 * content provider reporting where the file landed. They also cover the forced-release dialog and
 * the manual check from About.
 */
package com.sun.beizikeji.ota;

import static com.sun.beizikeji.ota.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lanlera.liulei.util.Sd;
import com.sun.browser.MyWebPage;
import com.sun.ota.server.OtaServer;
import com.sun.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(AppTestRunner.class)
public class AboutAndAppUpdateTest {

	private OtaServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer(0);
		AppHost.resetApp();
		// The phone's system download manager, which the app update is handed to.
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		downloads.applicationInfo = new ApplicationInfo();
		downloads.applicationInfo.packageName = downloads.packageName;
		shadowOf(app().getPackageManager()).installPackage(downloads);
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
	}


	/** MainActivity once its startup ROM check and the app check after it are done. */
	static MainActivity startMain() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		assertTrue(AppHost.waitFor(() -> main.isFirstCheck == 1, 20000));
		return main;
	}

	/** The showing SweetAlertDialog with this title, waiting for it; null if none comes. */
	static SweetAlertDialog dialog(String title) throws Exception {
		return dialog(title, 15000);
	}

	static SweetAlertDialog dialog(String title, long timeoutMs) throws Exception {
		// A one-element array lets the lambda record the match, since captured locals must be
		// effectively final.
		SweetAlertDialog[] found = new SweetAlertDialog[1];
		AppHost.waitFor(() -> {
			// Scans every shown dialog on each poll and keeps the last one that is still showing
			// with the wanted title.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof SweetAlertDialog && d.isShowing() && title.equals(((SweetAlertDialog) d).getTitleText())) {
					found[0] = (SweetAlertDialog) d;
				}
			}
			return found[0] != null;
		}, timeoutMs);
		return found[0];
	}

	private static AboutActivity openAboutFromMoreMenu(MainActivity main) throws Exception {
		main.findViewById(R.id.more_btn).performClick();
		// Clears earlier start requests so getNextStartedActivity returns the one made by the
		// About entry.
		shadowOf(app()).clearNextStartedActivities();
		// The More button opens a popup window, and the About entry is clicked inside its content
		// view.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.app_about).performClick();
		Intent about = shadowOf(app()).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// Robolectric only records the start request, so the activity is launched explicitly from
		// that intent.
		return AppHost.launch(AboutActivity.class, about);
	}

	@Test
	public void aboutFromTheMoreMenuShowsVersionAndTheDeveloperRows() throws Exception {
		AboutActivity about = openAboutFromMoreMenu(startMain());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.currVer)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.qq_2).getVisibility());
		assertEquals("sunrom的QQ", ((TextView) about.findViewById(R.id.developer_qq)).getText().toString());
		assertEquals("sunrom的微博", ((TextView) about.findViewById(R.id.developer_weibo)).getText().toString());

		// With the contact fields blanked, a freshly launched About screen hides both contact rows
		// and their divider lines.
		Sd.developerQQ = "";
		Sd.developerWeiBo = null;
		about = AppHost.launch(AboutActivity.class, new Intent());
		for (int id : new int[]{R.id.qq_2, R.id.qq2_line2, R.id.weibo_4, R.id.weibo_4_line}) {
			assertEquals(View.GONE, about.findViewById(id).getVisibility());
		}
	}

	@Test
	public void feedbackAndServiceRowsOpenTheirPagesInTheAppBrowser() throws Exception {
		AboutActivity about = AppHost.launch(AboutActivity.class, new Intent());
		about.findViewById(R.id.weibo_2).performClick();
		Intent page = shadowOf(about).getNextStartedActivity();
		assertEquals(MyWebPage.class.getName(), page.getComponent().getClassName());
		assertEquals(server.baseUrl() + "userFeedback.html", page.getStringExtra("urlAddress"));
		assertEquals("0", page.getStringExtra("isSupportShare"));
		about.findViewById(R.id.smart_kf).performClick();
		page = shadowOf(about).getNextStartedActivity();
		assertEquals(server.baseUrl() + "smartBots.html", page.getStringExtra("urlAddress"));
		assertEquals("1", page.getStringExtra("isSupportShare"));
	}

	@Test
	public void qqAndWeiboRowsOpenTheAppsOrFallBack() throws Exception {
		Sd.developerName = "sunrom";
		Sd.developerQQ = "10001000";
		Sd.developerWeiBo = "sunrom_dev";
		AboutActivity about = AppHost.launch(AboutActivity.class, new Intent());
		about.findViewById(R.id.qq_2).performClick();
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001000&version=1",
				shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.weibo_4).performClick();
		assertEquals("sinaweibo://userinfo?uid=sunrom_dev", shadowOf(about).getNextStartedActivity().getDataString());

		// With activity checking on, startActivity fails for intents that no installed app
		// resolves, which sends both rows to their fallbacks.
		shadowOf(app()).checkActivities(true); // neither QQ nor Weibo installed
		about.findViewById(R.id.qq_2).performClick();
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		// Without the chat app, the number goes to the clipboard and a toast says so; the other
		// row instead opens the web profile in the app browser.
		assertEquals("10001000", clip.getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QQ号码已经复制"));
		about.findViewById(R.id.weibo_4).performClick();
		assertEquals("http://weibo.com/sunrom_dev", shadowOf(about).getNextStartedActivity().getStringExtra("urlAddress"));
	}

	@Test
	public void newerReleaseAfterTheFirstCheckIsDownloadedAndInstalled() throws Exception {
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		// The offer comes from the start-up check, because the server lists 1.1 while the app
		// reports 1.0.
		SweetAlertDialog tip = dialog(main.getString(R.string.is_download_new_app));
		assertTrue(tip.getContentText().startsWith("1.1 版本更新"));
		assertEquals(main.getString(R.string.cacal), tip.getCancelText());
		tip.findViewById(R.id.confirm_button).performClick();
		AppHost.idle(300);

		// The app stores its DownloadManager id under this key, and the test uses it to find the
		// queued request.
		long id = PreferencesUtils.getLong(app(), "download_apk_id");
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
		assertEquals(server.baseUrl() + "ota/downloadApk.serv?fileName=/OTAUpdater_1.1.apk", request.getUri().toString());
		File apk = new File(request.getDestination().getPath());
		// The APK always goes to a fixed name inside the app's external files directory.
		assertEquals(new File(app().getExternalFilesDir(null), ".SunOTA/app/SunOTA.apk"), apk);

		// Puts the served bytes at the destination and marks the request successful before any
		// completion broadcast.
		finishDownload(dm, request, apk);
		shadowOf(app()).clearNextStartedActivities();
		// A completion broadcast for a different id (id + 7) must start nothing; only the matching
		// id leads to the install intent.
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 7));
		AppHost.idle(100);
		assertNull(shadowOf(app()).getNextStartedActivity());
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		AppHost.idle(100);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent carries a FileProvider URI with read permission granted, not a raw
		// file path.
		assertEquals("com.sun.beizikeji.ota.fileprovider", install.getData().getAuthority());
		assertTrue(install.getData().getPath().endsWith("/Android/data/com.sun.beizikeji.ota/.SunOTA/app/SunOTA.apk"));
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	/** Android's download service: fetches the file, marks it done, and its provider tells where it is. */
	private static void finishDownload(DownloadManager dm, ShadowDownloadManager.ShadowRequest request, File dest) throws Exception {
		// Fetches the real bytes from the test server, so the file matches what the server offers.
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// as on a phone, the app's external files (<root>/Android/data/<package>) lie inside external storage
		ShadowEnvironment.setExternalStorageDirectory(app().getExternalFilesDir(null).toPath().getParent().getParent().getParent());
		// Registers a provider under the downloads authority whose query answers any URI with one
		// row holding the file path in the _data column; the other operations do nothing.
		ShadowContentResolver.registerProviderInternal("downloads", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[]{"_data"});
				c.addRow(new Object[]{dest.getAbsolutePath()});
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	@Test
	public void forcedReleaseOffersOnlyExitOrDownload() throws Exception {
		// A forced release replaces cancel with exit and blocks dismissal, so the user can only
		// quit or download.
		server.setAppForced(true);
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		SweetAlertDialog tip = dialog(main.getString(R.string.is_download_new_app));
		assertEquals(main.getString(R.string.exit), tip.getCancelText());
		assertFalse(shadowOf(tip).isCancelable());
		tip.findViewById(R.id.confirm_button).performClick();
		AppHost.idle(300);
		// A non-negative id shows that a download was queued.
		assertTrue(PreferencesUtils.getLong(app(), "download_apk_id") >= 0);
	}

	@Test
	public void aboutCheckTellsUpToDateOrNoNetwork() throws Exception {
		// Reporting 1.1 as the installed version makes the server's release not newer, so the
		// checks report up to date.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.1";
		MainActivity main = startMain();
		String[] tips = main.getResources().getStringArray(R.array.app_update_tip_array);
		// With no wait, this confirms the start-up check showed no result dialog of its own.
		assertNull("the first check stays silent", dialog(main.getString(R.string.succeed_tip), 0));
		AboutActivity about = openAboutFromMoreMenu(main);
		about.findViewById(R.id.app_updata).performClick();
		SweetAlertDialog tip = dialog(main.getString(R.string.succeed_tip));
		// The up-to-date text is one of several strings from the array, so membership is checked
		// instead of exact text.
		assertTrue(Arrays.asList(tips).contains(tip.getContentText()));
		assertNull("the wait dialog is closed", dialog(main.getString(R.string.check_updateing), 0));
		tip.dismiss();

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the manual check shows the check-your-network warning.
		shadowOf(cm).setActiveNetworkInfo(null);
		about.findViewById(R.id.app_updata).performClick();
		SweetAlertDialog warn = dialog(main.getString(R.string.tip));
		assertEquals(main.getString(R.string.please_check_net), warn.getContentText());
	}
}
