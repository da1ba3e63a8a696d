/*
 * Carries a failed web view load: a message, the error code and the failing URL, passed to the
 * listeners' onError.
 */
package com.android.zing.dialog;

/**
 * A load error of the dialog's web view.
 */
public class ZME_DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private String mFailingUrl;

	public ZME_DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getFailingUrl() {
		return mFailingUrl;
	}
}
