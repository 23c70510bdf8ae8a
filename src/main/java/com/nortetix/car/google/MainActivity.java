/*
 * Hosts the Unity player and gives the Unity side Java methods for Google sign-in, sharing,
 * leaderboards and achievements, Google Play in-app billing, and AppsFlyer and InMobi analytics.
 * Results go back to Unity through UnitySendMessage calls to the object named in CallBackObjName.
 * Billing must start with InitGoogleBilling, which stores the setup response code in
 * iap_init_result; DoQuery and DoBill go ahead only when that code is 0, and any owned or newly
 * bought item is then consumed through mConsumeFinishedListener. The Google API client is built in
 * onCreate but is connected only by LoginGoogle, GoogleShare or a sign-in retry, and
 * onActivityResult sends each activity result either to the billing helper or to the sign-in
 * handling.
 */
package com.nortetix.car.google;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.commons.InMobi;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.nortetix.car.google.util.IabHelper;
import com.nortetix.car.google.util.IabResult;
import com.nortetix.car.google.util.Inventory;
import com.nortetix.car.google.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both connection listener interfaces, so this one instance receives onConnected,
 * onConnectionSuspended and onConnectionFailed from mGoogleApiClient.
 */
public class MainActivity extends UnityPlayerNativeActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Bundle keys that carry the two resolution flags across activity recreation, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_IS_RESOLVING = "is_resolving";
	private static final String KEY_SHOULD_RESOLVE = "should_resolve";

	/**
	 * Set by the constructor, so it holds whichever instance was constructed last.
	 */
	private static MainActivity msInstance = null;
	
	// Google Plus
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Request code given to startResolutionForResult; onActivityResult matches it to handle the
	 * end of a sign-in resolution.
	 */
	private static final int RC_SIGN_IN = 1;

	private boolean mIsResolving = false;	// = true if error resolution is underway
	private boolean mShouldResolve = false;	// = true to resolve error when connection fails

	// share
	private boolean mShouldShare = false;
	private String mUrl = "https://play.google.com/store/apps/details?id=com.nortetix.car.google";

	/**
	 * Stays -1 until billing setup finishes. Any value other than 0 makes DoQuery and DoBill
	 * refuse and send the value to Unity through OnNoticeBillFail.
	 */
	private int iap_init_result = -1;
	/**
	 * Name of the Unity object that gets every callback; RegisterRevU3DMsgObjName replaces it.
	 */
	private String CallBackObjName = "HongKongKit";
	/**
	 * The last SKU given to InitGoogleBilling or DoQuery; the inventory listener checks whether
	 * the user owns exactly this SKU.
	 */
	private String mskus = "";
	/**
	 * Owned purchase found by the latest inventory query, or null when it found none.
	 */
	Purchase mpurchase = null;
	
	IabHelper mHelper;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    /**
     * Assigned only in getCurrencyCode, from mHelper's service, and stays null if billing was
     * never set up.
     */
    private IInAppBillingService billingservice;

	static final String TAG = "NORTETIX_QMPY";

    static final int billVersion = 3;   //计费版本

    /**
     * Records each new instance so getInstance can return it.
     */
    public MainActivity() {
		msInstance = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InMobi.initialize(UnityPlayer.currentActivity, "YOUR_INMOBI_APP_ID");
		InMobi.setLogLevel(InMobi.LOG_LEVEL.NONE);

		try{
			// Reads the manifest meta-data. Any exception in this block is caught below, and
			// tracking at the end of onCreate is still sent.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		    this.complain(ai.packageName);
		    Bundle bundle = ai.metaData;
		    if (bundle != null) {
			    Object devKeyObj = bundle.get("AppsFlyerDevKey");
			    if(devKeyObj == null){
			    	Log.d("AppsFlyerUnity", "AppsFlyer dev key missing, please set in in the menifest file.");
			    } else {
			    	
			    	String devKey;
			    	if(devKeyObj instanceof String){
			    		devKey = (String)devKeyObj;
			    	} else {
			    		// A meta-data value that is not a String, such as a number, is turned into
			    		// text with toString.
			    		devKey = devKeyObj.toString();
			    	}
			    	
			    	AppsFlyerLib.setAppsFlyerKey(devKey);

				    AppsFlyerLib.registerConversionListener ( this , new AppsFlyerConversionListener() {

				    	@Override
				    	public void onInstallConversionDataLoaded ( Map<String, String> conversionData ) {
							complain("AppsFlyerUnity" + " getting conversion data: " + conversionData.toString());
							// The conversion map is turned into a JSON object, so Unity receives a
							// single JSON string.
							JSONObject jsonObj = new JSONObject(conversionData);
							UnityPlayer.UnitySendMessage(CallBackObjName, "didReceiveConversionData", jsonObj.toString());
						}

				    	@Override
				    	public void onInstallConversionFailure ( String error_code ) {
							complain("AppsFlyerUnity" + " error getting conversion data: " + error_code);
							UnityPlayer.UnitySendMessage(CallBackObjName, "didReceiveConversionDataWithError", error_code);
						}

						@Override
						public void onAppOpenAttribution(Map<String,String> attributionData) {
							complain("AppsFlyerUnity" + " onAppOpenAttribution ");
						}

						@Override
						public void onAttributionFailure(String error) {
							complain("AppsFlyerUnity" + " onAttributionFailure ");
						}
				    });

					// Purchase validation results are passed to Unity as onInAppBillingSuccess, or
					// as onInAppBillingFailure with the error text.
					AppsFlyerLib.registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {
						@Override
						public void onValidateInApp() {
							complain("AppsFlyerUnity " + "onValidateInApp called ");
							UnityPlayer.UnitySendMessage(CallBackObjName, "onInAppBillingSuccess", "Validate success");
						}

						@Override
						public void onValidateInAppFailure(String error) {
							complain("AppsFlyerUnity " + "onValidateInAppFailure called " + error);
							UnityPlayer.UnitySendMessage(CallBackObjName, "onInAppBillingFailure", error);
						}
					});
			    }
		    }
		    
		} catch (Exception e) {
		    complain("AppsFlyerUnity Could not fetch devkey " + e.getMessage());
		}
		
		// Runs whether or not a dev key was found above.
		AppsFlyerLib.sendTracking(this);

		// The client is only built here; nothing connects until LoginGoogle, GoogleShare or a
		// sign-in retry calls connect.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API).addApi(Games.API).build();
		
		// Restore from our saved state.
		if (savedInstanceState != null) {
			mIsResolving = savedInstanceState.getBoolean(KEY_IS_RESOLVING);
			mShouldResolve = savedInstanceState.getBoolean(KEY_SHOULD_RESOLVE);
		}
	}
	
	/**
	 * Returns the last constructed instance and creates one only when none exists yet.
	 */
	public synchronized static MainActivity getInstance() {
		if (msInstance == null) {
			msInstance = new MainActivity();
		}
		return msInstance;
	}

	public void RegisterRevU3DMsgObjName(String ObjName){
		CallBackObjName = ObjName;
	}

	public void InitGoogleBilling(String productid)
	{
		// The SKU is stored first, so the setup callback can query it as soon as setup succeeds.
		mskus = productid;

		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv3w+RGmmOD1PYN51+BeLe8k1mqr3jYx+SbXMPpl";
		base64EncodedPublicKey += "WNsnRLZrSGzE7/IT3/CjA/5UP3c9yBb32zmmnnilo5+P0U1IbbGDUGyg0uS0IEG5XIt42fUEjJetQR0jc63";
		base64EncodedPublicKey += "GZe0//1x1BkRTBlViGtI1OiaOtR7aWl9q7U8C1SkXf2/fTUZVUw4+xmcEEafo4PGb5wsdhwXt/t3x9l6hPs";
		base64EncodedPublicKey += "vLGgO65PXn+DYPQP7osBzi5lZMdg13cOA+3cZIyrZFU2xlRQ5kI5CO351elLqPAAnRdD0wqmLMkAaGn54DO";
		base64EncodedPublicKey += "yvHFPFbawc4Wjc0q5aaRwZvGpGw7R+oFm1kSMDQne5yLVnBsYRJEwQIDAQAB";

		// The concatenated key string is passed to the IabHelper constructor.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		complain("google play billing Starting setup.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {			
				@Override
				public void onIabSetupFinished(IabResult result) {
					complain("Setup finished.");

					// 0 means success. The code goes to Unity as text in OnInitFinish on both
					// success and failure.
					iap_init_result = result.getResponse();
					UnityPlayer.UnitySendMessage(CallBackObjName, "OnInitFinish",String.valueOf(iap_init_result));
					
					// An automatic query runs only when setup returned 0 and a non-empty SKU was
					// given; InitGoogleBilling("") only sets up billing.
					if (iap_init_result == 0 && !"".equals(mskus)) {
						DoQuery(mskus);
					}
				}
			} );
	}

	public void LoginGoogle(){
		// Marks that a failed connection should be resolved; the outcome arrives in onConnected or
		// onConnectionFailed.
		mShouldResolve = true;
		mGoogleApiClient.connect();
	}
	
	public void LogoutGoogle(){
		// Does nothing when not connected.
		if (mGoogleApiClient.isConnected()) {  
            // Remove the currently selected account.  
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);  
            // Disconnect from Google Play services.  
            mGoogleApiClient.disconnect();  
		} 
	}
	public void DisconnectGoogle(){
		if (mGoogleApiClient.isConnected()) {  
            // Remove the currently selected account.  
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);  

            // Revoke all granted permissions and clear the default account.  The user will have  
           // to pass the consent screen to sign in again.  
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient); 
            
            mGoogleApiClient.disconnect();
		} 
	}
	public void GoogleShare(String Url)
	{
		mUrl = Url;
		// While not connected, the share is deferred: the flag is set, and onConnected clears it
		// and calls GoogleShare again, which then gets past this check. The isConnecting test
		// keeps a second connect from starting while one is in progress.
		if(!mGoogleApiClient.isConnected())
		{
			// share once the connection is established (see onConnected)
			mShouldShare = true;
	        if (!mGoogleApiClient.isConnecting()) {  
	            mGoogleApiClient.connect();  
	        }
	        return;
		}
		// Builds a share intent with fixed text and a fixed deep-link id for the stored URL, and
		// starts it with request code 0.
		Intent shareIntent = new PlusShare.Builder(this)
	    .setType("text/plain")
	    .setText("飄移車神")
	    .setContentUrl(Uri.parse(mUrl))
    	.setContentDeepLinkId("452300431991")
    	.getIntent();

		startActivityForResult(shareIntent, 0);
	}

	public void CommitScore(String RankType,long score)
	{
		// No connection check is made here or in the next two methods, so the user should be
		// signed in through LoginGoogle first.
		Games.Leaderboards.submitScore(mGoogleApiClient, RankType,score);
	}

	public void GetRankInfo()
	{
		// Request code 5001 is not the sign-in code, so its result reaches onActivityResult and
		// goes only to super.
		startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 5001);
	}

	public void UnlockAchievement(String Achievement)
	{
		Games.Achievements.unlock(mGoogleApiClient, Achievement);
	}

	public void getCurrencyCode(String Productid) throws JSONException
	{
		// With no helper the service is null, and an empty Bundle is used in its place, so the
		// code sent to Unity is empty.
		billingservice = mHelper != null ? mHelper.getService() : null;
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add(Productid);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		String mPriceCurrencyCode = "";
		try {
			// Only one SKU is requested, but if several details come back, the last one's currency
			// code wins. If billing is not set up, nothing comes back or the remote call fails, an
			// empty code is still sent to Unity.
			Bundle skuDetails = billingservice == null ? new Bundle() : billingservice.getSkuDetails(billVersion, UnityPlayer.currentActivity.getPackageName(),"inapp", querySkus);
			// Each entry is a JSON string that describes one product.
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

			if (responseList != null) {
				for (String thisResponse : responseList) {
					complain("OnQueryJson: " + thisResponse);
					JSONObject jsonObject = new JSONObject(thisResponse);
					mPriceCurrencyCode = jsonObject.optString("price_currency_code");
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		complain("OnQueryCurrencyCode: " + mPriceCurrencyCode);
		UnityPlayer.UnitySendMessage(CallBackObjName, "OnQueryCurrencyCode", mPriceCurrencyCode);
	}

	/**
	 * 开始查询
	 * @param skus 商品ID
	 */
	public void DoQuery(String skus)
	{
		// The SKU is stored even when billing is not ready.
		mskus = skus;
		if (iap_init_result == 0) {
			complain("DoQuery: " + skus);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The asynchronous inventory query is started from the UI thread, and its
					// result arrives in mGotInventoryListener.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} else {
			complain("DoQuery:OnNoticeBillFail====" + " " + iap_init_result);
			UnityPlayer.UnitySendMessage(CallBackObjName, "OnNoticeBillFail", String.valueOf(iap_init_result));
		}
	}

	/**
	 * 开始付费
	 * @param productid 商品ID
	 */
	public void DoBill(String productid) {

		if(iap_init_result == 0)
		{
			complain("DoBill: " + productid);
			// The purchase result comes back through onActivityResult, which hands it to mHelper,
			// and mHelper calls mPurchaseFinishedListener.
			mHelper.launchPurchaseFlow(this, productid, RC_REQUEST, mPurchaseFinishedListener);
		}
		else
		{
			complain("DoBill: OnNoticeBillFail---" + iap_init_result);
			UnityPlayer.UnitySendMessage(CallBackObjName, "OnNoticeBillFail", String.valueOf(iap_init_result));
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves both resolution flags so a sign-in resolution in progress survives recreation of
		// the activity.
		outState.putBoolean(KEY_IS_RESOLVING, mIsResolving);
		outState.putBoolean(KEY_SHOULD_RESOLVE, mShouldResolve);
	}

	@Override
	public void onConnected(Bundle bundle) {
	    // onConnected indicates that an account was selected on the device, that the selected  
	    // account has granted any requested permissions to our app and that we were able to  
	    // establish a service connection to Google Play services.  
		complain("onConnected:"+bundle);
		// The flag is cleared before GoogleShare runs, so a pending share happens once for each
		// request.
		if(mShouldShare){
			mShouldShare = false;
			GoogleShare(mUrl);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	    // The connection to Google Play services was lost for some reason.  
        complain("onConnectionSuspended:"+i);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
        complain("onConnectionFailed:"+result);
        // When a resolution exists, its UI is launched with RC_SIGN_IN. When none exists, nothing
        // else happens.
        if (result.hasResolution()) {  
            try {  
                result.startResolutionForResult(this, RC_SIGN_IN);  
            } catch (IntentSender.SendIntentException e) {  
                // Unable to resolve, try connecting again  
                complain("Could not resolve ConnectionResult." + e.toString());  
                // If the resolution intent cannot be sent, the client simply tries to connect
                // again.
                mGoogleApiClient.connect();  
            }  
        } 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        complain("onActivityResult("+requestCode+","+resultCode+","+data);
		
		// Pass on the activity result to the helper for handling
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
		    complain("onActivityResult handled by IABUtil.");
		}
		else {
	        super.onActivityResult(requestCode, resultCode, data);
	        
			if (requestCode == RC_SIGN_IN) {  
	            // If the error resolution was not successful we should not resolve further.  
	            if (resultCode != RESULT_OK) {  
	                // A cancelled or failed resolution turns off further resolving.
	                mShouldResolve = false;  
	            }  

	            mIsResolving = false;  
	            // Reconnects after every sign-in resolution, successful or not.
	            mGoogleApiClient.connect();  
	        }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Disposes the helper and sets it to null, so later results in onActivityResult skip the
		// billing branch.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	// Logging is disabled.
	void complain(String message) {
	}
	
	/**
	 * On success Unity receives the purchase JSON and signature joined by ';', for example
	 * "{...};abc==", and the purchase is consumed at once so the product can be bought again.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				complain("Purchase finished: " + result + ", purchase: " + purchase);
				if (result.isFailure()) {
					complain("Error purchasing: " + result);
					// On failure Unity gets the result text and nothing is consumed.
					UnityPlayer.UnitySendMessage(CallBackObjName, "OnIabPurchaseFail", result.toString());
					return;
				}
				else{
					UnityPlayer.UnitySendMessage(CallBackObjName, "OnIabPurchaseFinished", purchase.getOriginalJson()+";"+purchase.getSignature());
					complain("Purchase successful."+purchase.getOriginalJson()+";"+purchase.getSignature());
					
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		};

	/**
	 * Shared by the purchase flow and the inventory query. On success Unity gets the SKU in
	 * onConsumeFinished; on failure it gets the response code in OnNoticeBillFail.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			complain("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				complain("onConsumeFinished: " + purchase.getSku());
				UnityPlayer.UnitySendMessage(CallBackObjName, "onConsumeFinished", purchase.getSku());
			}
			else {
				complain("Error while consuming: " + result);
				UnityPlayer.UnitySendMessage(CallBackObjName, "OnNoticeBillFail", String.valueOf(result.getResponse()));
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				complain("Query inventory finished.");

				// Is it a failure?
				if (result.isFailure()) {
					complain("Failed to query inventory: " + result);
					// A failed query sends the response code to Unity in OnNoticeBillFail.
					UnityPlayer.UnitySendMessage(CallBackObjName, "OnNoticeBillFail", String.valueOf(result.getResponse()));
					return;
				}
				else {
					complain("Query inventory was successful.");

					// Is there an owned purchase of the queried sku? Report and consume it.
					if (inventory.hasPurchase(mskus))
					{
						mpurchase = inventory.getPurchase(mskus);
						// An owned purchase of the stored SKU is reported as JSON and then
						// consumed; when none is owned, Unity gets an empty string.
						UnityPlayer.UnitySendMessage(CallBackObjName, "onQueryInventoryFinished", mpurchase.getOriginalJson());
                        mHelper.consumeAsync(mpurchase, mConsumeFinishedListener);
					}
					else
					{
						mpurchase = null;
						UnityPlayer.UnitySendMessage(CallBackObjName, "onQueryInventoryFinished", "");
					}
				}
			}
		};
    
    /** InMobi analytics **/
    public void beginSection(String sectionName) {
    	// This method and the ones after it pass their arguments straight to InMobiAnalytics.
    	InMobiAnalytics.beginSection(sectionName);
    }
    
    public void endSection(String sectionName) {
    	InMobiAnalytics.endSection(sectionName);
    }
    
    public void beginSection(String sectionName, Map<String, String> attrMap) {
    	InMobiAnalytics.beginSection(sectionName, attrMap);
    }
    
    public void endSection(String sectionName, Map<String, String> attrMap) {
    	InMobiAnalytics.endSection(sectionName, attrMap);
    }

    public void startSessionManually() {
    	InMobiAnalytics.startSessionManually();
    }
    
    public void endSessionManually() {
    	InMobiAnalytics.endSessionManually();
    }
    
    public void startSessionManually(Map<String, String> ssattributeMap) {
    	InMobiAnalytics.startSessionManually(ssattributeMap);
    }
    
    public void endSessionManually(Map<String, String> esattributeMap) {
    	InMobiAnalytics.endSessionManually(esattributeMap);
    }
    
    public void reportCustomGoal(String goal) {
    	InMobiAnalytics.reportCustomGoal(goal);
    }
    
    public void setUserAttribute(String attributeName, String attributeVal) {
    	InMobiAnalytics.setUserAttribute(attributeName, attributeVal);
    }
    
    public void tagEvent(String eventName) {
    	InMobiAnalytics.tagEvent(eventName);
    }
    
    public void tagEvent(String eventName, String value) {
    	// Builds a map with one entry whose key is the event name itself; for example,
    	// tagEvent("level", "3") sends {"level": "3"}.
    	Map<String, String> csattributeMap = new HashMap<String, String>();
    	csattributeMap.put(eventName, value);
    	InMobiAnalytics.tagEvent(eventName, csattributeMap);
    }
    
    public void tagTransactionManually(Intent data,Bundle skuDetails) {
    	InMobiAnalytics.tagTransactionManually(data, skuDetails);
	}

	public void appsflyerEvent(String eventName, String eventValue){
		// Sends one named event with its value to AppsFlyer.
		AppsFlyerLib.sendTrackingWithEvent(this, eventName, eventValue);
	}

}
