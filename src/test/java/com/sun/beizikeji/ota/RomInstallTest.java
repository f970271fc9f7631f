/*
 * Robolectric tests of installing ROMs: the downloaded R1004 through the recovery, local .zip and
 * .szip packages picked with LFilePickerActivity, and rebooting to the recovery from the more
 * menu. The assertions read AppHost's su command log, which resetSu(false) empties, while
 * resetSu(true) makes su unavailable, as the no-root test shows. The tests reuse RomDownloadTest's
 * static helpers and its server field, which setUp fills with a server where R1004 is free.
 * tearDown also removes the ro_sun_ota_odm setting that one test sets to systemApp.
 */
package com.sun.beizikeji.ota;

import static com.sun.beizikeji.ota.RomDownloadTest.CONTENT;
import static com.sun.beizikeji.ota.RomDownloadTest.OK;
import static com.sun.beizikeji.ota.RomDownloadTest.TITLE;
import static com.sun.beizikeji.ota.RomDownloadTest.check;
import static com.sun.beizikeji.ota.RomDownloadTest.click;
import static com.sun.beizikeji.ota.RomDownloadTest.find;
import static com.sun.beizikeji.ota.RomDownloadTest.showing;
import static com.sun.beizikeji.ota.RomDownloadTest.su;
import static com.sun.beizikeji.ota.RomDownloadTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.CheckBox;

import com.lanlera.liulei.util.FileDataCommon;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.sun.ota.configs.OTAConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Installing the downloaded ROM, a local package, and rebooting to the recovery. */
@RunWith(AppTestRunner.class)
public class RomInstallTest {

	@Before
	public void setUp() throws Exception {
		RomDownloadTest.server = AppHost.startServer(0);
		RomDownloadTest.server.setRomMoney("R1004", 0);
		AppHost.resetSu(false);
	}

	@After
	public void tearDown() {
		AppHost.stopServer();
		// Removing ro_sun_ota_odm keeps the systemApp reboot path out of later tests.
		OTAConfig.getInstance(AppHost.app()).remove("ro_sun_ota_odm");
	}

	@Test
	public void installsTheDownloadedRomThroughTheRecovery() throws Exception {
		MainActivity main = startDownload();
		File rom = RomDownloadTest.downloaded(main);
		// The install ask shows the wipe box unticked. OK writes the update_package line to
		// /cache/recovery/command and reboots to the recovery through su.
		click(main, R.id.downloadpro_btn);
		assertEquals(main.getString(R.string.tip_install_system_ask), text(showing(), TITLE));
		assertFalse(find(showing().getWindow().getDecorView(), CheckBox.class).isChecked());
		click(showing(), OK);
		assertTrue(AppHost.waitFor(() -> su().contains("reboot recovery"), 15000));
		assertTrue(su(), su().contains("echo -e \"--update_package=" + rom.getPath() + "\" > /cache/recovery/command"));
	}

