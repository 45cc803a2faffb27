package com.galnotec.lenovolbg.util;

import com.galnotec.lenovolbg.entity.UrlSplitEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Splits the resource URLs through which the page asks the app for data.
 * <p>
 * The page adds three parameters of the app's own to the query of such a URL:
 * <ul>
 * <li>{@code lbgid}: the request's id (urlId);</li>
 * <li>{@code lbgmethod}: get, post, put or delete (reqMethod; get when absent);</li>
 * <li>{@code lbgdata}: the URL-encoded JSON body (dataJson; "{}" when absent).</li>
 * </ul>
 * originUrl is the URL without those three parameters, the key under which the page expects the
 * answer; reqUrl is the host followed by originUrl from "/api" on, for example
 * {@code file:///android_asset/LBG-MOBILE-1.0/e-learning/api/v1/course/?page=2&lbgid=7} asks
 * {@code <host>/api/v1/course/?page=2} with GET. Upload URLs look like
 * {@code .../GIKOO-LBG-LOCAL_UPLOAD/1?lbgid=5}: the second character after the marker is the type
 * (1 photo, 2 video).
 */
public class UrlSplitTools {

	public static UrlSplitEntity urlSplit(String host, String url) {
		UrlSplitEntity entity = new UrlSplitEntity();
		String method = "get";
		String data = "{}";
		int queryStart = url.indexOf('?');
		StringBuilder origin = new StringBuilder(queryStart < 0 ? url : url.substring(0, queryStart));
		if (queryStart >= 0) {
			String separator = "?";
			for (String pair : url.substring(queryStart + 1).split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				if (name.equals("lbgid")) {
					entity.setUrlId(value);
				} else if (name.equals("lbgmethod")) {
					method = value;
				} else if (name.equals("lbgdata")) {
					data = value;
				} else if (pair.length() > 0) {
					origin.append(separator).append(pair);
					separator = "&";
				}
			}
		}
		String originUrl = origin.toString();
		int apiStart = originUrl.indexOf("/api");
		entity.setOriginUrl(originUrl);
		entity.setReqUrl(apiStart < 0 ? originUrl : host + originUrl.substring(apiStart));
		entity.setReqMethod(method);
		entity.setDataJson(data);
		return entity;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
