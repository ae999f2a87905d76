/*
 * Sends a URL-encoded form POST on a new thread for each call and parses the reply as a JSON
 * object. It tags the reply with the caller's apiId under APIID and sends the JSON text to the
 * given Handler as DID_SUCCEED. Any failure, including a null parameter list, an unreachable host
 * or a reply that is not JSON, is sent instead as DID_ERROR with the exception as obj. HttpHandler
 * receives both cases on the main thread.
 */
package com.pelronor.hybird.module.ybzhy.http;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 在后台线程以表单 POST 请求接口；应答的 JSON 加上 "APIID" 后交给 handler，失败时交给 handler 错误。
 */
public class HttpConnectionUtils {
	/**
	 * These are Message.what values; HttpHandler treats every value other than DID_SUCCEED as an
	 * error.
	 */
	public static final int DID_SUCCEED = 0;
	public static final int DID_ERROR = 1;

	private final Handler handler;

	public HttpConnectionUtils(Handler handler) {
		this.handler = handler;
	}

	public void post(final String url, final List<NameValuePair> params, final int apiId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A reply that is not a JSON object, such as an HTML error page, throws
					// JSONException here and is reported as DID_ERROR.
					JSONObject reply = new JSONObject(request(url, params));
					// Requests run on separate threads and can finish in any order, so the apiId
					// lets a single handler tell the replies apart.
					reply.put("APIID", apiId);
					handler.sendMessage(Message.obtain(handler, DID_SUCCEED, reply.toString()));
				} catch (Exception e) {
					handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
				}
			}
		}).start();
	}

	private static String request(String url, List<NameValuePair> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (NameValuePair pair : params) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Pairs keep their list order, the same order SHA1Util signs them in. For example,
			// name "a b" with value "x&y" is sent as a+b=x%26y, and a null value is sent as an
			// empty name= field.
			body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Allows 15 s to connect and 30 s for each read; a timeout throws and becomes
			// DID_ERROR.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here for HTTP error statuses of 400 and above, so those
			// replies also end as DID_ERROR.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream and never returns 0 for a non-empty buffer,
			// so the loop stops exactly at the end.
			for (int n; (n = in.read(buf)) > 0;) {
				text.write(buf, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		} finally {
			// Runs even when the write or the read throws.
			conn.disconnect();
		}
	}
}
