/*
 * Sends HTTP requests and hands each result to a callback the caller supplies. The AQuery methods
 * (typed and JSON POST, GET, PUT, DELETE) build a callback that forwards the url, parsed body and
 * status to IQueryCallback. They add an "Authorization: Token <token>" header when a token is
 * given, and may show a cancelable wait dialog whose cancel aborts the request, before starting
 * the request asynchronously. Every such call replaces the shared static AQuery with a new one
 * bound to the given Context. The list-based put instead runs a blocking Apache HttpClient PUT on
 * the calling thread and reports through IPutCallback.
 */
package com.galnotec.lenovolbg.http;

import android.content.Context;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.galnotec.lenovolbg.R;
import com.galnotec.lenovolbg.widget.MPSWaitDialog;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @File:        HttpUtils.java
 * @Package:	 com.galnotec.lenovolbg.http
 * @Class:       HttpUtils
 *
 *  Description: Http utils
 */
public class HttpUtils {
	
	private static HttpUtils instance = null;
	private static AQuery aquery = null;
	/**
	 * Static but set only by the constructor, so the typed post and get have a parser only after
	 * getInstance has run once.
	 */
	private static GsonTransformer gsonFormer = null;

	private HttpUtils() {
		gsonFormer = new GsonTransformer();
	}
	
