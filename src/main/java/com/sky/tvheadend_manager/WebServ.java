package com.sky.tvheadend_manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Plain HTTP requests to the tvheadend server.
 */
public class WebServ {

	/**
	 * Sends body (when not null) with the given method and returns the response body, or null
	 * when the request fails. user and password, when given, are sent as basic authentication;
	 * contentType defaults to a form.
	 */
	public static String getResponseUrlConnection(String url, String method, String body, String user, String password, String contentType) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if (user != null && password != null) {
				String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
				conn.setRequestProperty("Authorization", "Basic " + auth);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream resp = new ByteArrayOutputStream();
				in.transferTo(resp);
				return resp.toString(StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
