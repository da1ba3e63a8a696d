/*
 * Listeners that tests hand to the SDKs. Each callback appends a space-separated line to a public
 * calls list, which tests compare with expected strings or poll through idleUntil.
 * CopyOnWriteArrayList lets callbacks on other threads add to a list while the test thread reads
 * it.
 */
package com.dorvito.armedwarriors;

import android.os.Bundle;

import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Error;
import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zing.api.ZME_ASyncGraphAPI;
import com.android.zing.dialog.ZME_DialogError;
import com.android.zing.directbill.DB_DirectBillChannel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpException;
import org.json.JSONException;

/** Listeners that write down each call they get, as "name values". */
public class Recorders {

	/**
	 * One class serves the billing, deposit and history listeners, so one calls list shows the
	 * whole sequence across credits flows.
	 */
	public static class Billing implements ZME_ZC_BillingListener, ZME_ZC_DepositListener, ZME_ZC_HistoryListener {
		public final List<String> calls = new CopyOnWriteArrayList<String>();

		/**
		 * Records its values in the order transid, appTransid, channel, gross amount, net amount,
		 * which the tests' expected strings follow.
		 */
		public void onBillingComplete(String transid, String appTransid, DB_DirectBillChannel channel, String grossAmount, String netAmount) {
			calls.add("complete " + transid + " " + appTransid + " " + channel + " " + grossAmount + " " + netAmount);
		}

		public void onBillingError(String errorCode, String errorMsg, String transid, String appTransid) {
			calls.add("error " + errorCode + " " + errorMsg + " " + transid + " " + appTransid);
		}

		public void onBillingCancel() {
			calls.add("cancel");
		}

		/**
		 * Records the dialog error's code, message and failing URL, in that order.
		 */
		public void onError(ZME_DialogError error) {
			calls.add("load error " + error.getErrorCode() + " " + error.getMessage() + " " + error.getFailingUrl());
		}
	}

	public static class Login implements ZME_DialogListener {
		public final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Holds the bundle from the latest onComplete, for tests that read the login result.
		 */
		public Bundle values;

		public void onComplete(Bundle values) {
			this.values = values;
			calls.add("complete");
		}

		public void onZmeError(ZME_Error e) {
			calls.add("zme error " + e.getMessage());
		}

		public void onError(ZME_DialogError e) {
			calls.add("load error " + e.getMessage());
		}

		public void onCancel() {
			calls.add("cancel");
		}
	}

	/** Answers 1 from onProgress once progress reaches cancelFrom. */
	public static class Graph implements ZME_ASyncGraphAPI.RequestListener {
		public final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * The default of 101 is above any percentage up to 100, so uploads run to the end unless a
		 * test lowers it.
		 */
		public int cancelFrom = 101;

		public void onComplete(Object response) { calls.add("complete " + response); }
		public void onCancelUpload() { calls.add("cancel upload"); }
		public int onProgress(int progress) {
			calls.add("progress " + progress);
			// Returns 1 to ask for a cancel once progress reaches cancelFrom; with cancelFrom 40,
			// a report of 40 returns 1.
			return progress >= cancelFrom ? 1 : 0;
		}
		public void onProgressError(String message) { calls.add("progress error " + message); }
		public void onProgressStarted(long totalSize) { calls.add("started " + totalSize); }
		public void onProgressFinished() { calls.add("finished"); }
		public void onIOException(IOException e) { calls.add("io " + e); }
		public void onFileNotFoundException(FileNotFoundException e) { calls.add("not found " + e); }
		public void onMalformedURLException(MalformedURLException e) { calls.add("malformed " + e); }
		public void onJsonException(JSONException e) { calls.add("json " + e); }
		public void onZmeError(ZME_Error e) { calls.add("zme error " + e.getMessage()); }
		/**
		 * Only the exception's message is recorded, which keeps lines such as "http HTTP 404 from"
		 * plus the URL comparable.
		 */
		public void onHttpException(HttpException e) { calls.add("http " + e.getMessage()); }
		public void onNullPointerException(NullPointerException e) { calls.add("npe " + e); }
	}
}
