/*
 * Bridges Unity to the Play Store in-app billing service at API version 3. The constructor binds
 * the service, and the connection callback fills mBillingService later, so calls made before it
 * arrives only log (checkBillingSupport reports false). checkBillingSupport, validateProducts and
 * restorePurchasedItems are queued on the UI thread of UnityPlayer.currentActivity and answer
 * through UnitySendMessage to the object named by the static callback. A purchase starts an intent
 * sender with request code 104213, and the activity must pass that result to the static
 * handleStoreActivityResult, which checks the signature against the static publicKey before
 * reporting.
 */
package com.lorrador.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemStore {
	
	
    private static final String	TAG = 						"ItemStore";

	// Item Store Callbacks
	private static final String CALLBACK_BILLING_SUPPORTED = 		"OnBillingSupported";
	private static final String CALLBACK_PRODUCTS_VALIDATED = 		"OnProductValidated";
	private static final String CALLBACK_RESTORE_TRANSACTIONS = 	"OnRestoreTransactions";
	private static final String CALLBACK_PURCHASE_STATE_CHANGED = 	"OnPurchaseStateChanged";
	
    /**
     * Static so the static result handler can reach it, which means each new ItemStore overwrites
     * it for all instances. While it is null, results are only logged.
     */
    private static String 					callback;
    /**
     * Base64 X.509 RSA key used by verifyPurchase. While it is null every signature check fails,
     * so restores send nothing and purchases report CANCELED.
     */
    private static String 					publicKey;
	private final Activity 					mActivity;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected; each store
	 * call checks it before use.
	 */
	private IInAppBillingService			mBillingService;
	private final ServiceConnection 		mServiceConn;

	public ItemStore(Activity activity, String callbackClass) {
		mActivity = activity;
		callback = callbackClass;
		
		mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBillingService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, so it targets the Play Store app.
        serviceIntent.setPackage("com.android.vending");
        mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        
		Log.i(TAG, "ItemStore initialized");
	}
	
	public void onDestroy() {
        // Unbinds only while connected; after a disconnect, or before the connection arrives, no
        // unbind is made.
        if (mBillingService != null)
        	mActivity.unbindService(mServiceConn);
	}
	
	/**
	 * Check if In-App Billing Version 3 is supported
	 * 
	 */
	public boolean checkBillingSupport() {
		// The answer comes back as an OnBillingSupported message of "true" or "false"; the
		// returned true only means the check was queued.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.d(TAG, "checkBillingSupport()");
				
				// Stays -1 when the service is missing or the remote call throws, and that reads
				// as unsupported.
				int response = -1;
				try {
					if(mBillingService != null && mActivity != null)
						response = mBillingService.isBillingSupported(3, mActivity.getPackageName(), "inapp");
					else
						Log.e(TAG, "error calling isBillingSupported (mBillingService null: "+(mBillingService == null)+" mActivity null: "+(mActivity == null)+")");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				boolean supported = response == Consts.ResponseCode.RESULT_OK.ordinal();
				
		        Log.d(TAG, CALLBACK_BILLING_SUPPORTED + " : " + (supported?"true":"false"));
				
		        if(callback != null)
		            UnityPlayer.UnitySendMessage(callback, CALLBACK_BILLING_SUPPORTED, (supported?"true":"false"));
			}
        });
		return true;
	}
	
	/**
	 * Check if given item list is valid and available in the store.
	 * @param productIdList a list of items separated by a semicolon
	 */
	public void validateProducts(final String productIdList) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        	@Override
        	public void run()
        	{
                Log.d(TAG, "validateProducts(string)");

        		// split drops trailing empty strings: "a;b;" gives [a, b], while "" gives one
        		// empty id.
        		String[] productIds = productIdList.split(";");

        		// Request catalog
        		ArrayList<String> skuList = new ArrayList<String>();
        		for(int i = 0; i < productIds.length; i++)
        		{
        			skuList.add(productIds[i]);
        		}
        		Bundle querySkus = new Bundle();
        		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        		
				// Query product details
        		try {
        			if(mBillingService != null && mActivity != null)
        			{
	    				Bundle details = mBillingService.getSkuDetails(3, mActivity.getPackageName(), "inapp", querySkus);
	    				// Only SKUs the store knows come back in DETAILS_LIST. Each gets its own
	    				// OnProductValidated message, and unknown ids get none.
	    				if(isResponseOk(details))
	    				{
	    					ArrayList<String> response = details.getStringArrayList("DETAILS_LIST");
	    					for (String thisResponse : response) {
	    						// A JSONException on any entry ends the loop, so the later SKUs
	    						// are not reported.
	    						JSONObject object = new JSONObject(thisResponse);
	    						String sku = object.getString("productId");
	    				        Log.d(TAG, CALLBACK_PRODUCTS_VALIDATED + " : " + sku);
	    				        if(callback != null)
	    				            UnityPlayer.UnitySendMessage(callback, CALLBACK_PRODUCTS_VALIDATED, sku);
	    					}
	    				}
        			}
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			} catch (JSONException e) {
    				e.printStackTrace();
				}        		
        	}
        });
	}
	
	/**
	 * Restore all Purchased items. Each page of owned SKUs is sent as one
	 * message, separated by semicolons
	 */
	public boolean restorePurchasedItems() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.d(TAG, "restorePurchasedItems()");
				
		        try {
		        	// Null asks for the first page; each OK page supplies the token for the next
		        	// one.
		        	String continueToken = null;
		        	if(mBillingService != null && mActivity != null)
		        	{
					    do {
		    				Bundle ownedItems = mBillingService.getPurchases(3, mActivity.getPackageName(), "inapp", continueToken);
		    				if(isResponseOk(ownedItems))
		    				{
							    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							    ArrayList<String> skus = new ArrayList<String>();
							    // Keeps a SKU only if its data and signature at the same index
							    // exist and verify. For example, owned [a, b, c] with b failing
							    // yields "a;c".
							    for(int i = 0; i < ownedSkus.size(); ++i)
							    {
							        if(purchaseDataList != null && signatureList != null
							                && i < purchaseDataList.size() && i < signatureList.size()
							                && verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
							            skus.add(ownedSkus.get(i));
							        else
							            Log.w(TAG, "purchase signature mismatch for " + ownedSkus.get(i));
							    }
							        // Sends one message per page, so an account with several pages
							        // produces several OnRestoreTransactions messages.
							        if(skus.size() > 0)
							        {
								        StringBuilder skusTogether = new StringBuilder();
								        skusTogether.append(skus.get(0));
								        for(int i = 1; i < skus.size(); ++i)
								        {
								        	skusTogether.append(";").append(skus.get(i));
								        }
								        
								        Log.d(TAG, CALLBACK_RESTORE_TRANSACTIONS + " : " + skusTogether.toString());
								        if(callback != null)
								            UnityPlayer.UnitySendMessage(callback, CALLBACK_RESTORE_TRANSACTIONS, skusTogether.toString());
							        } else
							        {
							        	Log.d(TAG, "no SKUs to restore");
							        }
							        
							        // A missing token gives null and ends the loop.
							        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
							} else
							{
							    // A failed page stops paging; pages before it have already been
							    // sent.
							    continueToken = null;
							}
					    } while (continueToken != null);
		        	}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		return true;
	}

	
	/**
	 * Purchase the specified itemId. After the purchase is done, message will
	 * be send via {@link UnityPlayer#UnitySendMessage} method
	 * @param itemId the desired itemId to buy
	 * @param dev    The developer payload
	 */
	public boolean purchaseItem(String itemId, String dev) {
        // Runs on the calling thread, unlike the queued calls above, and returns true whatever
        // happens. The outcome arrives later through handleStoreActivityResult.
        Log.d(TAG, "purchaseItem()");
        
	    try {
	    	if(mBillingService != null && mActivity != null)
	    	{
	    		// Retrieve buy intent
				Bundle buyIntentBundle = mBillingService.getBuyIntent(3, mActivity.getPackageName(), itemId, "inapp", dev);
				if(isResponseOk(buyIntentBundle))
				{
				    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				    
				    if(pendingIntent != null)
				    {
			            Log.d(TAG, "starting intent for purchase: sku=" + itemId + ", package=" + mActivity.getPackageCodePath());
			            // 104213 must match the request code tested in handleStoreActivityResult,
			            // or the result goes to the superclass instead of ItemStore.
			            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 104213, new Intent(), 0, 0, 0);
				    }
				}
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	    
	    
		return true;
	}
	
	/**
	 * The public key of the GooglePlay application
	 * @param key the key given by the developer console
	 */
	public void setPublicKey(String key)
	{
		// Static, so it also serves handleStoreActivityResult; it must be set before restoring or
		// purchasing.
		publicKey = key;
	}
	
	/**
	 * Decodes the key on every call and checks a SHA1withRSA signature over the bytes of
	 * signedData. Null inputs or any exception, such as bad Base64 or an invalid key, give false.
	 */
	private static boolean verifyPurchase(String signedData, String signature)
	{
		if(publicKey == null || signedData == null || signature == null)
			return false;
		try {
			byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "signature verification failed: " + e);
			return false;
		}
	}
	
    public static boolean handleStoreActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Returns false for other request codes so the caller passes them on. The purchase code is
    	// always consumed and always leads to sendPurchaseResponse.
    	if(requestCode != 104213)
    		return false;
    	
		// Both responseCode and resultCode are only logged; the reported state comes from the
		// purchase data alone.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        
		Log.d(TAG, "handleStoreActivityResult: response=" + responseCode + ", purchaseData=" + purchaseData + ", dataSig=" + dataSignature + ", resultCode=" + resultCode);

		Log.d(TAG, "refSKU="+data.getStringExtra("refSKU"));
		
		// Data with a bad or missing signature is dropped, so it is reported the same way as a
		// cancel.
		if(purchaseData != null && !verifyPurchase(purchaseData, dataSignature))
		{
			Log.w(TAG, "purchase signature mismatch");
			purchaseData = null;
		}
		
		sendPurchaseResponse(purchaseData);
    	
    	return true;
    }
	
	/**
	 * Handle after a purchase request calling a purchase intent
	 * @param transaction the transaction JSON object containing various data
	 */
	private static void sendPurchaseResponse(String transaction)
	{
        Log.d(TAG, "sendPurchaseResponse()");
        
		// Defaults when parsing falls short: a JSON error before purchaseState keeps CANCELED with
		// sku "0", and a failure on productId keeps the parsed state with "0".
		Consts.PurchaseState state = Consts.PurchaseState.CANCELED;
		// Get or parse the object fields
		String sku = "0";
		if(transaction != null)
		{
			try {
				JSONObject object = new JSONObject(transaction);
				if(object != null)
				{
					state = Consts.PurchaseState.valueOf(object.getInt("purchaseState"));
					sku = object.getString("productId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
		{
			sku="invalidSKU";
			Log.w(TAG, "empty purchaseData object");
		}
		
		StringBuilder message = new StringBuilder();
		// The message is the state string, a semicolon, then the SKU; a cancel with no data gives
		// CANCELED's string followed by ";invalidSKU".
		message.append(state.toString()).append(";").append(sku);
		
        Log.d(TAG, CALLBACK_PURCHASE_STATE_CHANGED + " : " + message.toString());
        if(callback != null)
            UnityPlayer.UnitySendMessage(callback, CALLBACK_PURCHASE_STATE_CHANGED, message.toString());
	}
	
	private static boolean isResponseOk(Bundle bundle)
	{
		// A missing RESPONSE_CODE reads as 0, and codes are compared against the ordinal of
		// Consts.ResponseCode.RESULT_OK.
		int response = bundle.getInt("RESPONSE_CODE");
		if(response != Consts.ResponseCode.RESULT_OK.ordinal())
		{
			Log.w(TAG, "ResponseCode: " + Consts.ResponseCode.valueOf(response).toString());
			return false;
		}
		return true;
	}
}
