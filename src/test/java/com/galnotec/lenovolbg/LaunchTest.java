/*
 * Checks that a first launch of the flow screen moves on to the login screen, and that the login
 * screen shows the expected version text in its zip_version view.
 */
package com.galnotec.lenovolbg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void freshLaunchOpensLoginShowingVersions() {
		FlowActivity flow = Robolectric.setupActivity(FlowActivity.class);
		Intent next = shadowOf(flow).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("V1.0-1.0", ((TextView) login.findViewById(R.id.zip_version)).getText().toString());
	}
}
