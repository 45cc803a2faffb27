/*
 * Hosts a WebView that runs an HTML e-learning app, either the copy bundled in assets or one
 * downloaded and unpacked to external storage, and acts as its bridge to native code. Page scripts
 * signal requests by loading resource URLs that contain marker text; onLoadResource catches them,
 * and for API URLs a DBThread first answers from the local cache, then requestWebData fetches over
 * HTTP and hands the result back by loading a javascript: URL that calls window.updateLBG. On
 * every resume a version JSON is fetched, and if its version is higher than the stored one the zip
 * is downloaded, unpacked on a worker thread, and the version and an update flag are saved so
 * later launches load the unpacked index.html. Worker threads and upload results reach the UI only
 * through the handler's messages. Upload outcomes arrive through uploadCallback and are reported
 * with window.updateLBGFILE. The static lastUrlId makes a request id that repeats the previous one
 * be ignored.
 */
package com.galnotec.lenovolbg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.galnotec.lenovolbg.cache.CacheDBManager;
import com.galnotec.lenovolbg.cache.PrefManager;
import com.galnotec.lenovolbg.entity.UrlSplitEntity;
import com.galnotec.lenovolbg.http.HttpUtils;
import com.galnotec.lenovolbg.http.IQueryCallback;
import com.galnotec.lenovolbg.service.NetStateService;
import com.galnotec.lenovolbg.util.AutoLogin;
import com.galnotec.lenovolbg.util.CustomEarthDialog;
import com.galnotec.lenovolbg.util.Preference;
import com.galnotec.lenovolbg.util.ProxyDialog;
import com.galnotec.lenovolbg.util.UrlSplitTools;
import com.galnotec.lenovolbg.zip.IUnzipListener;
import com.galnotec.lenovolbg.zip.SDCardTools;
import com.galnotec.lenovolbg.zip.ZipArchive;
import com.lenovo.lps.sus.SUS;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

/**
 * Suppresses the lint warnings raised by turning on JavaScript in initWebView and by the
 * JavaScript-interface check.
 */
