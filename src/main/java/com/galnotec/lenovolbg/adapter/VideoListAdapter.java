/*
 * Binds each video File to a list row showing a thumbnail, the name, and a description built from
 * its size in KB and its last-modified time. Rows are recycled through a ViewHolder stored as the
 * view's tag. Each row's delete button removes the file from disk and, on success, asks the
 * current list activity to rescan, which refills the shared list.
 */
package com.galnotec.lenovolbg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotec.lenovolbg.R;
import com.galnotec.lenovolbg.VideoListActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class VideoListAdapter extends ArrayAdapter<File> {

	private Context mContext;
	private LayoutInflater mInflater;
	
	public VideoListAdapter(Context context, List<File> list) {
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, list);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v("tbp", "get video list item");
		final File videoFile = getItem(position);
		ViewHolder holder;
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(videoFile.lastModified());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String createTime = sdf.format(cd.getTime());
		// Integer division truncates: 1536 bytes gives "1KB", and anything under 1024 bytes gives
		// "0KB".
		String fileSize = videoFile.length()/1024+"KB";
		Log.v("tbp", "fileSize:" + fileSize + " ,create time:" + createTime);
		String des = mContext.getResources().getString(R.string.video_list_description);
		// The resource string's placeholders are filled in order, size first and time second.
		String desFormat = String.format(des, fileSize, createTime);
		// Inflation and view lookups happen only for a new row; a recycled row reuses the holder
		// from its tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.video_list_item, null);
			holder.videoImg = (ImageView) convertView.findViewById(R.id.videoThumbnail);
			holder.videoName = (TextView) convertView.findViewById(R.id.videoName);
			holder.videoDes = (TextView) convertView.findViewById(R.id.videoDes);
			holder.videoDelete = (TextView) convertView.findViewById(R.id.videoDelete);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The thumbnail is decoded synchronously on every bind, recycled rows included; a null
		// result falls back to the default drawable.
		Bitmap bitmap = getVideoThumbnail(videoFile.getAbsolutePath(), 130, 90, MediaStore.Images.Thumbnails.MICRO_KIND);
		if (bitmap != null) {
			holder.videoImg.setImageBitmap(bitmap);
		} else {
			holder.videoImg.setImageResource(R.drawable.video_defaut);
		}
		holder.videoName.setText(videoFile.getName());
		holder.videoDes.setText(desFormat);
		// A new listener is set on every bind, so a recycled row's button acts on the file at its
		// current position.
		holder.videoDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoFile != null && videoFile.exists()) {
					boolean flag = videoFile.delete();
					if (flag) {
						if (VideoListActivity.context != null) {
							((VideoListActivity)VideoListActivity.context).refreshList();
						}
						Toast.makeText(mContext, R.string.video_delete_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Scales the decode by the smaller of the width and height ratios, at least 1, then crops to
	 * the exact size. Example: a 1300x900 image at 130x90 gives ratios 10 and 10, so inSampleSize
	 * is 10; a 100x50 image gives 0 and 0, raised to 1.
	 */
	private Bitmap getImageThumbnail(String imagePath, int width, int height) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		int h = options.outHeight;
		int w = options.outWidth;
		int beWidth = w / width;
		int beHeight = h / height;
		int be = 1;
		if (beWidth < beHeight) {
			be = beWidth;
		} else {
			be = beHeight;
		}
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;

	}

	private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		// Grabs a frame of the requested kind, then center-crops it to width by height and
		// recycles the intermediate bitmap.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}
	
	private class ViewHolder{
		ImageView videoImg;
		TextView videoName;
		TextView videoDes;
		TextView videoDelete;
	}
	
}
