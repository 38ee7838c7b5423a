package com.qh.zhaiguanjia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	@Test
	public void statusOtherThan200GivesNoArray() throws Exception {
		Backend.start();
		assertNull(HttpUtil.getJSONArray("http://test.server.example/icc/no/such/service",
				new ArrayList<NameValuePair>(), "butler_list"));
	}

	@Test
	public void uncompressGivesBackTheGzippedText() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write("{\"city\":\"北京市\",\n\"n\":1}".getBytes("UTF-8"));
		gz.close();
		assertEquals("{\"city\":\"北京市\",\"n\":1}",
				HttpUtil.uncompress(new ByteArrayInputStream(bytes.toByteArray())));
	}
}
