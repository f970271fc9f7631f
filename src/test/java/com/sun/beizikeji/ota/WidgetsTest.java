/*
 * Checks the app's reusable dialogs and widgets on a bare Activity, driving each one as a screen
 * would. For each one it verifies what becomes visible and what runs on the main looper:
 * DebugDialog's buttons and inputs, CommProgressDialog's frame animation, CommMoneyDialog's
 * falling flakes and shake sound, and AutoNumber counting up to its value. It also calls
 * AlertAnimateUtil's gravity-to-animation mapping by reflection. The idle helper advances the main
 * looper's clock, and flakeYs reads FlakeView's private flake positions.
 */
package com.sun.beizikeji.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlera.liulei.loading.CommMoneyDialog;
import com.lanlera.liulei.loading.CommProgressDialog;
import com.lanlera.liulei.text.util.AutoNumber;
import com.lanlera.liulei.util.DebugDialog;
import com.sun.liulei.money.gif.FlakeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The dialogs and widgets the app offers its screens, each used as a screen would. */
@RunWith(AppTestRunner.class)
public class WidgetsTest {

	/**
	 * A plain Activity created fresh before each test, used as the widgets' context so no app
	 * screen is involved.
	 */
	private Activity screen;

	@Before
	public void setUp() {
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void debugDialogButtonsCallTheirListenersAndInputsAreRead() throws Exception {
		List<Integer> clicks = new ArrayList<>();
		// The positive label comes from a resource and the negative label from a string, so both
		// setter forms are exercised.
		DebugDialog.Builder b = new DebugDialog.Builder(screen).setTitle("调试").setMessage("填写调试参数")
				.setPositiveButton(R.string.ok, (d, which) -> clicks.add(which))
				.setNegativeButton("取消", (d, which) -> clicks.add(which));
		DebugDialog dialog = b.create();
		dialog.show();
		assertEquals("调试", ((TextView) dialog.findViewById(R.id.setPayTitle)).getText().toString());
		assertEquals("填写调试参数", ((TextView) dialog.findViewById(R.id.setPayMssage)).getText().toString());
		((EditText) dialog.findViewById(R.id.rom_links)).setText("http://127.0.0.1/rom.zip");
		((EditText) dialog.findViewById(R.id.request_ver)).setText("ST");
		((EditText) dialog.findViewById(R.id.html_link)).setText("http://127.0.0.1/log.html");
		assertEquals("http://127.0.0.1/rom.zip", b.getInputText("rom_links"));
		assertEquals("ST", b.getInputText("request_ver"));
		assertEquals("http://127.0.0.1/log.html", b.getInputText("html_link"));
		// getInputText looks fields up by name; an unknown name such as "other" gives an empty
		// string, not null or an exception.
		assertEquals("", b.getInputText("other"));
		dialog.findViewById(R.id.setPayPositiveButton).performClick();
		dialog.findViewById(R.id.setPayNegativeButton).performClick();
		// The listeners receive the standard DialogInterface button constants, in the order the
		// buttons were clicked.
		assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks);

		// No negative text: that button is hidden; a content view takes the body.
		TextView custom = new TextView(screen);
		DebugDialog one = new DebugDialog.Builder(screen).setTitle(R.string.tip).setContentView(custom)
				.setPositiveButton("好", null).create();
		assertEquals(View.GONE, one.findViewById(R.id.setPayNegativeButton).getVisibility());
		assertEquals(View.VISIBLE, one.findViewById(R.id.setPayPositiveButton).getVisibility());
		assertEquals(custom, ((LinearLayout) one.findViewById(R.id.setPayContent)).getChildAt(0));
	}

	@Test
	public void commProgressDialogShowsItsMessageAndRunsItsFrameAnimation() throws Exception {
		// The focus change is delivered by hand before the frame animation is checked as running
		// with more than one frame.
		CommProgressDialog d = new CommProgressDialog(screen, 0);
		d.setMessage("正在加载…");
		d.show();
		d.onWindowFocusChanged(true);
		assertEquals("正在加载…", ((TextView) d.findViewById(R.id.comm_tv_loading_msg)).getText().toString());
		AnimationDrawable frames = (AnimationDrawable) ((ImageView) d.findViewById(R.id.comm_iv_loading)).getBackground();
		assertTrue(frames.isRunning());
		assertTrue(frames.getNumberOfFrames() > 1);
	}

