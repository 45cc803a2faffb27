/*
 * Sends one stored file to the server's upload endpoint as a multipart post carrying the saved
 * token, then routes the resulting address back to the capture or list screen chosen by the from
 * code. Screens are reached through their static context fields, so a screen whose field is null
 * gets no answer. An answer without a non-empty url counts as a failure and passes on an empty
 * address.
 */
package com.galnotec.lenovolbg.util;

import android.content.Context;

import com.androidquery.callback.AjaxStatus;
import com.galnotec.lenovolbg.ApplicationGikoo;
import com.galnotec.lenovolbg.CameraActivity;
import com.galnotec.lenovolbg.VideoCaptureActivity2;
import com.galnotec.lenovolbg.VideoListActivity;
import com.galnotec.lenovolbg.http.HttpUtils;
import com.galnotec.lenovolbg.http.IQueryCallback;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one file to GENERAL_URL + "upload/" as multipart (field "file", with "type") and hands
 * the address the server gives to the screen that asked: from 0 CameraActivity, 1
 * VideoCaptureActivity2, 2 VideoListActivity. A failed upload hands on "".
 */
public class FileUploadUtils {

	private final Context context;
	private final String path;

	public FileUploadUtils(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	public void upload(int type, final int from) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("file", new File(path));
		params.put("type", type);
		String token = Preference.getUserInfo(context, "token");
		HttpUtils.getInstance().post(context, ApplicationGikoo.GENERAL_URL + "upload/", params, token, true,
				new IQueryCallback() {
					@Override
					public void callback(String url, Object object, AjaxStatus status) {
						// Both a null answer and a JSON object without url give an empty string,
						// which the next line turns into success false.
						String fileUrl = object == null ? "" : ((JSONObject) object).optString("url");
						uploadCallback(from, fileUrl.length() > 0, fileUrl);
					}
				});
	}

	private static void uploadCallback(int from, boolean success, String url) {
		// Any from value other than 0, 1 or 2 is dropped without a call.
		if (from == 0 && CameraActivity.context != null) {
			((CameraActivity) CameraActivity.context).uploadCallback(success, url);
		} else if (from == 1 && VideoCaptureActivity2.context != null) {
			((VideoCaptureActivity2) VideoCaptureActivity2.context).uploadCallback(success, url);
		} else if (from == 2 && VideoListActivity.context != null) {
			((VideoListActivity) VideoListActivity.context).uploadCallback(success, url);
		}
	}
}
