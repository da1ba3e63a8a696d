/*
 * Holds an app's account settings and the user's login state. authorize builds the authorize URL
 * for the configured environment and shows it in a ZME_Dialog. It wraps the caller's listener so
 * that a completed login's code is written to the private "zme_sdk" preferences before the caller
 * hears of it. authorizeWithSSO starts an account app when one resolves the login intent, and
 * otherwise falls back to authorize. The activity's result must then be handed to
 * authorizeCallback, which uses the saved listener once. The session and the install referrer
 * share those preferences, and logout removes only the session.
 */
package com.android.zing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import com.android.zing.dialog.ZME_Dialog;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.lang.LanguageEnum;
import com.android.zing.utils.ImageLoader;

/**
 * The account SDK's core: login through the web dialog or the account app, the session it keeps,
 * the dialogs' language and the install referrer.
 */
public class ZME_Base {
	private static final String TAG = "ZME_Base";
	/**
	 * The sandbox page is used for every environment other than PRODUCTION, a null one included.
	 */
	static String DEVELOPMENT_AUTHORIZE_URL = "http://sandbox.oauth.example/authorize";
	static String PRODUCTION_AUTHORIZE_URL = "https://oauth.example/authorize";
	/**
	 * Sent to the login page as redirect_uri.
	 */
	static final String REDIRECT_URI = "zmConnect://success";
	/** The login intent that the account app answers. */
	public static final String SSO_ACTION = "com.android.zing.action.SSO_LOGIN";
	/**
	 * Request code of the account-app login; authorizeCallback ignores results that carry any
	 * other code.
	 */
	public static final int SSO_REQUEST_CODE = 32665;
	/**
	 * The session and the referrer share this private preferences file; the test reads it by this
	 * name.
	 */
	private static final String PREFS_NAME = "zme_sdk";
	private static final String PREF_SESSION = "session";
	private static final String PREF_REFERRER = "referrer";

	/**
	 * Read-only settings: the environment picks the authorize URL, and the fullscreen flag picks
	 * the dialog constructor.
	 */
	private ZME_Config mConfig;
	/**
	 * Read when a dialog is created, so setLanguage affects only dialogs opened afterwards.
	 */
	private LanguageEnum mLang = LanguageEnum.VI;
	/**
	 * The account-app login in flight. authorizeWithSSO sets it and the first matching
	 * authorizeCallback clears it; a new authorizeWithSSO replaces a pending one.
	 */
	private ZME_DialogListener mSsoListener = null;

	public ZME_Base(ZME_Config config) {
		mConfig = config;
	}

	public LanguageEnum getCurrentLang() {
		return mLang;
	}

	public void setLanguage(LanguageEnum lang) {
		mLang = lang;
	}

	public boolean isFullscreen() {
		return mConfig.mIsFullScreen;
	}

	public String getAppname() {
		return mConfig.mAppName;
	}

	public ZME_Environment getEnvironment() {
		return mConfig.mEnv;
	}

	/**
	 * The code of the last login, or null when no one is logged in.
	 */
	public String getSession(Context ctx) {
		// Nothing is cached in memory, so each call sees the latest keepSession or logout.
		return getPrefs(ctx).getString(PREF_SESSION, null);
	}

	/**
	 * Valid means only that a code is stored; the server is not asked whether it still accepts it.
	 */
	public boolean isSessionValid(Context ctx) {
		return getSession(ctx) != null;
	}

	public void logout(Context ctx) {
		// apply updates the in-memory preferences at once, so isSessionValid is false immediately
		// after.
		getPrefs(ctx).edit().remove(PREF_SESSION).apply();
		CookieManager.getInstance().removeAllCookies(null);
	}

	/**
	 * Shows the login page; a completed login is kept as the session before the listener hears it.
	 */
	public void authorize(final Activity activity, String state, final ZME_DialogListener listener) {
		String base = mConfig.mEnv == ZME_Environment.PRODUCTION ? PRODUCTION_AUTHORIZE_URL : DEVELOPMENT_AUTHORIZE_URL;
		String url = Uri.parse(base).buildUpon()
				.appendQueryParameter("app_id", mConfig.mAppId)
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.appendQueryParameter("state", state)
				.build().toString();
		// Only onComplete adds a step; the other three callbacks pass straight through.
		ZME_DialogListener sessionKeeper = new ZME_DialogListener() {
			public void onComplete(Bundle values) {
				// Stored before the caller is told, so the listener already sees a valid session.
				// A result without "code" stores null, which the preferences treat as removal.
				keepSession(activity, values.getString("code"));
				listener.onComplete(values);
			}

			public void onZmeError(ZME_Error e) {
				listener.onZmeError(e);
			}

			public void onError(ZME_DialogError e) {
				listener.onError(e);
			}

			public void onCancel() {
				listener.onCancel();
			}
		};
		// The fullscreen setting uses the four-argument dialog; otherwise the extra true argument
		// is passed.
		if (isFullscreen()) {
			new ZME_Dialog(activity, url, sessionKeeper, mLang).show();
		} else {
			new ZME_Dialog(activity, url, sessionKeeper, true, mLang).show();
		}
	}

	/**
	 * Logs in through the account app when one answers the login intent, else through the dialog.
	 */
	public void authorizeWithSSO(Activity activity, String state, ZME_DialogListener listener) {
		Intent intent = new Intent(SSO_ACTION);
		intent.putExtra("app_id", mConfig.mAppId);
		intent.putExtra("state", state);
		// null means no installed activity answers SSO_ACTION.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			Log.d(TAG, "no account app, login in the dialog");
			// The dialog path keeps the session itself, so the caller gets the same callbacks
			// either way.
			authorize(activity, state, listener);
			return;
		}
		// Kept for authorizeCallback, so this object must live until the activity result arrives.
		mSsoListener = listener;
		activity.startActivityForResult(intent, SSO_REQUEST_CODE);
	}

	public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
		// Foreign request codes and results with no pending login are ignored, so every
		// onActivityResult can be forwarded here.
		if (requestCode != SSO_REQUEST_CODE || mSsoListener == null) return;
		ZME_DialogListener listener = mSsoListener;
		// Cleared before calling out, so a result delivered twice reaches the listener once.
		mSsoListener = null;
		String code = data == null ? null : data.getStringExtra("code");
		String error = data == null ? null : data.getStringExtra("error");
		// Success needs both RESULT_OK and a code. e.g. RESULT_CANCELED with error "denied" goes
		// to onZmeError, and a null data goes to onCancel.
		if (resultCode == Activity.RESULT_OK && code != null) {
			keepSession(activity, code);
			listener.onComplete(data.getExtras());
		} else if (error != null) {
			listener.onZmeError(new ZME_Error(error));
		} else {
			listener.onCancel();
		}
	}

	/**
	 * A broadcast without the extra stores null, which removes an earlier referrer.
	 */
	public void ir_onreceive(Context ctx, Intent intent) {
		getPrefs(ctx).edit().putString(PREF_REFERRER, intent.getStringExtra("referrer")).apply();
	}

	/**
	 * Releases what the SDK keeps for the process: the image cache.
	 */
	public static void finalize(Context ctx) {
		// Leaves the session alone; only files in the image cache folder are deleted.
		ImageLoader.clearCache(ctx);
	}

	private void keepSession(Context ctx, String code) {
		getPrefs(ctx).edit().putString(PREF_SESSION, code).apply();
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
