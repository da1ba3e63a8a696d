/*
 * Downloads images to files under the app's cache folder and shows them on views. displayImage
 * starts a thread per call that reads or fetches the file, then posts the decoded bitmap to the
 * main looper, because views may only change on the UI thread. Each URL maps to one file named by
 * its hashCode, so a repeated URL is served from disk. clearCache deletes those files, and
 * ZME_Base.finalize calls it.
 */
package com.android.zing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import vn.com.quadeno.app51.lib.app.HttpUtils;

/**
 * Fetches images off the UI thread, keeps them in a cache under the context's cache folder and
 * sets them on their views on the UI thread.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final String CACHE_DIR = "zme_images";
	private final File mCacheDir;
	/**
	 * Bound to the main looper, so posts run on the UI thread whichever thread created the loader.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		mCacheDir = getCacheDir(context);
		// Created up front so that getBitmap can write files into it.
		mCacheDir.mkdirs();
	}

	public static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), CACHE_DIR);
	}

	/**
	 * Deletes every cached image.
	 */
	public static void clearCache(Context context) {
		// listFiles returns null when the folder does not exist yet.
		File[] files = getCacheDir(context).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	public void displayImage(final String url, final ImageView imageView) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// A failed fetch or an undecodable file leaves the view unchanged.
				if (bitmap == null) return;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private Bitmap getBitmap(String url) {
		// e.g. a URL whose hashCode is -12 is cached as the file "-12".
		File file = new File(mCacheDir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					HttpUtils.copy(in, out);
				}
			} catch (IOException e) {
				Log.e(TAG, "can not fetch " + url, e);
				// Removes a partly written file, so the next call fetches again rather than
				// decoding the remains.
				file.delete();
				return null;
			}
		}
		// decodeFile returns null when the file is not an image.
		return BitmapFactory.decodeFile(file.getPath());
	}
}
