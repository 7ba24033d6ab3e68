/*
 * Drives Google Play in-app billing version 3 for inapp items. startSetup binds the Play Store
 * billing service and, once connected, reports isBillingSupported to its listener. The inventory
 * query and consumption make the remote call on a new thread and post the result through a Handler
 * made on the calling thread, which must therefore have a Looper. A purchase starts in
 * launchPurchaseFlow and ends when the hosting Activity forwards its result to
 * handleActivityResult; dispose unbinds the service.
 */
package com.norvolio.games.motochampion.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's in-app billing, API version 3, "inapp" items, through the billing service.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes are the helper's own, used when a call fails before the service gives a
	 * response code, or when its answer can't be read.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * The application context, so the service binding is tied to the application rather than to
	 * the Context the caller passed.
	 */
	private final Context mContext;
	/**
	 * Null until the connection arrives and again after a disconnect or dispose; the query,
	 * purchase and consume calls use it without a check, so setup must have connected first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	/**
	 * Volatile because worker threads clear it in flagEndAsync while other threads read it through
	 * asyncInProgress.
	 */
	private volatile boolean mAsyncInProgress = false;
	/**
	 * Set only when a buy intent is launched; handleActivityResult claims only results carrying
	 * this code.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Setup counts as done only on code 0; any other code is passed to the
					// listener as it is.
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup.");
				}
				listener.onIabSetupFinished(result);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If the bind fails, the listener hears code 3 at once and onServiceConnected never runs,
		// so setupDone stays false.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public boolean setupDone() {
		return mSetupDone;
	}

	public boolean asyncInProgress() {
		return mAsyncInProgress;
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		// Guarded so that dispose before setup, or a second dispose, does not try to unbind a
		// missing connection.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		// Created on the calling thread, so the listener is posted back to that thread's Looper.
		Handler handler = new Handler();
		flagStartAsync("refresh inventory");
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			try {
				// Without querySkuDetails, or with a null list, nothing is asked and the result
				// stays OK with an empty Inventory.
				if (querySkuDetails && moreSkus != null) {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
					Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP,
							querySkus);
					int response = skuDetails.getInt(RESPONSE_CODE);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error querying prices.");
					} else {
						// Each detail string becomes one SkuDetails stored by its productId, so
						// SKUs the service gave no details for are simply absent.
						for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
							inv.addSkuDetails(new SkuDetails(json));
						}
					}
				}
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException: inventory.");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON: inventory.");
			}
			// Cleared before posting, so asyncInProgress is already false when the listener runs.
			flagEndAsync();
			IabResult fresult = result;
			handler.post(() -> listener.onQueryInventoryFinished(fresult, inv));
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("launchPurchaseFlow " + sku);
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
					extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code and listener are stored only on this launch path; the async flag
				// stays set until handleActivityResult clears it.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// A non-zero response ends the flow at once with a null purchase; code 1, for example,
			// gives a result whose isUserCancel is true.
			result = new IabResult(response, "Unable to buy item.");
		} catch (IntentSender.SendIntentException | RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to launch the purchase flow: " + e);
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes return false and leave the flag and listener untouched,
		// so the Activity can handle them itself.
		if (requestCode != mRequestCode) {
			return false;
		}
		flagEndAsync();
		// Default for any result code other than canceled or OK, and for OK with no data.
		IabResult result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase result " + resultCode + ": " + data);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			// A missing RESPONSE_CODE extra counts as success.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			result = new IabResult(response, "Problem purchasing item.");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				try {
					purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		Handler handler = new Handler();
		flagStartAsync("consume");
		new Thread(() -> {
			IabResult result;
			try {
				// Consumes by the purchase token; the service's code is passed through unchanged,
				// so a token the service no longer holds gives a failure result.
				int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				result = new IabResult(response, "Consuming " + purchase.getSku());
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException: consume.");
			}
			flagEndAsync();
			IabResult fresult = result;
			handler.post(() -> listener.onConsumeFinished(purchase, fresult));
		}).start();
	}

	private void flagStartAsync(String operation) {
		logDebug("Starting async operation: " + operation);
		mAsyncInProgress = true;
	}

	private void flagEndAsync() {
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
