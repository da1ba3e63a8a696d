/*
 * Selects the payment URLs; App365 treats anything but PRODUCTION as development.
 */
package com.android.zing.directbill;

public enum DB_Environment {
	DEVELOPMENT, PRODUCTION
}
