package com.sun.beizikeji.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanlera.liulei.util.FileDataCommon;
import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.Sd;
import com.sun.ota.configs.OTAConfig;
import com.sun.ota.server.OtaServer;
import com.sun.ota.tasks.CheckAppUpdateTask;
import com.sun.ota.tasks.CheckUpdateTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the caller: grants the permissions a user grants at the
 * prompt, runs the services the app starts, lets time pass, and starts the OTA server stand-in.
 */
public final class AppHost {

	/** The file that stubs/bin/su appends the scripts it is given to (surefire's SUN_OTA_SU_LOG). */
	public static final File SU_LOG = new File(System.getenv("SUN_OTA_SU_LOG"));

	private static OtaServer server;

	private AppHost() {
	}

	/** Starts the OTA server stand-in (port 0: any free loopback port) and points the app at it. */
	public static OtaServer startServer(int port) throws Exception {
		// Stops any earlier server first, so a second start in one test doesn't leave the old one
		// bound to its port.
		stopServer();
		server = OtaServer.start(port);
		// Runs after start because with port 0 the real port, and so baseUrl, is known only once
		// the server is bound.
		OTAConfig.getInstance(app()).setUrl(server.baseUrl());
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Clears what an earlier test's app left in static fields: the main screen, the check tasks, the
	 * file root of that test's sandbox, the developer's details and the official-mode link.
	 */
	public static void resetApp() {
		// Static fields outlive a test in the same sandbox; without this the next test would see
		// the earlier test's screen and settings.
		MainActivity.instance = null;
		Sd.developerName = Sd.developerQQ = Sd.developerWeiBo = null;
		MyTool.QUERY_OFFICIAL_OTA_URL = null;
		// The check tasks are singletons in a private field, so reflection clears them and the
		// next test builds new ones.
		ReflectionHelpers.setStaticField(CheckUpdateTask.class, "mInstance", null);
		ReflectionHelpers.setStaticField(CheckAppUpdateTask.class, "mInstance", null);
		ReflectionHelpers.setStaticField(FileDataCommon.class, "dataCommon", null);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants every permission the manifest asks for, as a user does at the prompt. */
	public static void grantPermissions() throws Exception {
		PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// requestedPermissions is null when the manifest asks for none.
		if (info.requestedPermissions != null) {
			shadowOf(app()).grantPermissions(info.requestedPermissions);
		}
	}

	/** Starts an activity the way the launcher does, after the permissions are granted. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
		grantPermissions();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		return controller.get();
	}

	/** Runs each service the app has started since the last call. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		// getNextStartedService removes each intent it returns, so the loop ends on an empty
		// queue; services started by a service run in the same call.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Every run gets flags 0 and startId 1.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Lets time pass in small steps (main looper, services, real threads) until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each round runs services, then moves the main looper 100 ms, then tests the
			// condition. At least one round runs even with timeoutMs 0.
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			// The timeout counts wall time while each round moves the looper's clock 100 ms, so
			// looper time can run well past timeoutMs.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// A real sleep, so background threads such as HTTP calls to the server get time to
			// finish.
			Thread.sleep(20);
		}
	}

	/** Lets the given time pass. */
	public static void idle(long ms) throws Exception {
		// The condition never holds, so this always runs until the timeout and the false result is
		// dropped.
		waitFor(() -> false, ms);
	}

	/** The scripts sent to su so far. */
	public static String suLog() throws Exception {
		// No log file yet reads as no scripts at all.
		return SU_LOG.exists() ? new String(Files.readAllBytes(SU_LOG.toPath()), "UTF-8") : "";
	}

	/** Empties the su log; refuse makes su answer "root refused" from now on. */
	public static void resetSu(boolean refuse) throws Exception {
		SU_LOG.getParentFile().mkdirs();
		// Truncates to zero bytes, or creates the file; the mkdirs above keeps this from failing
		// on a missing directory.
		Files.write(SU_LOG.toPath(), new byte[0]);
		// The marker beside the log is what switches su to refusing, so its presence alone carries
		// the flag.
		File marker = new File(SU_LOG.getPath() + ".refuse");
		if (refuse) {
			marker.createNewFile();
		} else {
			marker.delete();
		}
	}
}