	@Test
	public void wipeAsksAgainThenAddsWipeData() throws Exception {
		MainActivity main = startDownload();
		File rom = RomDownloadTest.downloaded(main);
		click(main, R.id.downloadpro_btn);
		// Ticking wipe brings up a second AlertDialog. Its positive button puts --wipe_data on the
		// line before update_package.
		check(showing());
		click(showing(), OK);
		AlertDialog again = (AlertDialog) showing();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> su().contains("reboot recovery"), 15000));
		assertTrue(su(), su().contains("--wipe_data\n--update_package=" + rom.getPath()));
	}

	@Test
	public void md5MismatchWarnsAndCanStillInstall() throws Exception {
		MainActivity main = startDownload();
		File rom = RomDownloadTest.downloaded(main);
		// Appending one byte changes the file's md5, so the app shows md5_error before sending
		// anything to su. OK on that warning installs anyway.
		Files.write(rom.toPath(), new byte[]{1}, StandardOpenOption.APPEND);
		click(main, R.id.downloadpro_btn);
		click(showing(), OK);
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.md5_error).equals(text(showing(), CONTENT)), 15000));
		assertEquals("", su());
		click(showing(), OK);
		assertTrue(AppHost.waitFor(() -> su().contains("--update_package=" + rom.getPath()), 15000));
	}

	@Test
	public void noRootShowsTheNoRootDialog() throws Exception {
		MainActivity main = startDownload();
		RomDownloadTest.downloaded(main);
		// su is made unavailable only after the download, so just the install step meets it and
		// shows no_root.
		AppHost.resetSu(true);
		click(main, R.id.downloadpro_btn);
		click(showing(), OK);
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.no_root).equals(text(showing(), CONTENT)), 15000));
	}

	@Test
	public void localZipFromTheFilePickerWithWipe() throws Exception {
		MainActivity main = RomDownloadTest.start();
		// A picked .zip gets the install_other_rom_ask dialog and the same wipe confirmation as a
		// downloaded ROM.
		File zip = pick(main, "SunROM_V0.9_20180815.zip");
		assertEquals(main.getString(R.string.install_other_rom_ask), text(showing(), TITLE));
		check(showing());
		click(showing(), OK);
		((AlertDialog) showing()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> su().contains("reboot recovery"), 10000));
		assertTrue(su(), su().contains("--wipe_data\n--update_package=" + zip.getPath()));
	}

	@Test
	public void localSzipIsUnpackedAndItsScriptRunThroughSu() throws Exception {
		MainActivity main = RomDownloadTest.start();
		// A picked .szip is unpacked into .SunOTA/rom under its base name. Its update-binary is
		// copied to /tmp and run there through su. The rewritten script sets ZIP to the package
		// path, holds #unzip, copies from the unpacked folder and names no /tmp/szip/ path.
		File szip = pick(main, "SunROM_Z2_Patch_20190420.szip");
		click(showing(), OK);
		assertTrue(AppHost.waitFor(() -> su().contains("sh /tmp/update-binary"), 10000));
		File dir = new File(FileDataCommon.getInstance(main).getSavePath(".SunOTA/rom/SunROM_Z2_Patch_20190420"));
		File binary = new File(dir, "META-INF/com/google/android/update-binary");
		assertTrue(su(), su().contains("cp -f \"" + binary.getPath() + "\" /tmp/update-binary"));
		String script = new String(Files.readAllBytes(binary.toPath()), "UTF-8");
		assertTrue(script, script.contains("ZIP=\"" + szip.getPath() + "\"") && script.contains("#unzip")
				&& script.contains("cp -f " + dir.getPath() + "/system/etc/sunrom_patch.conf") && !script.contains("/tmp/szip/"));
		assertTrue(new File(dir, "system/etc/sunrom_patch.conf").exists());
	}

	@Test
	public void localSzipWhoseScriptHasNoTmpFolderRunsItUnchanged() throws Exception {
		MainActivity main = RomDownloadTest.start();
		// One script names no /tmp/ path, the other one /tmp/ with no folder after it.
		String[] scripts = {"#!/sbin/sh\nZIP=$3\necho ok\n", "#!/sbin/sh\nZIP=$3\necho ok > /tmp/sunrom.log\n"};
		// Each round resets the su log and builds a package with only the update-binary entry. It
		// expects the script back with only ZIP=$3 replaced by the quoted package path.
		for (int i = 0; i < scripts.length; i++) {
			AppHost.resetSu(false);
			File szip = new File(main.getExternalFilesDir("Download"), "SunROM_Script" + i + ".szip");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(szip))) {
				zip.putNextEntry(new ZipEntry("META-INF/com/google/android/update-binary"));
				zip.write(scripts[i].getBytes("UTF-8"));
			}
			pick(main, szip);
			click(showing(), OK);
			assertTrue(AppHost.waitFor(() -> su().contains("sh /tmp/update-binary"), 10000));
			File binary = new File(FileDataCommon.getInstance(main).getSavePath(".SunOTA/rom/SunROM_Script" + i),
					"META-INF/com/google/android/update-binary");
			assertEquals(scripts[i].replace("ZIP=$3", "ZIP=\"" + szip.getPath() + "\""),
					new String(Files.readAllBytes(binary.toPath()), "UTF-8"));
		}
	}

	@Test
	public void rebootsToTheRecoveryFromTheMoreMenu() throws Exception {
		MainActivity main = RomDownloadTest.start();
		// The more menu's reboot_recovery entry asks with tip_go_rocevery and, on OK, runs reboot
		// recovery through su.
		menu(main, R.id.reboot_recovery);
		assertEquals(main.getString(R.string.tip_go_rocevery), text(showing(), TITLE));
		click(showing(), OK);
		assertTrue(AppHost.waitFor(() -> su().contains("reboot recovery"), 10000));
	}

	@Test
	public void systemAppRebootsThroughThePowerManager() throws Exception {
		// With ro_sun_ota_odm set to systemApp, the reboot goes through PowerManager with reason
		// recovery, and the su log stays empty.
		OTAConfig.getInstance(AppHost.app()).setProperty("ro_sun_ota_odm", "systemApp");
		MainActivity main = RomDownloadTest.start();
		menu(main, R.id.reboot_recovery);
		click(showing(), OK);
		PowerManager pm = main.getSystemService(PowerManager.class);
		assertTrue(AppHost.waitFor(() -> shadowOf(pm).getRebootReasons().contains("recovery"), 10000));
		assertEquals("", su());
	}

	/** Main screen after a logged-in user started downloading the free R1004 on Wi-Fi. */
	private static MainActivity startDownload() throws Exception {
		MainActivity main = RomDownloadTest.start();
		RomDownloadTest.login(main, "testuser");
		RomDownloadTest.wifi();
		click(main, R.id.download_rom_btn);
		return main;
	}

	/**
	 * Opens the more popup and clicks an entry in its content view; the assertion fails when the
	 * entry has no click listener.
	 */
	private static void menu(MainActivity main, int id) {
		click(main, R.id.more_btn);
		assertTrue(shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(id).performClick());
	}

	/** More menu → install_choose_zip → the picker returns a copy of the server's file; waits for the ask. */
	private static File pick(MainActivity main, String name) throws Exception {
		// The copy goes to the app's external Download folder and replaces one left by an earlier
		// run.
		File file = new File(main.getExternalFilesDir("Download"), name);
		Files.copy(RomDownloadTest.server.file(name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return pick(main, file);
	}

	/**
	 * Expects the picker to be started for a result with the filter .zip and .szip. It answers
	 * RESULT_OK with the single path in RESULT_PATHS, then waits up to 5 s for a dialog that has a
	 * title.
	 */
	private static File pick(MainActivity main, File file) throws Exception {
		menu(main, R.id.install_choose_zip);
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LFilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(Arrays.asList(".zip", ".szip"), Arrays.asList(picker.intent.getStringArrayExtra(LFilePickerActivity.EXTRA_FILTER)));
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(LFilePickerActivity.RESULT_PATHS, new ArrayList<>(Arrays.asList(file.getPath()))));
		assertTrue(AppHost.waitFor(() -> showing() != null && !text(showing(), TITLE).isEmpty(), 5000));
		return file;
	}
}
