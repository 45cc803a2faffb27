/*
 * Converts between streams, strings and byte arrays. The stream readers pull the whole input into
 * memory in 4096-byte chunks until read returns -1, then build the result. They never close the
 * stream, which stays with the caller. Read failures are printed and give a null result instead of
 * an exception.
 */
package com.galnotec.lenovolbg.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ConvertTools {
	static final int BUFFER_SIZE = 4096;

	/**
	 * 输入流转字符串
	 */
	public static String inputStream2String(InputStream is) {
		String rslt = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				int count = is.read(buffer, 0, BUFFER_SIZE);
				if (count == -1)
					break;
				baos.write(buffer, 0, count);
			}
			buffer = null;

			byte[] byteArray = baos.toByteArray();
			rslt = new String(byteArray, "UTF-8");
			byteArray = null;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * 输入流转字符串,制定编码格式
	 */
	public static String inputStream2String(InputStream is, String encoding) {
		String rslt = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				int count = is.read(buffer, 0, BUFFER_SIZE);
				if (count == -1)
					break;
				baos.write(buffer, 0, count);
			}
			buffer = null;

			byte[] byteArray = baos.toByteArray();
			rslt = new String(byteArray, encoding);
			byteArray = null;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * 字符串转输入流
	 */
	public static InputStream string2InputStream(String str) {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bais;
	}

	/**
	 * 字符串转输入流
	 */
	public static InputStream string2InputStream(String str, String encoding) {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(str.getBytes(encoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bais;
	}

	/**
	 * 输入流转字节数组
	 */
	public static byte[] inputStream2Byte(InputStream is) {
		byte[] rslt = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				int count = is.read(buffer, 0, BUFFER_SIZE);
				if (count == -1)
					break;
				baos.write(buffer, 0, count);
			}
			buffer = null;

			rslt = baos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * 字节数组转输入流
	 */
	public static InputStream byte2InputStream(byte[] bt) {
		return new ByteArrayInputStream(bt);
	}

	/**
	 * 字节数组转字符串
	 */
	public static String byte2String(byte[] bt) {
		InputStream is = byte2InputStream(bt);
		String str = inputStream2String(is);// UTF-8
		return str;
	}

}
