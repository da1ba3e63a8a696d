/*
 * Picks the credits service's sandbox or production base URL in ZC_ZCredits.
 */
package com.android.zingcredits;

public enum ZC_Environment {
	DEVELOPMENT, PRODUCTION
}
