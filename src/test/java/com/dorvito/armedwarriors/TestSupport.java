package com.dorvito.armedwarriors;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.android.zing.ZME_Base;
import com.android.zing.api.ZME_Me;
import com.android.zing.directbill.DB_DirectBilling;
import com.android.zingcredits.ZC_ZCredits;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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
}
