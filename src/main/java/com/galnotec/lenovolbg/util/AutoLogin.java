/*
 * Handles login and the saved user profile. autoLogin posts the same login request as the
 * background login service and reports the outcome through a callback. setUserInfo and
 * setChangeUserInfo copy profile fields into preferences, and cleanUserInfo blanks them.
 */
package com.galnotec.lenovolbg.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.galnotec.lenovolbg.ApplicationGikoo;
import com.galnotec.lenovolbg.http.HttpUtils;
import com.galnotec.lenovolbg.http.IQueryCallback;

import org.json.JSONObject;

import java.util.HashMap;

public class AutoLogin {
	
	public interface OnLoginResultCallback {
		void onLoginResult(boolean success, String msg);
	}
	
	private Context context;
	
	public AutoLogin(Context context){
		this.context = context;
	}
	
	/**
	 * When onLoginResult is null, nothing happens, not even the request. An empty dn falls back to
	 * ApplicationGikoo.DOMAIN, which also becomes the app-wide domain. If a LoginEntity is parsed,
	 * the credentials are stored and the callback gets true with the status message. Otherwise it
	 * gets false with the error text, or with the message when there is no error.
	 */
	public static final void autoLogin(Context context, String username, String password, String dn, 
			final OnLoginResultCallback onLoginResult){
		if(onLoginResult != null){
			dn = TextUtils.isEmpty(dn) ? ApplicationGikoo.DOMAIN : dn;
			final String domain = dn;
			ApplicationGikoo.setDomain(domain);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("email", username);
			// Uses the same key scheme as LoginService, so both send the same encrypted value for
			// the same user and password.
			params.put("password", new BlowfishECB(username + "gikoo@2013").encrypt(password));
			params.put("domain", domain);
			params.put("auth", "token");
			params.put("platform", "mlp");
			HttpUtils.getInstance().post(context, ApplicationGikoo.GENERAL_URL + "user/login/", params, null,
					LoginEntity.class, new IQueryCallback() {
						@Override
						public void callback(String url, Object object, AjaxStatus status) {
							if (object != null) {
								ApplicationGikoo.storeLoginParams(username, password, domain, (LoginEntity) object);
								onLoginResult.onLoginResult(true, status.getMessage());
							} else {
								onLoginResult.onLoginResult(false, status.getError() != null ? status.getError() : status.getMessage());
							}
						}
					});
		}
	}
	
	/**
	 * Overwrites each listed key with an empty string rather than removing it.
	 */
	public static void cleanUserInfo(Context context) {
		Preference.setUserInfo(context,"nick_name", "");
		Preference.setUserInfo(context,"company_name", "");
		Preference.setUserInfo(context,"token", "");
		Preference.setUserInfo(context,"real_name", "");
		Preference.setUserInfo(context,"province", "");
		Preference.setUserInfo(context,"city", "");
		Preference.setUserInfo(context,"icon", "");
		Preference.setUserInfo(context,"ue_id", "");
		Preference.setUserInfo(context,"gender", "");
		Preference.setUserInfo(context,"email", "");
		Preference.setUserInfo(context,"pwd", "");
		Preference.setUserInfo(context,"password", "");
		Preference.setUserInfo(context,"user_domain", "");
	}

	/**
	 * Null strings from the entity become empty strings through formatNull. ue_id and gender are
	 * instead turned into text by concatenating them with an empty string.
	 */
	public static void setUserInfo(Context context, LoginEntity entity) {
		String nick_name = formatNull(entity.getNick_name());
		String companyName = formatNull(entity.getCompany_name());
		String token = formatNull(entity.getToken());
		String real_name = formatNull(entity.getReal_name());
		String province = formatNull(entity.getProvince());
		String city = formatNull(entity.getCity());
		String icon = formatNull(entity.getIcon());
		String ue_id = entity.getUe_id() + "";
		String gender = entity.getGender() + "";
		String email = formatNull(entity.getEmail());
		String account_name = formatNull(entity.getAccount_name());
		icon.replace("//", "/");
		
		
		Preference.setUserInfo(context,"nick_name", nick_name);
		Preference.setUserInfo(context,"company_name", companyName);
		Preference.setUserInfo(context,"token", token);
		Preference.setUserInfo(context,"real_name", real_name);
		Preference.setUserInfo(context,"province", province);
		Preference.setUserInfo(context,"city", city);
		Preference.setUserInfo(context,"icon", icon);
		Preference.setUserInfo(context,"ue_id", ue_id);
		Preference.setUserInfo(context,"gender", gender);
		Preference.setUserInfo(context,"email", email);
		Preference.setUserInfo(context,"account_name", account_name);
		Log.v("stemp", "login token:" + token);

	}

	private static String formatNull(String str){
		return str == null ? "" : str;
	}
	
	/**
	 * optString returns an empty string for a missing key, so any field absent from the JSON
	 * overwrites its saved value with empty text.
	 */
	public static void setChangeUserInfo(JSONObject json, Context context) {
		String nick_name = json.optString("nick_name");
		String province = json.optString("province");
		String city = json.optString("city");
		String icon = json.optString("icon");
		String gender = json.optString("gender");
		icon.replace("//", "/");
		
		
		Preference.setUserInfo(context,"nick_name", nick_name);
		Preference.setUserInfo(context,"province", province);
		Preference.setUserInfo(context,"city", city);
		Preference.setUserInfo(context,"icon", icon);
		Preference.setUserInfo(context,"gender", gender);

	}

}
