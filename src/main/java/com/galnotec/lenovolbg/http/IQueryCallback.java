package com.galnotec.lenovolbg.http;

import com.androidquery.callback.AjaxStatus;

/**
 * @File:        IQueryCallback.java
 * @Package:	 com.galnotec.lenovolbg.http
 * @Class:      IQueryCallback
 *
 *  Description: query callback
 */
public interface IQueryCallback {

	/**
	 * object is a JSONObject or a Gson-built instance of the type passed to HttpUtils.
	 */
	void callback(String url, Object object, AjaxStatus status);
}
