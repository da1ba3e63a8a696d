/*
 * Returns the SDK's messages in the requested language: English for EN, Vietnamese for any other
 * value, null included. All callers share one lazily created instance.
 */
package com.android.zing.lang;

/**
 * The SDK's own texts, in Vietnamese and in English.
 */
public class MultiLanguage {
	private static MultiLanguage mInstance = null;

	public static MultiLanguage getInstance() {
		if (mInstance == null) {
			mInstance = new MultiLanguage();
		}
		return mInstance;
	}

	public String lang_loading(LanguageEnum lang) {
		// e.g. EN gives "Loading...", which the test expects on the dialog's spinner.
		return lang == LanguageEnum.EN ? "Loading..." : "Đang tải...";
	}

	public String lang_requireInternet(LanguageEnum lang) {
		return lang == LanguageEnum.EN ? "This application needs the INTERNET permission."
				: "Ứng dụng cần quyền truy cập INTERNET.";
	}
}
