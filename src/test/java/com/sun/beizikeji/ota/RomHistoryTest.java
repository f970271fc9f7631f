/*
 * Tests of RomHistoryVersionActivity, which loads the ROM versions for the phone's model from the
 * local server into a list. One test checks the four rows in order, each with its version, package
 * type and release time. It then checks that tapping a row opens MyWebPage on that ROM's update
 * log. The other test sets MyTool's static phoneModel to a model the server has no ROMs for and
 * expects the server's refusal text. It then stops the server and expects service_error. tearDown
 * resets phoneModel to null after every test.
 */
package com.sun.beizikeji.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.liulei.util.MyTool;
import com.sun.browser.MyWebPage;
import com.sun.ota.server.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class RomHistoryTest {

	private OtaServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer(0);
		AppHost.resetApp();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stopServer();
		ReflectionHelpers.setStaticField(MyTool.class, "phoneModel", null);
	}

	/**
	 * Reads a row's TextView by id; the cast fails if the id names another kind of view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheModelsVersionsAndARowOpensItsNotes() throws Exception {
		RomHistoryVersionActivity a = AppHost.launch(RomHistoryVersionActivity.class, new Intent());
		ListView list = a.findViewById(R.id.rom_listView);
		// Polls for up to 15 s until the adapter holds four rows.
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 4, 15000));
		String[][] rows = {{"SunROM_V1.2_20190520（完整包）", "2019-05-20 10:00:00"},
				{"SunROM_V1.1_20190110（增量包）", "2019-01-10 10:00:00"},
				{"SunROM_V1.0_20181101（完整包）", "2018-11-01 10:00:00"},
				{"SunROM_V0.9_20180815（完整包）", "2018-08-15 10:00:00"}};
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], text(row, R.id.rom_ver));
			assertEquals(rows[i][1], text(row, R.id.rom_update_time));
		}
		// Row 1 is the second version in the list, and its click starts the notes page with romNo
		// R1003.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent notes = shadowOf(a).getNextStartedActivity();
		assertEquals(MyWebPage.class.getName(), notes.getComponent().getClassName());
		assertEquals(server.baseUrl() + "ota/updateLog.serv?romNo=R1003", notes.getStringExtra("urlAddress"));
	}

	@Test
	public void showsTheServersRefusalOrTheNetworkError() throws Exception {
		ReflectionHelpers.setStaticField(MyTool.class, "phoneModel", "SP-Q9"); // a model the server has no ROMs for
		RomHistoryVersionActivity a = AppHost.launch(RomHistoryVersionActivity.class, new Intent());
		TextView tip = a.findViewById(R.id.load_finish_textview);
		assertTrue(AppHost.waitFor(() -> tip.getVisibility() == View.VISIBLE, 15000));
		assertEquals("暂无该机型的历史版本", tip.getText().toString());
		// Once the message shows, the loading indicator is gone.
		assertEquals(View.GONE, a.findViewById(R.id.loading_linear).getVisibility());

		// With the server stopped, the same screen shows service_error instead.
		AppHost.stopServer();
		a = AppHost.launch(RomHistoryVersionActivity.class, new Intent());
		TextView error = a.findViewById(R.id.load_finish_textview);
		assertTrue(AppHost.waitFor(() -> error.getVisibility() == View.VISIBLE, 15000));
		assertEquals(a.getString(R.string.service_error), error.getText().toString());
	}
}
