/*
 * Selects sandbox or production URLs; any value but PRODUCTION gives the sandbox ones.
 */
package com.android.zing;

public enum ZME_Environment {
	DEVELOPMENT, PRODUCTION
}
