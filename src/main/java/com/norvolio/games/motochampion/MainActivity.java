/*
 * Bridges a Unity game to Google Play in-app billing, AdMob interstitials and Flurry analytics,
 * and reports every outcome to Unity objects through UnityPlayer.UnitySendMessage. onCreate checks
 * the signing certificate and starts billing setup; once setup succeeds, a background thread waits
 * for the SKU list set by querySkuDetails, and the inventory query then reports prices. A purchase
 * runs doPay, onActivityResult, the purchase listener with its payload check, consumption, and
 * finally payFinish, which sends the result event and hides the wait dialog. Ad calls are posted
 * to adHandler, and a 30-second delayed message on handler closes a wait dialog left open.
 */
package com.norvolio.games.motochampion;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norvolio.games.motochampion.iab.IabHelper;
import com.norvolio.games.motochampion.iab.IabResult;
import com.norvolio.games.motochampion.iab.Inventory;
import com.norvolio.games.motochampion.iab.Purchase;
import com.norvolio.games.motochampion.utils.AppUtil;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends UnityPlayerActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Only gates the log line in payFinish; it starts false and nothing here sets it.
	 */
	public static boolean isDebug = false;
	private final String packageName = "com.norvolio.games.motochampion";
	/**
	 * payFinish compares result codes with equals, and any code other than success or failed is
	 * reported as canceled.
	 */
	private final String PURCHASE_SUCCESS = "success";
	private final String PURCHASE_USERCANCEL = "userCancel";
	private final String PURCHASE_FAILED = "failed";
	// The helper object
	private IabHelper mHelper;
	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;
	/**
	 * SKUs separated by '|', stored by querySkuDetails and read by both the polling thread in
	 * queryInventoryAsync and mGotInventoryListener; an empty value means no list has been
	 * supplied yet.
	 */
	static String productIds = "";
	private Context mContext;
	private String deviceId;
	/**
	 * Holds the first 14 characters of the signing certificate's char string, as returned by
	 * getSign.
	 */
	private String key;
	/**
	 * A fresh UUID for each doPay; it is sent as the developer payload and must match in
	 * verifyDeveloperPayload, so only the most recent purchase can pass.
	 */
	private String payLoad;
	/**
	 * productName, productPrice, eventName and productCode describe the pending purchase; doPay
	 * sets them, and the consume and Flurry steps read them later.
	 */
	private String productName;
	private String productPrice;
	private String eventName;
	private String productCode;
	private static String versionName = "";
	private final static String FLURRYID = "YOUR_FLURRY_API_KEY";
	// google admob
	private InterstitialAd mInterstitial;
	private String adObjectName = ""; // 接受插屏事件通知的游戏对象的Unity名字
	// dialog
	private static ProgressDialog waitDialog;
	/**
	 * Lets the 30-second timeout message tell whether the dialog is still meant to be showing,
	 * because that message is never removed.
	 */
	private boolean waitIsShow;
	private static final int HANDLER_DISMISS_WAIT_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("test", "onCreate");
		versionName = AppUtil.getAppVersionName(this);

		mContext = this;
		// getSign returns "" when package lookup fails, which also fails the comparison below.
		key = new String(this.getSign(mContext));
		// 验证当前apk签名是否是官方apk
		if (key.equals("30820271308201") == false) {
			Toast.makeText(mContext, "Please download the official APK" + key, Toast.LENGTH_LONG)
					.show();
			new Thread() {
				public void run() {
					try {
						Thread.sleep(3000);
						System.exit(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		// init google play
		initIABData();
		// init flurry
		initFlurry();
	}

	/**
	 * Message 1 always starts a new load, and readiness comes back as onInterstitialAdLoaded.
	 */
	public void requestInterstital() {
		adHandler.sendEmptyMessage(1);
	}

	public boolean isInterstitalReady() {
		return mInterstitial.isLoaded();
	}

	/**
	 * Message 0 shows the ad if it is loaded and otherwise only starts a load, so the caller must
	 * try again after onInterstitialAdLoaded.
	 */
	public void displayInterstital() {
		adHandler.sendEmptyMessage(0);
	}

	/**
	 * Must run before the other ad methods, because they dereference mInterstitial.
	 */
	public void initAd(String adUnitId, String objectName) {
		adObjectName = objectName;
		mInterstitial = new InterstitialAd(this);// this Activity
		mInterstitial.setAdUnitId(adUnitId);
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				UnityPlayer.UnitySendMessage(adObjectName, "onInterstitialAdLoaded", "");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				String reason = "";
				// Error codes not listed here leave reason as an empty string.
				switch (errorCode) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					reason = "Internal error";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					reason = "Invalid request";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					reason = "Network Error";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					reason = "No fill";
					break;
				}
				Log.v("test", "test加载错误：" + reason);
				UnityPlayer.UnitySendMessage(adObjectName, "onInterstitialAdFailedToLoad", reason);
			}

			@Override
			public void onAdOpened() {
				UnityPlayer.UnitySendMessage(adObjectName, "onInterstitialAdOpened", "");
			}

			@Override
			public void onAdClosed() {
				// Sends the same event name as onAdLeftApplication, so the receiver cannot tell a
				// close from leaving the app.
				UnityPlayer.UnitySendMessage(adObjectName, "interstitialLeavingApplicationEvent", "");
				Log.v("test", "onAdClosed");
			}

			@Override
			public void onAdLeftApplication() {
				UnityPlayer.UnitySendMessage(adObjectName, "interstitialLeavingApplicationEvent", "");
				Log.v("test", "onAdLeftApplication");
			}
		});
	}

	// 显示插屏广告
	Handler adHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mInterstitial.isLoaded()) {
					mInterstitial.show();
				} else {
					// 请求广告
					AdRequest ad = new AdRequest.Builder().build();
					mInterstitial.loadAd(ad);
				}
				break;
			case 1:
				AdRequest ad = new AdRequest.Builder().build();
				mInterstitial.loadAd(ad);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onStart() {
		super.onStart();
		// track
		if (AppUtil.isNetworkAvailable(mContext)) {
			FlurryAgent.onStartSession(mContext, FLURRYID);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (AppUtil.isNetworkAvailable(mContext)) {
			FlurryAgent.onEndSession(mContext);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing helper; nulling it keeps the disposed instance from being reused.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	// 初始化flurry数据
	private void initFlurry() {
		deviceId = AppUtil.getDeviceID(mContext);
		versionName = AppUtil.getAppVersionName(mContext);
		if (AppUtil.isNetworkAvailable(mContext)) {
			FlurryAgent.setUserId(deviceId);
			FlurryAgent.setVersionName(versionName);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// 发起购买
	public void doPay(String eventName, String productName, String productCode, String productPrice) {
		// When setup has not finished or another billing operation is running, the purchase is
		// reported as failed at once rather than queued.
		if (mHelper.setupDone() && !mHelper.asyncInProgress()) {
			this.eventName = eventName;
			this.productName = productName;
			this.productCode = productCode;
			this.productPrice = productPrice;
			payLoad = UUID.randomUUID().toString();
			// The result reaches mPurchaseFinishedListener only after onActivityResult passes
			// RC_REQUEST to mHelper.handleActivityResult.
			mHelper.launchPurchaseFlow(this, productCode, RC_REQUEST, mPurchaseFinishedListener,
					payLoad);
		} else {
			payFinish(PURCHASE_FAILED, "", "");
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// google dealing.........
	private void initIABData() {
		// Create the helper, passing it our context
		mHelper = new IabHelper(this);
		mHelper.enableDebugLogging(true);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				// A failed setup returns without notifying Unity and without querying the
				// inventory.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}
				UnityPlayer.UnitySendMessage("Purchase", "IABInitFinishEvent",
						(result.isSuccess()) ? "true" : "false");
				// Hooray, IAB is fully set up. Now, let's get an inventory of
				// stuff we own.
				queryInventoryAsync();
			}
		});

	}

	public void querySkuDetails(String sProducts) {
		productIds = sProducts;
	}

	/**
	 * Creates the Handler on the calling thread, so the later query is posted back to that
	 * thread's looper.
	 */
	void queryInventoryAsync() {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 等待productIds获取值
				int timeout = 30 * 1000;
				List<String> listSku = new ArrayList<String>();
				// Polls every 200 ms and subtracts 200 only while productIds is empty, so it gives
				// up after 150 empty polls (30 seconds); for example "coins|gems" becomes the list
				// [coins, gems].
				while (timeout > 0) {
					try { // 睡
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (TextUtils.isEmpty(productIds)) {
						timeout -= 200;
						continue;
					}
					// 获取到结果
					String[] arSku = productIds.split("\\|");
					for (String sku : arSku) {
						listSku.add(sku);
					}
					break;
				}
				// 在主线程执行查询
				Log.d(TAG, "Querying inventory...");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty list is passed as null.
						mHelper.queryInventoryAsync(true, listSku.size() > 0 ? listSku : null,
								mGotInventoryListener);
					}
				});
			}
		}).start();
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished: " + result);
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");
			// Builds "sku=price|" for each requested SKU that has details, for example
			// "coins=$0.99|gems=$1.99|"; SKUs without details are skipped, and nothing is sent
			// when none match.
			if (!TextUtils.isEmpty(productIds)) {
				String priceInfo = "";
				String[] arSku = productIds.split("\\|");
				for (String sku : arSku) {
					if (inventory.hasDetails(sku)) {
						priceInfo += inventory.getSkuDetails(sku).getSku() + "="
								+ inventory.getSkuDetails(sku).getPrice() + "|";
					}
				}
				if (priceInfo != "") {
					UnityPlayer.UnitySendMessage("Purchase", "IABQueryFinishEvent", priceInfo);
				}
			}
			return;
		}
	};
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// A user cancel goes through payFinish, which sends an event and closes the dialog;
			// other failures only close the dialog and send no Unity event.
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result + "usercancel: " + result.isUserCancel());
				if (result.isUserCancel()) {
					payFinish(PURCHASE_USERCANCEL, "", "");
				} else {
					setWaitDialog(false);
				}
				return;
			}
			// On a payload mismatch the dialog is closed, no event is sent, and the purchase is
			// not consumed.
			if (!verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				setWaitDialog(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");
			// The purchase is consumed only when its SKU equals the productCode stored by doPay;
			// any other SKU ends here with no event.
			if (purchase.getSku().equals(productCode)) {
				// bought the product, so consume it.
				Log.d(TAG, "Purchase is product. Starting product consumption.");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// We know this is the "product" sku because it's the only one
			// we consume, so we don't check which sku was consumed.
			if (result.isSuccess()) {
				// successfully consumed, so we report the purchase to the game.
				Log.d(TAG, "Consumption successful. Provisioning.");
				// Reports the productCode stored by doPay together with the order ID Google
				// returned.
				payFinish(PURCHASE_SUCCESS, productCode, purchase.getOrderId());
			} else {
				Log.e(TAG, "Error while consuming: " + result);
				payFinish(PURCHASE_FAILED, "", "");
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The dialog is shown before the helper runs, and the later outcome paths close it; the
		// 30-second timeout covers any path that does not.
		setWaitDialog(true);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
			// Any result the helper does not claim, such as one with a different request code, is
			// reported to Unity as a failed purchase.
			Log.d(TAG, "onActivityResult handled not success.");
			payFinish(PURCHASE_FAILED, "", "");

		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	// 发送payResult事件
	private void payFinish(String payResult, String productId, String orderId) {
		if (MainActivity.isDebug) {
			Log.e("=======================>>>", payResult + "|" + productId + "|" + orderId);
		}
		// Success also requires a non-empty productId; a success call with "" falls through to
		// PurchaseCanceledEvent.
		if (payResult.equals(PURCHASE_SUCCESS) && !TextUtils.isEmpty(productId)) {
			// 发送productId和交易流水号
			UnityPlayer.UnitySendMessage("Purchase", "PurchaseSuccessEvent", productId + "|" + orderId);
			// Analytics for the purchase use the fields stored by doPay, not the arguments passed
			// here.
			FlurryTrack(this.eventName, this.productCode, this.productName, this.productPrice);
		} else if (payResult.equals(PURCHASE_FAILED)) {
			UnityPlayer.UnitySendMessage("Purchase", "PurchaseFailedEvent", "");
		} else {
			UnityPlayer.UnitySendMessage("Purchase", "PurchaseCanceledEvent", "");
		}
		setWaitDialog(false);
	}

	/**
	 * 控制dialog显示与否
	 * 
	 * @param isShow
	 *            if true showdialog
	 */
	private void setWaitDialog(boolean isShow) {
		if (isShow) {
			waitIsShow = true;
			// Shows a dialog that cannot be cancelled and schedules the timeout message on
			// handler.
			waitDialog = ProgressDialog.show(this, "", "Waiting...");
			waitDialog.setCancelable(false); // 不可cancel

			handler.sendEmptyMessageDelayed(HANDLER_DISMISS_WAIT_DIALOG, 30000);
		} else {
			waitIsShow = false;
			if (waitDialog != null) {
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		// Matches the purchase's payload against the payLoad from the latest doPay.
		String payload = p.getDeveloperPayload();
		String tempPayload = payload;
		Log.e(TAG, "payload is: " + payload + " payLoad is: " + payLoad);
		return tempPayload.equals(payLoad);
	}

	// 取得签名值
	private String getSign(Context pContext) {
		String result = "";
		PackageManager pm = pContext.getPackageManager();
		PackageInfo packageInfo;
		try {
			// Reads this package's signatures and keeps the first 14 characters of the first one's
			// hex char string; when lookup fails the result stays "".
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signs = packageInfo.signatures;
			Signature sign = signs[0];
			result = sign.toCharsString().substring(0, 14);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	// 调用flurry接口，进行统计
	public void FlurryTrackForUnlock(String eventName, String uniqueId, String itemName,
			String methodName) {
		// Offline calls return without logging anything.
		if (!AppUtil.isNetworkAvailable(mContext)) {
			return;
		}
		// Logs eventName with Item_ID, Item_Name and Comments properties.
		Map<String, String> propsParams = new HashMap<String, String>();
		propsParams.put("Item_ID", uniqueId);
		propsParams.put("Item_Name", itemName);
		propsParams.put("Comments", methodName);
		FlurryAgent.logEvent(eventName, propsParams);
	}

	private void FlurryTrack(String eventName, String productCode, String productName,
			String productPrice) {
		if (!AppUtil.isNetworkAvailable(mContext)) {
			return;
		}
		// Called from payFinish on success and logs the version together with the product fields
		// stored by doPay.
		Map<String, String> propsParams = new HashMap<String, String>();
		propsParams.put("Version_Name", versionName);
		propsParams.put("Product_ID", productCode);
		propsParams.put("Product_Name", productName);
		propsParams.put("Product_Price", productPrice);
		FlurryAgent.logEvent(eventName, propsParams);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_DISMISS_WAIT_DIALOG:
				// Acts only if no result has closed the dialog within 30 seconds: it shows a
				// timeout toast and hides the dialog.
				if (waitIsShow) {
					Toast.makeText(mContext, "Connection time out!", Toast.LENGTH_SHORT).show();
					setWaitDialog(false);
				}
				break;
			default:
				break;
			}
		}
	};
}
