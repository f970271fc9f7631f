/*
 * Checks the main screen's startup update check, first with no server answering and then against a
 * restarted one. With no server, the check fails into a SweetAlertDialog with the network-failure
 * text, the version field keeps the phone's own ROM version, and check_update stays visible. After
 * the server restarts, a tap on check_update sets the status to the new-version text and shows the
 * offered version.
 */
package com.sun.beizikeji.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The app starts on its main screen. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		AppHost.stopServer();
	}

	@Test
	public void startsOnTheMainScreen() throws Exception {
		AppHost.resetApp();
		AppHost.startServer(0);
		AppHost.stopServer(); // no answer yet: the screen keeps the phone's own ROM version
		MainActivity a = AppHost.launch(MainActivity.class, new Intent());
		TextView version = a.findViewById(R.id.rom_curr_ver), status = a.findViewById(R.id.rom_status);
		TextView check = a.findViewById(R.id.check_update);
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SweetAlertDialog
				&& "检查更新失败，请检查网络".equals(((SweetAlertDialog) d).getContentText())), 15000));
		assertEquals("SunROM_V1.0_20181101", version.getText().toString());
		assertEquals("检查更新", check.getText().toString());
		assertEquals(View.VISIBLE, check.getVisibility());

		// A fresh server on port 0; the tapped check now finds the offered release and writes it
		// into rom_curr_ver.
		AppHost.startServer(0);
		check.performClick();
		assertTrue(AppHost.waitFor(() -> "发现新版本".equals(status.getText().toString()), 15000));
		assertEquals("SunROM_V1.2_20190520", version.getText().toString());
	}
}
