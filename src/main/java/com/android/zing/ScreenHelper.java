package com.android.zing;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The display's size and density, read again on every call so that a rotation is seen.
 */
public class ScreenHelper {
	public enum ScreenType {
		UNDEFINED, SMALL, NORMAL, LARGE, XLARGE
	}

	private static ScreenHelper mInstance = null;
	public int widthPixels;
	public int heightPixels;
	public float density;
	public ScreenType screenType;

	public static ScreenHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ScreenHelper();
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mInstance.widthPixels = metrics.widthPixels;
		mInstance.heightPixels = metrics.heightPixels;
		mInstance.density = metrics.density;
		// the size values of SCREENLAYOUT_SIZE_MASK run from 0 (undefined) to 4 (xlarge)
		mInstance.screenType = ScreenType.values()[context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK];
		return mInstance;
	}
}
