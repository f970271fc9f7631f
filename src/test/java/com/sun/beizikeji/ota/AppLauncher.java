package com.sun.beizikeji.ota;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.ota.configs.OTAConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

/**
 * The app's start (not a test: surefire's default patterns skip this name):
 * {@code mvn -q test -Dtest=AppLauncher [-Dopen=sunota://user | -Dactivity=com.sun.beizikeji.ota.AboutActivity] [-Dwait=ms]}.
 * Starts the OTA server stand-in where assets/ota_conf points, launches MainActivity (or the given
 * activity or deep link), lets the startup check finish, prints what is on screen and writes a
 * screenshot to target/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/**
	 * Runs as a JUnit method so that AppTestRunner sets up the Android sandbox.
	 */
	@Test
	public void start() throws Exception {
		URI host = URI.create(OTAConfig.getInstance(AppHost.app()).getOtaHost());
		AppHost.startServer(host.getPort());
		try {
			Activity activity;
			String open = System.getProperty("open");
			String name = System.getProperty("activity");
			// A deep link wins over -Dactivity when both are given.
			if (open != null && !open.isEmpty()) {
				activity = AppHost.launch(ViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(open)));
			} else {
				Class<? extends Activity> cls = name == null || name.isEmpty() ? MainActivity.class
						: Class.forName(name).asSubclass(Activity.class);
				activity = AppHost.launch(cls, new Intent());
			}
			// With no -Dwait, 8000 ms pass after each screen starts.
			long wait = Long.getLong("wait", 8000);
			AppHost.idle(wait);
			Intent next;
			// a screen that finishes after handing on shows the one it started: follow it as Android would
			while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null
					&& next.getComponent() != null) {
				// Each followed screen gets permissions again and the same wait; the loop stops at
				// a screen that stays open or starts nothing with a component.
				activity = AppHost.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				AppHost.idle(wait);
			}
			System.out.println("== Screen: " + activity.getClass().getName());
			printTexts(activity.getWindow().getDecorView());
			// The latest dialog may have been dismissed already, so it is printed only while still
			// showing.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== Dialog");
				printTexts(dialog.getWindow().getDecorView());
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
			}
			View root = activity.getWindow().getDecorView();
			// createBitmap rejects zero sizes, so a root that was never laid out still gets a 1x1
			// image.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// One file per activity class under target/ relative to the working directory; a rerun
			// overwrites that screen's shot.
			File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== Screenshot: " + png.getAbsolutePath());
		} finally {
			// Runs even when launching fails, so the port is always released.
			AppHost.stopServer();
		}
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree, including children marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank or whitespace-only texts are left out.
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
