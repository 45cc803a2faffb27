/*
 * Shows a video view with standard playback controls, points it at the path or address given in
 * the video_url extra, and starts playback as soon as the screen is created.
 */
package com.galnotec.lenovolbg;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose path or address the video_url extra gives.
 */
public class ActivityVideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		VideoView videoView = (VideoView) findViewById(R.id.surface_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("video_url"));
		videoView.start();
	}
}
