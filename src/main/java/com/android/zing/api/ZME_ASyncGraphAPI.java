/*
 * Runs each ZME_Connection request on its own new thread and routes the JSON answer, or each kind
 * of failure, to its own listener method. FileNotFoundException and MalformedURLException are
 * IOException subclasses, so their catches must stay ahead of the IOException one. Listener
 * methods run on the worker thread, not the UI thread. A runtime exception other than
 * NullPointerException ends the thread with no callback.
 */
package com.android.zing.api;

import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;

/**
 * Runs graph requests off the UI thread and hands each answer or failure to its listener method.
 */
public class ZME_ASyncGraphAPI {

	/**
	 * Nested alias of the package's RequestListener, so callers can name it through this class.
	 */
	public interface RequestListener extends com.android.zing.api.RequestListener {
	}

	public static void request(final String url, final HashMap<String, String> params,
			final com.android.zing.api.RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(ZME_Connection.request(url, params));
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				} catch (JSONException e) {
					listener.onJsonException(e);
				} catch (ZME_Error e) {
					listener.onZmeError(e);
				} catch (HttpException e) {
					listener.onHttpException(e);
				} catch (NullPointerException e) {
					listener.onNullPointerException(e);
				}
			}
		}).start();
	}
}
