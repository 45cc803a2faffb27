/*
 * Keeps a static connectivity flag and, each time the network returns, pushes progress ratios
 * queued offline to the server. onCreate opens the ratio_cache preferences and registers a
 * connectivity receiver, which onDestroy removes. On a connection, the receiver starts a thread
 * that holds the class lock and walks the cached entries one at a time. For each entry it waits
 * for oneSubmitCompleted and spawns a thread for updateVideoOrPdfRatio, and at the end it waits
 * until index reaches the entry count. The PUT callback deletes an entry only on HTTP 200, so
 * entries that fail stay cached for the next reconnect.
 */
package com.galnotec.lenovolbg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.galnotec.lenovolbg.ApplicationGikoo;
import com.galnotec.lenovolbg.http.HttpUtils;
import com.galnotec.lenovolbg.http.IPutCallback;
import com.galnotec.lenovolbg.util.Preference;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;

public class NetStateService extends Service {

	private BroadcastReceiver mNetReceiver;

	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	/**
	 * Maps a task id to an Integer ratio. It is exposed through getRatioPreferences and is null
	 * until onCreate runs.
	 */
	private static SharedPreferences ratioPref = null;
	/**
	 * Handshake between the submit loop and the PUT callback: it is cleared before each submit and
	 * set again when the callback runs.
	 */
	private static volatile boolean oneSubmitCompleted = true;
	private static int itemSize = 0;
	/**
	 * Counts finished callbacks, whether they succeeded or failed; the loop ends when it equals
	 * itemSize.
	 */
	private static volatile int index = 0;	

	/**
	 * Starts true, so getState reports connected before any broadcast arrives.
	 */
	private static boolean isConnected = true;

	public static boolean getState() {
		return isConnected;
	}
	
	public static SharedPreferences getRatioPreferences() {
		return ratioPref;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("tbp", "Net state listener service has started.");
		ratioPref = getSharedPreferences("ratio_cache" , Context.MODE_PRIVATE);
		mNetReceiver = new NetStatusReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetReceiver, mFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mNetReceiver);
	}

	/**
	 * Broadcast Receiver, networking status listener
	 * 
	 */
	private class NetStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager) NetStateService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					isConnected = true;
					// 在后台线程中逐条提交,主线程不等待;一次只处理一批
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The class lock keeps two reconnect broadcasts from running the
							// submit loop over the same entries at the same time.
							synchronized (NetStateService.class) {
								try {
									// submit ratio data
									Map<String, ?> map = ratioPref.getAll();
									if (map != null) {
										Log.v("stemp", "offline submit ratio, map size:" + map.size());
										index = 0;
										itemSize = map.size();
										if (itemSize > 0) {
											for (Map.Entry<String, ?> entry : map.entrySet()) {
												final String submitId = entry.getKey();
												// Each value must be an Integer. Any other type
												// throws ClassCastException, which is caught below
												// and ends the whole pass.
												final int submitRatio = (Integer) entry.getValue();

												// Polls once a second, so only one PUT is in flight
												// at a time.
												while (!oneSubmitCompleted)
													Thread.sleep(1000);
												oneSubmitCompleted = false;
												new Thread(new Runnable() {
													@Override
													public void run() {
														updateVideoOrPdfRatio(submitId, submitRatio);
													}
												}).start();
											}
											// Keeps the lock until the last callback has counted
											// itself; with 3 entries, index has to climb from 0 to
											// 3.
											while (index != itemSize) {
												Thread.sleep(1000);
											}
										}
									}else{
										Log.v("stemp", "offline submit ratio, map is null");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				} else {
					isConnected = false;
				}
			}
		}
	}

	/**
	 * Sends one cached ratio as a PUT to the user-task URL for submitId, using the saved token. On
	 * status 200 the entry is removed from ratio_cache. In either case the callback then releases
	 * the next submit and increments index.
	 */
	protected void updateVideoOrPdfRatio(final String submitId, final int submitRatio) {
		oneSubmitCompleted = false;
		String token = Preference.getUserInfo(ApplicationGikoo.getActivityContext(), "token");
		String url = ApplicationGikoo.GENERAL_URL + "notification/user-task/" + submitId + "/";
		Log.v("stemp", "offline submit ratio url:" + url + " ,ratio:" + submitRatio);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ratio", String.valueOf(submitRatio)));
		HttpUtils httpUtils = HttpUtils.getInstance();
		Log.v("stemp", "offline begin to submit ratio");
		httpUtils.put(url, token, params, new IPutCallback() {
			@Override
			public void callback(String url, String result, StatusLine status) {
				if (status != null && status.getStatusCode() == 200) {
					Log.v("stemp", "offline submit ratio success.");
					ratioPref.edit().remove(submitId).commit();
				} else {
					Log.v("stemp", "offline submit ratio fail.");
				}
				
				oneSubmitCompleted = true;
				index = index + 1;
			}
		});
		
	}

}
