package com.galnotec.lenovolbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galnotec.lenovolbg.service.NetStateService;
import com.galnotec.lenovolbg.util.Preference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineProgressTest extends Backend {

	private static String kept(String id, String token) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL(
				"http://lbgs.service.example/api/v1/notification/user-task/" + id + "/").openConnection();
		get.setRequestProperty("Authorization", "Token " + token);
		try (InputStream in = get.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** Logs in, opens the main screen and starts the service that it asks for. */
	private SharedPreferences startService() {
		Backend.login();
		ManagerActivity manager = Robolectric.setupActivity(ManagerActivity.class);
		Intent started = shadowOf(manager).getNextStartedService();
		assertEquals(NetStateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(NetStateService.class, started).create().startCommand(0, 1);
		return NetStateService.getRatioPreferences();
	}

	private void networkReturns() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratiosAreSubmittedWhenNetworkReturns() throws Exception {
		SharedPreferences ratios = startService();
		String token = Preference.getUserInfo(app, "token");
		ratios.edit().putInt("11", 40).putInt("22", 70).commit();
		Preference.setUserInfo(app, "token", "refused");
		networkReturns();
		Backend.await(() -> ShadowLog.getLogsForTag("stemp").stream()
				.filter(log -> log.msg.equals("offline submit ratio fail.")).count() == 2);
		assertEquals(2, ratios.getAll().size());

		Preference.setUserInfo(app, "token", token);
		networkReturns();
		Backend.await(() -> ratios.getAll().isEmpty());
		assertEquals("{\"ratio\": \"40\"}", kept("11", token));
		assertEquals("{\"ratio\": \"70\"}", kept("22", token));
	}

	@Test
	public void unansweredSubmissionHoldsNeitherMainThreadNorLaterOnes() throws Exception {
		SharedPreferences ratios = startService();
		ratios.edit().putInt("33", 50).commit();
		Backend.server.stop();
		final ServerSocket silent = new ServerSocket(80);
		silent.setSoTimeout(3000);
		new Thread(() -> {
			List<Socket> held = new ArrayList<Socket>();
			try (ServerSocket listening = silent) {
				while (true) {
					held.add(listening.accept());
				}
			} catch (IOException timeUp) {
				for (Socket socket : held) {
					try {
						socket.close();
					} catch (IOException e) {
						throw new AssertionError(e);
					}
				}
			}
		}).start();
		long start = System.currentTimeMillis();
		networkReturns();
		assertTrue(System.currentTimeMillis() - start < 2000);

		Backend.await(silent::isClosed);
		Backend.server = BackendServer.start(80, new File("stubs/users.txt"), Backend.media);
		Backend.login();
		networkReturns();
		Backend.await(() -> ratios.getAll().isEmpty());
		assertEquals("{\"ratio\": \"50\"}", kept("33", Preference.getUserInfo(app, "token")));
	}
}
