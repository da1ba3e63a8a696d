/*
 * Runs one Google Play in-app purchase and reports the outcome to the game's native script.
 * onCreate reads the target SKU, order id, key and a pipe-separated SKU list from the launching
 * intent, resends any orders still stored locally, then starts the billing helper. Successful
 * setup triggers an inventory query, which either consumes an already-owned item from the list or
 * launches the purchase flow for the requested SKU. A successful consume stores the order locally,
 * posts it to the payment server, reports success to script and closes the activity. When the
 * server answers 200, a static Handler deletes the matching order from the local store.
 */
package com.dorvito.armedheroes.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorvito.armedheroes.google.iap.IabHelper;
import com.dorvito.armedheroes.google.iap.IabResult;
import com.dorvito.armedheroes.google.iap.Inventory;
import com.dorvito.armedheroes.google.iap.Purchase;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.DemoRenderer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BillingActivity extends Activity {
	static final String TAG = "BillingActivity";

	/**
	 * The SKU this launch is meant to buy; the purchase callback consumes a purchase only when its
	 * SKU equals this.
	 */
	private String sku;
	/**
	 * Passed as the last argument of launchPurchaseFlow; after consumption the purchase's
	 * developer payload is stored as the order field.
	 */
	private String orderid;
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	// Replaced at runtime by the "payKey" extra
	private static String secretKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	
	private String serverCode;
	
	private static boolean supportGooglePlay = true;
	
	// The SKU IDs.
	static public List<String> skuList = new ArrayList<String>();
	
	// The helper object
	IabHelper mHelper;
	
	
	//进度框
	private static ProgressDialog mProgress = null;
	
	//游戏配置文件夹
    public static String RES_PATH_NAME = "herogamegac";
	/**
	 * Static reference to the most recently created instance, set in onCreate and never cleared
	 * here.
	 */
	static public BillingActivity billmain = null;
	private static Activity ctx = null;	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        if (result.isFailure()) {
	            complain("Failed to query inventory: " + result);
	            return;
	        }
	
	        // Scans the whole SKU list, not just sku: the first owned item found is consumed and
	        // the purchase flow is skipped for this launch.
	        for(int i = 0; i < skuList.size(); i++){
	        	// Check for items we own.
		        if(inventory.hasPurchase(skuList.get(i))){
		        	// Consume the item and return
		            Log.d(TAG, "We have gas. Consuming it.");
		            // Consumption ends in mConsumeFinishedListener, so a leftover owned item is
		            // stored, sent and reported exactly like a fresh purchase.
		            mHelper.consumeAsync(inventory.getPurchase(skuList.get(i)), mConsumeFinishedListener);
		            return;
		        }
	        }
	        // No owned item, start the purchase flow
	        mHelper.launchPurchaseFlow(BillingActivity.this, sku, RC_REQUEST,
                    mPurchaseFinishedListener, orderid);
	    }
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        // The IabResult is not consulted here; a null purchase does nothing and leaves the
	        // activity open, otherwise purchase state 0 is treated as success.
	        if (purchase != null) {
	        	  if ( purchase.getPurchaseState() != 0 ) {
	      			// fail
	        		  DemoRenderer.nativeRunScript("game_charge_checkResult", "fail" + ' ' + "0"+ ' ' +"0"+ ' ' + "0");
	              }else{
	      			//success
	        		googleiapOrderListEntity orderlist = new googleiapOrderListEntity();
					// The order is saved locally before it is sent, so if the server never
					// confirms it, doUnFinishOrder resends it on a later launch.
					orderlist.setsin(purchase.getSignature());
					orderlist.setorder(purchase.getDeveloperPayload());
					orderlist.setorgin(purchase.getOriginalJson());
					orderlist.setiaptime(System.currentTimeMillis()+"");
					BaseActivity.kunlunDBmgr.add(BaseActivity.db, orderlist);
					sendOrderToServer(orderlist);
					// Success passes the signature, developer payload and original JSON joined by
					// single spaces after the word success.
					DemoRenderer.nativeRunScript("game_charge_checkResult", "success" + ' ' + purchase.getSignature()+ ' '+purchase.getDeveloperPayload() + ' ' + purchase.getOriginalJson());	
					BillingActivity.this.finish();
	        	  }
	        }
	     }
	 };
	 
	 void saveData(String sku, String orderId) {
	 }
	 
	 // Callback for when a purchase is finished
	 IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // Any failure shows a toast and closes the activity without consuming anything.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase){
	        if (result.isFailure()) {
	            Toast.makeText(getApplicationContext(), "Error purchasing: " + result, Toast.LENGTH_SHORT).show();
	            BillingActivity.this.finish();
	            return;
	        }
	
	        purchase.getDeveloperPayload();
	
	        // A purchase of any other SKU is left unconsumed and the activity stays open.
	        if (purchase.getSku().equals(sku)) {
	            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        }
	    }
    };
   
    protected void alert(String message) {
    	// Any exception while building or showing the dialog is ignored, so a failed alert cannot
    	// interrupt a billing callback.
    	try {
    		AlertDialog.Builder bld = new AlertDialog.Builder(this);
    		bld.setMessage(message);
    		bld.setNeutralButton("OK", null);
    		bld.create().show();
    	}
    	catch (Exception e) {
    	}
    }
    
    protected void complain(String message) {
    	alert("Error: " + message);
    }
    
    /**
     * Created with no looper argument, so it runs on the looper of the thread that initializes
     * this class; RetreiveFeedTask posts to it so the delete happens off the background thread.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // RetreiveFeedTask sends what 1 only after a 200 response; obj is null if reading the
            // body failed.
            case 1:
            	// The server response is the order to remove from the local db
            	String resultStr = (String)msg.obj;	
				// Deletes rows whose order field equals the whole response body text; a body with
				// any other content deletes nothing.
				BaseActivity.kunlunDBmgr.delete(BaseActivity.db, resultStr);
				break;
            default:
            	break;
            }
        }
    };
    
	/**
	 * Reads game.prop and user.prop from the game's resource folder, then posts the original JSON,
	 * signature, MacAddr, codeUSVer and the Android id as a form to passporturl plus
	 * /paycenter/google/notify. Keys missing from either file give null values. The request runs
	 * on a background task, so this returns before any response arrives.
	 */
	public static void sendOrderToServer(googleiapOrderListEntity order){
		// 读game.prop
		String sdpath = Bridge.getResPath(RES_PATH_NAME)+"game.prop";	
						
		HashMap<String, String> prop = new HashMap<String, String>();
		Bridge.loadProperties(sdpath, prop);
		
		sdpath = Bridge.getResPath(RES_PATH_NAME)+"user.prop";
		HashMap<String, String> userdata =new HashMap<String, String>();
		Bridge.loadProperties(sdpath, userdata);
		// 读mac
		String mac = userdata.get("MacAddr");
		String passportURL = "http://" + prop.get("passporturl");
		String game = prop.get("game");
		String codever = prop.get("codeUSVer");
		String chanId = prop.get("chanId");
		passportURL = passportURL+"/paycenter/google/notify";

		String m_szAndroidID = BaseActivity.main.getandroidid(); 
		
		if ((passportURL != null) && (passportURL.length() > 0)) {

			System.out.println("look me:~~~~~~passportURL="+passportURL);
			HttpPost httpRequest = new HttpPost(passportURL);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("data", order.getorgin()));
			params.add(new BasicNameValuePair("signature", order.getsin()));
			params.add(new BasicNameValuePair("mac", mac));
			params.add(new BasicNameValuePair("codeVersion", codever));
			params.add(new BasicNameValuePair("deviceid", m_szAndroidID));
			
			try
			{
			    // 添加请求参数到请求对象
			    httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
			    e.printStackTrace();
			}
			
			RetreiveFeedTask task = new RetreiveFeedTask();
			if (task != null)  	task.execute(httpRequest);
		}
	}
	
	/**
	 * Performs the POST off the main thread. Only a 200 response leads to a delete; any other
	 * status or an I/O error is just printed, so the order stays stored and is resent on a later
	 * onCreate.
	 */
	static class RetreiveFeedTask extends AsyncTask<HttpPost, Void, HttpPost> {

	    private Exception exception;

	    protected HttpPost doInBackground(HttpPost... params) {
	    	
			HttpResponse httpResponse = null;
			
			try
			{
				 // 取得默认的HttpClient
				 HttpClient httpClient = new DefaultHttpClient();
				 // 取得HttpResponse
				 
				 httpResponse = httpClient.execute(params[0]);
			}
			catch (ClientProtocolException e)
			{
			    e.printStackTrace();
			}
			catch (IOException e)
			{
			    e.printStackTrace();
			}
			if (httpResponse == null){
				System.out.println("httpResponse is null~~~~~~~~~~~~~~~~~~~");
			}else{
				System.out.println("httpResponse code = "+httpResponse.getStatusLine().getStatusCode());
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					{

						String orderdele = null;
						try
						{
						   orderdele = EntityUtils.toString(httpResponse.getEntity());
						}
						catch (ParseException e)
						{
						    e.printStackTrace();
						}
						catch (IOException e)
						{
						    e.printStackTrace();
						}
						Message message = new Message();
						message.what = 1;
						message.obj = orderdele;
						mHandler.sendMessage(message);
					}
				}
			}
			// There is no onPostExecute, so this null result is never used.
			return null;
	    }
	}

	/**
	 * Dismisses and clears the shared progress dialog if one is set; exceptions from dismiss are
	 * printed, not thrown.
	 */
	static void closeProgress(){
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns a directory path ending in a separator: the named folder under a game folder on
	 * external storage if it exists, otherwise the app's Android/data/<package>/files folder,
	 * created as needed. Returns an empty string when external storage is not mounted or any step
	 * throws.
	 */
	public static String getPackagePath(String path) {
		String defaultPath = "";
		String packagename = BaseActivity.main.getPackageNameEGLS();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 生成路径
			try
			{
				File SDFile = Environment.getExternalStorageDirectory();
				

				File myFile = new File(SDFile.getAbsolutePath() + File.separator
						+ "eglsgame" + File.separator + path);
				
				if (myFile.exists())
				{
					createPath(myFile);
					System.out.println(myFile.getAbsolutePath());
					defaultPath = myFile.getAbsolutePath() + File.separator;
				}
				else
				{
					File myDataFile = new File(SDFile.getAbsolutePath()
							+ File.separator + "Android" + File.separator
							+ "data" + File.separator + packagename
							+ File.separator + File.separator + "files");
					createPath(myDataFile);
					myDataFile.mkdir();
					System.out.println(myDataFile.getAbsolutePath());
					defaultPath = myDataFile.getAbsolutePath() + File.separator;

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return defaultPath;
	}
	
	/**
	 * Recursively creates missing ancestor directories from the top down, but never the given file
	 * itself; mkdir results are ignored. For /a/b/c with only /a present, the recursion reaches b,
	 * whose parent exists, so only /a/b is created.
	 */
	public static void createPath(File file) throws IOException
	{
		// 创建文件夹
		if ((file != null) && (file.getParentFile() != null)){
			if (!file.getParentFile().exists() || !file.getParentFile().isDirectory())  {
				createPath(file.getParentFile());
				file.getParentFile().mkdir();
			}
		}
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Disposing and nulling the helper ends the billing service connection when the activity
	    // is destroyed.
	    if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the helper first; only results it does not handle reach the default
        // handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Resends every stored order. Rows are removed only when the server confirms, so an
     * unconfirmed order is resent on every launch.
     */
    private void doUnFinishOrder(){
    	if (BaseActivity.kunlunDBmgr != null) {
			Cursor cursor = BaseActivity.kunlunDBmgr.queryOrderList(BaseActivity.db);
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body is
			// skipped.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				cursor.getInt(cursor.getColumnIndex("_id"));
				String order_order = cursor.getString(cursor.getColumnIndex("iap_order"));
				String order_sign = cursor.getString(cursor.getColumnIndex("iap_sign"));
				String order_time = cursor.getString(cursor.getColumnIndex("iap_time"));
				String order_orgin = cursor.getString(cursor.getColumnIndex("iap_orgin"));
				
				googleiapOrderListEntity orderlist = new googleiapOrderListEntity();
				orderlist.setorder(order_order);
				orderlist.setiaptime(order_time);
				orderlist.setType("google");
				orderlist.setorgin(order_orgin);
				orderlist.setsin(order_sign);		
				
				sendOrderToServer(orderlist);
				cursor.moveToNext();	
			}
		}
    }
    /**
     * Splits on a literal pipe, escaped because split takes a regex, so "a|b" adds a and b. The
     * list is static, so each launch appends to entries from earlier launches and keeps
     * duplicates; a null string throws.
     */
    public void setSkuList(String skuListStr){    	
    	String[] skuListArr = skuListStr.split("\\|");
    	System.out.println("length = "+skuListArr.length);
    	for(int i = 0; i < skuListArr.length; i++){
    		skuList.add(skuListArr[i]);
    		System.out.println("sku = "+skuListArr[i]);
    	}
    }
    
    /**
     * The SKU list must be filled before setup because the inventory callback scans it, and
     * pending orders are resent before the new purchase starts. Missing extras make getExtras
     * return null and this throws.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Get the pay sku, orderId, key and sku list from the Extra
 		Bundle extras = getIntent().getExtras();
 		sku  = extras.getString("sku");
 		orderid  = extras.getString("orderid");
 		secretKey = extras.getString("payKey");
 		String skuListStr = extras.getString("skuListStr");
        this.setSkuList(skuListStr);
        billmain = this;
        doUnFinishOrder();
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, secretKey);
        // debug logging disabled
        mHelper.enableDebugLogging(false);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On setup failure the inventory is never queried and the activity closes.
                if (!result.isSuccess()) {
                	Toast.makeText(BillingActivity.this.getApplicationContext(), "Problem setting up in-app billing: " + result, Toast.LENGTH_SHORT).show();
                    BillingActivity.this.finish();
                    return;
                }
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }
   
}
