/*
 * generateBody turns a flat map into the multi-value form that excuteHTTPSRequest takes. That
 * method opens one POST per call, attaches the shared session id as a cookie, writes at most one
 * kind of body and reads the whole reply as UTF-8 text. It blocks until the reply ends, so it runs
 * off the main thread, as UpdateManager runs it.
 */
package com.rennotia.jingbo.transport.network;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one request to the server and returns the reply text. A request carries a form body, a
 * JSON string or a multipart entity, and always the session cookie.
 */
public class HttpUtils {

	public static class RequestData {
		public String uri;
		public HashMap<String, ArrayList<String>> body;
		public String jsonStr;
		public MultipartEntity entity;
	}

	public static class ResposneBundle {
		private final String content;

		ResposneBundle(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}
	}

	/** Each value goes as a single-element list under its key. */
	public static HashMap<String, ArrayList<String>> generateBody(Map<String, String> params) {
		// Example: {coordx=120.15} becomes {coordx=[120.15]}, which excuteHTTPSRequest sends as
		// coordx=120.15.
		HashMap<String, ArrayList<String>> body = new HashMap<String, ArrayList<String>>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			ArrayList<String> values = new ArrayList<String>();
			values.add(entry.getValue());
			body.put(entry.getKey(), values);
		}
		return body;
	}

	/** Null when the server cannot be reached. */
	public static ResposneBundle excuteHTTPSRequest(RequestData data) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(data.uri).openConnection();
			// Up to 15 seconds to connect and 30 seconds between reads; a timeout is an
			// IOException and yields null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			if (ServerAddress.sessionId != null) {
				conn.setRequestProperty("Cookie", "JSESSIONID=" + ServerAddress.sessionId);
			}
			byte[] payload = null;
			// Only one body is sent, chosen in this order: form fields win over jsonStr, and
			// jsonStr wins over entity; with none set the POST carries no body.
			if (data.body != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, ArrayList<String>> entry : data.body.entrySet()) {
					for (String value : entry.getValue()) {
						if (form.length() > 0) {
							form.append('&');
						}
						// Keys and values are URL-encoded in UTF-8, and a null value is sent as
						// empty, so a null name gives name=.
						form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
					}
				}
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				payload = form.toString().getBytes("UTF-8");
			} else if (data.jsonStr != null) {
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				payload = data.jsonStr.getBytes("UTF-8");
			} else if (data.entity != null) {
				conn.setRequestProperty("Content-Type", data.entity.getContentType().getValue());
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				data.entity.writeTo(buf);
				payload = buf.toByteArray();
			}
			if (payload != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(payload);
				out.close();
			}
			// Replies with status 400 or above are read from the error stream, so the server's
			// error text comes back as content; null is kept for failures to connect or read.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			// getErrorStream can return null, and then the content is empty text.
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					reply.write(buf, 0, n);
				}
				in.close();
			}
			return new ResposneBundle(reply.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
