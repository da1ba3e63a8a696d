/*
 * Checks that the credits SDK opens the deposit, bill and history pages in the latest dialog's web
 * view with the expected parameters. Redirects played on those pages must reach one shared Billing
 * listener. page(path) parses the last loaded URL and checks its path under /zcredits and its
 * redirect parameter. It returns the parsed URL for the caller's own parameter checks.
 */
package com.android.zingcredits;

import static com.dorvito.armedwarriors.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Recorders;
import com.dorvito.armedwarriors.anhhungchien.ZingCreditsSDK;
import com.dorvito.armedwarriors.anhhungchien.ZingMeSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
	BaseActivity activity;
	ZingCreditsSDK credits;
	Recorders.Billing listener = new Recorders.Billing();

	@Before
	public void setUp() throws Exception {
		activity = startApp();
		credits = ZingCreditsSDK.getInstance(ZingMeSDK.getInstance().getZME_Base());
	}

	static Uri page(String path) {
		Uri page = Uri.parse(shadowOf(dialogWebView()).getLastLoadedUrl());
		assertEquals(base + "/zcredits" + path, page.buildUpon().clearQuery().build().toString());
		assertEquals("udbg://", page.getQueryParameter("url_redirect"));
		return page;
	}

	@Test
	public void depositBillAndHistoryOpenTheirPagesAndReportResults() {
		credits.requestDeposit(activity, "game42", listener);
		assertEquals("game42", page("/deposit").getQueryParameter("appid"));
		// This success redirect gives channel 1, which the listener later records as ZINGCARD.
		pageLoads("udbg://success?tranxid=Z1&apptranxid=G1&netamount=20&channel=1&grossamount=20");
		credits.requestBill(activity, "game42", "sword", "st", listener);
		Uri bill = page("/bill");
		assertEquals("sword", bill.getQueryParameter("data"));
		assertEquals("st", bill.getQueryParameter("state"));
		pageLoads("udbg://cancel");
		credits.showTranxHistory(activity, "game42", listener);
		page("/history");
		// The history page gets no redirect, so the listener holds only the deposit's complete and
		// the bill's cancel, in that order.
		assertEquals("[complete Z1 G1 ZINGCARD 20 20, cancel]", listener.calls.toString());
	}

	@Test
	public void testDataOpensTheTestGamesBillPage() {
		// Each call gives a new string starting with zc-. Used with the test app id, the bill page
		// carries appid testgame and this data.
		String data = credits.genDataForTestOnly();
		assertTrue(data.startsWith("zc-"));
		assertNotEquals(data, credits.genDataForTestOnly());
		credits.requestBill(activity, credits.getAppIdOfZingCreditsForTestOnly(), data, "", listener);
		Uri bill = page("/bill");
		assertEquals("testgame", bill.getQueryParameter("appid"));
		assertEquals(data, bill.getQueryParameter("data"));
	}
}
