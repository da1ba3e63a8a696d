/*
 * Drives direct billing against the stub server. requestBill registers the payment and opens a
 * billing dialog whose web view loads the payment page. The test then plays that page's redirects
 * through pageLoads to reach the listener's complete, error and cancel callbacks. The stub's
 * registrations and tracking records are cleared before each test, so list indices refer to this
 * test's calls only. A refused registration, a missing internet permission and generated test data
 * are covered too.
 */
package com.android.zing.directbill;

import static com.dorvito.armedwarriors.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Uri;

import com.android.zing.dialog.DB_Dialog;
import com.android.zing.lang.MultiLanguage;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Recorders;
import com.dorvito.armedwarriors.anhhungchien.ZingMeSDK;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DirectBillingTest {
	BaseActivity activity;
	DB_DirectBilling billing;
	Recorders.Billing listener = new Recorders.Billing();

	@Before
	public void setUp() throws Exception {
		activity = startApp();
		billing = new DB_DirectBilling(ZingMeSDK.getInstance().getZME_Base(), DB_Environment.PRODUCTION);
		StubServer.registrations.clear();
		StubServer.trackingRecords.clear();
	}

	/**
	 * Requests a bill on the TELCO_VINA channel for app game42. It then runs the main looper until
	 * either a billing dialog or a toast appears, since registration answers asynchronously and
	 * leads to one or the other.
	 */
	void requestBill(String transId, String appData) throws Exception {
		billing.requestBill("", DB_DirectBillChannel.TELCO_VINA, activity, "game42", transId, "s1", "gc7", appData, listener);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DB_Dialog || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void requestBillRegistersOpensPageAndReportsSuccess() throws Exception {
		requestBill("T1", "gold:100");
		Map<String, String> registration = StubServer.registrations.get(0);
		assertEquals("gold:100", registration.get("appData"));
		assertEquals("T1", registration.get("transId"));
		assertEquals("gc7", registration.get("gameCode"));

		// The query is cleared to compare the page's address with the paygate page, and each
		// parameter is then checked by name, so parameter order does not matter.
		Uri page = Uri.parse(shadowOf(dialogWebView()).getLastLoadedUrl());
		assertEquals(base + "/paygate/chonkenhthanhtoan", page.buildUpon().clearQuery().build().toString());
		assertEquals("3", page.getQueryParameter("pmcid"));
		assertEquals("game42", page.getQueryParameter("appid"));
		assertEquals("T1", page.getQueryParameter("transid"));
		assertEquals("gold:100", page.getQueryParameter("appdata"));
		assertEquals("udbg://", page.getQueryParameter("url_redirect"));
		assertEquals("native", page.getQueryParameter("display"));
		assertEquals("android", page.getQueryParameter("platform"));
		assertEquals("android-1.0", page.getQueryParameter("ver"));
		assertEquals("user_agent", page.getQueryParameter("type"));
		assertEquals("anhhungchienhon_365", page.getQueryParameter("appname"));

		// The client handles the success redirect and returns true. Its values reach
		// onBillingComplete: T1, A1, the requested channel TELCO_VINA rather than the redirect's
		// channel text, gross 100 and net 90.
		assertTrue(pageLoads("udbg://success?tranxid=T1&apptranxid=A1&netamount=90&channel=VinaCard&grossamount=100"));
		assertEquals("complete T1 A1 TELCO_VINA 100 90", listener.calls.get(0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// init, web opened, complete: one record each, 26 fields, with the step first
		idleUntil(() -> StubServer.trackingRecords.size() == 3);
		for (String record : StubServer.trackingRecords) {
			// The limit -1 keeps trailing empty fields, so a record ending in empty fields still
			// counts 26.
			String[] fields = record.split("\t", -1);
			assertEquals(26, fields.length);
			assertEquals("com.dorvito.armedwarriors", fields[4]);
		}
		// The record whose first field is 3 is read as the completion record; field 16 holds the
		// transaction id and field 20 the gross amount.
		String[] complete = StubServer.trackingRecords.stream().filter(r -> r.startsWith("3\t")).findFirst().get().split("\t");
		assertEquals("T1", complete[16]);
		assertEquals("100", complete[20]);
	}

	@Test
	public void failureCancelAndLoadErrorReachTheListener() throws Exception {
		// Three bills are requested in turn and each is ended differently. T2 gets a failed
		// redirect with code -5 and an encoded message, T3 a cancel redirect, and T4 a load error
		// raised directly on the web view client with code -2. The listener records them in that
		// order, with the message decoded to "card used".
		requestBill("T2", "gold:1");
		pageLoads("udbg://failed?error_code=-5&error_msg=card%20used&tranxid=T2&apptranxid=A2");
		requestBill("T3", "gold:1");
		pageLoads("udbg://cancel");
		requestBill("T4", "gold:1");
		shadowOf(dialogWebView()).getWebViewClient().onReceivedError(dialogWebView(), -2, "host lookup", "http://x.example/");
		assertEquals("error -5 card used T2 A2", listener.calls.get(0));
		assertEquals("cancel", listener.calls.get(1));
		assertEquals("load error -2 host lookup http://x.example/", listener.calls.get(2));
		// Waits until exactly one record starting with 6 has arrived before T7 is requested.
		idleUntil(() -> StubServer.trackingRecords.stream().filter(r -> r.startsWith("6\t")).count() == 1);
		// a payment's records carry none of the ids, amounts or errors of the payments before it
		requestBill("T7", "gold:1");
		idleUntil(() -> record("1", "T7") != null);
		// The T3 cancel record of step 4 and the T7 record of step 1 must both hold 0 in fields
		// 17, 21 and 22.
		for (String[] fields : new String[][] { record("4", "T3"), record("1", "T7") }) {
			assertEquals("0", fields[17]);
			assertEquals("0", fields[21]);
			assertEquals("0", fields[22]);
		}
	}

	/**
	 * Returns the first tracking record whose field 0 equals step and field 16 equals tranxid, or
	 * null, so that idleUntil can poll for it.
	 */
	static String[] record(String step, String tranxid) {
		return StubServer.trackingRecords.stream().map(r -> r.split("\t")).filter(f -> f[0].equals(step) && f[16].equals(tranxid)).findFirst().orElse(null);
	}

	@Test
	public void refusedRegistrationShowsToastAndNoPage() throws Exception {
		// With empty app data, requestBill returns once a toast appears. The toast must start with
		// the code -1 registration message, and no billing dialog may be shown.
		requestBill("T5", "");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("365: Error registering payment info. Code: -1"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof DB_Dialog);
	}

	@Test
	public void withoutInternetTheAlertShows() throws Exception {
		// The internet permission that startApp granted is revoked before the request, so the
		// alert should appear instead of a page.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		billing.requestBill("", DB_DirectBillChannel.ZINGCARD, activity, "game42", "T6", "s1", "gc7", "d", listener);
		// the spinner is an AlertDialog too: wait for the one after it
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(MultiLanguage.getInstance().lang_requireInternet(ZingMeSDK.getInstance().getCurrentLang()),
				shadowOf(alert).getMessage().toString());
	}

	@Test
	public void genDataForTestOnlyAnswersTheGatewaysFreshValues() {
		// Two calls must give different transaction ids, with an app id starting with testapp and
		// non-empty app data.
		DB_RequestData first = billing.genDataForTestOnly();
		DB_RequestData second = billing.genDataForTestOnly();
		assertTrue(first.appId.startsWith("testapp"));
		assertFalse(first.appData.isEmpty());
		assertNotEquals(first.transID, second.transID);
	}
}
