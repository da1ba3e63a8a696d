/*
 * Wraps one lazily created ZC_ZCredits client behind a process-wide singleton, so the deposit,
 * billing, history and test-data calls share a client bound to the ZME_Base from the first
 * getInstance call and to the production environment. Each operation gets the client through
 * getZC_ZCredits and forwards its arguments unchanged. Any Exception is caught and logged rather
 * than thrown, so callers learn results only through their listener.
 */
package com.dorvito.armedwarriors.anhhungchien;

import android.app.Activity;
import android.util.Log;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_ZC_BillingListener;
import com.android.zing.ZME_ZC_DepositListener;
import com.android.zing.ZME_ZC_HistoryListener;
import com.android.zingcredits.ZC_Environment;
import com.android.zingcredits.ZC_ZCredits;

public class ZingCreditsSDK {
	
    private static String TAG = ZingCreditsSDK.class.getSimpleName();
    private static ZingCreditsSDK mInstance = null;
    private ZC_ZCredits mAsyncZingCredits = null;
    private ZME_Base mZme = null;
    private final ZC_Environment mEnv = ZC_Environment.PRODUCTION;
    
    /**
     * Only the first call's zme is used; later calls return the same instance and ignore their
     * argument.
     */
    public static ZingCreditsSDK getInstance (ZME_Base zme) {
    	if (mInstance == null) {
    		mInstance = new ZingCreditsSDK(zme);
    	}
    	return mInstance;
    }
    
    /**
     * Created on first use from mZme and mEnv, then reused by every later call.
     */
    public ZC_ZCredits getZC_ZCredits() {
    	if (mAsyncZingCredits == null) {
    		mAsyncZingCredits = new ZC_ZCredits(mZme, mEnv);
            
        }
    	return mAsyncZingCredits;
    }
    
    public ZingCreditsSDK(ZME_Base zme) {
    	mZme = zme;
    }
    
    public void requestDeposit (Activity activityContext, String appIdOfZingCredits, ZME_ZC_DepositListener listener) {
    	try {
			getZC_ZCredits().requestDeposit(activityContext, appIdOfZingCredits, listener);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in requestDeposit", ex);
		}
    }
    
    public void requestBill (Activity activityContext, String appIdOfZingCredits, String data, String state, ZME_ZC_BillingListener listener) {
    	try {
			
			getZC_ZCredits().requestBill(activityContext, appIdOfZingCredits, data, state, listener);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in requestBill", ex);
		}
    }
    
    public void showTranxHistory (Activity activityContext, String appIdOfZingCredits, ZME_ZC_HistoryListener listener) {
    	try {
			
			getZC_ZCredits().showHistory(activityContext, appIdOfZingCredits, listener);
		} catch (Exception ex) {
			Log.e(TAG, "Exception in requestBill", ex);
		}
    }
    
    /**
     * Returns the empty string when the client call throws, so a failure looks like an empty
     * result rather than an exception.
     */
    public String genDataForTestOnly () {
    	String data = "";
    	try {
			data = getZC_ZCredits().genDataForTestOnly();
		} catch (Exception ex) {
			Log.e(TAG, "Exception in genDataForTestOnly", ex);
		}
    	return data;
    }
    
    public String getAppIdOfZingCreditsForTestOnly()
    {
    	return "testgame";
    }
}
