package com.sun.beizikeji.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.hss01248.notifyutil.NotifyUtil;
import com.lanlera.liulei.util.FileDataCommon;
import com.lanlera.liulei.util.MyTool;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.configs.OTAVersion;
import com.sun.ota.scheduler.OnAlarmReceiver;
import com.sun.ota.server.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** The checks that run without the main screen (OnBootReceiver, OnAlarmReceiver, OTAService). */
@RunWith(AppTestRunner.class)
public class BackgroundCheckTest {

	/**
	 * badgeCount matches by the action's suffix, not by this full string.
	 */
	private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
	private final Application app = AppHost.app();
	private OtaServer server;
	/**
	 * All three start each test present but empty, so a check that deletes one shows as exists()
	 * turning false.
	 */
	private File enc, dec, json;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer(0);
		MainActivity.instance = null;
		NotifyUtil.context = null; // an earlier test's Application
		File romDir = new File(FileDataCommon.getInstance(app).getSavePath(".SunOTA/rom", true));
		romDir.mkdirs();
		enc = new File(romDir, "enc_SunROM_V1.2.zip");
		dec = new File(romDir, "SunROM_V1.2.zip");
		json = new File(romDir, "rom_info.json");
		for (File f : new File[]{enc, dec, json}) {
			f.createNewFile();
		}
		// A launcher that takes badge counts.
		ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The launcher's receiver is registered with a filter for BADGE, so the package manager
		// can resolve the badge broadcast to it.
		pm.addReceiverIfNotPresent(launcher);
		pm.addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopServer();
		// Nulling both cached values keeps phone(...) settings from one test out of the next.
		phone("currVersion", null);
		phone("romIntVersion", null);
	}

	/** What getprop tells of the phone (MyTool keeps it once read); null reads it again. */
	private static void phone(String field, String value) throws Exception {
		// Reflection reaches the static field whether or not it is public; the null target works
		// because the field is static.
		Field f = MyTool.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The settings screen chose hourly checks; the hour has passed. */
	private void fireAlarm() {
		// Index 1 is the hourly choice, and persisting it schedules the alarm that
		// peekNextScheduledAlarm returns and fireAlarm delivers at once.
		AppConfig.persistUpdateIntervalIndex(1, app);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
	}

	private Notification updateNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(144);
	}

	private int badgeCount() {
		// Returns the badge_count extra of the first broadcast whose action ends in
		// BADGE_COUNT_UPDATE; -1 covers both no badge broadcast and one without that extra.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction() != null && i.getAction().endsWith("BADGE_COUNT_UPDATE")) {
				return i.getIntExtra("badge_count", -1);
			}
		}
		return -1;
	}

	@Test
	public void bootSchedulesFromStoredIntervalOrNotWhenOffAndRemovesDecryptedRoms() throws Exception {
		// Index 2 is the six-hour choice, as the interval asserted below shows: 6 * INTERVAL_HOUR.
		AppConfig.persistUpdateIntervalIndex(2, app);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarms().peekNextScheduledAlarm().operation); // alarms do not survive a reboot
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle(200);
		List<ShadowAlarmManager.ScheduledAlarm> list = alarms().getScheduledAlarms();
		assertEquals(1, list.size());
		assertEquals(6 * AlarmManager.INTERVAL_HOUR, list.get(0).getIntervalMs());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, list.get(0).getType());
		assertEquals(OnAlarmReceiver.class.getName(),
				shadowOf(list.get(0).operation).getSavedIntent().getComponent().getClassName());
		// Boot deletes only the decrypted ROM; the encrypted file and rom_info.json stay.
		assertFalse(dec.exists());
		assertTrue(enc.exists() && json.exists());

		// Index 0 turns checks off, so a second boot schedules no alarm.
		AppConfig.persistUpdateIntervalIndex(0, app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle(200);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmWithoutNetworkOnlyRemovesDecryptedRoms() throws Exception {
		// With no active network the alarm only cleans up: no service starts and the server gets
		// no form.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fireAlarm();
		// Only the main looper is run here, since with no network nothing should reach a service
		// or the server.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dec.exists());
		assertTrue(enc.exists());
		assertNull(shadowOf(app).peekNextStartedService());
		assertNull(server.lastForm("ota/get-ota-info.serv"));
	}

	@Test
	public void alarmWithNetworkNotifiesAndBadgesNewerRomByIntVersion() throws Exception {
		fireAlarm();
		assertTrue(AppHost.waitFor(() -> updateNotification() != null, 15000));
		// The form sent to get-ota-info carries the romIntVersion the app read through getprop.
		assertEquals("100", server.lastForm("ota/get-ota-info.serv").get("romIntVersion"));
		Notification n = updateNotification();
		assertEquals(app.getString(R.string.notification_message), shadowOf(n).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, badgeCount());
		assertTrue(dec.exists());
		// The check ran in the foreground under a notification channel, which 8.1 and later require.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(147119).getChannelId()));
	}

	@Test
	public void withoutIntVersionTheVersionRuleFindsTheNewerRom() throws Exception {
		// A non-null empty value is kept as read, so getprop is not asked again and the check runs
		// with no int version.
		phone("romIntVersion", "");
		fireAlarm();
		assertTrue(AppHost.waitFor(() -> updateNotification() != null, 15000));
		assertEquals(1, badgeCount());
	}

	@Test
	public void upToDatePhoneGetsNoNotificationAndDecryptedRomsGo() throws Exception {
		phone("currVersion", "SunROM_V1.2_20190520");
		phone("romIntVersion", "120");
		fireAlarm();
		// With the phone set as up to date, the decrypted file's removal is the sign the check has
		// finished.
		assertTrue(AppHost.waitFor(() -> !dec.exists(), 15000));
		assertNotNull(server.lastForm("ota/get-ota-info.serv"));
		assertNull(updateNotification());
		assertEquals(-1, badgeCount());
	}

	@Test
	public void officialModeSkipsTheCheck() throws Exception {
		// In official mode the server is never asked, yet the decrypted ROM is still removed.
		AppConfig.persistIsOpenOfficialUpgrade(true, app);
		fireAlarm();
		assertTrue(AppHost.waitFor(() -> !dec.exists(), 15000));
		assertNull(server.lastForm("ota/get-ota-info.serv"));
		assertNull(updateNotification());
	}

	@Test
	public void versionRules() {
		// Parts compare as numbers, so 1.10 beats 1.9; an extra part counts as newer, but "1.0.0"
		// is not newer than "1.0".
		assertTrue(OTAVersion.compareVersionTwo("1.10", "1.9"));
		assertFalse(OTAVersion.compareVersionTwo("1.9", "1.10"));
		assertTrue(OTAVersion.compareVersionTwo("1.0.1", "1.0"));
		assertFalse(OTAVersion.compareVersionTwo("1.0", "1.0.0"));
		assertTrue(OTAVersion.compareVersionTwo("V2.0", "V1.9"));
		// ota_conf: delimiter "_", position 2, format yyyyMMdd
		assertTrue(OTAVersion.checkServerVersion("SunROM_V1.2_20190520", "SunROM_V1.0_20181101", app));
		assertFalse(OTAVersion.checkServerVersion("SunROM_V1.0_20181101", "SunROM_V1.2_20190520", app));
		assertFalse(OTAVersion.checkServerVersion("SunROM_V1.0_20181101", "SunROM_V1.0_20181101", app));
		// The date field at position 2 decides: 20190101 is later than 20181231, so V0.9 wins over
		// V1.0.
		assertTrue(OTAVersion.checkServerVersion("SunROM_V0.9_20190101", "SunROM_V1.0_20181231", app));
		// A name with no date field at position 2 is not taken as newer.
		assertFalse(OTAVersion.checkServerVersion("SunROM_V1.2", "SunROM_V1.0_20181101", app));
	}
}
