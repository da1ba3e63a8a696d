package com.dorvito.armedwarriors;

import static com.dorvito.armedwarriors.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvito.armedheroes.google.BillingActivity;
import com.dorvito.armedwarriors.anhhungchien.ZingMeSDK;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): BaseActivity under Robolectric with the stub server running, then what
 * the game engine does to reach the Java side. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BaseActivity activity = startApp();
		System.out.println("== App started: " + activity.getPackageName() + ", stub server at " + base);

		ZingMeSDK.getInstance().authorize(activity, "start", new Recorders.Login());
		String url = shadowOf(dialogWebView()).getLastLoadedUrl();
		System.out.println("== The login dialog loads " + url + "\n" + new Scanner(new URL(url).openStream()).useDelimiter("\\A").next());

		Intent buy = new Intent(activity, BillingActivity.class).putExtra("sku", "gem.small")
				.putExtra("orderid", "order-1").putExtra("payKey", "key").putExtra("skuListStr", "gem.small|gem.big");
		Robolectric.buildActivity(BillingActivity.class, buy).create();
		System.out.println("== The purchase screen shows: " + ShadowToast.getTextOfLatestToast());
	}
}
