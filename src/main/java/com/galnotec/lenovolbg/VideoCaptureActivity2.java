/*
 * Records a short video from the default camera into a folder on external storage, then lets the
 * user play or upload the last finished recording. One button toggles: starting releases the
 * preview camera and configures a MediaRecorder writing a temp file with a 20-second cap; stopping
 * finalizes the file, renames it to a timestamp name and reopens the preview camera. A one-second
 * Runnable on timeHandler updates the elapsed time while timerRunning is set. uploadCallback
 * forwards an upload result to handler, which notifies ManagerActivity and closes the screen.
 */
package com.galnotec.lenovolbg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotec.lenovolbg.util.FileUploadUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频录制界面
 */
public class VideoCaptureActivity2 extends Activity {
	
	/**
	 * Set to the current instance in onCreate.
	 */
	public static Context context = null;
	// 录像状态
	private boolean isRecording = true;
	// 是否正在预览
	protected boolean isPreview;
	/**
	 * Used only for the preview; it is released before recording, because the recorder opens the
	 * camera itself, and reopened after stopping.
	 */
	protected Camera camera;

	private SurfaceHolder mSurfaceHolder; // 显示视频用的SurfaceHolder
	private SurfaceView mSurfaceview; // 显示视频用的SurfaceView
	private ImageView mStartOrStopBtn; // 录制启动、停止按钮

	private MediaRecorder mMediaRecorder; // 视频录制类
	private TextView timer;
	private Drawable iconStart, iconStop;// 启动和停止背景图片
	private File mRecVideoFile; // 录像完成之后的文件
	private File mRecVideoPath; // 创建的目录

	/**
	 * Elapsed time counters, reset at each start and advanced by task.
	 */
	private int hour = 0, minute = 0, second = 0;// 视频时分秒

	private String videoName; // 视频名
	private String videoPath; // 视频路径

