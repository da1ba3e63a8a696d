/*
 * Builds one tab-separated payment tracking record per event from app, device, SIM and account
 * identifiers, payment Bundle values and referral settings, then posts it on a background thread.
 * Each public log method passes an action id to the private log method. logPaymentComplete and
 * logPaymentFailed first replace the shared mPaymentParams Bundle, and logPaymentReceiveError
 * writes error keys into it. All state is static and shared by every caller: mRequestData, mEnv,
 * mPaymentParams, the cached phone number and the referral Properties, which are loaded once from
 * an asset.
 */
package vn.com.quadeno.app51.lib.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.zing.directbill.DB_Environment;
import com.android.zing.directbill.DB_RequestData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrackingUtils {
    private static final String TAG = "TrackingUtils";
    /**
     * Shared by both referral getters and filled by whichever runs first. After that it is reused
     * as is, even if loading failed and left it empty.
     */
    private static Properties mProps;
    private static final String REFERRAL_SOURCE_CONFIG_FILE = "365referralSource.cnf";

    /**
     * Each action id becomes the first column of the record, so these six values tell the events
     * apart.
     */
    public static final int ACTION_PAYMENT_INIT = 1;
    public static final int ACTION_PAYMENT_WEB_OPENED = 2;
    public static final int ACTION_PAYMENT_COMPLETE = 3;
    public static final int ACTION_PAYMENT_CANCEL = 4;
    public static final int ACTION_PAYMENT_FAILED = 5;
    public static final int ACTION_PAYMENT_RECEIVE_ERROR = 6;

    /**
     * Read inside the sending thread to pick the tracking URL, so its value at send time is the
     * one used.
     */
    public static DB_Environment mEnv;
    /**
     * Its gameCode and serverId fill the second and third columns and are appended unchanged.
     */
    public static DB_RequestData mRequestData = new DB_RequestData();
    public static Bundle mPaymentParams = new Bundle();

    /**
     * Evaluated once when the class initialises, so a later change of address is not reflected.
     * log sends "0" when it is empty.
     */
    private static final String CLIENT_IP = DeviceUtils.getDeviceIpAddress();
    /**
     * Cache for getPhoneNumber. Once set to any non-empty value, including "0", the system is not
     * queried again.
     */
    private static String phoneNumber = null;

    /*
     * Gets the phone number of the device.
     * Requires the GET_ACCOUNTS permission, otherwise an empty string is returned.
     * When the SIM does not report a number, WhatsApp or Viber accounts are used instead.
     * @param context android context
     * @return phone number, "0" if none was found
     */
    public static String getPhoneNumber(final Context context) {
        final PackageManager pm = context.getPackageManager();

        int hasGetAccountsPerm = pm.checkPermission(
                android.Manifest.permission.GET_ACCOUNTS, context.getPackageName());

        String str_phone="";

        // Without the permission, the SIM number is not read either. The method returns "" and
        // leaves the cache untouched.
        if (hasGetAccountsPerm == PackageManager.PERMISSION_GRANTED) {
            if (phoneNumber != null && phoneNumber.length() != 0) {
                //query system just once
                str_phone = phoneNumber;
            } else{
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                String simNumber = telephonyManager.getLine1Number();
                if (simNumber != null && !simNumber.equals("")) {
                    phoneNumber = simNumber;
                } else {
                    // Set before the account scan, so "0" remains when no matching account exists
                    // and is cached for later calls.
                    phoneNumber = "0";
                    AccountManager am = AccountManager.get(context);
                    Account[] accounts = am.getAccounts();
                    // A WhatsApp match keeps scanning, but a Viber match ends the loop. For
                    // accounts [whatsapp "8490", viber "8491"] the result is "8491".
                    for (Account ac : accounts) {
                        if (ac.type.equals("com.whatsapp")) {
                            phoneNumber = ac.name;

                            // account names containing letters are not plain phone numbers
                            if (phoneNumber.contains("a")) {
                                // Ends the whole scan, so a Viber account listed after this one is
                                // not consulted.
                                phoneNumber = "0";
                                break;
                            }
                        } else if (ac.type.equals("com.viber.voip.account")) {
                            phoneNumber = ac.name;
                            break;
                        }
                    }
                }
                str_phone= phoneNumber;
            }
        }

        return str_phone;
    }

    /*
     * get source_referral
     * @param context android context
     */
    public static String getSourceReferral(final Context context) {
        // Lazy load. On a missing or unreadable asset, mProps stays as an empty non-null object,
        // so there is no retry and getProperty returns null.
        if (mProps == null) {
            mProps = new Properties();
            try {
                // try-with-resources closes the asset stream whether or not load succeeds.
                try (InputStream in = context.getAssets().open(REFERRAL_SOURCE_CONFIG_FILE)) {
                    mProps.load(in);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mProps.getProperty("source");
    }

    /*
     * get sub source_referral
     * @param context android context
     */
    public static String getSubSourceReferral(final Context context) {

        // Same lazy load as getSourceReferral. Whichever getter runs first fills mProps for both.
        if (mProps == null) {
            mProps = new Properties();
            try {
                try (InputStream in = context.getAssets().open(REFERRAL_SOURCE_CONFIG_FILE)) {
                    mProps.load(in);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mProps.getProperty("subSource");
    }

    /**
     * Columns are joined by a tab, and the last column has no trailing separator.
     */
    public static final String SEPARATOR = "\t";
    /**
     * Collects 26 columns in a fixed order. Most missing values become "0" and a missing pmcid
     * becomes "-2". The record is sent asynchronously, and the string is returned before the send
     * completes.
     */
    private static String log(Context context, int actionId, String url){
        String gb_qpid = mRequestData.gameCode;
        String server_id = mRequestData.serverId;

        String client_ip = "0";
        if (CLIENT_IP.length() != 0) client_ip = CLIENT_IP;

        String packageName = context.getPackageName();
        if(packageName.equals("")) packageName = "0";

        String versionName = "0";
        int versionCode = 0;

        try {

            // On NameNotFoundException, both keep their defaults, "0" and 0.
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            Log.e(TAG, "package name not found");

        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String simSerialNumber = telephonyManager.getSimSerialNumber();
        // Also treats the literal text "null" as absent.
        if (simSerialNumber == null || simSerialNumber.equals("null")) {
            simSerialNumber = "0";
        }

        // Without GET_ACCOUNTS, getPhoneNumber returns "", which becomes "0" here.
        String simNumber = getPhoneNumber(context);
        if (simNumber == null || simNumber.length() == 0) simNumber = "0";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        if(imei == null) imei = "0";

        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String sd_card_id = DeviceUtils.getSdCardId();
        if(sd_card_id == null) sd_card_id = "0";

        String macAddress = DeviceUtils.getMacAddress(context);

        String entire_version = Build.VERSION.RELEASE;
        DeviceUtils.getDeviceAccount(context);


        // Whole seconds since the epoch, so 1700000000123 ms becomes 1700000000.
        long time = System.currentTimeMillis()/1000;

        // logPaymentComplete and logPaymentFailed assign whatever Bundle they receive, so this
        // replaces a null one with an empty Bundle before the reads below.
        if(mPaymentParams == null) mPaymentParams = new Bundle();

        String tran_xID = mPaymentParams.getString("tranxid");
        if(tran_xID == null || tran_xID.length() == 0) tran_xID = "0";

        String app_tran_xID = mPaymentParams.getString("apptranxid");
        if(app_tran_xID == null || app_tran_xID.length() == 0) app_tran_xID = "0";

        String net_amount = mPaymentParams.getString("netamount");
        if(net_amount == null || net_amount.length() == 0) net_amount = "0";

        String pmc_ID = mPaymentParams.getString("pmcid");
        // Defaults to "-2" rather than "0", unlike the other payment fields.
        if(pmc_ID == null || pmc_ID.length() == 0) pmc_ID = "-2" ;

        String gross_amount = mPaymentParams.getString("grossamount");
        if(gross_amount == null || gross_amount.length() == 0) gross_amount = "0";

        String error_code = mPaymentParams.getString("error_code");
        if(error_code == null || error_code.length() == 0) error_code = "0";

        String error_msg =  mPaymentParams.getString("error_msg");
        if(error_msg == null || error_msg.length() == 0)error_msg = "0";

        // Each referral getter shares the cached Properties. A null or empty property becomes "0".
        String source_Referral = getSourceReferral(context);
        if(source_Referral == null || source_Referral.length() == 0) source_Referral = "0";

        String sub_source_Referral = getSubSourceReferral(context);
        if(sub_source_Referral == null || sub_source_Referral.length() == 0) sub_source_Referral = "0";

        String app_data = mPaymentParams.getString("appdata");
        if(app_data == null || app_data.length() == 0) app_data = "0";


        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(actionId).append(SEPARATOR);
        strBuilder.append(gb_qpid).append(SEPARATOR);
        strBuilder.append(server_id).append(SEPARATOR);
        strBuilder.append(client_ip).append(SEPARATOR);
        strBuilder.append(packageName).append(SEPARATOR);
        strBuilder.append(versionName).append(SEPARATOR);
        strBuilder.append(versionCode).append(SEPARATOR);
        strBuilder.append(simNumber).append(SEPARATOR);
        strBuilder.append(simSerialNumber).append(SEPARATOR);
        strBuilder.append(imei).append(SEPARATOR);
        strBuilder.append(android_id).append(SEPARATOR);
        strBuilder.append(sd_card_id).append(SEPARATOR);
        strBuilder.append(macAddress).append(SEPARATOR);
        strBuilder.append(entire_version).append(SEPARATOR);
        strBuilder.append(DeviceUtils.getDeviceModel(context)).append(SEPARATOR);
        strBuilder.append(time).append(SEPARATOR);
        strBuilder.append(tran_xID).append(SEPARATOR);
        strBuilder.append(app_tran_xID).append(SEPARATOR);
        strBuilder.append(net_amount).append(SEPARATOR);
        strBuilder.append(pmc_ID).append(SEPARATOR);
        strBuilder.append(gross_amount).append(SEPARATOR);
        strBuilder.append(error_code).append(SEPARATOR);
        strBuilder.append(error_msg).append(SEPARATOR);
        strBuilder.append(source_Referral).append(SEPARATOR);
        strBuilder.append(sub_source_Referral).append(SEPARATOR);
        strBuilder.append(app_data);

        Log.d(TAG, "Log of payment: actionId " + actionId + ", msg: " + strBuilder.toString());

        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The whole record goes out as the single form parameter "msg[]".
        params.add(new BasicNameValuePair("msg[]", strBuilder.toString()));

        // Posts off the calling thread. The server result is only logged, so send failures never
        // reach the caller.
        new Thread(new Runnable(){

            @Override public void run() {

                String result = HttpUtils.requestHttpPOST(App365.getPaymentTrackingUrl(mEnv), params);
                Log.d(TAG, "Result send tracking log: " + result);

            }

        }).start();

        return strBuilder.toString();
    }

    public static void logInitPayment(Context context, String url, boolean isFullscreen, String lang) {
        // Records action 1 using whatever mPaymentParams currently holds.
        log(context, ACTION_PAYMENT_INIT, url);
    }

    public static void logWebOpened(Context context, String url) {
        // Records action 2 with the current Bundle values.
        log(context, ACTION_PAYMENT_WEB_OPENED, url);
    }

    public static void logPaymentComplete(Context context, String url, Bundle values) {
        // The Bundle stays in place after this call, until the next payment starts a new one.
        // WEB_OPENED records of other dialogs until then reuse its transaction and amount fields.
        mPaymentParams = values;
        log(context, ACTION_PAYMENT_COMPLETE, url);
    }

    public static void logPaymentFailed(Context context, String url, Bundle values) {
        // Replaces the shared Bundle just as logPaymentComplete does, so later records carry these
        // values.
        mPaymentParams = values;
        log(context, ACTION_PAYMENT_FAILED, url);
    }

    public static void logPaymentCancel(Context context, String url) {
        // Does not touch mPaymentParams, so the record carries the fields of the last stored
        // Bundle.
        log(context, ACTION_PAYMENT_CANCEL, url);
    }

    public static void logPaymentReceiveError(Context context, String url, int errorCode, String description) {
        // These keys are written into the shared Bundle, so they also appear in every later record
        // until the next payment replaces mPaymentParams.
        mPaymentParams.putString("error_code", String.valueOf(errorCode));
        mPaymentParams.putString("error_msg", description);

        // Sent with action 6 after the error keys are stored, so this record includes them.
        log(context, ACTION_PAYMENT_RECEIVE_ERROR, url);
    }
}
