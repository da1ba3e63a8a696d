package vn.com.quadeno.app51.lib.app;

import com.android.zing.directbill.DB_Environment;

/**
 * The payment registration and tracking URLs per environment; no environment gives development.
 */
public class App365 {
	// the registration URL ends in its query, to which the caller appends "&name=value" pairs
	static String DEVELOPMENT_PAYMENT_REGISTRATION_URL = "http://sandbox.app365.example/payment/register?";
	static String PRODUCTION_PAYMENT_REGISTRATION_URL = "https://app365.example/payment/register?";
	static String DEVELOPMENT_PAYMENT_TRACKING_URL = "http://sandbox.app365.example/payment/tracking";
	static String PRODUCTION_PAYMENT_TRACKING_URL = "https://app365.example/payment/tracking";

	public static String getPaymentRegistrationUrl(DB_Environment env) {
		return env == DB_Environment.PRODUCTION ? PRODUCTION_PAYMENT_REGISTRATION_URL : DEVELOPMENT_PAYMENT_REGISTRATION_URL;
	}

	public static String getPaymentTrackingUrl(DB_Environment env) {
		return env == DB_Environment.PRODUCTION ? PRODUCTION_PAYMENT_TRACKING_URL : DEVELOPMENT_PAYMENT_TRACKING_URL;
	}
}
