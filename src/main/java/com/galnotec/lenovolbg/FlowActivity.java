/*
 * Routes the launch: restores the saved service domain, then opens the login screen on first use,
 * or starts LoginService and opens ManagerActivity otherwise, finishing itself in either case.
 */
package com.galnotec.lenovolbg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotec.lenovolbg.cache.PrefManager;
import com.galnotec.lenovolbg.service.LoginService;
import com.galnotec.lenovolbg.util.Preference;
import com.umeng.analytics.MobclickAgent;

public class FlowActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Umeng
		MobclickAgent.onError(this);
		
		// Runs before either next screen can read the URLs; an empty saved domain falls back to
		// setDomain's default.
		ApplicationGikoo.setDomain(Preference.getUserInfo(this, "user_domain"));
		
		// Defaults to true, so with no saved flag the user goes to login.
		boolean firstLogin = new PrefManager(this, PrefManager.GIKOO_FLOW_PREFERENCE).getPreference(PrefManager.LOGIN_IS_FIRST_KEY, true);
		if (firstLogin) {
		  startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
		  startService(new Intent(this, LoginService.class));
			startActivity(new Intent(this, ManagerActivity.class));
			finish();
		}
	}
	
	// Umeng
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
