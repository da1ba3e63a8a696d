/*
 * Starts a direct-billing payment in two steps: a worker thread registers the transaction with the
 * payment-registration service, and then a Handler posts back to the calling thread to build the
 * billing URL and open a DB_Dialog. The environment given to the constructor chooses the base URLs
 * and is also copied into TrackingUtils. requestBill writes the request fields into TrackingUtils'
 * shared static data before any network call. buildBillingRequestUrl adds the fixed client fields
 * to a Bundle, and encodeUrl turns it into the query string. genDataForTestOnly fetches sample
 * appid, transid and appdata from a gen-data endpoint.
 */
package com.android.zing.directbill;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Connection;
import com.android.zing.ZME_Error;
import com.android.zing.dialog.DB_Dialog;
import com.android.zing.lang.MultiLanguage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import vn.com.quadeno.app51.lib.app.App365;
import vn.com.quadeno.app51.lib.app.HttpUtils;
import vn.com.quadeno.app51.lib.app.TrackingUtils;

public class DB_DirectBilling {
	// Strings used in the billing flow
	private static final String BILLING_REQUEST = "/chonkenhthanhtoan";
	private static final String GENDATA_REQUEST = "/test/gendata";
	private static final String DB_CLIENT_VERSION = "android-1.0";
	/**
	 * These URL fields are static and not final, so other code in the package can change them. The
	 * constructor copies them, so a change made after construction does not reach an existing
	 * instance.
	 */
	static String DEVELOPMENT_DB_BASE_URL = "http://sandbox.paygate.example";
	static String DEVELOPMENT_DB_GENDATA_URL = "http://sandbox.paygate.example";
	static String PRODUCTION_DB_BASE_URL = "https://paygate.example";
	static String PRODUCTION_DB_GENDATA_URL = "https://paygate.example";
	/**
	 * Sent as url_redirect in every billing URL.
	 */
	static String DB_SCHEMA = "udbg://";

	private static final String TAG = "ZME_ASyncGraphAPI";
	/**
	 * These development defaults stay in place when the environment is neither DEVELOPMENT nor
	 * PRODUCTION.
	 */
	private String mDBBaseUrl = DEVELOPMENT_DB_BASE_URL;
	private String mDBGenDataURL = DEVELOPMENT_DB_GENDATA_URL;
	private DB_Environment mEnv;

	ZME_Base zme;

	public DB_DirectBilling(ZME_Base zme, DB_Environment env) {
		this.mEnv = env;
		this.zme = zme;
		// TrackingUtils.mEnv is static, so the instance constructed last sets the environment for
		// all tracking.
		TrackingUtils.mEnv = env;
		if (this.mEnv == DB_Environment.DEVELOPMENT) {
			this.mDBBaseUrl = DEVELOPMENT_DB_BASE_URL;
			this.mDBGenDataURL = DEVELOPMENT_DB_GENDATA_URL;
		} else if (env == DB_Environment.PRODUCTION) {
			this.mDBBaseUrl = PRODUCTION_DB_BASE_URL;
			this.mDBGenDataURL = PRODUCTION_DB_GENDATA_URL;
		}
	}

