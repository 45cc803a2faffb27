/*
 * Exercises the main web screen against the test server. It covers the token, push alias and
 * update check that follow page finish; the exit dialog; the page's API requests routed through
 * the server and the local cache; the expired-token and logout paths; and the check that downloads
 * and unzips a newer page package. Tests publish a version file and zip in the server's media
 * folder to drive the update check, and each test first removes that version file so that no
 * update is offered by default.
 */
package com.galnotec.lenovolbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import com.galnotec.lenovolbg.cache.CacheDBManager;
import com.galnotec.lenovolbg.cache.PrefManager;
import com.galnotec.lenovolbg.util.CustomEarthDialog;
import com.galnotec.lenovolbg.util.Preference;
import com.lenovo.lps.sus.SUS;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest extends Backend {

	private static final String PAGE = "file:///android_asset/LBG-MOBILE-1.0/e-learning/";
	/**
	 * Static so that each request id stays unique across every test in the class.
	 */
	private static int requestId = 0;

	private final Application app = RuntimeEnvironment.getApplication();
	private ManagerActivity manager;
	private WebView web;

	@Before
	public void mountSdCard() {
		Backend.mountExternalStorage();
		new File(Backend.media, "version.json").delete();
	}

	private void open() {
		manager = Backend.openManager();
		web = (WebView) manager.findViewById(R.id.manager_web);
	}

	/**
	 * Loads a blank page first so the last loaded URL only changes when the app answers, then
	 * hands the request URL to the web client as the page would.
	 */
	private void load(String url) {
		web.loadUrl("about:blank");
		shadowOf(web).getWebViewClient().onLoadResource(web, url);
	}

	private String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private void awaitUrl(final String url) {
		Backend.await(() -> url.equals(lastUrl()));
	}

	/**
	 * Gives t1, t2 and so on, appended as the lbgid parameter.
	 */
	private static String id() {
		return "&lbgid=t" + (++requestId);
	}

	@Test
	public void pageTokenPushAliasUpdateCheckAndBack() throws Exception {
		open();
		assertEquals(PAGE + "index.html", lastUrl());
		// Opening the asset proves that the bundled page the screen loaded is really present.
		app.getAssets().open("LBG-MOBILE-1.0/e-learning/index.html").close();
		assertFalse(new PrefManager(app, "gikoo_flow_preference").getPreference("first_login_pref", true));

		WebViewClient client = shadowOf(web).getWebViewClient();
		String token = Preference.getUserInfo(app, "token");
		// Page finish is what triggers the token handover, push alias and update check asserted
		// below.
		client.onPageFinished(web, PAGE + "index.html");
		assertEquals("javascript:window.MOBILETOKEN('" + token + "')", lastUrl());
		assertEquals(token, JPushInterface.getAlias());
		assertTrue(SUS.isVersionUpdateStarted());
		assertEquals("LBG-APPKEY", SUS.getAppKey());
		assertEquals("lbg-default", SUS.getChannel());

		manager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isFinishing());
	}

	@Test
	public void apiRequestsGoThroughServerAndCache() throws Exception {
		open();
		String origin = PAGE + "api/v1/notes/";
		// The page gets each answer as a JavaScript call with the origin URL, the data, and 1 for
		// success or 0 for failure, as the empty GET after delete shows.
		String answer = "javascript:window.updateLBG('" + origin + "','%s',%d)";
		// lbgdata is URL-encoded JSON that decodes to {"text":"v 1"}, which the server stores and
		// echoes back.
		load(origin + "?lbgmethod=post&lbgdata=%7B%22text%22%3A%22v%201%22%7D" + id());
		awaitUrl(String.format(answer, "{\"text\":\"v 1\"}", 1));

		load(origin + "?lbgmethod=get" + id());
		awaitUrl(String.format(answer, "{\"text\":\"v 1\"}", 1));
		// The GET answer is cached under the server-side request URL and the logged-in account
		// name.
		assertEquals("{\"text\":\"v 1\"}", CacheDBManager.getInstance(app)
				.queryData("http://lbgs.service.example/api/v1/notes/", "student@lbgs.example"));

		load(origin + "?lbgmethod=put&lbgdata=%7B%22text%22%3A%22v2%22%7D" + id());
		awaitUrl(String.format(answer, "{\"text\":\"v2\"}", 1));

		String again = origin + "?lbgmethod=get" + id();
		// A GET with a cached answer gives two calls: first the cached old value, then the fresh
		// value from the server.
		load(again);
		awaitUrl(String.format(answer, "{\"text\":\"v 1\"}", 1));
		awaitUrl(String.format(answer, "{\"text\":\"v2\"}", 1));

		load(origin + "?lbgmethod=delete" + id());
		awaitUrl(String.format(answer, "{}", 1));
		load(origin + "?lbgmethod=get" + id());
		// After delete the server has nothing left, so the GET reports empty data with status 0.
		awaitUrl(String.format(answer, "", 0));

		// Reusing the last request id sends a repeat that the app ignores: half a second later the
		// web view still shows the blank page.
		load(origin + "?lbgmethod=get&lbgid=t" + requestId);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("about:blank", lastUrl());
	}

	@Test
	public void invalidTokenOpensLogin() {
		Backend.login();
		// A token the server never issued makes it refuse the next API request, which the screen
		// answers with the token_invalid toast and the login screen.
		Preference.setUserInfo(app, "token", "expired");
		manager = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		web = (WebView) manager.findViewById(R.id.manager_web);
		load(PAGE + "api/v1/notes/?lbgmethod=get" + id());
		Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.token_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutClearsUserAndOpensLogin() {
		open();
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE + "index.html");
		// The page asks for logout through a local marker URL, which the app handles with a
		// confirmation dialog.
		load(PAGE + "GIKOO-LBG-LOCAL-LOGOUT?lbgid=x");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.login_out_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", Preference.getUserInfo(app, "token"));
		assertEquals(LoginActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
		assertTrue(manager.isFinishing());

		// A fresh login afterwards hands the newly issued token to the page.
		open();
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE + "index.html");
		assertEquals("javascript:window.MOBILETOKEN('" + Preference.getUserInfo(app, "token") + "')", lastUrl());
	}

	/**
	 * Publishes a version on the test server: version.json holds the number, and the zip is named
	 * after it where the update check looks.
	 */
	private void publish(String version, byte[] zip) throws Exception {
		Files.write(new File(Backend.media, "version.json").toPath(), ("{\"version\": " + version + "}").getBytes());
		Files.write(new File(Backend.media, "LBG-MOBILE-" + version + ".zip").toPath(), zip);
	}

	/**
	 * Writes a one-entry zip to a temporary file and returns its bytes.
	 */
	private static byte[] zipOf(String name, String text) throws Exception {
		File file = File.createTempFile("page", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes());
		out.close();
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void newerPackageIsDownloadedAndUnzipped() throws Exception {
		publish("1.5", zipOf("e-learning/index.html", "<html>new</html>"));
		open();
		File page = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.galnotec.lenovolbg/files/lbg_download/app/e-learning/index.html");
		// Once the update is in place, the screen loads the unzipped page from external storage.
		awaitUrl("file://" + page.getPath());
		assertEquals("<html>new</html>", new String(Files.readAllBytes(page.toPath())));
		PrefManager prefs = new PrefManager(app, "gikoo_flow_preference");
		// The stored package version becomes the published 1.5, and the update flag is set.
		assertEquals(1.5f, prefs.getPreference("zip_version_key", 1f), 0f);
		assertTrue(prefs.getPreference("zip_has_update", false));
		String done = String.format(app.getString(R.string.file_download), "100%");
		// Download progress at 100% is logged under the unzip tag.
		assertTrue(ShadowLog.getLogsForTag("tag-uzip").stream().anyMatch(log -> log.msg.endsWith(done)));
	}

	@Test
	public void versionNotAboveStoredDownloadsNothing() throws Exception {
		// With 2.0 stored, the published 1.5 counts as old: no earth dialog opens and no zip is
		// saved.
		new PrefManager(app, "gikoo_flow_preference").putPreference("zip_version_key", 2.0f);
		publish("1.5", zipOf("e-learning/index.html", "x"));
		open();
		Backend.await(() -> ShadowLog.getLogsForTag("tag-uzip").stream().anyMatch(log -> log.msg.startsWith("old zip version")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomEarthDialog);
		assertFalse(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.galnotec.lenovolbg/files/lbg_download/app/LBG-MOBILE-1.5.zip").exists());
	}

	@Test
	public void badZipShowsUnzipError() throws Exception {
		// Bytes that are not a zip make the unzip step fail, which shows the unzip error and
		// leaves the update flag unset.
		publish("1.5", "not a zip".getBytes());
		open();
		Backend.await(() -> app.getString(R.string.file_unzip_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new PrefManager(app, "gikoo_flow_preference").getPreference("zip_has_update", false));
	}

	@Test
	public void unmountedCardShowsToast() throws Exception {
		// With the card unmounted, the update attempt ends in the sdcard_unmount toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		publish("1.5", zipOf("e-learning/index.html", "x"));
		open();
		Backend.await(() -> app.getString(R.string.sdcard_unmount).equals(ShadowToast.getTextOfLatestToast()));
	}
}
