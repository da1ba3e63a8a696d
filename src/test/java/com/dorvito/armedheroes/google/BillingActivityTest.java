/*
 * Runs BillingActivity with an intent carrying a sku, an order id, a key and a sku list, while
 * IabHelper answers from the skus a test has made paid or owned. Paid purchases are stored in the
 * order database, sent to the stub's passport endpoint, and deleted once answered. The result is
 * handed to the game engine, whose last call is read from the log under DemoRenderer's tag.
 * Passport orders are cleared before each test.
 */
package com.dorvito.armedheroes.google;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;

import com.dorvito.armedheroes.google.iap.IabHelper;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.DemoRenderer;
import com.dorvito.armedwarriors.TestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startApp();
		StubServer.passportOrders.clear();
	}

	/**
	 * Only creates the activity, which is enough here for the purchase flow to run and the
	 * activity to finish.
	 */
	static BillingActivity buy(String sku, String orderId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class)
				.putExtra("sku", sku).putExtra("orderid", orderId).putExtra("payKey", "key")
				.putExtra("skuListStr", "gem.small|gem.big|gem.huge");
		return Robolectric.buildActivity(BillingActivity.class, intent).create().get();
	}

	/**
	 * Counts the rows of the stored order list; try-with-resources closes the cursor.
	 */
	static int orders() {
		try (Cursor c = BaseActivity.kunlunDBmgr.queryOrderList(BaseActivity.db)) {
			return c.getCount();
		}
	}

	/**
	 * Returns null when the engine logged nothing, else the message of its latest log entry.
	 */
	static String lastEngineCall() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(DemoRenderer.TAG);
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	@Test
	public void unpaidPurchaseShowsErrorAndFinishes() {
		// No sku was made paid, so the purchase flow fails. The test expects an error toast, a
		// finishing activity and no stored order.
		BillingActivity activity = buy("gem.small", "order-1");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: "));
		assertTrue(activity.isFinishing());
		assertEquals(0, orders());
	}

	@Test
	public void paidPurchaseIsStoredSentAndDeletedOnAnswer() throws Exception {
		// The next purchase flow for gem.big succeeds once, with order-2 as its developer payload.
		IabHelper.setPaidForTest("gem.big");
		BillingActivity activity = buy("gem.big", "order-2");
		assertTrue(activity.isFinishing());
		// The order is stored by the time the activity finishes, while sending it completes later,
		// so the looper runs until the row is deleted.
		assertEquals(1, orders());
		TestSupport.idleUntil(() -> orders() == 0);
		assertEquals(1, StubServer.passportOrders.size());
		// The MAC sent is the one startApp wrote to user.prop.
		assertEquals("02:00:00:00:00:01", StubServer.passportOrders.get(0).get("mac"));
		String json = StubServer.passportOrders.get(0).get("data");
		assertTrue(json.contains("\"developerPayload\":\"order-2\""));
		assertEquals("game_charge_checkResult success " + StubServer.passportOrders.get(0).get("signature")
				+ " order-2 " + json, lastEngineCall());
	}

	@Test
	public void ownedItemIsConsumedBeforeAnyPurchase() throws Exception {
		// gem.huge is owned with payload order-old, so the inventory check finds and consumes it.
		// The engine gets order-old's purchase and no error toast appears, even though gem.small
		// was asked for.
		IabHelper.setOwnedForTest("gem.huge", "order-old");
		buy("gem.small", "order-3");
		assertNull(ShadowToast.getLatestToast());
		assertTrue(lastEngineCall().contains(" order-old {"));
		TestSupport.idleUntil(() -> orders() == 0);
	}

	@Test
	public void unfinishedOrdersAreResentAndKeptWhileRefused() throws Exception {
		// A well-formed order and one whose original data is not JSON are stored before the
		// activity starts. Both are sent, giving two passport orders, and only order-5 stays in
		// the database.
		googleiapOrderListEntity good = new googleiapOrderListEntity();
		good.setorgin("{\"productId\":\"gem.small\",\"developerPayload\":\"order-4\"}");
		good.setsin("sig");
		good.setorder("order-4");
		googleiapOrderListEntity malformed = new googleiapOrderListEntity();
		malformed.setorgin("not json");
		malformed.setsin("sig");
		malformed.setorder("order-5");
		BaseActivity.kunlunDBmgr.add(BaseActivity.db, good);
		BaseActivity.kunlunDBmgr.add(BaseActivity.db, malformed);
		buy("gem.small", "order-6");
		TestSupport.idleUntil(() -> StubServer.passportOrders.size() == 2 && orders() == 1);
		try (Cursor c = BaseActivity.kunlunDBmgr.queryOrderList(BaseActivity.db)) {
			c.moveToFirst();
			assertEquals("order-5", c.getString(c.getColumnIndex("iap_order")));
		}
	}
}
