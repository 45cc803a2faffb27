/*
 * Logs in in the background with the credentials saved in preferences. It reads the user name,
 * password and domain, sets the app-wide domain, and posts a login request with the password
 * encrypted. When the response parses, the result goes to ApplicationGikoo for storage. Static
 * fields carry the values into the asynchronous callback, and an unparsed response is ignored.
 */
package com.galnotec.lenovolbg.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.galnotec.lenovolbg.ApplicationGikoo;
import com.galnotec.lenovolbg.http.HttpUtils;
import com.galnotec.lenovolbg.http.IQueryCallback;
import com.galnotec.lenovolbg.util.BlowfishECB;
import com.galnotec.lenovolbg.util.LoginEntity;
import com.galnotec.lenovolbg.util.Preference;

import java.util.HashMap;

/**
 * Automatically login to the server
 *
 */
public class LoginService extends IntentService{
	/**
	 * Shared by every instance and read back by the callback when the response arrives.
	 */
	private static String username;
	private static String password;
	private static String domain;
	
	public LoginService() {
		super("gikoo");
	}

	public LoginService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		username = Preference.getUserInfo(this.getBaseContext(), "userName");
		password = Preference.getUserInfo(this.getBaseContext(), "password");
		domain = Preference.getUserInfo(this.getBaseContext(), "user_domain");
		// A null or empty saved domain falls back to the fixed default.
		domain = TextUtils.isEmpty(domain) ? "lbgs" : domain;
		ApplicationGikoo.setDomain(domain);
		
		String url =  ApplicationGikoo.GENERAL_URL + "user/login/";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", username);
		params.put("password", buildECBPassword(username, password));
		params.put("domain", ApplicationGikoo.DOMAIN);
		params.put("auth", "token");
		params.put("platform", "mlp");
		
		HttpUtils httpUtils = HttpUtils.getInstance();
		httpUtils.post(LoginService.this, url, params, null, LoginEntity.class, new IQueryCallback() {
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				// A null object means no LoginEntity was produced, so nothing is stored.
				if(object != null){
					LoginEntity entity = (LoginEntity)object;
					ApplicationGikoo.storeLoginParams(username, password, domain, entity);
				}
			}
		});
	}
	
	/**
	 * Blowfish in ECB mode, keyed by the user name plus a fixed suffix. AutoLogin builds its key
	 * the same way, so both produce the same ciphertext for the same user and password.
	 */
	private String buildECBPassword(String username, String password){
		String key = username + "gikoo@2013";
		BlowfishECB crypt = new BlowfishECB(key);
		return crypt.encrypt(password);
	}
	
}
