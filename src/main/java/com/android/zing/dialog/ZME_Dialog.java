/*
 * Runs a connect page in the base dialog and reports its outcome to a ZME_DialogListener. The
 * inner client watches navigations. A zmconnect success redirect is parsed with
 * DialogUtils.parseUrl and reported as completion when it carries a code, or as a ZME_Error
 * otherwise. A cancel redirect reports a cancel, market links are handed to another activity, and
 * load errors are reported. Back press and the close button also report a cancel.
 */
package com.android.zing.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Error;
import com.android.zing.lang.LanguageEnum;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ZME_Dialog extends ZME_BaseDialog {
	
	/**
	 * The success check lower-cases only the constant, so the URL itself must use lowercase
	 * zmconnect to match; the cancel check lower-cases both sides.
	 */
	static final String REDIRECT_URI = "zmConnect://success";
	static final String CANCEL_URI = "zmConnect://cancel";
	private ZME_DialogListener mListener;
	
	public ZME_Dialog(Context context, String url, ZME_DialogListener listener, LanguageEnum lang) {
		super(context, url, lang);
		
		mWebViewClient = new ZmeWebViewClient(context);
		mUrl = url;
		mListener = listener;
	}
	
	public ZME_Dialog(Context context, String url, ZME_DialogListener listener, boolean hasPadding, LanguageEnum lang) {
		super(context, url, hasPadding, lang);

		mWebViewClient = new ZmeWebViewClient(context);
		mUrl = url;
		mListener = listener;
	}
	
	/**
	 * The default handling cancels the dialog first, and then the listener receives onCancel.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mListener != null) {
			mListener.onCancel();
		}
	}

	
    /**
     * Only the close button calls this. The dismiss calls after a redirect or error go straight to
     * Dialog.dismiss and do not trigger this extra cancel.
     */
    @Override
    protected void onDismiss() {
    	super.onDismiss();
    	if(mListener != null)
    		mListener.onCancel();
    }
    
    class ZmeWebViewClient extends WebViewClient{
		private long startTime = 0;
		private Context mContext;
		
        public ZmeWebViewClient(Context ctx) {
			this.mContext = ctx;
		}
        
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // False lets the WebView load the URL itself; true means it was handled here.
            boolean result = false;
            
            Log.d(TAG, "shouldOverrideUrlLoading "+ url);
            
            if (url.startsWith(REDIRECT_URI.toLowerCase())) {
                Bundle values = DialogUtils.parseUrl(url);
                
                Log.d(TAG, "after parse URL : " + values.toString());
                // Parameters come from both the query and the fragment. A code means success and
                // the whole Bundle goes to onComplete; otherwise error, null if absent, becomes
                // the ZME_Error message.
                String error = values.getString("error");
                String authCode = values.getString("code");
                
                if (authCode != null) {
                    if(mListener != null) {
                    	mListener.onComplete(values);
                    }
                } else {
                	if(mListener != null) {
                		mListener.onZmeError(new ZME_Error(error));
                	}
                }
                
                ZME_Dialog.this.dismiss();
                result = true;
            } else if (url.toLowerCase().startsWith(CANCEL_URI.toLowerCase())) {
            	if(mListener != null) {
            		mListener.onCancel();
            	}
            	ZME_Dialog.this.dismiss();
                result = true;
            } else if (url.contains(DISPLAY_STRING)) {
                return result;
            }
            // open Play Store links outside the WebView
            else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            	// Market links go to an ACTION_VIEW intent. If starting it throws, for example
            	// when no app handles it, the listener gets an error. Other non-http schemes keep
            	// result false and are left to the WebView.
            	if (url.startsWith("market://")) {
            		
            		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
            		try {
            			if (mContext != null) {
	            			mContext.startActivity(intent);
            			}
            		} catch(Exception e) {
            			if(mListener != null) {
            				mListener.onZmeError(new ZME_Error("Can not call google playstore"));
            			}
            		}
            		result = true;
            	}
            }
            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	Log.d(TAG, "onReceivedError with errorCode: " + errorCode);
        	Log.d(TAG, "onReceivedError with error description: " + description);
            // A load error is reported as a ZME_DialogError and closes the dialog without calling
            // onCancel.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(mListener != null)
            	mListener.onError(new ZME_DialogError(description, errorCode, failingUrl));
        	ZME_Dialog.this.dismiss();
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d(TAG, "Webview loading URL: " + url);
        	startTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            // The spinner shows at each page start and hides at each finish.
            mSpinner.show();
		}
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	// Elapsed seconds; for example, 2500 ms is logged as 2.50000.
        	double time= (System.currentTimeMillis() - startTime)/(1000.0);
        	
        	NumberFormat formatter = new DecimalFormat("#0.00000");
        	Log.d(TAG, "Webview finished URL: " + url + " in " +formatter.format(time)+ " secs");
            super.onPageFinished(view, url);
            
            mSpinner.dismiss();
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors cancel the load without notifying the listener or closing the
            // dialog.
            handler.cancel() ;
        }
	}

}