	/**
	 * Checks for null both before and inside the class lock, so two threads racing here build only
	 * one instance.
	 */
	public static HttpUtils getInstance() {
		if (instance == null) {
			synchronized (HttpUtils.class) {
				if (instance == null) {
					instance = new HttpUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * Always shows the wait dialog, since this variant has no flag, sends params as a POST, and
	 * has Gson parse the reply into classType before the callback gets it.
	 */
	public <T> void post(Context context, String url, Map<String, ?> params,
						 String token, Class<T> classType, final IQueryCallback iQueryCallback) {
		aquery = new AQuery(context);
		AjaxCallback<T> cb = new AjaxCallback<T>() {
			@Override
			public void callback(String url, T data, AjaxStatus status) {
				if (iQueryCallback != null) {
					iQueryCallback.callback(url, data, status);
				}
			}
		};
		if (!TextUtils.isEmpty(token)) {
			// With token "abc" the header reads "Authorization: Token abc"; a null or empty token
			// sends no header.
			cb.header("Authorization", "Token " + token);
		}
		MPSWaitDialog dialog = new MPSWaitDialog(context,
				R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						// Cancelling the dialog aborts the callback and so the pending request.
						cb.abort();
					}
				});
		aquery.transformer(gsonFormer).progress(dialog).ajax(url, params, classType, cb);
	}

	@SuppressWarnings("unchecked")
	public void post(Context context, String url, Map<String, ?> params,
					 String token, boolean showProgress, final IQueryCallback iQueryCallback) {
		aquery = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (iQueryCallback != null) {
					iQueryCallback.callback(url, json, status);
				}
			}
		};
		if (!TextUtils.isEmpty(token)) {
			cb.header("Authorization", "Token " + token);
		}
		if(showProgress){
			MPSWaitDialog dialog = new MPSWaitDialog(context,
				R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						cb.abort();
					}
				});
			aquery.progress(dialog);
		}

		// No transformer is set here, so AQuery's own JSONObject parsing produces the json passed
		// to the callback.
		aquery.ajax(url, params, JSONObject.class, cb);
	}

	public void post(Context context, String url, JSONObject json,
					 String token, boolean showProgress, final IQueryCallback iQueryCallback) {
		aquery = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (iQueryCallback != null) {
					iQueryCallback.callback(url, json, status);
				}
			}
		};
		// Marks the body as JSON, since it is sent as raw bytes instead of form fields.
		cb.header("Content-Type", "application/json");
		if (!TextUtils.isEmpty(token)) {
			cb.header("Authorization", "Token " + token);
		}
		if(showProgress){
			MPSWaitDialog dialog = new MPSWaitDialog(context,
					R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
				@Override
				public void onCancel() {
					cb.abort();
				}
			});
			aquery.progress(dialog);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
			// AQuery sends a param stored under the "%entity" key as the whole request body, so
			// the JSON text goes out as it is, not as a form field.
			params.put("%entity", entity);
		} catch (UnsupportedEncodingException e) {
			// If encoding fails the map stays empty and the POST is still sent, without a body.
			e.printStackTrace();
		}

		aquery.ajax(url, params, JSONObject.class, cb);
	}
	
	@SuppressWarnings("unchecked")
	public <T> void get(Context context, String url, String token,
						Class<T> model, boolean showProgress, final IQueryCallback iQueryCallback) {

		aquery = new AQuery(context);
		AjaxCallback<T> cb = new AjaxCallback<T>() {
			@Override
			public void callback(String url, T data, AjaxStatus status) {
				if (iQueryCallback != null) {
					iQueryCallback.callback(url, data, status);
				}
			}
		};
		if (!TextUtils.isEmpty(token)) {
			cb.header("Authorization", "Token " + token);
		}
		if (showProgress) {
			MPSWaitDialog dialog = new MPSWaitDialog(context,
					R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
						@Override
						public void onCancel() {
							cb.abort();
						}
					});
			aquery.progress(dialog);
		}
		// The Gson transformer is attached to the AQuery so the reply is parsed into model; a GET
		// sends no params.
		aquery.transformer(gsonFormer).ajax(url, model, cb);
	}

	@SuppressWarnings("unchecked")
	public void get(Context context, String url, String token,
					boolean showProgress, final IQueryCallback iQueryCallback) {
		aquery = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (iQueryCallback != null) {
					iQueryCallback.callback(url, json, status);
				}
			}
		};
		if (!TextUtils.isEmpty(token)) {
			cb.header("Authorization", "Token " + token);
		}
		if (showProgress) {
			MPSWaitDialog dialog = new MPSWaitDialog(context,
					R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
						@Override
						public void onCancel() {
							cb.abort();
						}
					});
			aquery.progress(dialog);
		}
		// Without a transformer the reply is parsed as a JSONObject.
		aquery.ajax(url, JSONObject.class, cb);
	}
	
	@SuppressWarnings("unchecked")
	public void put(Context context, String url, JSONObject json,
					String token, boolean showProgress, final IQueryCallback iQueryCallback) {

		aquery = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (iQueryCallback != null) {
					iQueryCallback.callback(url, json, status);
				}
			}
		};
		if (!TextUtils.isEmpty(token)) {
			cb.header("Authorization", "Token " + token);
		}
		if (showProgress) {
			MPSWaitDialog dialog = new MPSWaitDialog(context,
					R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
						@Override
						public void onCancel() {
							cb.abort();
						}
					});
			aquery.progress(dialog);
		}
		ByteArrayEntity entity = null;
		try {
			// If encoding fails, entity stays null and the PUT is still sent with it.
			entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The JSON bytes become the PUT body with an application/json content type.
		aquery.put(url, "application/json", entity, JSONObject.class, cb);
	}

	@SuppressWarnings("unchecked")
	public void delete(Context context, String url, String token,
					boolean showProgress, final IQueryCallback iQueryCallback) {

		aquery = new AQuery(context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (iQueryCallback != null) {
					iQueryCallback.callback(url, json, status);
				}
			}
		};
		if (!TextUtils.isEmpty(token)) {
			cb.header("Authorization", "Token " + token);
		}
		if (showProgress) {
			MPSWaitDialog dialog = new MPSWaitDialog(context,
					R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
						@Override
						public void onCancel() {
							cb.abort();
						}
					});
			aquery.progress(dialog);
		}

		// DELETE sends no body; only the URL and the token header go with it.
		aquery.delete(url, JSONObject.class, cb);
	}

	/**
	 * Blocks the calling thread until the reply arrives, so it must run off the Android main
	 * thread; the callback runs on that same thread.
	 */
	public void put(String url, String token, List<NameValuePair> data,
			IPutCallback iPutCallback) {
		HttpClient httpClient = null;
		boolean answered = false;
		// Only connection setup is limited, to 20000 ms; reading the reply has no timeout set
		// here.
		try {
			// 创建httpClient
			httpClient = new DefaultHttpClient();
			// 超时设置
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					20000);
			// 创建httpPut
			HttpPut httpPut = new HttpPut(url);

			if (!TextUtils.isEmpty(token)) {
				httpPut.addHeader("Authorization", "Token " + token);
			}
			// Encodes the pairs as UTF-8 form data, e.g. a=1 and b="x y" become "a=1&b=x+y".
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, "UTF-8");

			httpPut.setEntity(entity);
			// 发送请求
			HttpResponse response = httpClient.execute(httpPut);
			StatusLine status = response.getStatusLine();
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Set before the callback so that an exception thrown from the callback or from the
			// abort below can't trigger a second, null callback.
			answered = true;
			if (iPutCallback != null) {
				iPutCallback.callback(url, result, status);
			}
			// Any status other than 200 aborts the request after its body was read and delivered.
			if (status.getStatusCode() != 200) {
				httpPut.abort();
			}
		} catch (Exception e) {
			// A failure before the response is read still reaches the callback, with a null result
			// and status.
			e.printStackTrace();
			if (iPutCallback != null && !answered) {
				iPutCallback.callback(url, null, null);
			}
		} finally {
			if (httpClient != null) {
				// A new client is made per call, so shutting down its connection manager on every
				// path frees its connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	private static class GsonTransformer implements Transformer {
		@Override
		public <T> T transform(String url, Class<T> type, String encoding,
				byte[] data, AjaxStatus status) {

			Gson gson = new Gson();
			// A new Gson per call decodes the bytes with the platform default charset and maps the
			// JSON onto type.
			return gson.fromJson(new String(data), type);
		}
	}
	
}
