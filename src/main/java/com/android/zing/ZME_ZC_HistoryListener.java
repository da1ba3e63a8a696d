package com.android.zing;

import com.android.zing.directbill.DB_BillingListener;

/**
 * The credits page's results, delivered by DB_Dialog as in direct billing.
 */
public interface ZME_ZC_HistoryListener extends DB_BillingListener {
}
