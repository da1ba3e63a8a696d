/*
 * Asks the graph service about the logged-in user. Each public method builds its parameters and
 * hands them to request, which picks the base URL from ZME_Base's environment, adds the stored
 * session as access_token and runs the call on a background thread. With no session the token is
 * null, and ZME_Connection leaves null values out of the query, so the request goes without a
 * token.
 */
package com.android.zing.api;

import android.content.Context;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Environment;

import java.util.HashMap;

/**
 * The logged-in user's graph: profile, friends and fan pages, asked with the session ZME_Base
 * keeps.
 */
public class ZME_Me {
	static String DEVELOPMENT_GRAPH_URL = "http://sandbox.graph.example";
	static String PRODUCTION_GRAPH_URL = "https://graph.example";
	private ZME_Base mZme;

	public ZME_Me(ZME_Base zme) {
		mZme = zme;
	}

	public void getInfo(Context ctx, String fields, RequestListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fields", fields);
		request(ctx, "/me", params, listener);
	}

	public void getFriends(Context ctx, RequestListener listener) {
		request(ctx, "/me/friends", new HashMap<String, String>(), listener);
	}

	public void isFanOf(Context ctx, String fanpage, RequestListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fanpage", fanpage);
		request(ctx, "/me/isfanof", params, listener);
	}

	private void request(Context ctx, String path, HashMap<String, String> params, RequestListener listener) {
		String base = mZme.getEnvironment() == ZME_Environment.PRODUCTION ? PRODUCTION_GRAPH_URL : DEVELOPMENT_GRAPH_URL;
		params.put("access_token", mZme.getSession(ctx));
		ZME_ASyncGraphAPI.request(base + path, params, listener);
	}
}
