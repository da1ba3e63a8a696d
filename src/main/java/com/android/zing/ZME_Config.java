/*
 * Fixed account settings given at construction. ZME_Base reads the id, environment, name and
 * fullscreen flag; it does not read the secret or the debug flag.
 */
package com.android.zing;

/**
 * The application's account settings, as ZME_Base reads them.
 */
public class ZME_Config {
	final String mAppName;
	final String mAppId;
	final String mAppSecret;
	final ZME_Environment mEnv;
	final boolean mIsDebug;
	final boolean mIsFullScreen;

	public ZME_Config(String appName, String appId, String appSecret, ZME_Environment env,
			boolean isDebug, boolean isFullScreen) {
		mAppName = appName;
		mAppId = appId;
		mAppSecret = appSecret;
		mEnv = env;
		mIsDebug = isDebug;
		mIsFullScreen = isFullScreen;
	}
}
