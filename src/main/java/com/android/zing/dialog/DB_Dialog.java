package com.android.zing.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.directbill.DB_BillingListener;
import com.android.zing.directbill.DB_DirectBillChannel;
import com.android.zing.lang.LanguageEnum;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import vn.com.quadeno.app51.lib.app.TrackingUtils;

public class DB_Dialog extends ZME_BaseDialog {
	
	public static final String TAG = "ZME_ZC_Dialog";
	private DB_BillingListener mListener;
	/**
	 * Prefixes matched case-insensitively against each navigation; the page signals its outcome by
	 * redirecting to one of them.
	 */
	static final String DB_SUCCESS = "udbg://success";
	static final String DB_FAILED = "udbg://failed";
	static final String DB_CANCEL = "udbg://cancel";

	
	/**
	 * True only while the current page's title contains the fixed phrase checked in
	 * onPageFinished. It is reset at every page start, so the back key is intercepted just on that
	 * page.
	 */
	private boolean  form_loaded = false;

	public DB_Dialog(Context context, String url, DB_BillingListener listener, LanguageEnum lang) {
		super(context, url, lang);

		mWebViewClient = new DBWebViewClient(context);
		mUrl = url;
		mListener = listener;
		
		// Every key event reaches onKeyBack first; returning true there stops the dialog's own key
		// handling.
		setOnKeyListener(new OnKeyListener() {
			
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return onKeyBack(dialog, keyCode, event);
            }
        });
		}
	
	public DB_Dialog(Context context, String url, DB_BillingListener listener, boolean hasPadding, LanguageEnum lang) {
		super(context, url, hasPadding, lang);

		mWebViewClient = new DBWebViewClient(context);
		mUrl = url;
		mListener = listener;
		setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return onKeyBack(dialog, keyCode, event);
            }
        });
        
		}
	
	  /**
	   * Once the form has loaded, only the back key's release, when not cancelled, is consumed,
	   * and the page handles it through its callbackWhenBacked function; the press itself is never
	   * consumed. Because the dialog's default back handling acts on the release, consuming it
	   * keeps the dialog open. Before the form loads, false is returned for every key and back
	   * closes the dialog as usual.
	   */
	  private boolean onKeyBack(DialogInterface dialog, int keyCode, KeyEvent event) {
	        boolean consumed = false;
	        
	        if (!form_loaded) return consumed;
	        
	        if (keyCode == KeyEvent.KEYCODE_BACK &&
	            event.getAction() == KeyEvent.ACTION_UP &&
	            !event.isCanceled()) {
	        	
	        	loadUrl("javascript:callbackWhenBacked();");
	            consumed = true;
	        }
	        
	        return consumed;
	    }
	  
    private class DBWebViewClient extends WebViewClient {
		/**
		 * Time of the last page start, used only to log how long that page took.
		 */
		private long startTime = 0;
		private Context mContext;
		
		
        public DBWebViewClient(Context ctx) {
			this.mContext = ctx;
		}
        
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading "+ url);
            
            if (url.toLowerCase().startsWith(DB_SUCCESS.toLowerCase())) {
            	Bundle values = DialogUtils.parseUrlZC(url);
            	
            	Log.d(TAG, "after parse URL : " + values.toString());
            	String transid = values.getString("tranxid");
            	String appTransid = values.getString("apptranxid");
            	String netAmount = values.getString("netamount");
            	String _channel = values.getString("channel");
            	String grossAmount = values.getString("grossamount");
            	
            	DB_DirectBillChannel channel = DB_DirectBillChannel.getValueOf(_channel);
            	
        		// The channel's type is stored under pmcid before logging so the tracking record
        		// carries it.
        		values.putString("pmcid", channel.getType());
        		
            	TrackingUtils.logPaymentComplete(mContext, url, values);
            	
            	if (mListener != null) {
            		mListener.onBillingComplete(transid, appTransid, channel, grossAmount, netAmount);
            	}
            	
            	// Returning true after dismissing keeps the WebView from trying to load the udbg
            	// URL itself.
            	DB_Dialog.this.dismiss();
            	return true;
            } else if (url.toLowerCase().startsWith(DB_FAILED.toLowerCase())) {
            	Bundle values = DialogUtils.parseUrlZC(url);
            	
            	Log.d(TAG, "after parse URL : " + values.toString());
            	String error_code = values.getString("error_code");
            	String error_msg = values.getString("error_msg");
            	String transid = values.getString("tranxid");
            	String appTransid = values.getString("apptranxid");
            	
            	// Failure is logged and reported with the page's error code and message, each null
            	// if the redirect omitted it.
            	TrackingUtils.logPaymentFailed(mContext, url, values);
            	if (mListener != null)
            		mListener.onBillingError(error_code, error_msg, transid, appTransid);
            	
            	DB_Dialog.this.dismiss();
            	return true;
            } else if (url.toLowerCase().startsWith(DB_CANCEL.toLowerCase())) {
            	// A cancel carries no parameters, so the URL is not parsed.
            	TrackingUtils.logPaymentCancel(mContext, url);
            	
            	if (mListener != null)
            		mListener.onBillingCancel();
            	DB_Dialog.this.dismiss();
            	return true;
            }
	        else if (url.contains(DISPLAY_STRING)) {
                return false;
            }
            // non-http schemes are not loaded in the WebView
            else if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return true;
            }
            // Plain http and https navigations load in the WebView as usual.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
        	Log.d(TAG, "onReceivedError with error description: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            // Any load error ends the flow: it is tracked, reported as a ZME_DialogError, and the
            // dialog closes.
            TrackingUtils.logPaymentReceiveError(mContext, failingUrl, errorCode, description);
            
            
            if (mListener != null)
            	mListener.onError(new ZME_DialogError(description, errorCode, failingUrl));
        	DB_Dialog.this.dismiss();
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	
        	// Cleared on every navigation so a back press during loading falls through to the
        	// dialog.
        	form_loaded = false;
        	
        	Log.d(TAG, "Webview loading URL: " + url);
        	
        	startTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            // mSpinner is created in the base onCreate before loading begins, so it exists here.
            mSpinner.show();
		}
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	
        	if (view.getTitle() != null) {
	        	
	        	// The title must contain this phrase for the back key to be redirected to the
	        	// page.
	        	int x = view.getTitle().indexOf("Xác nhận thanh toán sản phẩm");
	        	
	        	if (x >= 0) {
	        		form_loaded = true;
	        	}
        	}
        	
        	// Elapsed seconds; for example, 1234 ms gives 1.234, logged as 1.23400.
        	double time= (System.currentTimeMillis() - startTime)/(1000.0);
        	NumberFormat formatter = new DecimalFormat("#0.00000");
        	Log.d(TAG, "Webview finished URL: " + url + " in " +formatter.format(time)+ " secs");
            super.onPageFinished(view, url);
            
            mSpinner.dismiss();
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load; no listener call is made and the dialog is
            // not dismissed here.
            handler.cancel() ;
        }
	}
}
