/*
 * On creation it stores itself in main, opens the order database through GoogleIapDBHelper and
 * keeps the helper and a writable database in statics. These statics stay null until onCreate has
 * run, so any code that reads them needs this activity created first.
 */
package com.dorvito.armedwarriors;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;

import com.dorvito.armedheroes.google.GoogleIapDBHelper;

/**
 * The launcher activity: opens the Google Play order database and sets the statics the purchase
 * screen reads.
 */
public class BaseActivity extends Activity {
	public static BaseActivity main = null;
	public static GoogleIapDBHelper kunlunDBmgr = null;
	public static SQLiteDatabase db = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = this;
		kunlunDBmgr = new GoogleIapDBHelper(this, GoogleIapDBHelper.DATABASE_NAME, null, GoogleIapDBHelper.DATABASE_VERSION);
		db = kunlunDBmgr.getWritableDatabase();
	}

	public String getandroidid() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getPackageNameEGLS() {
		return getPackageName();
	}
}
