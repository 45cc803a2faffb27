/*
 * Drives the login paths against the test server under Robolectric. It covers typing and pressing
 * login, local and network refusals, a wrong password, a stored login that runs by itself, the
 * one-time shortcut offer, token renewal by the service the flow screen starts, and the AutoLogin
 * helper. Success is shown by the next started activity being the main screen and by the saved
 * token being one the server issued.
 */
package com.galnotec.lenovolbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.galnotec.lenovolbg.cache.PrefManager;
import com.galnotec.lenovolbg.service.LoginService;
import com.galnotec.lenovolbg.util.AutoLogin;
import com.galnotec.lenovolbg.util.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends Backend {

	private static final String EMAIL = "student@lbgs.example";

	/**
	 * Builds a fresh login screen, fills both fields and clicks login without waiting, so each
	 * caller chooses what to wait for.
	 */
	private LoginActivity typeAndPress(String email, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.user_name)).setText(email);
		((EditText) login.findViewById(R.id.user_pwd)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/**
	 * Seeds the preferences as if a user had logged in before, with a token the server never
	 * issued, so any later change to it shows a renewal.
	 */
	private static Application storedUser() {
		Application app = RuntimeEnvironment.getApplication();
		Preference.setUserInfo(app, "userName", EMAIL);
		Preference.setUserInfo(app, "password", "123456");
		Preference.setUserInfo(app, "token", "old");
		return app;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void loginOpensManagerWithIssuedToken() {
		final LoginActivity login = typeAndPress(EMAIL, "123456");
		// Finishing the login screen is the sign that the asynchronous login answer arrived.
		Backend.await(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), next.getComponent().getClassName());
		String token = Preference.getUserInfo(login, "token");
		assertTrue(Backend.server.tokens().contains(token));
		assertEquals(EMAIL, Preference.getUserInfo(login, "account_name"));
	}

	@Test
	public void refusedPressesSendNothing() {
		// An empty password is refused locally: a toast appears, and the name field gets a
		// right-hand drawable while the password field has none.
		LoginActivity login = typeAndPress(EMAIL, "");
		assertEquals(string(R.string.name_pwd_worn), ShadowToast.getTextOfLatestToast());
		assertNotNull(((EditText) login.findViewById(R.id.user_name)).getCompoundDrawables()[2]);
		assertNull(((EditText) login.findViewById(R.id.user_pwd)).getCompoundDrawables()[2]);

		ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the next press stop at the not-connected check.
		shadowOf(network).setActiveNetworkInfo(null);
		((EditText) login.findViewById(R.id.user_pwd)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(string(R.string.not_connect), ShadowToast.getTextOfLatestToast());
		// The press led to no stored token: either the server issued none or the saved token is
		// still empty.
		assertTrue(Backend.server.tokens().isEmpty() || Preference.getUserInfo(login, "token").isEmpty());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsLoginFail() {
		final LoginActivity login = typeAndPress(EMAIL, "wrong");
		Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(string(R.string.login_fail2), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void storedTokenLogsInByItself() {
		// The screen finds the stored credentials when it is created and logs in without a click.
		Application app = storedUser();
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		Backend.await(() -> login.isFinishing());
		assertEquals(ManagerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortcutIsOfferedOnce() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupActivity(LoginActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the first offer sends the launcher's install-shortcut broadcast named after
		// the app.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(string(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// After the dialog record is reset, a second login screen shows no dialog, so the offer is
		// remembered.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(LoginActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void flowStartsLoginServiceWhichRenewsToken() {
		Application app = storedUser();
		// Marking the first login as done makes the flow screen go straight to the main screen and
		// start the login service.
		new PrefManager(app, "gikoo_flow_preference").putPreference("first_login_pref", false);
		FlowActivity flow = Robolectric.setupActivity(FlowActivity.class);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
		assertEquals(ManagerActivity.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());

		// Robolectric only records started services, so the test builds the service from the
		// captured intent and runs its work by hand.
		Robolectric.buildIntentService(LoginService.class, service).create().handleIntent();
		Backend.await(() -> !Preference.getUserInfo(app, "token").equals("old"));
		assertTrue(Backend.server.tokens().contains(Preference.getUserInfo(app, "token")));
	}

	@Test
	public void autoLoginStoresUserAndReports() {
		final Application app = RuntimeEnvironment.getApplication();
		final Object[] result = new Object[2];
		// The listener writes into array slots so the lambda can hand its result to the waiting
		// test.
		AutoLogin.autoLogin(app, EMAIL, "123456", "", (success, msg) -> { result[0] = success; result[1] = msg; });
		Backend.await(() -> result[0] != null);
		assertEquals(true, result[0]);
		assertTrue(Backend.server.tokens().contains(Preference.getUserInfo(app, "token")));
		assertEquals("lbgs", Preference.getUserInfo(app, "user_domain"));

		// Clearing the first slot lets the same wait detect the second, failing call.
		result[0] = null;
		AutoLogin.autoLogin(app, EMAIL, "wrong", "", (success, msg) -> { result[0] = success; result[1] = msg; });
		Backend.await(() -> result[0] != null);
		assertEquals(false, result[0]);
		// On failure the message passed back carries the server's error text.
		assertTrue(String.valueOf(result[1]).contains("Wrong email or password"));
	}
}
