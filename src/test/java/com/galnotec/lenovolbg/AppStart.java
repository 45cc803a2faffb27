package com.galnotec.lenovolbg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/**
 * The README's start command: brings up the backend stand-in, runs the app under Robolectric from
 * its launcher, FlowActivity, follows the screens it opens and prints the one it reached. Not part
 * of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(80, new File("stubs/users.txt"), new File("stubs/media"));
		Activity screen = Robolectric.setupActivity(FlowActivity.class);
		Intent next;
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
		}
		System.out.println("Reached screen: " + screen.getClass().getSimpleName());
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
