/*
 * Tests the upload paths the web page starts: taking or picking a photo in the camera screen,
 * recording and sending a video from the capture screen, picking a stored video from the list
 * screen, and playing a video. Each flow begins with the page loading the local upload marker URL
 * with type 1 or 2. The final proof is the page's updateLBGFILE call naming a file the test server
 * kept, byte for byte equal to the source. The test itself plays the camera, gallery, crop and
 * media scanner apps, and it reads recorder state through reflection.
 */
package com.galnotec.lenovolbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galnotec.lenovolbg.util.Preference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends Backend {

	private static final String PAGE = "file:///android_asset/LBG-MOBILE-1.0/e-learning/";
	/**
	 * Counts upload requests so that each lbgid sent across the class is unique.
	 */
	private static int uploadId = 0;

	private final Application app = RuntimeEnvironment.getApplication();
	private ManagerActivity manager;
	private WebView web;
	private String origin;

	@Before
	public void mountSdCard() {
		Backend.mountExternalStorage();
	}

	/** Logs in, opens the page and has it ask for an upload of the given type. */
	private Intent askUpload(int type) {
		manager = Backend.openManager();
		web = (WebView) manager.findViewById(R.id.manager_web);
		origin = PAGE + "GIKOO-LBG-LOCAL_UPLOAD/" + type;
		// For type 1 the returned intent opens the camera screen; pickVideo instead reads the
		// choice dialog that type 2 shows.
		shadowOf(web).getWebViewClient().onLoadResource(web, origin + "?lbgid=up" + (++uploadId));
		return shadowOf(manager).getNextStartedActivity();
	}

	private Intent pickVideo(int item) {
		askUpload(2);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 leads to the capture screen and item 1 to the video list, as the tests below use
		// them.
		shadowOf(picker).clickOnItem(item);
		return shadowOf(manager).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) throws Exception {
		// Builds and runs the activity named by the intent, cast to whatever type the caller
		// assigns.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	private void awaitReport(String url, int ok) {
		// The exact call the page receives: the origin, the file address, and 1 for success or 0
		// for failure.
		final String js = "javascript:window.updateLBGFILE('" + origin + "','" + url + "'," + ok + ")";
		Backend.await(() -> js.equals(shadowOf(web).getLastLoadedUrl()));
	}

	/** Waits for the page's success report and checks that the server kept the file it names. */
	private void awaitUploaded(File source) throws Exception {
		final String js = "javascript:window.updateLBGFILE('" + origin + "','http://lbgs.media-host.example/private/media/";
		// String.valueOf keeps the check from failing on a null last URL before anything has
		// loaded.
		Backend.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(js));
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url.endsWith("',1)"));
		// Drops the media host prefix and the four trailing characters ',1) to get the stored
		// file's path inside the server's media folder.
		File kept = new File(Backend.media, url.substring(js.length(), url.length() - 4));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(kept.toPath())));
	}

	/** Plays the camera or gallery app: writes a JPEG where the request says and answers OK. */
	private static void answerWithPhoto(Activity activity) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The request names where the result must go in EXTRA_OUTPUT, so a 16 by 12 JPEG is
		// written there before RESULT_OK is reported with an empty data intent.
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
	}

	/** Plays the media scanner, which the platform asks to turn a camera's file:// output into a content URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photoIsTakenCroppedAndUploaded() throws Exception {
		// Registers the scanner under the media store authority so that the platform's call
		// reaches it.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		CameraActivity camera = open(askUpload(1));
		TextView cameraBtn = (TextView) camera.findViewById(R.id.camera_btn);
		cameraBtn.performClick();
		// Peeking leaves the capture request queued for answerWithPhoto to take.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).peekNextStartedActivityForResult().intent.getAction());
		answerWithPhoto(camera);
		ShadowActivity.IntentForResult crop = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop answer carries no data, yet the preview then shows the 16-pixel-wide photo
		// written for the camera.
		shadowOf(camera).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

		ImageView preview = (ImageView) camera.findViewById(R.id.preview);
		assertEquals(16, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		// With a photo ready, the camera button becomes the upload button and the album button
		// gets the alert_no1 text.
		assertEquals(app.getString(R.string.upload), cameraBtn.getText().toString());
		assertEquals(app.getString(R.string.alert_no1), ((TextView) camera.findViewById(R.id.album_btn)).getText().toString());

		// The second click on the same button now uploads.
		cameraBtn.performClick();
		Backend.await(() -> camera.isFinishing());
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		// The expected upload source is the fixed photo file on external storage.
		awaitUploaded(new File(Environment.getExternalStorageDirectory(), "Gikoo_Upload/upload.jpg"));
	}

	@Test
	public void albumPhotoRefusedUploadReportsFailure() throws Exception {
		CameraActivity camera = open(askUpload(1));
		camera.findViewById(R.id.album_btn).performClick();
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(camera).peekNextStartedActivityForResult().intent.getAction());
		answerWithPhoto(camera);
		// A token the server refuses makes the upload fail, so the page hears an empty address and
		// 0.
		Preference.setUserInfo(app, "token", "refused");
		camera.findViewById(R.id.camera_btn).performClick();
		Backend.await(() -> camera.isFinishing());
		assertEquals(app.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());
		awaitReport("", 0);
	}

	@Test
	public void videoIsRecordedPreviewedAndSent() throws Exception {
		VideoCaptureActivity2 capture = open(pickVideo(0));
		// Before anything is recorded, preview and send each only show the tip toast; the count of
		// 2 proves that send added a second toast instead of acting.
		capture.findViewById(R.id.video_preview_btn).performClick();
		assertEquals(app.getString(R.string.video_preview_send_tip), ShadowToast.getTextOfLatestToast());
		capture.findViewById(R.id.video_send_btn).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.video_preview_send_tip), ShadowToast.getTextOfLatestToast());

		// Robolectric never creates the surface, so the test fires the holder callbacks itself
		// before recording.
		surface(capture, true);
		View startStop = capture.findViewById(R.id.video_capture_start_stop);
		// Two clicks start and stop one recording, which leaves exactly one time-stamped file.
		startStop.performClick();
		startStop.performClick();
		File[] videos = videos();
		assertEquals(1, videos.length);

		capture.findViewById(R.id.video_preview_btn).performClick();
		Intent player = shadowOf(capture).getNextStartedActivity();
		assertEquals(ActivityVideoPlayer.class.getName(), player.getComponent().getClassName());
		// Preview hands the absolute path of the file just recorded to the player.
		assertEquals(videos[0].getAbsolutePath(), player.getStringExtra("video_url"));

		capture.findViewById(R.id.video_send_btn).performClick();
		Backend.await(() -> capture.isFinishing());
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		awaitUploaded(videos[0]);
	}

	/** Opens the capture screen with its surface ready. */
	private VideoCaptureActivity2 openCapture(Intent intent) {
		VideoCaptureActivity2 capture = Robolectric.buildActivity(VideoCaptureActivity2.class, intent).setup().get();
		surface(capture, true);
		return capture;
	}

	private static void surface(VideoCaptureActivity2 capture, boolean created) {
		// Calls every callback the capture screen registered on the fake holder, as a real surface
		// appearing or vanishing would.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.video_capture_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private static MediaRecorder recorder(VideoCaptureActivity2 capture) throws Exception {
		// The recorder is private, so reflection reads mMediaRecorder; it is null when no
		// recording has started.
		Field field = VideoCaptureActivity2.class.getDeclaredField("mMediaRecorder");
		field.setAccessible(true);
		return (MediaRecorder) field.get(capture);
	}

	/** The recorded videos, under their time-stamped names. */
	private static File[] videos() {
		// Matches only names made of fourteen digits plus .mp4; a missing folder gives an empty
		// array instead of null.
		File[] videos = new File(Environment.getExternalStorageDirectory(), "Gikoo_Upload").listFiles((dir, name) -> name.matches("\\d{14}\\.mp4"));
		return videos == null ? new File[0] : videos;
	}

	@Test
	public void recordingOutlivesHiddenSurfaceAndStopsAtMaxDuration() throws Exception {
		VideoCaptureActivity2 capture = openCapture(pickVideo(0));
		View startStop = capture.findViewById(R.id.video_capture_start_stop);
		int before = videos().length;
		startStop.performClick();
		MediaRecorder first = recorder(capture);
		// Hiding and showing the surface mid-recording must not end it: the stop click still
		// releases the first recorder and saves one file.
		surface(capture, false);
		surface(capture, true);
		startStop.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
		assertEquals(before + 1, videos().length);

		// The one-second pause keeps the second recording's fourteen-digit name from repeating the
		// first.
		Thread.sleep(1000);
		startStop.performClick();
		MediaRecorder second = recorder(capture);
		// Fires the max-duration event by hand; the screen must release the recorder, show the
		// stop toast and keep the file.
		shadowOf(second).getInfoListener().onInfo(second, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(second).getState());
		assertEquals(app.getString(R.string.video_recorder_stop), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 2, videos().length);

		// A capture screen on which nothing has been recorded still refuses preview and starts no
		// player.
		VideoCaptureActivity2 again = openCapture(new Intent());
		again.findViewById(R.id.video_preview_btn).performClick();
		assertEquals(app.getString(R.string.video_preview_send_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void backAndMissingFolderEndRecordingCleanly() throws Exception {
		VideoCaptureActivity2 capture = openCapture(pickVideo(0));
		TextView timer = (TextView) capture.findViewById(R.id.video_capture_timer);
		capture.findViewById(R.id.video_capture_start_stop).performClick();
		MediaRecorder recorder = recorder(capture);
		// Back while recording releases the recorder, and the timer text stays unchanged through
		// three seconds of looper time.
		capture.onBackPressed();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		String shown = timer.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(shown, timer.getText().toString());

		VideoCaptureActivity2 other = openCapture(new Intent());
		// Deleting the output folder after the screen opens makes the next start fail with the
		// unmounted toast and leave no recorder.
		Files.walk(new File(Environment.getExternalStorageDirectory(), "Gikoo_Upload").toPath())
				.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		other.findViewById(R.id.video_capture_start_stop).performClick();
		assertEquals(app.getString(R.string.sdcard_unmount), ShadowToast.getTextOfLatestToast());
		assertEquals(null, recorder(other));
		other.onBackPressed();
		// Back with no recording just finishes the screen.
		assertTrue(other.isFinishing());
	}

	@Test
	public void videoListShowsDeletesAndUploads() throws Exception {
		Intent listIntent = pickVideo(1);
		// The list folder comes from a private static field, read by reflection so that the test
		// can seed files there.
		Field path = VideoListActivity.class.getDeclaredField("filePath");
		path.setAccessible(true);
		File folder = new File((String) path.get(null));
		new File(folder, "sub").mkdirs();
		File first = new File(folder, "a.mp4");
		Files.write(first.toPath(), new byte[2048]);
		// Files go in the folder and in a subfolder, plus notes.txt; the expected count of 2 shows
		// that the list searches subfolders and skips the text file.
		Files.write(new File(folder, "sub/b.mp4").toPath(), new byte[10]);
		Files.write(new File(folder, "notes.txt").toPath(), new byte[10]);

		VideoListActivity list = open(listIntent);
		ListView listView = (ListView) list.findViewById(R.id.videoList);
		Backend.await(() -> listView.getAdapter().getCount() == 2);
		// Row order is not fixed, so the test finds which row holds a.mp4.
		int row = ((File) listView.getAdapter().getItem(0)).getName().equals("a.mp4") ? 0 : 1;
		View view = listView.getAdapter().getView(row, null, listView);
		assertEquals("a.mp4", ((TextView) view.findViewById(R.id.videoName)).getText().toString());
		String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(first.lastModified()));
		// 2048 bytes show as 2KB, next to the file's modified time to the minute.
		assertEquals(app.getString(R.string.video_list_description, "2KB", time),
				((TextView) view.findViewById(R.id.videoDes)).getText().toString());
		assertEquals(R.drawable.video_defaut, shadowOf(((ImageView) view.findViewById(R.id.videoThumbnail)).getDrawable()).getCreatedFromResId());

		View other = listView.getAdapter().getView(1 - row, null, listView);
		// A long click opens a dialog whose positive button plays the video and whose negative
		// button uploads it.
		listView.getOnItemLongClickListener().onItemLongClick(listView, other, 1 - row, 1 - row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent player = shadowOf(list).getNextStartedActivity();
		assertEquals(new File(folder, "sub/b.mp4").getAbsolutePath(), player.getStringExtra("video_url"));

		listView.getOnItemLongClickListener().onItemLongClick(listView, other, 1 - row, 1 - row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		awaitUploaded(new File(folder, "sub/b.mp4"));
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());

		// Delete removes the file from disk and its row from the list.
		view.findViewById(R.id.videoDelete).performClick();
		assertFalse(first.exists());
		Backend.await(() -> listView.getAdapter().getCount() == 1);
	}

	@Test
	public void missingFolderListsNothing() throws Exception {
		Field path = VideoListActivity.class.getDeclaredField("filePath");
		path.setAccessible(true);
		File folder = new File((String) path.get(null));
		if (folder.exists()) {
			// Deletes the deepest paths first so that each folder is empty before it is removed.
			Files.walk(folder.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		VideoListActivity list = Robolectric.setupActivity(VideoListActivity.class);
		// Gives any loading time to finish before the looper is pumped.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) list.findViewById(R.id.videoList)).getAdapter().getCount());
	}

	@Test
	public void playerPlaysGivenVideo() {
		Intent intent = new Intent(app, ActivityVideoPlayer.class).putExtra("video_url", "/data/video.mp4");
		ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface_view));
		assertEquals("/data/video.mp4", video.getVideoPath());
		// Creating the player alone sets the path from the extra and starts playback.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