	@Test
	public void commMoneyDialogDropsFlakesAndPlaysTheShakeSound() throws Exception {
		// Registers a 60000 ms duration for the shake resource's URI so ShadowMediaPlayer can
		// prepare it; the create listener records every player the dialog makes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + screen.getPackageName() + "/" + R.raw.shake),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		CommMoneyDialog d = new CommMoneyDialog(screen);
		d.show();
		idle(100);
		// Called by hand here, before the flakes and the player are checked.
		d.onWindowFocusChanged(true); // the dialog's window gains focus
		FlakeView flakes = (FlakeView) ((LinearLayout) d.findViewById(R.id.container)).getChildAt(0);
		assertTrue(flakes.isAttachedToWindow());
		int inView = 0;
		// Right after setup, every flake starts at or above the top edge.
		for (float y : flakeYs(flakes)) {
			assertTrue(y <= 0); // all start above the top
		}
		idle(100); // Robolectric plays the animation through
		for (float y : flakeYs(flakes)) {
			// A flake counts as visible when 0 < y < the view's height; at least one must have
			// fallen into view after 100 ms.
			inView += y > 0 && y < flakes.getHeight() ? 1 : 0;
		}
		assertTrue(inView > 0);
		// Exactly one player is created and left STARTED.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms, running any messages and animation frames due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Reads FlakeView's private "flakes" list and each flake's float "y" by reflection, so
	 * renaming either field throws NoSuchFieldException. The count of 46 pins how many flakes the
	 * dialog creates.
	 */
	private static float[] flakeYs(FlakeView view) throws Exception {
		Field list = FlakeView.class.getDeclaredField("flakes");
		list.setAccessible(true);
		List<?> flakes = (List<?>) list.get(view);
		float[] ys = new float[flakes.size()];
		for (int i = 0; i < ys.length; i++) {
			Field y = flakes.get(i).getClass().getDeclaredField("y");
			y.setAccessible(true);
			ys[i] = y.getFloat(flakes.get(i));
		}
		assertEquals(46, ys.length);
		return ys;
	}

	/**
	 * The count runs on the given handler. After 200 ms the text is neither empty nor final, and
	 * after 2 more seconds it is exactly "1,234.56", grouped with a comma. Text that is not
	 * numeric fails inside setText with NumberFormatException.
	 */
	@Test
	public void autoNumberCountsUpOnTheHandlerAndEndsExactlyOnTheNumber() throws Exception {
		Handler handler = new Handler(Looper.getMainLooper());
		AutoNumber number = new AutoNumber(screen, handler);
		number.setText("1234.56", TextView.BufferType.NORMAL, handler);
		idle(200);
		String partway = number.getText().toString();
		assertNotEquals("", partway);
		assertNotEquals("1,234.56", partway);
		idle(2000);
		assertEquals("1,234.56", number.getText().toString());
		try {
			number.setText("十元", TextView.BufferType.NORMAL, handler);
			fail("not a number");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void alertAnimationsForBottomAndCenterOtherwiseMinusOne() throws Exception {
		// A private static method, so it is found and invoked by reflection with a null receiver.
		Method m = Class.forName("com.sun.alertview.AlertAnimateUtil").getDeclaredMethod("getAnimationResource", int.class, boolean.class);
		m.setAccessible(true);
		// Entering uses activity_open_enter for both BOTTOM and CENTER. Exiting differs:
		// activity_open_exit for BOTTOM, activity_close_exit for CENTER. Any other gravity, such
		// as TOP, gives -1.
		assertEquals(R.anim.activity_open_enter, m.invoke(null, Gravity.BOTTOM, true));
		assertEquals(R.anim.activity_open_exit, m.invoke(null, Gravity.BOTTOM, false));
		assertEquals(R.anim.activity_open_enter, m.invoke(null, Gravity.CENTER, true));
		assertEquals(R.anim.activity_close_exit, m.invoke(null, Gravity.CENTER, false));
		assertEquals(-1, m.invoke(null, Gravity.TOP, true));
	}
}
