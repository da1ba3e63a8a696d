/*
 * The two languages of the SDK's texts; ZME_Base starts with VI.
 */
package com.android.zing.lang;

public enum LanguageEnum {
	VI, EN
}
