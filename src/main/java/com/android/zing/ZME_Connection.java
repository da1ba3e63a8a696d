package com.android.zing;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import vn.com.quadeno.app51.lib.app.HttpUtils;

/**
 * Blocking requests to the SDK's services, whose answers are JSON objects.
 */
public class ZME_Connection {

	/**
	 * GETs url with the non-null params as its query. An answer that carries "error" throws
	 * ZME_Error; an HTTP error status without one throws HttpException.
	 */
	public static JSONObject request(String url, HashMap<String, String> params)
			throws IOException, JSONException, ZME_Error, HttpException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() != null) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		if (!pairs.isEmpty()) {
			url = url + "?" + URLEncodedUtils.format(pairs, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		int status = conn.getResponseCode();
		String body;
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			body = in == null ? "" : HttpUtils.readStream(in);
		}
		// an error status may come without a JSON answer
		JSONObject json = new JSONObject(status >= 400 && !body.startsWith("{") ? "{}" : body);
		if (json.has("error")) {
			throw new ZME_Error(json.getString("error"));
		}
		if (status >= 400) {
			throw new HttpException("HTTP " + status + " from " + url);
		}
		return json;
	}
}
