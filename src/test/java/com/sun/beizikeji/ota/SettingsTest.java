/*
 * Drives the ChooseAutoCheck settings screen under Robolectric the way a user would. Each test
 * opens the screen through AppHost and then taps switches, picks spinner positions or
 * overflow-menu items. It then checks what AppConfig stored, which repeating alarms the
 * AlarmManager shadow holds, which dialogs or toasts appeared, and what a freshly reopened screen
 * shows. setUp clears MyTool's cached official URL and resets AppHost's su emulation so each test
 * starts from the same state. The reboot tests poll with AppHost.waitFor because the commands
 * finish off the main thread, and they read AppHost's su log to see what was sent.
 */
package com.sun.beizikeji.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.jaydenxiao.guider.HighLightGuideView;
import com.lanlera.liulei.util.MyTool;
import com.leon.filepicker.activity.Consant;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.suke.widget.SwitchButton;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.configs.OTAConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The settings screen (ChooseAutoCheck) as a user works it. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

	/**
	 * The six SwitchButton ids the first test flips in this order; the array index is the number
	 * printed in that test's assertion messages.
	 */
	private static final int[] SWITCHES = {R.id.auto_download, R.id.auto_install, R.id.show_nofi_pro,
			R.id.play_nof_sound, R.id.auto_login, R.id.is_smart_set_sizp_permiss};

	/**
	 * The application context, so AppConfig values and the AlarmManager can be read after the
	 * screen that wrote them has finished.
	 */
	private final Context app = AppHost.app();

	@Before
	public void setUp() throws Exception {
		// Set to null so no cached URL carries into a test; the long-press test seeds its own
		// value before launching.
		MyTool.QUERY_OFFICIAL_OTA_URL = null;
		// false lets su accept commands, as the reboot test shows by passing true for its no-root
		// case.
		AppHost.resetSu(false);
	}

	private static ChooseAutoCheck open() throws Exception {
		// The intent names the screen explicitly, and the 300 ms idle lets the spinners and
		// switches finish their setup before a test reads them.
		ChooseAutoCheck a = AppHost.launch(ChooseAutoCheck.class, new Intent(AppHost.app(), ChooseAutoCheck.class));
		AppHost.idle(300);
		return a;
	}

	/** A finger's tap on the view, then time for its animation. */
	private static void tap(View v) throws Exception {
		// Both events use the current uptime with the up 50 ms after the down, so the view sees a
		// short press at its centre rather than a long press or a drag.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The 800 ms idle lets the switch's toggle animation end, so isChecked and the stored
		// value are settled before the next step.
		AppHost.idle(800);
	}

	private static boolean checked(Activity a, int id) {
		// Throws ClassCastException if the id is not a SwitchButton.
		return ((SwitchButton) a.findViewById(id)).isChecked();
	}

	private ShadowAlarmManager alarms() {
		// Read through the application context, so an alarm set by a finished screen is still
		// listed.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private static void choose(Activity a, int spinnerId, int position) throws Exception {
		((Spinner) a.findViewById(spinnerId)).setSelection(position);
		// setSelection alone does not run the listener's work; idling the main looper lets the
		// spinner's selection callback store and schedule before the asserts.
		AppHost.idle(300);
	}

	/**
	 * Each switch's starting state is recorded before it is flipped once. The AppConfig asserts
	 * pin the defaults: auto download and auto install end up on, so they started off, and the
	 * other four end up off, so they started on. After reopening, every switch must show the
	 * inverse of its start, which proves the screen reads its state back from storage.
	 */
	@Test
	public void switchesAreStoredAndShownAgainOnReopen() throws Exception {
		ChooseAutoCheck a = open();
		boolean[] before = new boolean[SWITCHES.length];
		for (int i = 0; i < SWITCHES.length; i++) {
			before[i] = checked(a, SWITCHES[i]);
			tap(a.findViewById(SWITCHES[i]));
		}
		assertTrue(AppConfig.getIsOpenAutoDownload(app) && AppConfig.getIsOpenAutoInstall(app));
		assertFalse(AppConfig.getIsShowNofPro(app) || AppConfig.getIsNofSound(app) || AppConfig.getIsAutoLogin(app)
				|| AppConfig.getIsSmartSetSzip(app));
		a.finish();
		ChooseAutoCheck again = open();
		for (int i = 0; i < SWITCHES.length; i++) {
			assertEquals("switch " + i, !before[i], checked(again, SWITCHES[i]));
		}
	}

	/**
	 * Position 1 gives one repeating ELAPSED_REALTIME_WAKEUP alarm of INTERVAL_HOUR, position 0
	 * leaves no alarm, and position 5 gives seven days.
	 */
	@Test
	public void intervalSchedulesOrCancelsTheAlarmAtOnceAndThreadCountIsKept() throws Exception {
		ChooseAutoCheck a = open();
		choose(a, R.id.update_interval, 1);
		assertEquals(1, AppConfig.getUpdateIntervalIndex(app));
		List<ShadowAlarmManager.ScheduledAlarm> list = alarms().getScheduledAlarms();
		assertEquals(1, list.size());
		assertEquals(AlarmManager.INTERVAL_HOUR, list.get(0).getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, list.get(0).getType());
		choose(a, R.id.update_interval, 0);
		// Position 0 means off: the alarm is cancelled rather than kept with an interval of zero.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		choose(a, R.id.update_interval, 5);
		assertEquals(7 * 24 * AlarmManager.INTERVAL_HOUR, alarms().getScheduledAlarms().get(0).getIntervalMs());
		choose(a, R.id.download_thread_count_title, 4);
		// Spinner position 4 stores 5 threads, so the stored count is not the spinner index.
		assertEquals(5, AppConfig.getDownloadThreadCount(app));
		a.finish();
		ChooseAutoCheck again = open();
		assertEquals(5, ((Spinner) again.findViewById(R.id.update_interval)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) again.findViewById(R.id.download_thread_count_title)).getSelectedItemPosition());
		// Reopening reselects position 5 but still leaves exactly one alarm, so restoring the
		// spinner does not stack a second schedule.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	/**
	 * The switch asks first: right after the tap the dialog is showing and nothing is stored yet.
	 */
	@Test
	public void officialModeAsksFirstCancelRevertsOkStoresAndShowsTheGuide() throws Exception {
		ChooseAutoCheck a = open();
		View sw = a.findViewById(R.id.is_open_official_upgrade);
		tap(sw);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(AppConfig.getIsOpenOfficialUpgrade(app));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(800);
		// Cancel must also turn the switch's own state back off, not merely leave storage
		// untouched.
		assertFalse(checked(a, R.id.is_open_official_upgrade));
		assertFalse(AppConfig.getIsOpenOfficialUpgrade(app));

		tap(sw);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(300);
		assertTrue(AppConfig.getIsOpenOfficialUpgrade(app));
		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		// On OK the highlight guide is added to the decor view and must be its last, top-most
		// child.
		assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighLightGuideView);
		a.finish();
		assertTrue(checked(open(), R.id.is_open_official_upgrade));
	}

	@Test
	public void longPressOnOfficialLabelEditsCustomImeiAndClearsCachedUrl() throws Exception {
		// Seeded here so the final assertNull shows that the IMEI dialog cleared it; setUp had
		// already nulled it.
		MyTool.QUERY_OFFICIAL_OTA_URL = "http://127.0.0.1/cached";
		ChooseAutoCheck a = open();
		a.findViewById(R.id.is_open_official_upgrade_text).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(d).getView();
		// The dialog's only view is an EditText limited to digits.
		assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
		input.setText("864000000000001");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertEquals("864000000000001", AppConfig.getCustomizeIMEI(app));
		assertNull(MyTool.QUERY_OFFICIAL_OTA_URL);
	}

	private static PopupMenu moreMenu(Activity a) throws Exception {
		// The overflow image opens a PopupMenu. Its showing state is asserted so each caller
		// starts from a fresh, visible menu.
		a.findViewById(R.id.sun_reboot_more_img).performClick();
		AppHost.idle(100);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(shadowOf(menu).isShowing());
		return menu;
	}

	private static String sweetText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null unless the newest dialog is a showing SweetAlertDialog, so a waitFor keeps
		// polling until the result dialog has replaced the progress one.
		return d instanceof SweetAlertDialog && d.isShowing() ? ((SweetAlertDialog) d).getContentText() : null;
	}

	/**
	 * Each round resets su and toasts so an earlier command's log or toast cannot satisfy this
	 * round. The item at index i must show a PROGRESS_TYPE dialog at once, then the do_ok toast
	 * within 15 s, a su log starting with commands[i] (for example "reboot bootloader\n" for the
	 * third item), and a dismissed progress dialog.
	 */
	@Test
	public void rebootMenuSendsEachCommandThroughSuWithProgressAndResult() throws Exception {
		ChooseAutoCheck a = open();
		int[] items = {R.id.action_reboot, R.id.action_reboot_recovery, R.id.action_reboot_bootloader, R.id.action_reboot_9008};
		String[] commands = {"reboot\n", "reboot recovery\n", "reboot bootloader\n", "reboot edl\n"};
		for (int i = 0; i < items.length; i++) {
			AppHost.resetSu(false);
			ShadowToast.reset();
			moreMenu(a).getMenu().performIdentifierAction(items[i], 0);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertEquals(SweetAlertDialog.PROGRESS_TYPE, ((SweetAlertDialog) progress).getAlerType());
			assertTrue(AppHost.waitFor(() -> a.getString(R.string.do_ok).equals(ShadowToast.getTextOfLatestToast()), 15000));
			assertTrue(AppHost.suLog().startsWith(commands[i]));
			assertFalse(progress.isShowing());
		}
		// No root: su refuses, the screen says so.
		AppHost.resetSu(true);
		moreMenu(a).getMenu().performIdentifierAction(R.id.action_reboot, 0);
		// With su refusing, the result is the no_root text in a showing sweet dialog instead of
		// the do_ok toast.
		assertTrue(AppHost.waitFor(() -> a.getString(R.string.no_root).equals(sweetText()), 15000));
	}

	/**
	 * A collecting default handler catches any exception thrown on another thread. The screen is
	 * finished and destroyed while the reboot command runs. waitFor on SU_LOG proves the command
	 * still executed after destroy, and the list of crashes must stay empty. The previous handler
	 * is restored in finally so later tests are unaffected.
	 */
	@Test
	public void closingTheScreenWhileARebootCommandRunsDoesNotCrash() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			AppHost.grantPermissions();
			// Built directly so the controller can drive pause, stop and destroy after finish.
			ActivityController<ChooseAutoCheck> c = Robolectric.buildActivity(ChooseAutoCheck.class, new Intent(app, ChooseAutoCheck.class)).setup();
			moreMenu(c.get()).getMenu().performIdentifierAction(R.id.action_reboot, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); // the command's thread starts
			c.get().finish();
			c.pause().stop().destroy();
			assertTrue(AppHost.waitFor(() -> AppHost.SU_LOG.length() > 0, 10000));
			AppHost.idle(1000); // the result, and the progress dialog's color ticks
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * With the odm property set to systemApp, a reboot goes through PowerManager: exactly one
	 * reason, "recovery", is recorded and su receives nothing. The property is cleared in finally
	 * so later tests take the su path.
	 */
	@Test
	public void rebootInSystemAppModeGoesThroughPowerManager() throws Exception {
		OTAConfig config = OTAConfig.getInstance(app);
		config.setProperty("ro_sun_ota_odm", "systemApp");
		try {
			ChooseAutoCheck a = open();
			moreMenu(a).getMenu().performIdentifierAction(R.id.action_reboot_recovery, 0);
			PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
			assertTrue(AppHost.waitFor(() -> !shadowOf(pm).getRebootReasons().isEmpty(), 10000));
			assertEquals(Arrays.asList("recovery"), shadowOf(pm).getRebootReasons());
			assertEquals("", AppHost.suLog());
		} finally {
			config.setProperty("ro_sun_ota_odm", "");
		}
	}

	/**
	 * The menu item starts LFilePickerActivity for result with Consant.REQUESTCODE_FROM_ACTIVITY
	 * and a filter of only ".img". Handing back one path makes the screen toast "1", the number of
	 * paths returned.
	 */
	@Test
	public void brushRecoveryPicksAnImgFileAndToastsTheCount() throws Exception {
		ChooseAutoCheck a = open();
		moreMenu(a).getMenu().performIdentifierAction(R.id.action_brush_recovery, 0);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Consant.REQUESTCODE_FROM_ACTIVITY, started.requestCode);
		Intent pick = started.intent;
		assertEquals(LFilePickerActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(Arrays.asList(".img"), Arrays.asList(pick.getStringArrayExtra(LFilePickerActivity.EXTRA_FILTER)));
		ArrayList<String> paths = new ArrayList<>(Arrays.asList("/sdcard/twrp.img"));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(LFilePickerActivity.RESULT_PATHS, paths));
		AppHost.idle(500);
		assertEquals("1", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With nothing stored, the interval time defaults to 24 hours. interval_values must have six
	 * entries, and entry i, parsed and persisted as the index, must give expected[i]; for example
	 * the third entry gives 6 hours and the first gives 0.
	 */
	@Test
	public void intervalIndexGivesItsTimeOffForZeroDailyByDefault() {
		assertEquals(24 * AlarmManager.INTERVAL_HOUR, AppConfig.getUpdateIntervalTime(app));
		long[] expected = {0, AlarmManager.INTERVAL_HOUR, 6 * AlarmManager.INTERVAL_HOUR, 12 * AlarmManager.INTERVAL_HOUR, 24 * AlarmManager.INTERVAL_HOUR, 7 * 24 * AlarmManager.INTERVAL_HOUR};
		String[] entries = app.getResources().getStringArray(R.array.interval_values);
		assertEquals(expected.length, entries.length);
		for (int i = 0; i < expected.length; i++) {
			AppConfig.persistUpdateIntervalIndex(Integer.parseInt(entries[i]), app);
			assertEquals(expected[i], AppConfig.getUpdateIntervalTime(app));
		}
	}
}
