package com.galnotec.lenovolbg.http;

import org.apache.http.StatusLine;

/**
 * @File:        IPutCallback.java
 * @Package:	 com.galnotec.lenovolbg.http
 * @Class:      IPutCallback
 *
 *  Description: put request callback
 */
public interface IPutCallback {

	/**
	 * Receives the response body as a string and the status line, for any status code; both are
	 * null when the request failed without a response.
	 */
	void callback(String url, String json, StatusLine status);
}
