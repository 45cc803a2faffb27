package com.galnotec.lenovolbg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.galnotec.lenovolbg.util.AutoLogin;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Base of the tests that need the backend stand-in: it runs on port 80 (reached through
 * stubs/hosts) while the test class runs. Also a login and a wait.
 */
public abstract class Backend {

	static BackendServer server;
	static File media;

	@BeforeClass
	public static void start() throws Exception {
		media = Files.createTempDirectory("media").toFile();
		server = BackendServer.start(80, new File("stubs/users.txt"), media);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Logs the known user in through AutoLogin, as a caller of the app would. */
	static void login() {
		final boolean[] done = new boolean[1];
		AutoLogin.autoLogin(RuntimeEnvironment.getApplication(), "student@lbgs.example", "123456", "",
				(success, msg) -> done[0] = success);
		await(() -> done[0]);
	}

	/** Logs in and opens the main screen. */
	static ManagerActivity openManager() {
		login();
		return Robolectric.buildActivity(ManagerActivity.class).setup().get();
	}

	/** A mounted external storage with room to spare. */
	static void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	/** Runs the main looper until the condition holds, failing after 20 s. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
