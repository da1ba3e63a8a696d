package com.dorvito.armedwarriors;

import android.util.Log;

import com.dorvito.armedheroes.google.BillingActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class Bridge {
	static final String TAG = "Bridge";

	/**
	 * The game's resource folder, with a trailing separator.
	 */
	public static String getResPath(String path) {
		return BillingActivity.getPackagePath(path);
	}

	/**
	 * Reads a key=value file into the map; a missing file leaves the map empty.
	 */
	public static void loadProperties(String path, HashMap<String, String> map) {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			props.load(in);
		} catch (IOException e) {
			Log.d(TAG, "no properties at " + path);
			return;
		}
		for (String key : props.stringPropertyNames()) {
			map.put(key, props.getProperty(key));
		}
	}
}
