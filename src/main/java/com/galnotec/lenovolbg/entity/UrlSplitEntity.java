/*
 * Holds the parts of a web-view URL as plain strings (an id, the original URL, the request URL,
 * its method and a JSON data string) plus a cache flag that defaults to false, each with a getter
 * and setter that check nothing.
 */
package com.galnotec.lenovolbg.entity;

/**
 * @File:        UrlSplitEntity.java
 * @Package:	 com.galnotec.lenovolbg.entity
 * @Class:      UrlSplitEntity
 *
 *  Description: web view url split object
 */
public class UrlSplitEntity {

	private String urlId;
	private String originUrl;
	private String reqUrl;
	private String reqMethod;
	private String dataJson;
	private boolean doCache;

	public String getUrlId() {
		// Only this getter turns a null into an empty string; the others return null while unset.
		return urlId == null ? "" : urlId;
	}

	public void setUrlId(String urlId) {
		this.urlId = urlId;
	}

	public String getOriginUrl() {
		return originUrl;
	}

	public void setOriginUrl(String originUrl) {
		this.originUrl = originUrl;
	}

	public String getReqUrl() {
		return reqUrl;
	}

	public void setReqUrl(String reqUrl) {
		this.reqUrl = reqUrl;
	}

	public String getReqMethod() {
		return reqMethod;
	}

	public void setReqMethod(String reqMethod) {
		this.reqMethod = reqMethod;
	}

	public String getDataJson() {
		return dataJson;
	}

	public void setDataJson(String dataJson) {
		this.dataJson = dataJson;
	}

	public boolean isDoCache() {
		return doCache;
	}

	public void setDoCache(boolean doCache) {
		this.doCache = doCache;
	}

	@Override
	public String toString() {
		// Prints one field per line but leaves out urlId.
		return "originUrl:" + originUrl + "\n" + "reqUrl:" + reqUrl + "\n" +
				"reqMethod:" + reqMethod + "\n" + "dataJson:" + dataJson + "\n" +
				"doCache:" + doCache;
	}
}
