/*
 * Lets the user take a photo or pick one from the gallery, crops it to a 480x480 square, previews
 * it and uploads it. Every path ends in one temp file, Gikoo_Upload/upload.jpg on external
 * storage, held in the static tempFileUri that initSavePath sets in onCreate. The two buttons act
 * as a two-state switch stored in their tags: in state 0 they open the camera or the gallery, and
 * once onActivityResult has an image, switchButtonState(1) turns them into upload and close.
 * Upload results come back through uploadCallback, which posts to the handler; the handler reports
 * to ManagerActivity and finishes this screen.
 */
package com.galnotec.lenovolbg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotec.lenovolbg.util.FileUploadUtils;
import com.galnotec.lenovolbg.zip.SDCardTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {

	public static Context context= null;
	
	//是否裁剪图片
	private static boolean isCrop = true;
	
	//保存照片地址
	private static Uri tempFileUri = null;
	/**
	 * Preview bitmap; each result case recycles the old one before decoding the next, so its
	 * pixels are released before the new decode allocates.
	 */
	private static Bitmap bitmap = null;
	
	//请求码
	private static final int CAMERA_WITH_DATA = 1;
	/**
	 * Each request code selects one case in onCreate's result handling; camera and album each have
	 * a plain variant and a crop variant.
	 */
	private static final int CAMERA_CROP_PHOTO = 2;
	private static final int ALBUM_WITH_DATA = 3;
	private static final int ALBUM_CROP_PHOTO = 4;
	
	//按钮
	private TextView cameraBtn;
	private TextView albumBtn;
	//预览
	private ImageView preView;
	
	/**
	 * Created on the activity's thread, so the toast, the ManagerActivity callback and finish run
	 * on the UI thread whatever thread calls uploadCallback; msg.obj must be non-null because
	 * toString is called on it.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://上传成功
				showToast(R.string.upload_success);
				// ManagerActivity.context is cast to ManagerActivity, so it must hold that
				// activity or be null.
				if(ManagerActivity.context != null){
					((ManagerActivity)ManagerActivity.context).uploadCallback(true,msg.obj.toString());
				}
				finish();
				break;
				
			case 1://上传失败
				showToast(R.string.upload_fail);
				if(ManagerActivity.context != null){
					((ManagerActivity)ManagerActivity.context).uploadCallback(false,msg.obj.toString());
				}
				finish();
				break;								
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Wraps the result in a Message with what 0 for success or 1 for failure and the URL string as
	 * obj, which matches the handler's cases.
	 */
	public void uploadCallback(boolean isSuccess,String qiniuUrl){
		if (isSuccess) {
			Message message = new Message();
			message.what = 0;
			message.obj = qiniuUrl;
			handler.sendMessage(message);
		} else {
			Message message = new Message();
			message.what = 1;
			message.obj = qiniuUrl;
			handler.sendMessage(message);
		}
		

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera);
		// initSavePath runs next and must come before any click, because the camera intent, both
		// crop intents and the upload all read tempFileUri.
		context = this;
		//初始化临时照片地址
		initSavePath();
		//初始化按钮，预览等资源
		cameraBtn = (TextView)findViewById(R.id.camera_btn);
		albumBtn = (TextView)findViewById(R.id.album_btn);
		preView = (ImageView)findViewById(R.id.preview);
		//默认调用相机和相册
		switchButtonState(0);
		//相机按钮监听对象
		cameraBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//获取sd卡状态
				int sdCardState = SDCardTools.checkSDCard();
				// Storage is checked on every click, so a card removed after the screen opened is
				// still caught before the temp file is written.
				if (SDCardTools.NO_FREE_SIZE == sdCardState) {//sd卡无空间，提示
					showToast(getString(R.string.sdcard_nosize));
				} else if (SDCardTools.NO_EXIST_OR_READONLY == sdCardState) {//sd卡被卸载，提示
					showToast(getString(R.string.sdcard_unmount));
				} else {//可用，正常调用
					// switchButtonState(0) in onCreate sets the tag before the first click, so
					// unboxing never meets null; 0 opens the camera writing to tempFileUri, 1
					// uploads that file.
					Integer state = (Integer)cameraBtn.getTag();
					if (state == 0) {
						//调用照相功能
						Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
						startActivityForResult(openCameraIntent, CAMERA_WITH_DATA);					
					}
					
					if (1 == state) {
						// Uploads the file on disk at tempFileUri, not the preview bitmap, so the
						// cropped or saved image must already be written there.
						new FileUploadUtils(CameraActivity.this,tempFileUri.getPath()).upload(1,0);
					}
					
				}
			}
		});
		
		//相册按钮监听对象
		albumBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//获取sd卡状态
				int sdCardState = SDCardTools.checkSDCard();
				if (SDCardTools.NO_FREE_SIZE == sdCardState) {//sd卡无空间，提示
					showToast(getString(R.string.sdcard_nosize));
				} else if (SDCardTools.NO_EXIST_OR_READONLY == sdCardState) {//sd卡被卸载，提示
					showToast(getString(R.string.sdcard_unmount));
				} else {//可用，正常调用
					// Reads the camera button's tag; switchButtonState always gives both buttons
					// the same tag.
					Integer state = (Integer)cameraBtn.getTag();
					if (state == 0) {
						if (isCrop) {//如果裁剪，调用剪切程序
							cropAlbumImage();
						} else {
							//调用相册功能
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, ALBUM_WITH_DATA);
						}						
					}				
					
					if (1 == state) {
						// In state 1 this button shows the alert_no1 text and closes the screen
						// without uploading.
						CameraActivity.this.finish();
					}
					
				}
			}
		});
	}

	/**
	 * 切换按钮状态
	 * @param state 状态位
	 */
	private void switchButtonState(int state) {
		
		// A state other than 0 or 1 leaves both buttons unchanged.
		if (state == 0) {//未输入状态，调用相机，相册
			cameraBtn.setTag(0);
			cameraBtn.setText(R.string.image_camera);
			albumBtn.setTag(0);
			albumBtn.setText(R.string.image_album);			
		} 
		if (1 == state) {//已输入，可以上传
			cameraBtn.setTag(1);
			cameraBtn.setText(R.string.upload);
			albumBtn.setTag(1);
			albumBtn.setText(R.string.alert_no1);
		}
	}
	
    /**
     * 创建临时照片地址
     */
    @SuppressLint("SdCardPath")
	private void initSavePath() { 
    	// 创建照片的存储目录    
    	File uploadDir = new File(Environment.getExternalStorageDirectory(), "Gikoo_Upload");
    	if(!uploadDir.exists()) {       
    		uploadDir.mkdirs();
    	}
    	// Every capture, crop and save writes to this single file, so only the latest image is
    	// kept.
    	tempFileUri = Uri.fromFile(new File(uploadDir, "upload.jpg"));
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results skip all cases and leave the buttons in their current state.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CAMERA_WITH_DATA: {
					Log.v("tbp", "camera with data back");
					if (isCrop) {
						// The captured file goes to the cropper, which writes the 480x480 result
						// back over tempFileUri and returns as CAMERA_CROP_PHOTO.
						cropCameraImage(tempFileUri, 480, 480, CAMERA_CROP_PHOTO);
					} else {
						if (tempFileUri != null) {
							//如果有图片，先清理原来的图片
							if (bitmap != null) {
								bitmap.recycle();
							}								
							//获取预览图片，防止OOM
							bitmap = getScaleBitmap(tempFileUri.getPath());
							if (bitmap != null) {
								preView.setImageBitmap(bitmap);
							}							
	                        //可以上传
							switchButtonState(1);
						}				
					}
					
					break;
				}
				case CAMERA_CROP_PHOTO: {
					Log.v("tbp", "camera crop photo back");
					// The buttons switch to upload even when decoding returns null, because the
					// upload reads the file itself.
					if (tempFileUri != null) {
						//如果有图片，先清理原来的图片
						if (bitmap != null) {
							bitmap.recycle();
						}								
						//获取预览图片，防止OOM
						bitmap = getScaleBitmap(tempFileUri.getPath());
						if (bitmap != null) {
							preView.setImageBitmap(bitmap);
						}
						
						//可以上传
						switchButtonState(1);
					}
					break;
				}
				case ALBUM_WITH_DATA: {
					Log.v("tbp", "album with data back");
					
					// The gallery result carries the picked image's URI in data.
					Uri originalUri = data.getData();
					if (originalUri != null) {		
						
						//如果有图片，先清理原来的图片
						if (bitmap != null) {
							bitmap.recycle();
						}
						
						//获取预览图片，防止OOM
						bitmap = getScaleBitmap(originalUri.getPath());
						if (bitmap != null) {
							preView.setImageBitmap(bitmap);
                            //耗时操作，放到线程去做
							new SaveSyncThread(bitmap, tempFileUri.getPath(), new SaveBitmapListener() {
								
								@Override
								public void saveCompleted(int resultCode) {
									if (-1 == resultCode) {
										Log.v("tbp", "save failed");
									} else {
										Log.v("tbp", "save success");
										//可以上传
										switchButtonState(1);
									}
								}
							}).execute((Void)null);
						}
					}
					break;
				}
				// The album cropper wrote straight to tempFileUri through EXTRA_OUTPUT, so this
				// case decodes the same file as the camera crop case.
				case ALBUM_CROP_PHOTO: {
					Log.v("tbp", "album crop photo back");
					if (tempFileUri != null) {
						//如果有图片，先清理原来的图片
						if (bitmap != null) {
							bitmap.recycle();
						}								
						//获取预览图片，防止OOM
						bitmap = getScaleBitmap(tempFileUri.getPath());
						if (bitmap != null) {
							preView.setImageBitmap(bitmap);
						}
						
						//可以上传
						switchButtonState(1);
					}
					break;
				}
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Called by SaveSyncThread with savePhotoToSDCard's result: -1 when an exception was thrown, 0
	 * otherwise.
	 */
	interface SaveBitmapListener {
		/**
		 * 保存回调
		 * @param resultCode result code
		 */
		public void saveCompleted(int resultCode);
	}
		
	/**
	 * Inner AsyncTask: doInBackground writes the bitmap on a worker thread, and onPostExecute
	 * hands the code to the listener on the UI thread.
	 */
	class SaveSyncThread extends AsyncTask<Void, Integer, Integer> {

		//保存对象
		private Bitmap bitmap;
		//保存路径
		private String path;
		//保存回调
		private SaveBitmapListener listener;

		public SaveSyncThread(Bitmap bitmap, String path, SaveBitmapListener listener) {
			this.bitmap = bitmap;
			this.path = path;
			this.listener = listener;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			return savePhotoToSDCard(bitmap, path);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (listener != null) {
				//保存完成调用
				listener.saveCompleted(result);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 从相机里面获取图片,照相后剪切
	 * @param output 临时输出文件地址
	 * @param width 宽
	 * @param height 高
	 * @param requestCode 请求码
	 */
	private void cropCameraImage(Uri output, int width, int height, int requestCode) {
		// The crop action reads and writes the same URI; return-data false makes the cropper write
		// to EXTRA_OUTPUT instead of returning the bitmap in the result intent, and aspect 1:1
		// with the given size gives a square image.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(output, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}
			

	/**
	 * 从相册获取图片
	 */
	public void cropAlbumImage() {
		// ACTION_GET_CONTENT with crop extras makes the picker crop; it writes 480x480 to
		// tempFileUri and the result arrives as ALBUM_CROP_PHOTO.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 注意单词,不许写成Compressformat
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, ALBUM_CROP_PHOTO);		
	}
	
	
	/**
	 * Dialog form of the two buttons: item 0 opens the camera and item 1 the gallery, with the
	 * same storage check and request codes as the listeners.
	 */
	@SuppressWarnings("unused")
	private void showPicturePicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("图片来源");
		builder.setNegativeButton("取消", null);
		builder.setItems(new String[] {"拍照", "相册"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int sdCardState = SDCardTools.checkSDCard();
				if (SDCardTools.NO_FREE_SIZE == sdCardState) {
					showToast(getString(R.string.sdcard_nosize));
				} else if (SDCardTools.NO_EXIST_OR_READONLY == sdCardState) {
					showToast(getString(R.string.sdcard_unmount));
				} else {
					switch (which) {
					case 0:
						Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
						startActivityForResult(openCameraIntent, CAMERA_WITH_DATA);
						break;
					case 1:
						if (isCrop) {
							cropAlbumImage();
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, ALBUM_WITH_DATA);
						}
						
						break;
					default:
						break;
					}
				}
			}
		});
		builder.create().show();
	}
	

	
	/**
	 * Confirmation dialog that uploads tempFileUri on the positive button and only dismisses on
	 * the negative one.
	 */
	@SuppressWarnings("unused")
	private void  showUploadWindow(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_title1);
		builder.setMessage(R.string.image_upload);
		builder.setPositiveButton(R.string.alert_yes2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new FileUploadUtils(CameraActivity.this,tempFileUri.getPath()).upload(1,0);
			}
		});
		builder.setNegativeButton(R.string.alert_no2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();		
	}
	
	/**
	 * 获得缩小后的图片
	 * @param path
	 * @return
	 */
	private Bitmap getScaleBitmap(String path) {
		//默认缩略比
		int scaleRatio = 1;
		// Decodes at full size first; on OutOfMemoryError it retries with inSampleSize raised by
		// one, e.g. 1, then 2, then 3. A null from decodeFile for a missing or undecodable file
		// breaks the loop and is returned.
		Bitmap bitmap = null;
		//循环获取
		while (null==bitmap) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scaleRatio;
			options.inJustDecodeBounds = false;
			try {
				bitmap = BitmapFactory.decodeFile(path, options);
				// 文件缺失或无法解码时返回null，不再重试
				break;
			} catch (OutOfMemoryError e) {
				//OOM异常，增大缩略比重试
				scaleRatio += 1;
				continue;
			}
		}
		
		return bitmap;
	}
	
	public int savePhotoToSDCard(Bitmap photoBitmap, String path) {  
        // 创建照片所在的目录
        File dir = new File(path).getParentFile();
        // The parent directory is created if missing; getParentFile returns null for a bare file
        // name, and that case is skipped.
        if(dir != null && !dir.exists()) {
        	dir.mkdirs();
        }
        File photoFile = new File(path);  
        FileOutputStream fileOutputStream = null;  
        try {  
            fileOutputStream = new FileOutputStream(photoFile);
            // JPEG at quality 100. A null bitmap or a false compress result leaves the file empty
            // or partly written and still returns 0; only an exception gives -1.
            if (photoBitmap != null && photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {  
                fileOutputStream.flush();
            } 
        } catch (Exception e) {  
            e.printStackTrace();
            return -1;
        } finally {
        	// The stream is closed in finally whether or not writing failed; a close error is only
        	// logged and does not change the return code.
        	if (fileOutputStream != null) {  
        		try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
        	}
        }  
        return 0;
    }
	
    /**
     * Accepts a literal String or an Integer string resource id; any other type shows nothing.
     */
    private void showToast(Object tip) {
    	if (tip instanceof String) {
    		Toast.makeText(this, (String)tip, Toast.LENGTH_SHORT).show();
    	}
    	if (tip instanceof Integer) {
    		Toast.makeText(this, (Integer)tip, Toast.LENGTH_SHORT).show();
    	}    	
    }
}
