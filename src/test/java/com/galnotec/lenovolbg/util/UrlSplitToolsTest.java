package com.galnotec.lenovolbg.util;

import static org.junit.Assert.assertEquals;

import com.galnotec.lenovolbg.entity.UrlSplitEntity;

import org.junit.Test;

public class UrlSplitToolsTest {

	@Test
	public void ownParametersAreTakenOutAndDefaulted() {
		UrlSplitEntity entity = UrlSplitTools.urlSplit("http://host",
				"file:///page/e-learning/api/v1/course/?page=2&lbgid=7&size=5");
		assertEquals("7", entity.getUrlId());
		assertEquals("get", entity.getReqMethod());
		assertEquals("{}", entity.getDataJson());
		assertEquals("file:///page/e-learning/api/v1/course/?page=2&size=5", entity.getOriginUrl());
		assertEquals("http://host/api/v1/course/?page=2&size=5", entity.getReqUrl());
	}

	@Test
	public void uploadUrlWithoutApiKeepsItsOrigin() {
		UrlSplitEntity entity = UrlSplitTools.urlSplit("http://host", "file:///page/GIKOO-LBG-LOCAL_UPLOAD/1?lbgid=5");
		assertEquals("5", entity.getUrlId());
		assertEquals("file:///page/GIKOO-LBG-LOCAL_UPLOAD/1", entity.getOriginUrl());
	}
}
