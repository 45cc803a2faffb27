/*
 * Shows every mp4 file found under an upload folder in external storage and its subfolders, and
 * lets the user preview or upload one with a long press. refreshList scans the folder in a
 * background task and replaces the adapter's backing list on the main thread. Upload results come
 * in through uploadCallback, are posted to the handler, shown as a toast and passed on to the
 * manager screen if it exists. The static context field is set in onCreate so the adapter can call
 * refreshList after a delete.
 */
package com.galnotec.lenovolbg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galnotec.lenovolbg.adapter.VideoListAdapter;
import com.galnotec.lenovolbg.util.FileUploadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends Activity {
	private static final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Gikoo_Upload/";
	/**
	 * Holds the most recently created instance; the adapter casts it back to call refreshList.
	 */
	public static Context context = null;
	private ListView listView = null;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place, never replaced,
	 * so the adapter sees the new content after notifyDataSetChanged.
	 */
	private List<File> listData = null;
	private VideoListAdapter adapter = null;
	
	/**
	 * Turns an upload result into message 0 (success) or 1 (failure) carrying the URL; posting it
	 * makes the toast and the manager-screen update run on the handler's thread, whatever thread
	 * the caller is on.
	 */
	public void uploadCallback(boolean isSuccess,String qiniuUrl){
		if(isSuccess){
			Message msg = new Message();
    		msg.what = 0;
    		msg.obj = qiniuUrl;
    		handler.sendMessage(msg);
		}else{
			Message msg = new Message();
    		msg.what = 1;
    		msg.obj = qiniuUrl;
    		handler.sendMessage(msg);
		}
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to the main looper; message codes
	 * other than 0 and 1 are ignored.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what)
			{
			case 0://上传成功
				showToast(R.string.upload_success);
				//调用管理页面，设置视频地址
				if (ManagerActivity.context != null) {
					((ManagerActivity)ManagerActivity.context).uploadCallback(true, msg.obj.toString());
				}
				break;
			case 1://上传失败
				showToast(R.string.upload_fail);
				//调用管理页面，设置视频地址
				if (ManagerActivity.context != null) {
					((ManagerActivity)ManagerActivity.context).uploadCallback(false, msg.obj.toString());
				}
				break;
			}

			super.handleMessage(msg);
		}

	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		
		context = this;
		listView = (ListView) findViewById(R.id.videoList);
		listData = new ArrayList<File>();
		adapter = new VideoListAdapter(VideoListActivity.this, listData);
		listView.setAdapter(adapter);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) { 
				// The adapter's item is the File itself, so both dialog actions work on that path.
				final File videoFile = (File) parent.getItemAtPosition(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoListActivity.this);
				builder.setTitle(R.string.alert_title1);
				builder.setMessage(R.string.video_action_select);
				builder.setPositiveButton(R.string.preview, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Local playback: the player gets the absolute path, play type "1" and the
						// file name as its id.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("video_url", videoFile.getAbsolutePath()); // 视频地址
						bundle.putString("play_type", "1");//本地播放
						bundle.putString("urlID", videoFile.getName()); // 视频id
						intent.putExtras(bundle);
						intent.setClass(VideoListActivity.this, ActivityVideoPlayer.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.upload, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FileUploadUtils uploadUtil = new FileUploadUtils(VideoListActivity.this,videoFile.getAbsolutePath());
						uploadUtil.upload(2, 2);
					}
				});
				builder.setNeutralButton(R.string.alert_no1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				// Returning true consumes the long press, so no normal item click follows it.
				return true;
			}
		});
		// Initial scan; the list stays empty until the background task finishes.
		refreshList();
	}
	
	/**
	 * Each call starts a new scan task; if scans overlap, each one replaces the list and the last
	 * to finish wins.
	 */
	public void refreshList(){
		File fileDir = new File(filePath);
		new FileSyncThread(fileDir).execute();
	}
	
	/**
	 * Lists files off the main thread in doInBackground and swaps them into listData in
	 * onPostExecute, which runs on the main thread.
	 */
	class FileSyncThread extends AsyncTask<Void, List<File>, List<File>>{

		private File fileDir;
		
		public FileSyncThread(File fileDir){
			this.fileDir = fileDir;
		}
		
		@Override
		protected List<File> doInBackground(Void... params) {
			return onFileList(fileDir);
		}
		
		@Override
		protected void onPostExecute(List<File> result) {
			super.onPostExecute(result);
			if (result != null) {
				Log.v("tbp", "video size:" + result.size());
				if (listData != null) {
					listData.clear();
				}
				listData.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * 列出文件夹（含子文件夹）中所有以mp4结尾的文件。
	 */
	private List<File> onFileList(File file) {
		List<File> files = new ArrayList<File>();
		try{
			// If listFiles returns null (folder missing or unreadable), reading fs.length throws,
			// the exception is caught and the empty list is returned.
			File[] fs = file.listFiles();
			for(int i = 0; i < fs.length; i++) {
				Log.v("tbp", "file-" + i + ":" + fs[i].getAbsolutePath());
				Log.v("tbp", "file-" + i + ":" + fs[i].getName());
				// Case-sensitive suffix test with no dot required: "a.mp4" and "xmp4" match,
				// "A.MP4" does not.
				if (fs[i].getName().endsWith("mp4")) {
					files.add(fs[i]);
				}
				if(fs[i].isDirectory()) {
					try {
						// Subfolder results are appended after the entry that precedes them; a
						// failure inside one subfolder is caught there, so its siblings are still
						// scanned.
						files.addAll(onFileList(fs[i]));
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return files;
	}
	
	/**
	 * Accepts either a literal text or a string resource id; any other type shows nothing.
	 */
	private void showToast(Object msg){
		if(msg instanceof String){
			Toast.makeText(VideoListActivity.this, (String)msg, Toast.LENGTH_SHORT).show();
		}
		if(msg instanceof Integer){
			Toast.makeText(VideoListActivity.this, (Integer)msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
