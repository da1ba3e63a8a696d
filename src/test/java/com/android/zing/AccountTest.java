/*
 * Robolectric tests of the account flow through ZingMeSDK. Each test starts the app, drives a
 * login through the dialog or a faked account app, and checks the listener calls recorded by
 * Recorders.Login. Further tests cover the stored session and referrer, the spinner's language and
 * the image cache. startApp, login, dialogWebView, pageLoads, idleUntil and base come from
 * TestSupport.
 */
package com.android.zing;

import static com.dorvito.armedwarriors.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.android.zing.dialog.ZME_Dialog;
import com.android.zing.lang.LanguageEnum;
import com.android.zing.utils.ImageLoader;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Recorders;
import com.dorvito.armedwarriors.anhhungchien.ZingMeSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	BaseActivity activity;
	/**
	 * One SDK object is shared by every test, so tearDown restores VI to keep the tests
	 * independent of their order.
	 */
	ZingMeSDK sdk = ZingMeSDK.getInstance();

	@Before
	public void setUp() throws Exception {
		activity = startApp();
	}

	@After
	public void tearDown() {
		sdk.setLang(LanguageEnum.VI);
	}

	@Test
	public void authorizeLogsInOnTheStubPageAndLogoutEndsTheSession() throws Exception {
		Recorders.Login login = login(activity, "alice");
		// The URL the login dialog last loaded; its path is compared with the query cleared, then
		// each parameter on its own.
		Uri page = Uri.parse(shadowOf(dialogWebView()).getLastLoadedUrl());
		assertEquals(base + "/oauth/authorize", page.buildUpon().clearQuery().build().toString());
		assertEquals("YOUR_APP_ID", page.getQueryParameter("app_id"));
		assertEquals("zmConnect://success", page.getQueryParameter("redirect_uri"));
		assertEquals("[complete]", login.calls.toString());
		assertEquals("state-alice", login.values.getString("state"));
		assertNotNull(login.values.getString("code"));
		// True because the wrapping listener stored the code before the recorder's onComplete ran.
		assertTrue(sdk.isSessionValid(activity));
		sdk.logout(activity);
		assertFalse(sdk.isSessionValid(activity));
	}

	@Test
	public void cancelAndErrorRedirectsReachTheListener() throws Exception {
		Recorders.Login unknown = login(activity, "mallory");
		// For this user the expected outcome is a single onZmeError carrying unknown_user.
		assertEquals("[zme error unknown_user]", unknown.calls.toString());
		Recorders.Login cancelled = new Recorders.Login();
		sdk.authorize(activity, "s", cancelled);
		// A cancel redirect must give onCancel and store no session.
		assertTrue(pageLoads("zmconnect://cancel"));
		assertEquals("cancel", cancelled.calls.get(0));
		assertFalse(sdk.isSessionValid(activity));
	}

	@Test
	public void ssoFallsBackToTheDialogOrGoesThroughTheAccountApp() throws Exception {
		Recorders.Login login = new Recorders.Login();
		sdk.authorizeWithSSO(activity, "s", login);
		// With no activity answering SSO_ACTION, authorizeWithSSO falls back to the login dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ZME_Dialog);

		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.accounts";
		app.activityInfo.name = "com.example.accounts.Login";
		// Registers an account app for the intent, so from here on the login starts it for a
		// result.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(ZME_Base.SSO_ACTION), app);
		// Three rounds: a cancel with no data, the error "denied", then a success with a code; the
		// expected calls below follow this order.
		int[] results = { Activity.RESULT_CANCELED, Activity.RESULT_CANCELED, Activity.RESULT_OK };
		Intent[] data = { null, new Intent().putExtra("error", "denied"), new Intent().putExtra("code", "sso-code") };
		for (int i = 0; i < results.length; i++) {
			sdk.authorizeWithSSO(activity, "s", login);
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(ZME_Base.SSO_ACTION, started.intent.getAction());
			// A wrong request code must be ignored and leave the pending listener for the matching
			// call that follows.
			sdk.authorizeCallback(activity, started.requestCode + 1, results[i], data[i]);
			// The matching code uses up the listener and maps the round's result to onCancel,
			// onZmeError or onComplete.
			sdk.authorizeCallback(activity, started.requestCode, results[i], data[i]);
		}
		assertEquals("[cancel, zme error denied, complete]", login.calls.toString());
		assertEquals("sso-code", login.values.getString("code"));
		assertTrue(sdk.isSessionValid(activity));
	}

	@Test
	public void setLangChangesTheNextDialogsText() {
		assertEquals(LanguageEnum.VI, sdk.getCurrentLang());
		sdk.setLang(LanguageEnum.EN);
		assertEquals(LanguageEnum.EN, sdk.getCurrentLang());
		sdk.authorize(activity, "s", new Recorders.Login());
		WebView view = dialogWebView();
		// Starting a page load is expected to show a progress dialog, whose text must now be
		// English.
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://x.example/", null);
		ShadowProgressDialog spinner = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog());
		assertEquals("Loading...", spinner.getMessage().toString());
	}

	@Test
	public void irOnreceiveKeepsTheReferrer() {
		sdk.ir_onreceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=forum"));
		// The referrer is read back from the same private preferences that hold the session.
		assertEquals("utm_source=forum", activity.getSharedPreferences("zme_sdk", 0).getString("referrer", null));
	}

	@Test
	public void finalizeEmptiesTheImageCache() throws Exception {
		sdk.authorize(activity, "s", new Recorders.Login());
		// Waits until the image cache holds one file after authorize; finalize must then leave it
		// empty.
		idleUntil(() -> ImageLoader.getCacheDir(activity).list().length == 1);
		sdk.finalize(activity);
		assertEquals(0, ImageLoader.getCacheDir(activity).list().length);
	}
}
