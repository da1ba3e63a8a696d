/*
 * Turns redirect URLs from the dialogs into Bundles of decoded parameters. Each public parser
 * first makes the URL an http one so java.net.URL accepts it, then picks which part to decode. A
 * malformed URL falls back to an empty Bundle. decodeUrl does the key=value splitting for all
 * three.
 */
package com.android.zing.dialog;

import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

class DialogUtils {
	
	/**
	 * Read and written only through isDebug and setIsDebug.
	 */
	private static boolean mIsDebug = false;
	
	/**
	 * Query and fragment parameters are merged into one Bundle, with fragment values replacing
	 * query values of the same name. The replace is case-sensitive, so only lowercase zmconnect is
	 * rewritten.
	 */
	public static Bundle parseUrl(String url) { 
		url = url.replace("zmconnect", "http");
		
	    URL u;  
	    Bundle b;
		try {
			u = new URL(url);
			b = decodeUrl(u.getQuery());
			Log.d("ZME_Utils", "after parseURL with Query : " + b);
			  
			b.putAll(decodeUrl(u.getRef()));  
			Log.d("ZME_Utils", "after parseUrl : " + b);
		} catch (MalformedURLException e) {
			Log.e("ZME_Utils", "got exception when parse URL");
			e.printStackTrace();
			b = new Bundle();
		} 
	    return b;  
	} 
	
	public static Bundle parseUrlZC(String url) { 
		String header = "zmcredits://";
		url = "http://" + url.substring(header.length(), url.length());
		
		url = url.replace("zmcredits://", "http://");

	    URL u;  
	    Bundle b;
	    
	    
	    String token = url;
	    String hash = "";
	    // Only the text between the first and second # is kept as the fragment, stored raw under
	    // ret. The token given to URL has no #, so its getRef adds nothing.
	    String[] result =  url.split("#");
	    
	    if (result == null)
	    	return null;
	    else if(result.length == 1) {
	    	token = result[0];
	    } else if(result.length >= 2) {
	    	token = result[0];
	    	hash = result[1];
	    }
	    
		try {
			
			u = new URL(token);
			b = decodeUrl(u.getQuery());
			
			if (b != null)
				b.putString("ret", hash);
			
			Log.d("ZME_Utils", "after parseURL with Query : " + b);
			  
			b.putAll(decodeUrl(u.getRef()));  
			Log.d("ZME_Utils", "after parseUrl : " + b);
		} catch (MalformedURLException e) {
			Log.e("ZME_Utils", "got exception when parse URL");
			e.printStackTrace();
			b = new Bundle();
		} 
	    return b;  
	} 
	
	public static Bundle parseUrlZD(String url) { 
		// The whole URL, values included, is lower-cased before parsing, and only the fragment's
		// parameters are returned.
		url = url.toLowerCase(Locale.ENGLISH);
		url = url.replace("zmcredits", "http");

	    Bundle b = null;
	    
	    String token = url;
	    String hash = "";
	    String[] result =  url.split("#");
	    
	    if (result == null)
	    	return null;
	    else if(result.length == 1) {
	    	token = result[0];
	    } else if(result.length >= 2) {
	    	token = result[0];
	    	hash = result[1];
	    }
	    
		try {
			
			// only validates the address part
			new URL(token);
			
			Log.d("ZME_Utils", "after parseURL with hash : " + hash);
			b = decodeUrl(hash);  
			
			if (b != null)
				b.putAll(b);
			
			Log.d("ZME_Utils", "after parseUrl : " + b);
		} catch (MalformedURLException e) {
			Log.e("ZME_Utils", "got exception when parse URL");
			e.printStackTrace();
			b = new Bundle();
		} 
	    return b;  
	}

	/**
	 * Splits on & and then on =. For example, a=1&b gives a:1 and b:"", a=b=c gives a:b, and a
	 * repeated key keeps its last value. Null input yields an empty Bundle.
	 */
	private static Bundle decodeUrl(String s) 
	{ 
		Log.d("ZME_Utils", "query: " + s);
	     Bundle params = new Bundle();
	     if (s != null)
	     {
		     for (String parameter : s.split("&")) { 
		         String[] v = parameter.split("=");
		         if (v.length >= 2) {
		        	 try {
		        		 params.putString(URLDecoder.decode(v[0], "utf-8"), URLDecoder.decode(v[1], "utf-8"));
		        	 } catch(UnsupportedEncodingException e) {
		        		 e.printStackTrace();
		        	 }
		         } else {
		        	 try {
		        		 params.putString(URLDecoder.decode(v[0], "utf-8"), "");
		        	 } catch(UnsupportedEncodingException e) {
		        		 e.printStackTrace();
		        	 }
		         }
		     }
	     }
	     return params; 
	}
	
	public static boolean isDebug() {
		return mIsDebug;
	}
	
	public static void setIsDebug(boolean isDebug) {
		mIsDebug = isDebug;
	}
}
