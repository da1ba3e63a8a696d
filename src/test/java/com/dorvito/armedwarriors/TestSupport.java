package com.dorvito.armedwarriors;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_Base;
import com.android.zing.api.ZME_Me;
import com.android.zing.directbill.DB_DirectBilling;
import com.android.zingcredits.ZC_ZCredits;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.dorvito.armedwarriors.anhhungchien.ZingMeSDK;

import stubs.StubServer;
import vn.com.quadeno.app51.lib.app.App365;

/**
 * Sets a run up as the device and the game would: the stub server stands in for every outside
 * server, the permissions are granted as at install, and the game's resource data is written.
 */
public class TestSupport {
	public static String base;

	public static BaseActivity startApp() throws Exception {
		base = StubServer.start();
		pointAt(App365.class, "");
		pointAt(DB_DirectBilling.class, "/paygate");
		pointAt(ZME_Base.class, "/oauth");
		pointAt(ZME_Me.class, "/graph");
		pointAt(ZC_ZCredits.class, "/zcredits");
		URL url = new URL(base);
		System.setProperty("http.proxyHost", url.getHost());
		System.setProperty("http.proxyPort", String.valueOf(url.getPort()));

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_WIFI_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File res = new File(Environment.getExternalStorageDirectory(), "eglsgame/herogamegac");
		res.mkdirs();
		write(new File(res, "game.prop"), "passporturl=" + url.getAuthority() + "\ngame=armedwarriors\ncodeUSVer=1.0\nchanId=google\n");
		write(new File(res, "user.prop"), "MacAddr=02:00:00:00:00:01\n");
		return Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	/** Points each server URL field of cls at the stub server, under prefix. */
	static void pointAt(Class<?> cls, String prefix) throws IllegalAccessException {
		for (Field f : cls.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == String.class) {
				f.setAccessible(true);
				String v = (String) f.get(null);
				if (v.startsWith("http") && !v.startsWith(base)) {
					f.set(null, v.replaceFirst("^https?://[^/]+", base + prefix));
				}
			}
		}
	}

	static void write(File file, String text) throws IOException {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	/** Runs the main looper until done answers true, as the UI thread would while others work. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The first view of type in the tree under root, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The web view of the latest dialog shown. */
	public static WebView dialogWebView() {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
	}

	/** Plays the page of the latest dialog: it asks to load url, as a redirect would. */
	public static boolean pageLoads(String url) {
		WebView view = dialogWebView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		return client.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Logs user in through the stub's login page: the redirect the page makes is fetched as the
	 * web view would follow it, its scheme lower-cased as the web view does, and handed to the
	 * dialog.
	 */
	public static Recorders.Login login(BaseActivity activity, String user) throws Exception {
		Recorders.Login listener = new Recorders.Login();
		ZingMeSDK.getInstance().authorize(activity, "state-" + user, listener);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(dialogWebView()).getLastLoadedUrl()
				+ "&user=" + user).openConnection();
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		int colon = location.indexOf(':');
		pageLoads(location.substring(0, colon).toLowerCase() + location.substring(colon));
		return listener;
	}
}
