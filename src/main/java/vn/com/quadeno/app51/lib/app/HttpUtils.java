/*
 * Sends GET or form POST requests and returns the response body as UTF-8 text; ZME_Connection and
 * ImageLoader also use readStream and copy. Any IOException is logged and returned as "". This
 * includes an error status, since getInputStream throws then, so callers cannot tell an empty body
 * from a failure.
 */
package vn.com.quadeno.app51.lib.app;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Blocking HTTP requests that answer the response body, or "" when the request fails.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";

	public static String requestHttpGET(String url) {
		try {
			return readBody((HttpURLConnection) new URL(url).openConnection());
		} catch (IOException e) {
			Log.e(TAG, "GET " + url + " failed", e);
			return "";
		}
	}

	public static String requestHttpPOST(String url, List<NameValuePair> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				// The params are URL-encoded as a=1&b=2 in UTF-8, matching the Content-Type set
				// above.
				out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
			}
			return readBody(conn);
		} catch (IOException e) {
			Log.e(TAG, "POST " + url + " failed", e);
			return "";
		}
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			return readStream(in);
		}
	}

	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Decodes only after all bytes are copied, so a multi-byte character split across two
		// buffers stays whole.
		return out.toString("UTF-8");
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at end of stream. It reads at most 4096 bytes at a time, so a 10000-byte
		// body takes at least three reads.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