@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class ManagerActivity extends Activity
{
	// Reloaded from preferences on every onResume, with 1.0 as the default; newZipVersion comes
	// from the server and, once an unzip completes, is stored as the new old version. Example:
	// stored 1.0 against server 1.1 starts a download.
	private float oldZipVersion = 1.0f;
	private float newZipVersion = 1.0f;
	// Set in showUpdateWindow before startDownloadZip runs; used both as the download target name
	// and as the unzip source, so both must see the same value.
	private String newZipName; // 新版本的zip名称
	// Read from stored user info in onCreate; sent with every HTTP call, used as the push alias,
	// and handed once to the page through window.MOBILETOKEN.
	private String token;
	// Passed to the cache store and query together with the request URL.
	private String accountName;
	// Read in initWebView; the first call writes false back, so true is seen only once.
	private boolean firstLogin = true; // 是否是第一次登陆

	private WebView managerWeb;
	private AlertDialog logoutDialog;
	private CacheDBManager dbManager; // 网络缓存数据DB管理器
	// Static, so it is shared by every instance and survives activity recreation; an upload or API
	// request whose urlId equals the previous one is skipped in onLoadResource.
	private static String lastUrlId = null;
	// Limits the token injection in onPageFinished to the first finished page of this instance,
	// even though later loads such as the post-unzip page also finish.
	private boolean tokenTransferred = false;
	// e-learning文件路径
	private final String HTML_PATH = "file://" + Environment.getExternalStorageDirectory() + "/Android/data/com.galnotec.lenovolbg/files/lbg_download/app/e-learning/index.html";
	// 最新下载zip文件的路径
	private static final String APP_PATH = "Android/data/com.galnotec.lenovolbg/files/lbg_download/app/";
	// Created only in startDownloadZip; the handler's download and unzip cases update or dismiss
	// it, so they rely on a download having started first.
	private CustomEarthDialog earthDialog; // dialog
	// what codes 0 to 5 for the handler; each is posted by a worker or callback and dispatched in
	// handleMessage.
	private static final int SHOW_DL_PROGRESS = 0; // 显示下载进度
	private static final int SHOW_UNZIP_START = 1; // 显示正在解压
	private static final int SHOW_UNZIP_FINISH = 2; // 显示解压完毕
	private static final int SHOW_UNZIP_ERROR = 3; // 显示解压错误
	private static final int UPLOAD_SUCCESS = 4; // 上传成功
	private static final int UPLOAD_FAIL = 5; // 上传失败

	// Produced by convertRequestCode; its -1 for an unknown method matches none of these and falls
	// into the default branch.
	private static final int REQUEST_GET = 0;
	private static final int REQUEST_POST = 1;
	private static final int REQUEST_PUT = 2;
	private static final int REQUEST_DELETE = 3;
	
	// Created in onCreate, which the lifecycle runs before onResume reads the zip version from it.
	private PrefManager prefManager = null;

	// Points at the most recently created instance, set in onCreate.
	public static Context context;

	// 上传完成后的回调方法
	public void uploadCallback(boolean isSuccess, String qiniuUrl)
	{
		// The result goes through the handler instead of the WebView, so this method can be called
		// from any thread; the handler runs on the thread that built the activity.
		if (isSuccess)
		{
			Message msg = new Message();
			msg.what = UPLOAD_SUCCESS;
			msg.obj = qiniuUrl;

			handler.sendMessage(msg);
		} else
		{
			Message msg = new Message();
			msg.what = UPLOAD_FAIL;
			msg.obj = qiniuUrl;

			handler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SHOW_DL_PROGRESS: // 显示下载进度
				Log.v("tag-uzip", "update download percent:" + msg.obj.toString());

				// obj is the already formatted text built by updateDownloadProgress, e.g. the
				// file_download string with "45%".
				earthDialog.setMessage(msg.obj.toString());
				break;
			case SHOW_UNZIP_START: // 显示正在解压
				earthDialog.setMessage(getString(R.string.file_unzip));
				break;
			case SHOW_UNZIP_FINISH: // 解压完毕，加载新的页面
				earthDialog.dismiss();
				// desDir in startDownloadZip is the same APP_PATH folder that HTML_PATH points
				// into, so the archive must hold e-learning/index.html at its top level for this
				// load to find it.
				managerWeb.loadUrl(HTML_PATH);
				break;
			case SHOW_UNZIP_ERROR:
				earthDialog.dismiss();
				showToast(msg.obj.toString());
				break;
			case UPLOAD_SUCCESS:
				// First argument is the origin URL saved when the upload marker was seen, second
				// is the URL passed to uploadCallback, third is 1 for success and 0 for failure.
				String successJs = "javascript:window.updateLBGFILE('" + ApplicationGikoo.UPLOAD_ORIGIN_URL + "','" + msg.obj.toString() + "',1)";

				managerWeb.loadUrl(successJs);
				break;
			case UPLOAD_FAIL:
				String failJs = "javascript:window.updateLBGFILE('" + ApplicationGikoo.UPLOAD_ORIGIN_URL + "','" + msg.obj.toString() + "',0)";
				managerWeb.loadUrl(failJs);
				break;
			default:
				break;
			}
		}
	};

	
	 // Static, so the debug flag is set only on the first call in the process; CheckVersion still
	 // runs on every call.
	 static boolean isStartVersionUpdateFlag = false;
	 
	/** 乐云升级 */
	 private void LenovoUpdateVersion() {
		       
			 if(!isStartVersionUpdateFlag){
			   isStartVersionUpdateFlag = true;
			   SUS.setDebugModeFlag(false);
			  }
		  CheckVersion();    
	  }
	 
	  // Gathers the version code and the appKey and channel meta-data, then starts the update
	  // check only if one is not already running.
	  private void CheckVersion() { //乐云校验接口

		    int versionCode;
		    ApplicationInfo applicationInfo = null;
		    String appKey = null;
		    String channel = null;
		    PackageManager packageManager = this.getPackageManager();
		    String packageName = this.getPackageName();
		    PackageInfo packageInfo = null;
		    // get version code
		    try {
		      packageInfo = packageManager.getPackageInfo(packageName, 0);
		    } catch (PackageManager.NameNotFoundException e1) {
		      e1.printStackTrace();
		    }
		    // Reads versionCode from the package info fetched just above.
		    versionCode = packageInfo.versionCode;

		    // get appKey and channel
		    try {
		      applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		    } catch (PackageManager.NameNotFoundException e) {
		      e.printStackTrace();
		    }
		    // get appKey and channel
		    if (applicationInfo != null && applicationInfo.metaData != null) {
		      // Both stay null when the application info or its meta-data bundle is missing, and
		      // are passed on as null.
		      appKey = applicationInfo.metaData.getString("SUS_APPKEY");
		      channel = applicationInfo.metaData.getString("SUS_CHANNEL");
		    }
		   
		    // Guard against starting a second update check while one is in progress, e.g. when a
		    // new instance is created.
		    if (!SUS.isVersionUpdateStarted()) {
		      SUS.AsyncStartVersionUpdateByAppKey(this, appKey, versionCode, channel);  
		    } 
		    
		  } 
	
	// 极光推送相关功能
	private void initJPush()
	{
		// Initialisation comes before setAlias, which uses the token read earlier in onCreate.
		JPushInterface.init(this);
		// 设置别名为token
		JPushInterface.setAlias(this, token, new TagAliasCallback() {
			@Override
			public void gotResult(int status, String des, Set<String> tag)
			{
				// The status is only logged; a failed alias registration does not change app
				// behaviour.
				Log.v("sample", "jpush status:" + status);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Pairs with onPause for the analytics session of this activity.
		MobclickAgent.onResume(this);

		// Reloaded on each resume so a version saved by a finished unzip is the baseline for the
		// check that follows; returning to the activity always re-checks the server.
		oldZipVersion = prefManager.getPreference(
				PrefManager.ZIP_VERSION_KEY, 1.0f);
		checkZipVersion();
	}

	@Override
	protected void onPause()
	{
		// Analytics pause is recorded before the superclass call, mirroring onResume's order.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_manager);
		super.onCreate(savedInstanceState);

		// Lets other classes reach the current activity through this static field.
		ManagerActivity.context = this;

		// token must be read before initJPush, which uses it as the alias.
		token = Preference.getUserInfo(this, "token");
		accountName = Preference.getUserInfo(this,
				"account_name");
		prefManager = new PrefManager(this, PrefManager.GIKOO_FLOW_PREFERENCE);

		// Started after the token and prefs are ready so the push alias uses the stored token.
		initJPush(); // 初始化极光推送
		startService(new Intent(this, NetStateService.class)); // 网络恢复时提交离线进度
		// 初始化数据库
		dbManager = CacheDBManager.getInstance(this);
		// Opened here and closed in onDestroy; DBThread checks dbManager for null before using it.
		dbManager.open();

		// Needs prefManager, created above, to pick between the asset page and the downloaded
		// page.
		initWebView();
		
		LenovoUpdateVersion();  //乐云升级 
	}

	private void initWebView()
	{
		managerWeb = (WebView) findViewById(R.id.manager_web);
		// Default cache mode lets the WebView use its own HTTP cache rules for the page's
		// resources.
		managerWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		managerWeb.getSettings().setJavaScriptEnabled(true); // 使用JS
		managerWeb
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); // 滚动条风格
		managerWeb.setHorizontalScrollBarEnabled(false); // 设置水平滚动条
		// GikooWebViewClient is where marker URLs from the page are caught and turned into native
		// actions.
		managerWeb.setWebViewClient(new GikooWebViewClient());

		managerWeb.setWebChromeClient(new WebChromeClient() {
			// 测试JS并跟踪
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				// Sends the page's console output to logcat with line and source for debugging the
				// scripts.
				Log.d("web-console", cm.message() + " [from line "
						+ cm.lineNumber() + " of " + cm.sourceId() + "]");
				// Returning true marks the console message as handled.
				return true;
			}
		});

		firstLogin = prefManager.getPreference(
				PrefManager.LOGIN_IS_FIRST_KEY, true);

		if (firstLogin)
		{ // 第一次登陆,从assets加载
			// Cleared at once, so only the very first launch takes this branch even if an update
			// was already saved.
			prefManager.putPreference(
					PrefManager.LOGIN_IS_FIRST_KEY, false);

			managerWeb.loadUrl("file:///android_asset/LBG-MOBILE-1.0/e-learning/index.html");
		} else
		{
			// Set to true only when an unzip completes, so without a finished download the bundled
			// asset page is loaded.
			boolean hasUpdate = prefManager.getPreference(
					PrefManager.ZIP_HAS_UPDATE_KEY, false);
			
			if (hasUpdate)
			{ // 有更新
				managerWeb.loadUrl(HTML_PATH);
			} else
			{ // 无更新
				managerWeb.loadUrl("file:///android_asset/LBG-MOBILE-1.0/e-learning/index.html");
			}
		}
	}

	/**
	 * 将请求方式的字符串标识符转换为整型标识符
	 * 
	 * @param reqMethod
	 *            请求方式字符串标识符
	 * @return 请求方式的整型标识符
	 */
	@SuppressLint("DefaultLocale")
	private int convertRequestCode(String reqMethod)
	{
		// Stays -1 for null, empty or unknown methods; matching ignores case, e.g. "Post" gives
		// REQUEST_POST.
		int requestCode = -1;

		if (!TextUtils.isEmpty(reqMethod))
		{
			if (reqMethod.toLowerCase().equals("get"))
			{
				requestCode = REQUEST_GET;
			} else if (reqMethod.toLowerCase().equals("post"))
			{
				requestCode = REQUEST_POST;
			} else if (reqMethod.toLowerCase().equals("put"))
			{
				requestCode = REQUEST_PUT;
			} else if (reqMethod.toLowerCase().equals("delete"))
			{
				requestCode = REQUEST_DELETE;
			}
		}

		return requestCode;
	}

	/**
	 * 请求界面数据
	 * 
	 * @param urlEntity
	 *            拆分后的请求信息
	 */
	public void requestWebData(UrlSplitEntity urlEntity)
	{
		// A POST or PUT body that is not valid JSON makes the JSONObject constructor throw; the
		// catch then reports failure to the page with flag 0.
		try
		{
			final String originUrl = urlEntity.getOriginUrl(); // 原始请求url
			final String reqMethod = urlEntity.getReqMethod(); // 请求方式字符串形式
			final String reqUrl = urlEntity.getReqUrl(); // 真实请求url
			final String dataJson = urlEntity.getDataJson(); // 请求数据

			Log.v("tag-http", "---------[begin request]---------");
			Log.v("tag-http", "-----body:" + dataJson);

			// An unknown method gives -1, and the switch sends no request and no reply to the
			// page.
			int reqCode = convertRequestCode(reqMethod); // 请求方式字符串形式转换为int形式

			HttpUtils httpUtils = HttpUtils.getInstance();

			switch (reqCode)
			{
			case REQUEST_GET: // GET
				httpUtils.get(this, reqUrl, token, false, new IQueryCallback() {
					@Override
					public void callback(String url, Object json, AjaxStatus status)
					{
						// A 401 shows the token-expired toast and opens LoginActivity without
						// finishing this activity.
						if (401 == status.getCode())
						{
							Toast.makeText(ManagerActivity.this, R.string.token_invalid, Toast.LENGTH_SHORT).show();
							startActivity(new Intent(ManagerActivity.this, LoginActivity.class));
						} else
						{
							Log.v("tag-http", "**[get request] code:"
									+ status.getCode() + ",msg:"
									+ status.getMessage() + ",url:" + reqUrl
									+ ",result:" + json);

							if (json != null)
							{
								// On GET success the page is not updated here: DBThread stores the
								// JSON, reads the cache back, and its onPostExecute calls
								// updateLBG. The listener is empty because nothing follows.
								DBThread dbThread = new DBThread(originUrl,
										reqUrl, json.toString(),
										new DBThreadCompleteListener() {
											@Override
											public void dbThreadCompleted()
											{
												
											}
										});

								dbThread.execute();
							} else
							{
								// A null result tells the page the request failed, with empty data
								// and flag 0.
								String js = "javascript:window.updateLBG('" + originUrl + "','',0)";
								managerWeb.loadUrl(js);
							}
						}
					}
				});
				break;
			case REQUEST_POST: // POST
				JSONObject postJson = new JSONObject(dataJson);
				httpUtils.post(this, reqUrl, postJson, token, false,
						new IQueryCallback() {
							@Override
							public void callback(String url, Object json,
									AjaxStatus status)
							{
								if (401 == status.getCode())
								{ // token失效
									Toast.makeText(ManagerActivity.this,
											R.string.token_invalid, Toast.LENGTH_SHORT).show();
									startActivity(new Intent(
											ManagerActivity.this,
											LoginActivity.class));
								} else
								{
									Log.v("tag-http", "**[post request] code:"
											+ status.getCode() + ",msg:"
											+ status.getMessage() + ",url:"
											+ reqUrl + ",result:" + json);

									if (json != null)
									{
										// Backslashes are doubled before quotes are escaped so the
										// JSON fits inside the single-quoted JS literal; reversing
										// the order would double the backslash just added.
										// Example: it's becomes it\'s, and a\b becomes a\\b.
										String newResult = json.toString()
												.replace("\\", "\\\\")
												.replace("'", "\\'");

										Log.v("tag-http",
												"**[post request] new result:"
														+ newResult);

										// Flag 1 marks a successful response; originUrl tells the
										// page which request this answers.
										String js = "javascript:window.updateLBG('" + originUrl + "','" + newResult + "',1)";
										managerWeb.loadUrl(js);

										Log.v("tag-http", "js:" + js);
									} else
									{
										String js = "javascript:window.updateLBG('" + originUrl + "','',0)";
										managerWeb.loadUrl(js);
									}
								}
							}
						});
				break;
			case REQUEST_PUT: // PUT
				// Same body handling as POST: the page's data string is parsed as JSON before
				// sending.
				JSONObject putJson = new JSONObject(dataJson);
				httpUtils.put(this, reqUrl, putJson, token, false,
						new IQueryCallback() {
							@Override
							public void callback(String url, Object json,
									AjaxStatus status)
							{
								if (401 == status.getCode())
								{ // token失效
									Toast.makeText(ManagerActivity.this,
											R.string.token_invalid, Toast.LENGTH_SHORT).show();
									startActivity(new Intent(
											ManagerActivity.this,
											LoginActivity.class));
								} else
								{
									Log.v("tag-http", "**[put request] code:"
											+ status.getCode() + ",msg:"
											+ status.getMessage() + ",url:"
											+ reqUrl + ",result:" + json);

									if (json != null)
									{
										// Same two-step escaping as the POST branch, for the same
										// reason.
										String newResult = json.toString()
												.replace("\\", "\\\\")
												.replace("'", "\\'");

										Log.v("tag-http",
												"**[put request] new result:"
														+ newResult);

										String js = "javascript:window.updateLBG('" + originUrl + "','" + newResult + "',1)";
										managerWeb.loadUrl(js);
									} else
									{
										String js = "javascript:window.updateLBG('" + originUrl + "','',0)";
										managerWeb.loadUrl(js);
									}
								}
							}
						});
				break;
			case REQUEST_DELETE: // DELETE
				// DELETE sends no body; only the URL and token go out.
				httpUtils.delete(this, reqUrl, token, false,
						new IQueryCallback() {
							@Override
							public void callback(String url, Object json,
									AjaxStatus status)
							{
								if (401 == status.getCode())
								{
									Toast.makeText(ManagerActivity.this,
											R.string.token_invalid, Toast.LENGTH_SHORT).show();
									startActivity(new Intent(
											ManagerActivity.this,
											LoginActivity.class));
								} else
								{
									Log.v("tag-http", "**[delete request] code:"
											+ status.getCode() + ",msg:"
											+ status.getMessage() + ",url:"
											+ reqUrl + ",result:" + json);

									if (json != null)
									{
										String newResult = json.toString()
												.replace("\\", "\\\\")
												.replace("'", "\\'");

										Log.v("tag-http",
												"**[delete request] new result:"
														+ newResult);

										String js = "javascript:window.updateLBG('" + originUrl + "','" + newResult + "',1)";
										managerWeb.loadUrl(js);
									} else
									{
										String js = "javascript:window.updateLBG('" + originUrl + "','',0)";
										managerWeb.loadUrl(js);
									}
								}
							}
						});
				break;
			default:
				break;
			}
		} catch (Exception e)
		{
			e.printStackTrace();

			Log.v("tag-http", "**http request exception,msg:" + e.toString());
			// Uses urlEntity again because the final locals are out of scope in the catch.
			managerWeb.loadUrl("javascript:window.updateLBG('" + urlEntity.getOriginUrl() + "','',0)");
		}
	}

	/** 检查zip版本 */
	private void checkZipVersion()
	{
		// The response must be a JSON object with a numeric "version" field.
		String url = "http://" + ApplicationGikoo.DOMAIN + ".media-host.example/private/media/version.json";
		HttpUtils httpUtils = HttpUtils.getInstance();
		
		httpUtils.get(this, url, token, false, new IQueryCallback() {
			@Override
			public void callback(String url, Object json, AjaxStatus status)
			{
				if (json != null)
				{
					try
					{
						// Cast assumes the callback delivers a JSONObject; any other type is
						// caught below and no download happens.
						JSONObject jsonObj = (JSONObject) json;

						// optDouble gives NaN when "version" is missing, and NaN > oldZipVersion
						// is false, so no download starts.
						newZipVersion = (float) jsonObj.optDouble("version");
						Log.v("tag-uzip", "old zip version:" + oldZipVersion
								+ ",new zip version:" + newZipVersion);

						if (newZipVersion > oldZipVersion)
						{ // zip文件有更新
							showUpdateWindow();
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** 显示更新窗口 */
	private void showUpdateWindow()
	{
		// Download starts only when the card is available; the other two statuses just show a
		// toast.
		int status = SDCardTools.checkSDCard();
		
		if (status == SDCardTools.AVAILABLE)
		{ // 如果SDCard可用
			// The float is turned into text, e.g. 1.5f gives "LBG-MOBILE-1.5.zip", so the server
			// file must use that form.
			newZipName = "LBG-MOBILE-" + newZipVersion + ".zip";
			
			String dlUrl = "http://" + ApplicationGikoo.DOMAIN + ".media-host.example/private/media/" + newZipName;

			startDownloadZip(dlUrl); // 开始下载zip
		} else if (SDCardTools.NO_FREE_SIZE == status)
		{
			showToast(getString(R.string.sdcard_nosize));
		} else if (SDCardTools.NO_EXIST_OR_READONLY == status)
		{
			showToast(getString(R.string.sdcard_unmount));
		}
	}

	/**
	 * 开始下载zip文件
	 * 
	 * @param dlUrl
	 *            下载路径
	 */
	private void startDownloadZip(String dlUrl)
	{
		// The dialog is shown at 0% before the request starts, so it is visible before any
		// progress update arrives.
		earthDialog = CustomEarthDialog.createDialog(this);
		earthDialog.show();
		earthDialog.setMessage(String.format(getString(R.string.file_download), "0%"));

		// Passed to AQuery below as the progress target for the download.
		ProxyDialog dialog = new ProxyDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setInverseBackgroundForced(false);
		dialog.setCanceledOnTouchOutside(true);

		// Same path that the callback later rebuilds as srcDir for unzipping.
		File target = new File(Environment.getExternalStorageDirectory(),
				APP_PATH + newZipName);

		AQuery aq = new AQuery(this);

		AjaxCallback<File> cb = new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status)
			{
				Log.v("tag-uzip", "code:" + status.getCode() + ",msg:"
						+ status.getMessage());
				// A null file means the download failed; the dialog is closed and the status
				// message is shown instead of unzipping.
				if (file != null)
				{
					// 解压下载的zip文件
					String srcDir = Environment.getExternalStorageDirectory()
							+ "/" + APP_PATH + newZipName;
					String desDir = Environment.getExternalStorageDirectory()
							+ "/" + APP_PATH;

					// Unzipping runs on its own thread; its progress and result return through the
					// handler.
					UnzipThread unzipThread = new UnzipThread(srcDir, desDir);

					unzipThread.start();
				} else
				{
					earthDialog.dismiss();
					showToast(status.getMessage());
				}
			}
		};

		aq.progress(dialog).download(dlUrl, target, cb);
	}

	/**
	 * 更新下载进度
	 * 
	 * @param percent
	 *            当前进度百分比
	 */
	public void updateDownloadProgress(String percent)
	{
		// The percent is placed into the file_download format and posted to the handler.
		Message msg = new Message();
		msg.what = SHOW_DL_PROGRESS;
		msg.obj = String.format(getString(R.string.file_download), percent);

		handler.sendMessage(msg);
	}

	/** 解压zip文件的线程 */
	class UnzipThread extends Thread
	{
		private String srcDir;
		private String desDir;

		public UnzipThread(String srcDir, String desDir)
		{
			this.srcDir = srcDir;
			this.desDir = desDir;
		}
		
		@Override
		public void run()
		{
			try
			{
				// IOException from opening the archive or unzipping is reported as
				// SHOW_UNZIP_ERROR with the unzip-error string.
				final ZipArchive archive = new ZipArchive(srcDir);
				archive.setUnzipThreadListener(new IUnzipListener() {
					@Override
					public void start()
					{
						handler.sendEmptyMessage(SHOW_UNZIP_START);
					}

					@Override
					public void completed()
					{
						// Version and update flag are saved before SHOW_UNZIP_FINISH, so the next
						// onResume compares against the new version and the next launch loads
						// HTML_PATH.
						prefManager.putPreference(
								PrefManager.ZIP_VERSION_KEY,
								newZipVersion);
						prefManager.putPreference(
								PrefManager.ZIP_HAS_UPDATE_KEY,
								true);
						
						handler.sendEmptyMessage(SHOW_UNZIP_FINISH);

						try
						{
							// Closed only on the completed path.
							archive.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				});

				archive.unzip(desDir);
			} catch (IOException e1)
			{
				Message msg = new Message();
				msg.what = SHOW_UNZIP_ERROR;
				msg.obj = getString(R.string.file_unzip_error);
				handler.sendMessage(msg);
			}
		}
	}

	class GikooWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			Log.v("tag-pagefinished", "on page finish");

			// Runs after the first page load so the page script can receive the token.
			if (!tokenTransferred)
			{
				tokenTransferred = true;

				String js = "javascript:window.MOBILETOKEN('" + token + "')";
				managerWeb.loadUrl(js);
				
				Log.v("tag-pagefinished", "has transfer token to web");
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);

			Log.v("tag-loadresource", "**obtain url:" + url);
			// Every resource URL the page loads is matched by substring against these markers, in
			// the order logout, upload, API request.
			if (url.contains("GIKOO-LBG-LOCAL-LOGOUT"))
			{ // 本地点击登出
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ManagerActivity.this);
				builder.setTitle(R.string.alert_title1);
				builder.setMessage(R.string.login_out_message);
				builder.setPositiveButton(R.string.alert_yes2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// 清除账户信息
								AutoLogin.cleanUserInfo(ManagerActivity.this);
								// 退出
								Intent intent = new Intent();
								intent.setClass(ManagerActivity.this,
										LoginActivity.class); // 跳转到登录界面
								startActivity(intent);
								finish();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.alert_no2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
							}
						});
				
				// The dialog is built once and reused; later builders are dropped, and the
				// isShowing check keeps a repeated marker from opening it twice.
				if (logoutDialog == null)
				{
					logoutDialog = builder.create();
				}
				if(logoutDialog!=null)
				{
					if (!logoutDialog.isShowing())
					{
						logoutDialog.show();
					}			
				}
			} else if (url.contains("GIKOO-LBG-LOCAL_UPLOAD"))
			{ // 图片文件上传
				final UrlSplitEntity urlEntity = UrlSplitTools.urlSplit(ApplicationGikoo.GENERAL_HOST, url);

				String originUrl = urlEntity.getOriginUrl();
				String urlId = urlEntity.getUrlId();
				
				Log.v("stemp", "upload, originUrl:" + originUrl);
				Log.v("stemp", "upload, urlId:" + urlId);
				
				// Skips a repeat of the previous request id.
				if (!urlId.equals(lastUrlId))
				{
					lastUrlId = urlId; // 更新lastUrlId值
					
					// Kept statically so the handler can return it to the page through
					// updateLBGFILE when the upload finishes.
					ApplicationGikoo.UPLOAD_ORIGIN_URL = originUrl;
					
					// 类型码位于标记后的第二个字符：1 拍照，2 视频
					try
					{
						// index points just past the marker; for a URL ending in
						// GIKOO-LBG-LOCAL_UPLOAD/2 the character at index+1 is 2, the video case.
						// A short URL or non-digit throws and is caught below.
						int index = url.indexOf("GIKOO-LBG-LOCAL_UPLOAD")
								+ "GIKOO-LBG-LOCAL_UPLOAD".length();
						
						int typeCode = Integer.parseInt(url.substring(index + 1, index + 2));
						
						switch (typeCode)
						{
						case 1: // photo camera
							ManagerActivity.this.startActivity(new Intent(
									ManagerActivity.this, CameraActivity.class));
							break;
						case 2: // 视频选择
							showVideoPicker();
							break;
						default:
							break;
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} else if (url.contains("api") && url.contains("?"))
			{ // 网络请求
				// Splits the page URL against the general host into origin URL, real request URL,
				// method, body and id.
				final UrlSplitEntity urlEntity = UrlSplitTools.urlSplit(ApplicationGikoo.GENERAL_HOST, url);

				if (urlEntity != null)
				{
					String originUrl = urlEntity.getOriginUrl();
					String reqUrl = urlEntity.getReqUrl();
					String urlId = urlEntity.getUrlId();

					Log.v("tag-originurl", "**urlId:" + urlId);
					if (!urlId.equals(lastUrlId))
					{ // 两次不相等才加载
						Log.v("tag-originurl", "**originUrl:" + originUrl);

						lastUrlId = urlId;
						// Null data means this pass only reads the cache; a cached result is shown
						// first, then the listener fires the network request, whose reply updates
						// the page again.
						DBThread dbThread = new DBThread(originUrl, reqUrl,
								null, new DBThreadCompleteListener() {
									@Override
									public void dbThreadCompleted()
									{ // 数据库查找线程完成后调用接口方法
										requestWebData(urlEntity);
									}
								});
						dbThread.execute();
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			Log.v("tag-overrideurlloading", "==url:" + url);

			return super.shouldOverrideUrlLoading(webView, url);
		}
	}

	class DBThread extends AsyncTask<Void, String, String>
	{
		private String originUrl;
		private String reqUrl;
		private String data; // 想要存入的结果数据
		/**
		 * Called from onPostExecute on the main thread, so it may call requestWebData directly.
		 */
		private DBThreadCompleteListener dbListener;

		public DBThread(String originUrl, String reqUrl, String data,
				DBThreadCompleteListener dbListener)
		{
			this.originUrl = originUrl;
			this.reqUrl = reqUrl;
			this.data = data;
			this.dbListener = dbListener;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String dbData = null; // 查询到的数据

			try
			{
				if (dbManager != null)
				{
					// Stores only when data is non-empty, then queries, so a GET result is stored
					// and read back in one pass.
					if (!TextUtils.isEmpty(data))
					{
						dbManager.storeData(reqUrl, data, accountName); // 缓存结果数据
					}

					dbData = dbManager.queryData(reqUrl, accountName);
				}
			} catch (Exception e)
			{
				e.printStackTrace(); // 查询失败时仍回调,继续网络请求
			}

			return dbData;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.v("tag-dbthread", "**query result:" + result);

			// A null result from a cache miss or a failed query sends nothing to the page.
			if (result != null)
			{ // 若查询到的DB数据不为空，则直接显示所查询到的数据结果
				// Same two-step escaping as requestWebData, so cached JSON fits the single-quoted
				// JS literal.
				String newResult = result.replace("\\", "\\\\").replace("'", "\\'");

				Log.v("tag-dbthread", "**query new result:" + newResult);

				String js = "javascript:window.updateLBG('" + originUrl + "','" + newResult + "',1)";
				managerWeb.loadUrl(js);
			}

			// Called whether or not the cache had data, so the network request always follows.
			if (dbListener != null)
			{
				dbListener.dbThreadCompleted();
			}
		}
	}

	// Callback that DBThread uses to start the network request after the cache step.
	interface DBThreadCompleteListener
	{
		public void dbThreadCompleted();
	}

	private void showToast(String msg)
	{
		Toast.makeText(ManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/** 显示视频选择器 */
	private void showVideoPicker()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.video_select);
		builder.setNegativeButton(R.string.alert_no1, null);

		// Item order decides the which value in the click handler: 0 records, 1 picks an existing
		// video.
		String[] items = {
				getResources().getString(R.string.video_camera),
				getResources().getString(R.string.video_exist)
		};


		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				// The SD card is checked after a choice is made, and any status other than the two
				// errors starts the chosen activity.
				int status = SDCardTools.checkSDCard();

				if (SDCardTools.NO_FREE_SIZE == status)
				{
					showToast(getString(R.string.sdcard_nosize));
				} else if (SDCardTools.NO_EXIST_OR_READONLY == status)
				{
					showToast(getString(R.string.sdcard_unmount));
				} else
				{
					if (which == 0)
					{
						Intent intent = new Intent(ManagerActivity.this, VideoCaptureActivity2.class);
						ManagerActivity.this.startActivity(intent);
					}

					if (1 == which)
					{
						Intent intent = new Intent(ManagerActivity.this,
								VideoListActivity.class);
						ManagerActivity.this.startActivity(intent);
					}
				}
			}
		});

		builder.create().show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (dbManager != null)
		{
			// Matches the open call in onCreate.
			dbManager.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is always consumed here, and only the confirm button finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ManagerActivity.this);
			builder.setTitle(R.string.alert_title1);
			builder.setMessage(R.string.exit_message);
			builder.setNegativeButton(R.string.alert_no2,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.alert_yes2,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// earthDialog is null when no download has started in this instance.
							if (earthDialog != null)
							{
								earthDialog.dismiss();
							}
							finish();
						}
					});
			builder.create().show();
			// 由确认对话框决定是否退出
			return true;
		}

		// Keys other than back get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
