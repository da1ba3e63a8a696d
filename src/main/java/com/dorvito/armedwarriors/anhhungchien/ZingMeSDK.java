/*
 * Keeps one process-wide ZME_Base session, configured in the constructor from the constant fields
 * below in the production environment with VI as the starting language, plus a ZME_Me client built
 * on that session. The login methods (authorize, authorizeWithSSO, authorizeCallback, logout and
 * isSessionValid) forward straight to ZME_Base, so their exceptions reach the caller. The profile,
 * friends, fan-page, receiver and language helpers swallow exceptions instead, logging most of
 * them.
 */
package com.dorvito.armedwarriors.anhhungchien;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_Config;
import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Environment;
import com.android.zing.api.ZME_ASyncGraphAPI;
import com.android.zing.api.ZME_Me;
import com.android.zing.lang.LanguageEnum;

public class ZingMeSDK {

    private static String TAG = ZingMeSDK.class.getSimpleName();
    private static ZingMeSDK mInstance = null;
    private ZME_Base mZme = null;
    private ZME_Me mAsyncMe = null;
    private ZME_Config mConfig = null;
    // Contains your ZME Application Name
    private final String appName = "anhhungchienhon_365";
    // Contains your ZME Application ID
    private final String appId = "YOUR_APP_ID";
    // Contains your ZME Application Secret
    private final String appSecret = "YOUR_APP_SECRET";
    // Contains your ZME UI Orientation Mode
    private final boolean isFullScreen = false;
    // Contains your ZME Release Environment
    private final ZME_Environment env = ZME_Environment.PRODUCTION;

    public static ZingMeSDK getInstance() {
        if (mInstance == null) {
            mInstance = new ZingMeSDK();
        }
        return mInstance;
    }
    
    public ZME_Base getZME_Base() {
    	return mZme;
    }
    
    public ZME_Me getZME_Me() {
    	return mAsyncMe;
    }
    
    /**
     * Starts from VI and keeps it if reading the session's language throws.
     */
    public LanguageEnum getCurrentLang() {
    	LanguageEnum ret = LanguageEnum.VI;
    	try {
    		ret = getZME_Base().getCurrentLang();
    	} catch (Exception ex) {	
    	}
    	return ret;
    }
    
    /**
     * Exceptions are discarded without logging, so the caller cannot tell that a language change
     * failed.
     */
    public void setLang (LanguageEnum lang) {
    	try {
    		getZME_Base().setLanguage(lang);
    	} catch (Exception ex) {	
    	}
    }

    public ZingMeSDK() {
        // The config is built once per instance from the constant fields above, and getInstance
        // keeps a single instance, so changed values apply only to a newly created instance.
        mConfig = new ZME_Config(appName, appId, appSecret, env, true, isFullScreen);
        mZme = new ZME_Base(mConfig);
        mAsyncMe = new ZME_Me(mZme);
        // VI is the starting language, the same value getCurrentLang falls back to.
        mZme.setLanguage(LanguageEnum.VI);
    }

    public boolean isSessionValid(Context ctx) {
        return mZme.isSessionValid(ctx);
    }

    /*
     * Have the user login and authorize your application
     */
    public void authorize(Activity activity, String state, ZME_DialogListener listener) {
        mZme.authorize(activity, state, listener);
    }

    public void authorizeWithSSO(Activity activity, String state, ZME_DialogListener listener) {
        mZme.authorizeWithSSO(activity, state, listener);
    }

    /**
     * Hands an activity result back to the session so that a login started by authorize or
     * authorizeWithSSO can complete; the activity should forward its onActivityResult arguments
     * here.
     */
    public void authorizeCallback(Activity activity, int requestCode,
            int resultCode, Intent dataIntentFromAuth) {
        mZme.authorizeCallback(activity, requestCode, resultCode, dataIntentFromAuth);
    }

    public void logout(Context ctx) {
        mZme.logout(ctx);
    }

    public void getMeInfo(Context ctx, String fields, ZME_ASyncGraphAPI.RequestListener listener) {
    	try {
			
    		getZME_Me().getInfo(ctx, fields, listener);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in getMeInfo", ex);
		}
    }
    public void getMeFriends (Context ctx, ZME_ASyncGraphAPI.RequestListener listener) {
    	try {
			
    		getZME_Me().getFriends(ctx, listener);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in getMeFriends", ex);
		}
    }
    public void isFanOf (Context ctx, String fanpage, ZME_ASyncGraphAPI.RequestListener listener) {
    	try {
			
    		getZME_Me().isFanOf(ctx, fanpage, listener);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in isFanOf", ex);
		}
    }
    
    public void ir_onreceive (Context c, Intent intent) {
    	try {
			
    		getZME_Base().ir_onreceive(c, intent);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in ir_onreceive", ex);
		}
    }
    
    /**
     * Because it takes a Context, this overloads rather than overrides Object.finalize and is
     * never run by the garbage collector, so callers must invoke it themselves; exceptions from
     * the static ZME_Base.finalize are discarded.
     */
    public void finalize (Context c) {
    	try {	
    		ZME_Base.finalize(c);
    	} catch (Exception ex) {
    	}
    }
}
