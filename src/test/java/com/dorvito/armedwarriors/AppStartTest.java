/*
 * Starts the app and checks the statics it sets. BaseActivity.main must be that activity, the
 * order database must be open and empty, and the reported package name must be the app's own.
 */
package com.dorvito.armedwarriors;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startOpensOrderDatabaseAndSetsStatics() throws Exception {
		BaseActivity activity = TestSupport.startApp();
		assertSame(activity, BaseActivity.main);
		assertTrue(BaseActivity.db.isOpen());
		assertEquals(0, BaseActivity.kunlunDBmgr.queryOrderList(BaseActivity.db).getCount());
		assertEquals("com.dorvito.armedwarriors", activity.getPackageNameEGLS());
	}
}
