/*
 * Base for the WebView dialogs: a translucent full-screen Dialog that, when first created, builds
 * a RelativeLayout holding a WebView that loads mUrl, plus a close button in padded mode.
 * Subclasses must assign mUrl and mWebViewClient in their constructors, because onCreate reads
 * both through setUpWebView. The ProgressDialog made in onCreate is shown and dismissed by the
 * subclass clients' page callbacks. loadUrl lets subclasses drive the page after creation.
 */
package com.android.zing.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.zing.ScreenHelper;
import com.android.zing.lang.LanguageEnum;
import com.android.zing.lang.MultiLanguage;
import com.android.zing.utils.ImageLoader;

import vn.com.quadeno.app51.lib.app.TrackingUtils;

class ZME_BaseDialog extends Dialog {
	/**
	 * Margins in density-independent units, subtracted from the screen width and height in padded
	 * mode. With density 2 in portrait, the content is 20 px narrower and 40 px shorter than the
	 * screen.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 5, 10 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 10, 20 };
	
	/**
	 * Close button edge in pixels, with small screens getting the smaller size; half of it becomes
	 * the web view's margin.
	 */
	static final int CLOSE_BUTTON_SMALL_SIZE = 25;
	static final int CLOSE_BUTTON_OTHER_SIZE = 50;
	
	protected String mUrl;
	protected WebViewClient mWebViewClient;
	protected ProgressDialog mSpinner;

	private WebView mWebView;
	protected RelativeLayout mContent;
	private ImageView mCloseButton = null;

	final static String TAG = "ZME_BaseDialog";
	/**
	 * Subclass clients let URLs containing this text load in the WebView.
	 */
	final static String DISPLAY_STRING = "touch";
	final static String CLOSE_BUTTON_URL = "http://static.example/sdk-sso3/images/button_close-0.1.png";
	/**
	 * Set only by the four-argument constructor; it chooses both the layout and whether a close
	 * button exists.
	 */
	private boolean mHasPadding = false;
	protected LanguageEnum mLang;

	public ZME_BaseDialog(Context context, String url, LanguageEnum lang) {
		// The no-title feature must be requested before any content is set, which happens later in
		// onCreate.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mLang = lang;
	}
	
	public ZME_BaseDialog(Context context, String url, boolean hasPadding, LanguageEnum lang) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mHasPadding = hasPadding;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mLang = lang;
	}

	/**
	 * Any exception is logged and swallowed, including the one thrown if this runs before onCreate
	 * has created mWebView.
	 */
	public void loadUrl(String url) {
		try {
			mWebView.loadUrl(url);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before setUpWebView starts loading, since the subclass clients show and dismiss
		// it on each page start and finish.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(MultiLanguage.getInstance().lang_loading(mLang));

		mContent = new RelativeLayout(getContext());
		mContent.setPadding(0, 0, 0, 0);

		setUpWebView();

		ScreenHelper screen = ScreenHelper.getInstance(getContext());
		
		// Determine the orientation
		float[] dimensions;
		
		// Orientation picks the margin pair used for the padded content size.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dimensions = DIMENSIONS_DIFF_LANDSCAPE;
		} else {
			dimensions = DIMENSIONS_DIFF_PORTRAIT;
		}
		
		if (mHasPadding) {
			RelativeLayout wrapperLayout = new RelativeLayout(getContext());
			wrapperLayout.setLayoutParams(new RelativeLayout.LayoutParams( 
					RelativeLayout.LayoutParams.FILL_PARENT, 
					RelativeLayout.LayoutParams.FILL_PARENT));
			
			wrapperLayout.setGravity(Gravity.CENTER);
			
			
			// The wrapper gets 25 px of top padding, and the content is centered in the remaining
			// space.
			wrapperLayout.setPadding(0, 25, 0, 0);
			setContentView(wrapperLayout);

			// For example, a 720 x 1280 portrait screen at density 2 gives content of 700 x 1240.
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
					screen.widthPixels - (int) (dimensions[0] * screen.density + 0.5f),
					screen.heightPixels - (int) (dimensions[1] * screen.density + 0.5f));
			contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			wrapperLayout.addView(mContent, contentParams);
		} else {
			// Without padding, the content is added at exactly the screen's pixel size.
			addContentView(mContent, new RelativeLayout.LayoutParams(
					screen.widthPixels,
					screen.heightPixels));
		}
		
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	protected void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(mWebViewClient);
		// JavaScript is enabled because the pages drive the flow and DB_Dialog calls a page
		// function through a javascript: URL.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		Log.d(TAG, "start load web view with URL: " + mUrl);
		// Loading starts before the view is attached to the layout.
		mWebView.loadUrl(mUrl);
		
		RelativeLayout.LayoutParams fillLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		
		if (mHasPadding) {
			// close button size
			int imageButtonDimens;
			
			// For example, on a small screen the button is 25 px and the web view gets 12 px
			// margins on each side, since integer division drops the half.
			imageButtonDimens = (ScreenHelper.getInstance(getContext()).screenType == ScreenHelper.ScreenType.SMALL) ? CLOSE_BUTTON_SMALL_SIZE : CLOSE_BUTTON_OTHER_SIZE;
					
			fillLayout.setMargins(imageButtonDimens/2, imageButtonDimens/2, 
					imageButtonDimens/2, imageButtonDimens/2);
			
			// rotated displays keep the default web view layout
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            
            RelativeLayout.LayoutParams linearParams;
            
            if((Surface.ROTATION_90 == display.getOrientation()) || (Surface.ROTATION_270 == display.getOrientation())){
            	linearParams = new RelativeLayout.LayoutParams(200, 100);
            }else{
            	mWebView.setLayoutParams(fillLayout);
        		mWebView.requestLayout();
            }

			mContent.addView(mWebView);

			// Add the close button
			mCloseButton = new ImageView(getContext());
			mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
			// The click goes through onDismiss, so ZME_Dialog also reports a cancel.
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onDismiss();
				}
			});
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					imageButtonDimens, imageButtonDimens);
			mCloseButton.setLayoutParams(new ViewGroup.LayoutParams(
					layoutParams));

			// With no positioning rules, the button sits at the content's top-left corner, over
			// the web view's margin.
			mContent.addView(mCloseButton);

			// Load the close icon from the remote URL
			ImageLoader imageLoader = new ImageLoader(getContext());
			imageLoader.displayImage(CLOSE_BUTTON_URL, mCloseButton);
		} else {
			mWebView.setLayoutParams(fillLayout);
			mWebView.requestLayout();
			mContent.addView(mWebView);
		}
		// Each creation is recorded by TrackingUtils with the URL being loaded.
		TrackingUtils.logWebOpened(getContext(), mUrl);
		Log.d(TAG, "end load web view with URL: " + mUrl);
	}

	/**
	 * Hook for the close button; subclasses override it to add listener calls after dismissing.
	 */
	protected void onDismiss() {
		dismiss();
	}
}
