package com.android.zing;

/**
 * An error answered by the service. It is a Throwable but not an Exception, so callers catch it
 * beside their Exception handlers.
 */
public class ZME_Error extends Throwable {
	private static final long serialVersionUID = 1L;

	public ZME_Error(String message) {
		super(message);
	}
}
