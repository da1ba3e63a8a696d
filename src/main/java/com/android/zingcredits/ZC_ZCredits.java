/*
 * Opens the credits service's deposit, bill and history pages in a DB_Dialog, and fetches test
 * data from the service. The base URL is fixed by the environment given at construction. pageUri
 * adds the app id and the redirect scheme, and requestBill adds data and state. showPage builds
 * the URL and picks the dialog form from ZME_Base's fullscreen flag, in its current language. All
 * three listener types extend DB_BillingListener, and DB_Dialog reports the page's results to
 * them.
 */
package com.android.zingcredits;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;
import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zing.dialog.DB_Dialog;
import com.android.zing.directbill.DB_BillingListener;

import java.util.HashMap;

/**
 * The credits client: deposit, bill and history pages in the payment dialog, and test data.
 */
public class ZC_ZCredits {
	private static final String TAG = "ZC_ZCredits";
	private static final String DEPOSIT_REQUEST = "/deposit";
	private static final String BILL_REQUEST = "/bill";
	private static final String HISTORY_REQUEST = "/history";
	private static final String GENDATA_REQUEST = "/test/gendata";
	static String DEVELOPMENT_ZC_BASE_URL = "http://sandbox.zcredits.example";
	static String PRODUCTION_ZC_BASE_URL = "https://zcredits.example";
	/**
	 * Sent to every page as url_redirect.
	 */
	static String ZC_SCHEMA = "udbg://";

	private ZME_Base mZme;
	private String mBaseUrl;

	public ZC_ZCredits(ZME_Base zme, ZC_Environment env) {
		mZme = zme;
		// Fixed here, so using another environment takes a new instance.
		mBaseUrl = env == ZC_Environment.PRODUCTION ? PRODUCTION_ZC_BASE_URL : DEVELOPMENT_ZC_BASE_URL;
	}

	public void requestDeposit(Activity activity, String appId, ZME_ZC_DepositListener listener) {
		showPage(activity, pageUri(DEPOSIT_REQUEST, appId), listener);
	}

	public void requestBill(Activity activity, String appId, String data, String state, ZME_ZC_BillingListener listener) {
		showPage(activity, pageUri(BILL_REQUEST, appId)
				.appendQueryParameter("data", data)
				.appendQueryParameter("state", state), listener);
	}

	public void showHistory(Activity activity, String appId, ZME_ZC_HistoryListener listener) {
		showPage(activity, pageUri(HISTORY_REQUEST, appId), listener);
	}

	/**
	 * The credits service's test data, or "" when it answers an error.
	 */
	public String genDataForTestOnly() throws Exception {
		try {
			// Blocks on the network, so call it off the UI thread. e.g. the answer {"data":"x"}
			// gives "x", and an answer without data gives "".
			return ZME_Connection.request(mBaseUrl + GENDATA_REQUEST, new HashMap<String, String>()).optString("data");
		} catch (ZME_Error e) {
			Log.e(TAG, "Exception in genDataForTestOnly", e);
			return "";
		}
	}

	private Uri.Builder pageUri(String action, String appId) {
		return Uri.parse(mBaseUrl + action).buildUpon()
				.appendQueryParameter("appid", appId)
				.appendQueryParameter("url_redirect", ZC_SCHEMA);
	}

	private void showPage(Activity activity, Uri.Builder uri, DB_BillingListener listener) {
		String url = uri.build().toString();
		Log.d(TAG, "open " + url);
		if (mZme.isFullscreen()) {
			new DB_Dialog(activity, url, listener, mZme.getCurrentLang()).show();
		} else {
			new DB_Dialog(activity, url, listener, true, mZme.getCurrentLang()).show();
		}
	}
}
