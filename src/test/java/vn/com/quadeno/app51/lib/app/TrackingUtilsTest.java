/*
 * Checks TrackingUtils' phone number lookup and its referral reads. getPhoneNumber keeps its
 * result in a static field, so forgetPhoneNumber clears that field by reflection before each
 * lookup.
 */
package vn.com.quadeno.app51.lib.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorvito.armedwarriors.TestSupport;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingUtilsTest {

	static void forgetPhoneNumber() throws Exception {
		Field cached = TrackingUtils.class.getDeclaredField("phoneNumber");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void phoneNumberComesFromTheSimElseAMessengerAccount() throws Exception {
		TestSupport.startApp();
		Application app = RuntimeEnvironment.getApplication();
		forgetPhoneNumber();
		shadowOf(AccountManager.get(app)).addAccount(new Account("84901111111", "com.whatsapp"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("84902222222", "com.viber.voip.account"));
		// With no SIM number set, the account of type com.viber.voip.account is chosen over the
		// com.whatsapp one added before it.
		assertEquals("84902222222", TrackingUtils.getPhoneNumber(app));
		forgetPhoneNumber();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0903333333");
		assertEquals("0903333333", TrackingUtils.getPhoneNumber(app));
	}

	@Test
	public void referralSourceIsReadFromTheShippedAsset() {
		// Both referral values are expected to be empty strings with the app's shipped assets.
		assertEquals("", TrackingUtils.getSourceReferral(RuntimeEnvironment.getApplication()));
		assertEquals("", TrackingUtils.getSubSourceReferral(RuntimeEnvironment.getApplication()));
	}
}
