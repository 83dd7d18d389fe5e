/*
 * Hosts the native cocos2d-x game and connects it to in-app purchases. Native code calls the
 * static func1 with an item index. That posts a Message to the handler created in onCreate, so
 * onLaunchPurchase runs on the main thread and starts the purchase flow for the matching product
 * id. The purchase screen's result comes back through onActivityResult to the billing helper. The
 * purchase listener then consumes the item and reports its index to native code through Purchases.
 * onCreate must run before func1 or OpenUrl, because both use static fields it sets; it also hands
 * a device identifier to native code through GetUUID.
 */
package com.torlavo.CrushOnSlots;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torlavo.Billing.util.IabHelper;
import com.torlavo.Billing.util.IabResult;
import com.torlavo.Billing.util.Inventory;
import com.torlavo.Billing.util.Purchase;
import com.rastergrid.AdMobHelper;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class torlavo extends Cocos2dxActivity {

	static {
		// The library is loaded in a static initializer, so the native methods Purchases and
		// GetUUID are bound before any instance exists, including the GetUUID call made in
		// onCreate.
		System.loadLibrary("cocos2dcpp");
	}

	// Instance for ad helper
	protected AdMobHelper mAdMobHelper;

	// Instance for IAB helper
	IabHelper mHelper;
	
	// Item
	static final String ITEM01 = "torlavo.crushonslots.01";
	static final String ITEM02 = "torlavo.crushonslots.02";
	static final String ITEM03 = "torlavo.crushonslots.03";
	static final String ITEM04 = "torlavo.crushonslots.04";
	static final String ITEM05 = "torlavo.crushonslots.05";
	static final String ITEM06 = "torlavo.crushonslots.06";
    
	/**
	 * Given to launchPurchaseFlow; handleActivityResult uses the same code to recognise the result
	 * of the purchase screen as its own.
	 */
	static final int RC_REQUEST = 10001; // some arbitrary number for activity
	
	// IAB public key
	static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/**
	 * A message carrying this value reaches onLaunchPurchase and falls to its default case, so it
	 * starts no purchase.
	 */
	private static final int HANDLER_SHOW_DIALOG = -1;
    /**
     * Message codes that native code sends through func1. Each equals the position of its product
     * id and the value later passed to Purchases, so HANDLER_ITEM04 is 3, launches ITEM04, and a
     * successful purchase of it calls Purchases(3).
     */
    private static final int HANDLER_ITEM01 = 0;
    private static final int HANDLER_ITEM02 = HANDLER_ITEM01 + 1;
    private static final int HANDLER_ITEM03 = HANDLER_ITEM02 + 1;
    private static final int HANDLER_ITEM04 = HANDLER_ITEM03 + 1;
    private static final int HANDLER_ITEM05 = HANDLER_ITEM04 + 1;
    private static final int HANDLER_ITEM06 = HANDLER_ITEM05 + 1;

    /**
     * Static so the static OpenUrl can start an activity; it holds the instance most recently
     * created, assigned in onCreate.
     */
    private static Activity webActivity = null;
    
    /**
     * Static so func1, which native code calls without an instance, can reach the activity. It is
     * created in onCreate on the main thread, so handleMessage runs on that thread.
     */
    private static Handler handler = null;
	
	protected void onCreate(Bundle savedInstanceState) {
	   
		super.onCreate(savedInstanceState);
		
		mAdMobHelper = new AdMobHelper(this);
		
		// compute your public key and store it in base64EncodedPublicKey
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        
        // Helper debug logging follows the flag in BuildConfig.
        if(BuildConfig.DEBUG)
			mHelper.enableDebugLogging(true);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        System.out.println("Starting setup.");
        // Setup finishes later on a callback. The inventory query starts only after setup
        // succeeds, and onDestroy may have disposed of the helper in between, which the null check
        // inside covers.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                System.out.println("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                	System.out.println("Problem setting up in-app billing: ");
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                System.out.println("Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        
        // 핸들러
        handler = new Handler() {
        	@Override
			public void handleMessage(Message msg) {			
				// msg.what is the item index that func1 posted.
				onLaunchPurchase(msg.what);				
			}
        };
        
        webActivity = this;
        // Native code receives the ANDROID_ID string returned by GetDevicesUUID, not the UUID that
        // method prints.
        GetUUID(GetDevicesUUID(this));
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        System.out.println("Destroying helper.");
        if (mHelper != null) {
            // Clearing the field after dispose lets a setup callback still pending see null and
            // stop before querying.
            mHelper.dispose();
            mHelper = null;
        }
    }
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565 color with a 16-bit depth and 8-bit stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
        	// A true return means the helper matched RC_REQUEST and delivers the outcome to
        	// mPurchaseFinishedListener itself.
        	System.out.println("onActivityResult handled by IABUtil.");
        }
    }
	
	/**
	 * Implemented in the native library. Purchases receives the index 0 to 5 of a bought item, and
	 * GetUUID receives the device identifier string.
	 */
	public native static void Purchases(int iValue);
	public native static void GetUUID(String buff);

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Only prints a line for each of the six products that has no purchase in the inventory.
        // On a failed query it does nothing, and nothing is sent to native code from here.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            
            // Is it a failure?
            if(!result.isFailure()) {           
            	Purchase itemPurchase01 = inventory.getPurchase(ITEM01);
            	if(itemPurchase01 == null)
            	{
            		System.out.println("\uf9de\ubc44\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\uf9de\u044d\uc619\u5360\uc38c\ufffd\ubc44\uc619\ufffd\ufffd\u044d\uc619\uf9e2\ufffd\uf9de\uae37\ufffd\ufffd\u59e8\ufffd\uf9de\ufffd\u5360\uc38c\ufffd\ufffd\ufffd\ufffd\ufffd.");
            	}	
            	
            	Purchase itemPurchase02 = inventory.getPurchase(ITEM02);
            	if(itemPurchase02 == null)
            	{
            		System.out.println("\uf9de\ubc44\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\uf9de\u044d\uc619\u5360\uc38c\ufffd\ubc44\uc619\uf9e2\ufffd\uf9de\uae37\ufffd\ufffd\u59e8\ufffd\uf9de\ufffd\u5360\uc38c\ufffd\ufffd\ufffd\ufffd\ufffd");
            	}	
            	
            	Purchase itemPurchase03 = inventory.getPurchase(ITEM03);
            	if(itemPurchase03 == null)
            	{
            		System.out.println("\uf9de\ubc44\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\uf9de\u044d\uc619\u5360\uc38c\ufffd\ubc44\uc619\uf9e2\ufffd\uf9de\uae37\ufffd\ufffd\u59e8\ufffd\uf9de\ufffd\u5360\uc38c\ufffd\ufffd\ufffd\ufffd\ufffd");
            	}	
            	
            	Purchase itemPurchase04 = inventory.getPurchase(ITEM04);
            	if(itemPurchase04 == null)
            	{
            		System.out.println("\uf9de\ubc44\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\uf9de\u044d\uc619\u5360\uc38c\ufffd\ubc44\uc619\uf9e2\ufffd\uf9de\uae37\ufffd\ufffd\u59e8\ufffd\uf9de\ufffd\u5360\uc38c\ufffd\ufffd\ufffd\ufffd\ufffd");
            	}	
            	
            	Purchase itemPurchase05 = inventory.getPurchase(ITEM05);
            	if(itemPurchase05 == null)
            	{
            		System.out.println("\uf9de\ubc44\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\uf9de\u044d\uc619\u5360\uc38c\ufffd\ubc44\uc619\uf9e2\ufffd\uf9de\uae37\ufffd\ufffd\u59e8\ufffd\uf9de\ufffd\u5360\uc38c\ufffd\ufffd\ufffd\ufffd\ufffd");
            	}	
            	
            	Purchase itemPurchase06 = inventory.getPurchase(ITEM06);
            	if(itemPurchase06 == null)
            	{
            		System.out.println("\uf9de\ubc44\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\uf9de\u044d\uc619\u5360\uc38c\ufffd\ubc44\uc619\uf9e2\ufffd\uf9de\uae37\ufffd\ufffd\u59e8\ufffd\uf9de\ufffd\u5360\uc38c\ufffd\ufffd\ufffd\ufffd\ufffd");
            	}	
            }          
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On success the purchased SKU is compared with each product id. The matching item is
        // consumed so it can be bought again. Its index goes to native code at once, without
        // waiting for consumption to finish. A failed purchase reports nothing to native code.
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            
        	if(!result.isFailure()){
        		System.out.println("Purchase successful.");
        		
            	if (info.getSku().equals(ITEM01))
            	{
            		System.out.println("SKU_PREMIUM \u5360\uc36c\ufffd\ufffd\u5360\uc38c\ufffd\ufffd\u5360\uc3d9\uc619\u5360\uc379\ufffd\uacd7\ufffd\u2464\ufffd\ufffd\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\ufffd");
            		mHelper.consumeAsync(info,mConsumeFinishedListener);
            		
            		// Index 0 matches HANDLER_ITEM01; the calls below follow the same order up to
            		// Purchases(5) for ITEM06.
            		Purchases(0);
            	}
                    
                if (info.getSku().equals(ITEM02))
                {
                	System.out.println("SKU_GAS \u5360\uc36c\ufffd\ufffd\u5360\uc38c\ufffd\ufffd\u5360\uc3d9\uc619\u5360\uc379\ufffd\uacd7\ufffd\u2464\ufffd\ufffd\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\ufffd");
                	mHelper.consumeAsync(info,mConsumeFinishedListener);
                	
                	Purchases(1);
                }            		

                if(info.getSku().equals(ITEM03)){
                	System.out.println("SKU_GAS \u5360\uc36c\ufffd\ufffd\u5360\uc38c\ufffd\ufffd\u5360\uc3d9\uc619\u5360\uc379\ufffd\uacd7\ufffd\u2464\ufffd\ufffd\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\ufffd");
                	mHelper.consumeAsync(info,mConsumeFinishedListener);
                	
                	Purchases(2);
                }
                            
                if(info.getSku().equals(ITEM04)){
                	System.out.println("SKU_GAS \u5360\uc36c\ufffd\ufffd\u5360\uc38c\ufffd\ufffd\u5360\uc3d9\uc619\u5360\uc379\ufffd\uacd7\ufffd\u2464\ufffd\ufffd\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\ufffd");
                	mHelper.consumeAsync(info,mConsumeFinishedListener);
                	
                	Purchases(3);
                }
                
                if(info.getSku().equals(ITEM05)){
                	System.out.println("SKU_GAS \u5360\uc36c\ufffd\ufffd\u5360\uc38c\ufffd\ufffd\u5360\uc3d9\uc619\u5360\uc379\ufffd\uacd7\ufffd\u2464\ufffd\ufffd\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\ufffd");
                	mHelper.consumeAsync(info,mConsumeFinishedListener);
                	
                	Purchases(4);
                }
                
                if(info.getSku().equals(ITEM06)){
                	System.out.println("SKU_GAS \u5360\uc36c\ufffd\ufffd\u5360\uc38c\ufffd\ufffd\u5360\uc3d9\uc619\u5360\uc379\ufffd\uacd7\ufffd\u2464\ufffd\ufffd\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\ufffd");
                	mHelper.consumeAsync(info,mConsumeFinishedListener);
                	
                	Purchases(5);
                }
            }
        }
    };
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The consumption result is only logged. On failure nothing is printed and native code is
        // not told, since Purchases was already called in the purchase listener.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            
            if (result.isSuccess()) {
                // successfully consumed, so log the purchase details
            	
            	System.out.println("\u5360\uc3d9\uc619\ufffd\ufffd\u03b2\ufffd\u317f\uc619\u5360\uc3d9\uc619\u5360\uc384\ub9b0\u5360\uc38c\uaebd\uf9de\ufffd \u5937\ufffd\u5360\uc36c\ufffd\ufffd\u5360\uc3d9\uc619 \uf9de\u044a\uaf08\u5360\uc36c\ufffd\ufffd\u5360\uc3d9\uc619\u5937\u2479\ufffd\ufffd\u5360\uc3d9\uc619\u5360\uc3d9\uc619~");
            	System.out.println("OrderID : " + purchase.getOrderId());
            	System.out.println("PackageName : " + purchase.getPackageName());
            	System.out.println("PurchaseTime :" + purchase.getPurchaseTime());
            	System.out.println("PurchaseState : " + purchase.getPurchaseState());
            	System.out.println("developerPayload : " + purchase.getDeveloperPayload());
            	System.out.println("Siginature : " + purchase.getSignature());
            }
        }
    };
	
	/**
	 * Maps an index to its product id and starts the purchase flow with this activity, RC_REQUEST
	 * and mPurchaseFinishedListener. Indexes outside 0 to 5 do nothing. It is reached through the
	 * handler, so it runs on the main thread.
	 */
	public void onLaunchPurchase(int iValue)
	{		
		System.out.println("onLaunchPurchase.");
		String payload = ""; 
		
		switch (iValue) {
		case HANDLER_ITEM01:
			mHelper.launchPurchaseFlow(this, ITEM01, RC_REQUEST,
					mPurchaseFinishedListener, payload);
			break;
		case HANDLER_ITEM02:
			mHelper.launchPurchaseFlow(this, ITEM02, RC_REQUEST,
					mPurchaseFinishedListener, payload);
			break;
		case HANDLER_ITEM03:
			mHelper.launchPurchaseFlow(this, ITEM03, RC_REQUEST,
					mPurchaseFinishedListener, payload);
			break;
		case HANDLER_ITEM04:
			mHelper.launchPurchaseFlow(this, ITEM04, RC_REQUEST,
					mPurchaseFinishedListener, payload);
			break;
		case HANDLER_ITEM05:
			mHelper.launchPurchaseFlow(this, ITEM05, RC_REQUEST,
					mPurchaseFinishedListener, payload);
			break;
		case HANDLER_ITEM06:
			mHelper.launchPurchaseFlow(this, ITEM06, RC_REQUEST,
					mPurchaseFinishedListener, payload);
			break;				
		default:
			break;
		}			
	}	
	
	/**
	 * Reads the telephony device id, the SIM serial and ANDROID_ID. It combines their hashes into
	 * a UUID that is only printed, and returns the ANDROID_ID text.
	 */
	private String GetDevicesUUID(Context context){  
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        
        final String tmDevice, tmSerial;
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        final String androidId;
        
        androidId = "" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        
        // The high 64 bits are the ANDROID_ID hash sign-extended. In the low 64 bits the device id
        // hash is shifted into the upper half and ORed with the serial hash, which is also
        // sign-extended. So a serial hash of -1 sets all 64 low bits whatever the device id hash
        // is.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        System.out.println("UniqueDeviceIDActivity, UUID: " + deviceId);        
        return androidId;
    }  
	
	/**
	 * Native code calls this with an item index. Posting a Message moves the purchase start onto
	 * the handler's thread instead of the caller's. handler stays null until onCreate has run.
	 */
	public static void func1(int iValue)
	{
        System.out.println("OnRequest call " + iValue);
        
        {
        	Message msg = new Message();
        	msg.what = iValue;
        	handler.sendMessage(msg);
        }
	}

	
	/**
	 * Opens the url in whatever app handles ACTION_VIEW, started from the activity stored in
	 * onCreate.
	 */
	public static void OpenUrl(String url){
		
        System.out.println("OnMarket.");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        
        webActivity.startActivity(i);
	}
}