	/**
	 * Makes a blocking network call on the caller's thread, so it must not run on the UI thread.
	 * On any failure it returns the object with empty fields, and serverId and gameCode are always
	 * left empty.
	 */
	public DB_RequestData genDataForTestOnly() {
		DB_RequestData result = new DB_RequestData();

		String url = this.mDBGenDataURL + GENDATA_REQUEST;

		HashMap<String, String> _params = new HashMap<String, String>();

		try {
			JSONObject json = ZME_Connection.request(url, _params);
			Log.d(TAG, json.toString());
			if (json != null) {
				result.appId = json.optString("appid");
				result.transID = json.optString("transid");
				result.appData = json.optString("appdata");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception in genDataForTestOnly", ex);
		} catch (ZME_Error e) {
			e.printStackTrace();
			Log.e(TAG, "Exception in genDataForTestOnly", e);
		}
		return result;
	}

	/**
	 * request token to do bill
	 * 
	 * @param channel
	 *            payment channel
	 * @param ctx
	 *            current activity will be parent of direct bill dialog
	 * @param appId
	 *            game ID
	 * @param transId
	 *            transaction ID
	 * @param serverId
	 *            server ID
	 * @param gameCode
	 *            game code for tracking
	 * @param appData
	 *            game data
	 */
	public void requestBill(String mzt, DB_DirectBillChannel channel,
			Context ctx, String appId, String transId, String serverId,
			String gameCode, String appData, DB_BillingListener listener) {

		// TrackingUtils.mRequestData is shared static state, so each call overwrites what the
		// previous payment stored.
		TrackingUtils.mRequestData.appData = appData;
		TrackingUtils.mRequestData.appId = appId;
		TrackingUtils.mRequestData.gameCode = gameCode;
		TrackingUtils.mRequestData.serverId = serverId;
		TrackingUtils.mRequestData.transID = transId;

		try {
			_requestBill(mzt, channel, ctx, appId, transId, serverId, gameCode,
					appData, listener);
		} catch (Exception ex) {
			// Only exceptions thrown while setting up on the calling thread land here, and the
			// listener is not told. Failures on the worker thread are not caught here.
			Log.e(TAG, "Exception in requestBill", ex);
		}
	}

	private void _requestBill(String mzt, final DB_DirectBillChannel channel,
			final Context ctx, String appId, String transId, String serverId,
			String gameCode, String appData, final DB_BillingListener listener) {

		// The Handler binds to the Looper of the calling thread, so requestBill must be called on
		// a thread that has one, normally the UI thread; the ProgressDialog needs that thread as
		// well.
		final Handler handler = new Handler();

		// ProgressDialog
		final ProgressDialog spinner = new ProgressDialog(ctx);
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage(MultiLanguage.getInstance().lang_loading(zme.getCurrentLang()));
		spinner.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// payment register and continue doing next thing
				final String url365 = App365
						.getPaymentRegistrationUrl(DB_DirectBilling.this.mEnv);
				// The values are added without URL encoding. Because the string starts with "&",
				// the registration URL must already carry a query part.
				final String url365Params = "&appData=" + appData + "&transId=" + transId + "&serverId=" + serverId + "&gameCode=" + gameCode + "&source=" + TrackingUtils.getSourceReferral(ctx) + "&subSource=" + TrackingUtils.getSubSourceReferral(ctx);
				final String result = HttpUtils.requestHttpGET(url365
						+ url365Params);
				Log.d(TAG, "Result send: " + result);

				try {
					final JSONObject jsonObject = new JSONObject(result);
					// Only returnCode 1 counts as success; a missing code reads as 0 through
					// optInt. On failure a toast appears and the run ends, so no billing dialog
					// opens and the listener is not called.
					if (jsonObject.optInt("returnCode") != 1) {
						Log.d(TAG,
								"365: failed registering payment info. Code: "
										+ jsonObject.optString("returnCode")
										+ ", Msg: "
										+ jsonObject.optString("message"));

						handler.post(new Runnable() {
							@Override
							public void run() {

								Toast.makeText(
										ctx,
										"365: Error registering payment info. Code: "
												+ jsonObject
														.optString("returnCode")
												+ ", Msg: "
												+ jsonObject
														.optString("message"),
										Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// hide spinner
						spinner.dismiss();

						Bundle params = new Bundle();
						params.putString("pmcid", channel.getType());
						params.putString("appid", appId);
						params.putString("transid", transId);
						params.putString("appdata", appData);
						params.putString("url_redirect", DB_SCHEMA);
						params.putString("mzt", "");

						// tracking: each payment starts its own record fields
						TrackingUtils.mPaymentParams = new Bundle();
						TrackingUtils.mPaymentParams.putString("pmcid",
								channel.getType());
						TrackingUtils.mPaymentParams.putString("appid", appId);
						TrackingUtils.mPaymentParams.putString("tranxid",
								transId);
						TrackingUtils.mPaymentParams.putString("appdata",
								appData);

						String url = buildBillingRequestUrl(params,
								BILLING_REQUEST);
						Log.d(TAG, "request URL for ZME_Base: " + url);
						/*
						 * the INTERNET permission is required
						 */
						if (ctx.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
							showAlert(ctx,"Error",
									MultiLanguage.getInstance().lang_requireInternet(zme.getCurrentLang()));
						} else {
							// Stays true when zme is null.
							boolean isFullscreen = true;
							if (zme != null)
								isFullscreen = zme.isFullscreen();
							
							TrackingUtils.logInitPayment(ctx, url, isFullscreen, String.valueOf(zme.getCurrentLang()));

							// A non-fullscreen run passes an extra true argument to the other
							// DB_Dialog constructor.
							if (isFullscreen) {
								new DB_Dialog(ctx,
										url, listener, zme.getCurrentLang()).show();
							} else {
								new DB_Dialog(ctx, url, listener, true, zme.getCurrentLang())
										.show();
							}

						}

					}

				}); // UI thread
			}
		}).start(); // New thread

	}

	/**
	 * Adds display, platform and ver to the caller's Bundle itself. Only the billing action also
	 * gets type and appname. On any exception it returns "", and that empty string is what gets
	 * passed to the dialog.
	 */
	private String buildBillingRequestUrl(Bundle parameters, String action) {
		String url = "";
		try {
			String endpoint = mDBBaseUrl + action;
			parameters.putString("display", "native");
			parameters.putString("platform", "android");
			parameters.putString("ver", DB_CLIENT_VERSION);

			if (action.equals(BILLING_REQUEST)) {
				parameters.putString("type", "user_agent");
				parameters.putString("appname", zme.getAppname());
			}

			url = endpoint + "?" + this.encodeUrl(parameters);

		} catch (Exception ex) {
			Log.e(TAG, "buildBillingRequestUrl: " + ex.getMessage());
		}
		return url;
	}

	private void showAlert(Context context, String title, String text) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(text);
		AlertDialog alert = alertBuilder.create();
		alert.show();

	}

	/**
	 * Encodes each key and value as UTF-8 and joins the pairs with "&". For example, appdata "a
	 * b&c" becomes "appdata=a+b%26c". A null Bundle gives "".
	 */
	private String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			// This flag puts "&" between pairs only, never in front of the first one.
			if (first)
				first = false;
			else
				sb.append("&");
			try {
				sb.append(URLEncoder.encode(key, "utf-8") + "="
						+ URLEncoder.encode(parameters.getString(key), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return sb.toString();
	}


}
