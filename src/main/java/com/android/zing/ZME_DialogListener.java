/*
 * Receives a login's outcome: completion with values, a service error, a dialog load error or a
 * cancel.
 */
package com.android.zing;

import android.os.Bundle;

import com.android.zing.dialog.ZME_DialogError;

public interface ZME_DialogListener {

	public void onComplete(Bundle values);

	public void onZmeError(ZME_Error e);

	public void onError(ZME_DialogError e);

	public void onCancel();
}