	private TextView previewBtn, sendBtn;// 预览、发送

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题常用方法
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去掉信息栏常用方法
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 支持camera的预览
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_camera2);
		context = this;
		iconStart = getResources().getDrawable(R.drawable.video_capture_start);
		iconStop = getResources().getDrawable(R.drawable.video_capture_stop);
		timer = (TextView) findViewById(R.id.video_capture_timer);
		mStartOrStopBtn = (ImageView) findViewById(R.id.video_capture_start_stop);
		mSurfaceview = (SurfaceView) findViewById(R.id.video_capture_view);
		previewBtn = (TextView) findViewById(R.id.video_preview_btn);
		sendBtn = (TextView) findViewById(R.id.video_send_btn);
		previewBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// videoPath stays empty until a recording has been stopped and renamed, so both
				// preview and send need a finished video.
				Log.v("tbp", "video path:" + videoPath + " ,video name:"+videoName);
				if(TextUtils.isEmpty(videoPath)){
					showToast(R.string.video_preview_send_tip); 
					return;
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("video_url", videoPath); 
				bundle.putString("play_type", "1");
				bundle.putString("urlID", videoName);
				intent.putExtras(bundle);
				intent.setClass(VideoCaptureActivity2.this, ActivityVideoPlayer.class);
				startActivity(intent);
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(videoPath)){
					showToast(R.string.video_preview_send_tip); 
					return;
				}
				FileUploadUtils fileloader = new FileUploadUtils(VideoCaptureActivity2.this, videoPath);
				fileloader.upload(2, 1);
			}
		});
		
		timer.setVisibility(View.GONE);
		// Recordings go into this folder; videoRename creates it again if it is missing.
		mRecVideoPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Gikoo_Upload/");
		if (!mRecVideoPath.exists()) {
			mRecVideoPath.mkdirs();
		}

		SurfaceHolder holder = mSurfaceview.getHolder();// 取得holder
		holder.addCallback(new SurfaceHolder.Callback() { // SurfaceHolder加入回调接口
					// After this, mSurfaceHolder stays null until surfaceCreated runs again, and
					// starting a recording needs it for the recorder's preview surface.
					public void surfaceDestroyed(SurfaceHolder mholder) {
						if (camera != null) {
							if (isPreview) {
								camera.stopPreview();
								isPreview = false;
							}
							camera.release();
							camera = null;
						}
						mSurfaceview = null;
						mSurfaceHolder = null;
						// 录制中的MediaRecorder保留,由停止、返回或onDestroy停止并释放
					}

					// Preview runs at 5 fps with JPEG quality 85. The holder is stored even if
					// opening the camera fails, so recording can still use the surface.
					public void surfaceCreated(SurfaceHolder mholder) {
						try {
							camera = Camera.open();
							Camera.Parameters parameters = camera.getParameters();
							parameters.setPreviewFrameRate(5);
							parameters.setPictureFormat(ImageFormat.JPEG);
							parameters.set("jpeg-quality", 85);
							camera.setParameters(parameters);
							camera.setPreviewDisplay(mholder);
							camera.startPreview();
							isPreview = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						mSurfaceHolder = mholder;
					}

					public void surfaceChanged(SurfaceHolder mholder, int format, int width,
							int height) {
						mSurfaceHolder = mholder;
					}
				});
		// Push-buffer surfaces are required for camera preview on old Android versions; newer
		// versions set the type automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mStartOrStopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true means idle, so this press starts recording; the flag flips only after a
				// successful start and flips back on stop.
				if (isRecording) {
					// The preview camera must be released first because VideoSource.CAMERA makes
					// the recorder open the camera itself, and it cannot open a camera that is
					// still held.
					if (isPreview){
					      camera.stopPreview();
					      camera.release();
					      camera = null;
					      isPreview = false;
				    }
					second=0;
					minute=0;
					hour=0;
					timerRunning=true;
					// 创建或重置MediaRecorder
					if (mMediaRecorder == null) {
						mMediaRecorder = new MediaRecorder();
					} else {
						mMediaRecorder.reset();
					}
					// MediaRecorder requires this order: sources before the output format, and the
					// format before the encoders, size and frame rate; reordering throws
					// IllegalStateException.
					mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
					mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //声音
					mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // 输出格式
					mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); //视频编码
					mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 声音编码格式
					// 设置视频分辨率
					mMediaRecorder.setVideoSize(320, 240);
					// 设置视频帧率
					mMediaRecorder.setVideoFrameRate(15);
					// 20000 ms caps each recording at 20 seconds.
					mMediaRecorder.setMaxDuration(20000);
					// isRecording is false while recording, so reaching the cap runs the stop
					// branch through performClick, which finalizes and renames the file like a
					// manual stop.
					mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						@Override
						public void onInfo(MediaRecorder mr, int what, int extra) {
							// 达到最长时长时录制已自动结束，按停止处理
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && !isRecording) {
								mStartOrStopBtn.performClick();
							}
						}
					});
					// The temp name is "Vedio", a generated part and ".mp4". If it cannot be
					// created, the recorder is released and isRecording stays true, so the next
					// press tries again.
					try {
						// 创建一个要录制的文件
						mRecVideoFile = File.createTempFile("Vedio", ".mp4",
								mRecVideoPath);
					} catch (IOException e) {
						e.printStackTrace();
						mMediaRecorder.release();
						mMediaRecorder = null;
						showToast(R.string.sdcard_unmount);
						return;
					}
					mMediaRecorder.setOutputFile(mRecVideoFile.getAbsolutePath());
					try {
						mMediaRecorder.prepare();
						timer.setVisibility(View.VISIBLE);
						// Removing pending callbacks before posting keeps a single ticking chain,
						// even if a tick from a previous recording is still queued.
						timeHandler.removeCallbacks(task);
						timeHandler.postDelayed(task, 1000);
						mMediaRecorder.start();
					} catch (Exception e) {
						// On a prepare or start failure the timer chain is stopped, the recorder
						// dropped and the screen left in the idle state.
						e.printStackTrace();
						timerRunning = false;
						mMediaRecorder.release();
						mMediaRecorder = null;
						showToast(R.string.video_recorder_stop);
						return;
					}
					showToast(R.string.video_recorder_start);
					mStartOrStopBtn.setBackgroundDrawable(iconStop);
					isRecording = !isRecording;
				} else {
					// 停止录制
					try {
						// Cleared first so the next tick does not reschedule itself.
						timerRunning=false;
						// stop throws if no valid data was recorded, for example when stopped
						// immediately; the catch then releases the recorder and skips the rename,
						// so videoPath keeps the previous recording.
						mMediaRecorder.stop();
						timer.setText(format(hour) + ":" + format(minute) + ":"
								+ format(second));
						mMediaRecorder.release();
						mMediaRecorder = null;
						// 重命名文件
						videoRename();
					} catch (Exception e) {
						e.printStackTrace();
						if (mMediaRecorder != null) {
							mMediaRecorder.release();
							mMediaRecorder = null;
						}
					}
					// The state flips back to idle even when stopping failed, so the next press
					// starts a new recording.
					isRecording = !isRecording;
					mStartOrStopBtn.setBackgroundDrawable(iconStart);
					showToast(R.string.video_recorder_stop);
					
					// Reopens the preview with the same parameters as surfaceCreated, on the last
					// stored holder.
					try {
						camera = Camera.open(); //重新打开
						Camera.Parameters parameters = camera
						.getParameters();
						parameters.setPreviewFrameRate(5);
						parameters.setPictureFormat(ImageFormat.JPEG);
						parameters.set("jpeg-quality", 85);
						camera.setParameters(parameters);
						camera.setPreviewDisplay(mSurfaceHolder);// SurfaceView传入
						camera.startPreview(); // 开始预览
						isPreview = true; // 设置isPreview为true
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}
	
	/**
	 * Posts a Message to handler, with what 0 for success and 1 for failure, so the UI work runs
	 * on the main thread where handler was created.
	 */
	public void uploadCallback(boolean isSuccess, String qiniuUrl) {
		if (isSuccess) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = qiniuUrl;
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = qiniuUrl;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 接收上传完成的Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 上传成功的回调
				showToast(R.string.upload_success);
				// ManagerActivity is notified only if its static context is set; the URL is passed
				// through with the result.
				if(ManagerActivity.context!=null){
					((ManagerActivity)ManagerActivity.context).uploadCallback(true, msg.obj.toString());
				}
				// The screen closes after either result.
				VideoCaptureActivity2.this.finish();
				break;
			case 1:
				// 上传失败的回调
				showToast(R.string.upload_fail);
				if(ManagerActivity.context!=null){
					((ManagerActivity)ManagerActivity.context).uploadCallback(false,msg.obj.toString());
				}
				VideoCaptureActivity2.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private Handler timeHandler = new Handler();
	// 界面上面显示时间更新的Runnable子类
	private Runnable task = new Runnable() {
		public void run() {
			if (timerRunning) {
				timeHandler.postDelayed(this, 1000);
				second++;
				if (second >= 60) {
					minute++;
					second = second % 60;
				}
				if (minute >= 60) {
					hour++;
					minute = minute % 60;
				}
				timer.setText(format(hour) + ":" + format(minute) + ":"
						+ format(second));
			}
		}
	};

	private boolean timerRunning;

	/**
	 * Pads single-digit values to two characters: 5 becomes "05", while 12 and 100 stay unchanged.
	 */
	public String format(int i) {
		String s = i + "";
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	@SuppressLint("SimpleDateFormat")
	protected void videoRename() {
		String tempPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Gikoo_Upload/";
		String tmpTitle = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4";
		File file = new File(tempPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		File mNewRecVideoFile = new File(tempPath, tmpTitle);
		if (mRecVideoFile.exists()) {
			mRecVideoFile.renameTo(mNewRecVideoFile);
		}
		// 记录视频路径和名称
		videoPath = mNewRecVideoFile.getAbsolutePath();
		videoName = mNewRecVideoFile.getName();
	}
	
	/**
	 * Accepts either a literal String or an Integer string resource id; any other type shows
	 * nothing.
	 */
	private void showToast(Object msg){
		if(msg instanceof String){
			Toast.makeText(this, (String)msg, Toast.LENGTH_SHORT).show();
		}
		if(msg instanceof Integer){
			Toast.makeText(this, (Integer)msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * If a recorder exists, back stops and renames the recording before closing, so a recording in
	 * progress is kept under its timestamp name.
	 */
	public void onBackPressed() {
		if (mMediaRecorder != null) {
			timerRunning = false;
			try {
				// 停止录制
				mMediaRecorder.stop();
				// 释放资源
				mMediaRecorder.release();
				mMediaRecorder = null;
				// 重命名文件
				videoRename();
			} catch (Exception e) {
				e.printStackTrace();
				if (mMediaRecorder != null) {
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
			}
		}
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing here without stop and rename leaves any recording still in progress under its
		// temp name.
		if (mMediaRecorder != null) {
			timerRunning = false;
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

}
