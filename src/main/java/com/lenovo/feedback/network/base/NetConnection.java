/*
 * Fetches a URL's whole body into memory as a byte array, through one shared instance from
 * Instance().
 */
package com.lenovo.feedback.network.base;

import com.lenovo.feedback.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP GET of a file (feedback attachment images). */
public class NetConnection {
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 20000;
	private static NetConnection sInstance;

	public static synchronized NetConnection Instance() {
		if (sInstance == null) {
			sInstance = new NetConnection();
		}
		return sInstance;
	}

	/** The body of a 200 answer, or null on any failure. */
	public byte[] download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any other status, such as 404, gives null and the body is never read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileUtils.copy(in, bos);
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every return path; close ignores a null stream.
			FileUtils.close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
