/*
 * Receives a payment page's outcome: completion with transaction ids, channel and amounts, a
 * billing error with its code, a cancel, or a load error.
 */
package com.android.zing.directbill;

import com.android.zing.dialog.ZME_DialogError;

/**
 * The payment page's results.
 */
public interface DB_BillingListener {

	public void onBillingComplete(String transid, String appTransid, DB_DirectBillChannel channel,
			String grossAmount, String netAmount);

	public void onBillingError(String errorCode, String errorMsg, String transid, String appTransid);

	public void onBillingCancel();

	public void onError(ZME_DialogError error);
}
