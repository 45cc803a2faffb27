/*
 * Holds process-wide settings: the service base URLs, a shared Context and a helper that saves
 * login details. onCreate configures push, analytics and the AQuery network and bitmap caches once
 * per process, and sets the shared context to the application context. setActivityContext can
 * later replace that context, and storeLoginParams writes preferences through whichever context is
 * current. setDomain rebuilds both URLs, so it has to run before any code reads them.
 */
package com.galnotec.lenovolbg;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.galnotec.lenovolbg.util.AutoLogin;
import com.galnotec.lenovolbg.util.LoginEntity;
import com.galnotec.lenovolbg.util.Preference;
import com.umeng.analytics.MobclickAgent;

public class ApplicationGikoo extends Application {
  public static String DOMAIN = "lbgs";
	/**
	 * Built once from DOMAIN when the class loads; setDomain later rebuilds this and GENERAL_HOST
	 * but leaves DOMAIN unchanged.
	 */
	public static String GENERAL_URL = "http://" + DOMAIN + ".service.example/api/v1/";
	public static String GENERAL_HOST = "http://" + DOMAIN + ".service.example";
	
	public static String UPLOAD_ORIGIN_URL = "";
	
  @Override
  public void onCreate() {
    super.onCreate();
    MobclickAgent.setDebugMode(true);
    JPushInterface.init(this);
    JPushInterface.setDebugMode(false);
    AjaxCallback.setNetworkLimit(8);
    BitmapAjaxCallback.setIconCacheLimit(20);
    BitmapAjaxCallback.setCacheLimit(20);
    BitmapAjaxCallback.setPixelLimit(400 * 400);
    BitmapAjaxCallback.setMaxPixelLimit(1000000);
    BitmapAjaxCallback.setMaxPixelLimit(1000000);
    mContext = getApplicationContext();
  }
  
  public static void setDomain(String domain){
  	if(TextUtils.isEmpty(domain))
      domain = "lbgs";
  	GENERAL_URL = "http://" + domain + ".service.example/api/v1/";
  	GENERAL_HOST = "http://" + domain + ".service.example";
  }
  
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    BitmapAjaxCallback.clearCache();
    BitmapAjaxCallback.clearCache();
  }
  
  @Override
  public void onTerminate() {
    long triggerSize = 3000000L;
    long targetSize = 2000000L;
    AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
    super.onTerminate();
  }

    private static Context mContext;
    
    public static void setActivityContext(Context context){ 
        mContext = context;
    }
    
    public static Context getActivityContext(){ 
        return mContext;
    }
    
    public static void storeLoginParams(String name, String pwd, String domain, LoginEntity entity){
    	// Nothing is stored unless the entity is non-null and all three strings are non-empty, so
    	// a partial set of credentials is never written.
    	if (entity != null && !isNull(name) && !isNull(pwd) && !isNull(domain)) {
			AutoLogin.setUserInfo(mContext, entity);
			Preference.setUserInfo(mContext, "userName", name);
			Preference.setUserInfo(mContext, "password", pwd);
			Preference.setUserInfo(mContext, "user_domain", domain);
		}
	}
	
	private static boolean isNull(String value) {
		return TextUtils.isEmpty(value);
	}
}
