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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	@Test
	public void ratiosAreSubmittedWhenNetworkReturns() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Backend.login();
		String token = Preference.getUserInfo(app, "token");
		ManagerActivity manager = Robolectric.setupActivity(ManagerActivity.class);
		Intent started = shadowOf(manager).getNextStartedService();
		assertEquals(NetStateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(NetStateService.class, started).create().startCommand(0, 1);

		SharedPreferences ratios = NetStateService.getRatioPreferences();
		ratios.edit().putInt("11", 40).putInt("22", 70).commit();
		Preference.setUserInfo(app, "token", "refused");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ratios.getAll().size());

		Preference.setUserInfo(app, "token", token);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ratios.getAll().isEmpty());
		assertEquals("{\"ratio\": \"40\"}", kept("11", token));
		assertEquals("{\"ratio\": \"70\"}", kept("22", token));
	}
}
