/*
 * Robolectric tests of MainActivity's bridge to the game. Each test starts the activity through
 * UnityHost.start with a PlayStoreStandIn as the billing service and calls the methods the game
 * calls. It then checks the messages the game receives, the Flurry log lines, toasts, dialogs and
 * service bindings. Billing results are posted to the main looper from worker threads, so tests
 * pump it with waitFor or idle before checking.
 */
package com.norvolio.games.motochampion;

import static com.norvolio.games.motochampion.UnityHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.android.vending.billing.PlayStoreStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Made anew for each test, since JUnit builds a fresh instance per test method; it is unpaid
	 * and uses PRICES.
	 */
	private final PlayStoreStandIn store = new PlayStoreStandIn(app(), PRICES);

	private static String flurry() {
		return ShadowLog.getLogsForTag("Flurry").toString();
	}

	private static Intent purchaseScreen(MainActivity game) {
		game.doPay("Buy", "100 coins", "coins_100", "$0.99");
		RoboIntentSender screen = (RoboIntentSender) shadowOf(game).getLastIntentSenderRequest().intentSender;
		return shadowOf(screen.getPendingIntent()).getSavedIntent();
	}

	@Test
	public void startChecksSignatureSetsUpBillingAndFlurry() throws Exception {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Threads alive before start, so the thread that calls System.exit can be told apart from
		// those left by other tests.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		long t0 = System.currentTimeMillis();
		start(store);
		long t1 = System.currentTimeMillis();
		assertEquals("Please download the official APK308202a1308201", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Purchase.IABInitFinishEvent(true)"), game("Purchase."));
		assertTrue(flurry().contains("setUserId device-1") && flurry().contains("setVersionName 1.0"));
		// Sleeps until 3.5 s after start returned; the exit must come no sooner than 3 s after
		// start began and no later than 3.5 s after it returned.
		Thread.sleep(Math.max(0, t1 + 3500 - System.currentTimeMillis()));
		Map<Thread, Long> exit = new HashMap<Thread, Long>(exits);
		exit.keySet().removeAll(before);
		// Takes one of this test's exits; if none was recorded, next throws and the test errors.
		long at = exit.values().iterator().next();
		assertTrue(at >= t0 + 3000 && at <= t1 + 3500);
	}

	@Test
	public void withoutBillingServiceNoInitAndPaymentFails() {
		// Makes bindService fail, so setup reports code 3 and the game gets no init event.
		shadowOf(app()).declareActionUnbindable(BILLING_ACTION);
		start(store).get().doPay("Buy", "100 coins", "coins_100", "$0.99");
		assertEquals(List.of("Purchase.PurchaseFailedEvent()"), game("Purchase."));
	}

	@Test
	public void pricesOfListedProductsOnly() throws Exception {
		// unlisted has no price in PRICES, so the answer names the other two, each as sku=price
		// followed by a bar.
		start(store).get().querySkuDetails("coins_100|unlisted|gems_10");
		assertEquals("Purchase.IABQueryFinishEvent(coins_100=$0.99|gems_10=$1.99|)",
				waitFor("Purchase.IABQueryFinishEvent"));
	}

	@Test
	public void unpaidStoreCancelsAndOtherResultsFail() {
		MainActivity game = start(store).get();
		game.doPay("Buy", "100 coins", "coins_100", "$0.99");
		// The unpaid store answers getBuyIntent with code 1, which the game reports as canceled;
		// the stray result that follows is expected to fail.
		game.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(List.of("Purchase.PurchaseCanceledEvent()", "Purchase.PurchaseFailedEvent()"),
				game("Purchase.Purchase"));
	}

	@Test
	public void paidPurchaseIsConsumedAndReported() throws Exception {
		MainActivity game = start(new PlayStoreStandIn(app(), PRICES) {
			{
				paid = true;
			}
		}).get();
		Intent result = purchaseScreen(game);
		// 10001 must be the request code the game launched with, or the helper would not claim the
		// result.
		game.onActivityResult(10001, Activity.RESULT_OK, result);
		// A dialog is shown while the purchase is consumed on a worker thread and is gone once the
		// success message arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Purchase.PurchaseSuccessEvent(coins_100|order-1)", waitFor("Purchase.Purchase"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(flurry().contains(
				"logEvent Buy {Product_ID=coins_100, Product_Price=$0.99, Product_Name=100 coins, Version_Name=1.0}"));
		ShadowLog.clear();
		// consumed: the same result again fails to consume
		game.onActivityResult(10001, Activity.RESULT_OK, result);
		assertEquals("Purchase.PurchaseFailedEvent()", waitFor("Purchase.Purchase"));
		ShadowLog.clear();
		result = purchaseScreen(game);
		String sale = result.getStringExtra("INAPP_PURCHASE_DATA");
		// Same sale, but with a developer payload the game did not send: it is expected to be
		// dropped with no dialog and no message.
		result.putExtra("INAPP_PURCHASE_DATA", new JSONObject(sale).put("developerPayload", "other").toString());
		game.onActivityResult(10001, Activity.RESULT_OK, result);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of(), game("Purchase.Purchase"));
	}

	@Test
	public void interstitialAds() {
		MainActivity game = start(store).get();
		game.initAd("", "Ads");
		game.requestInterstital();
		idle();
		assertEquals(List.of("Ads.onInterstitialAdFailedToLoad(Invalid request)"), game("Ads."));
		ShadowLog.clear();
		game.initAd("ca-app-pub-unit", "Ads");
		// With an ad unit set, the first display call is expected to load an ad and the second to
		// show it, which uses it up.
		game.displayInterstital();
		idle();
		assertTrue(game.isInterstitalReady());
		game.displayInterstital();
		idle();
		assertEquals(List.of("Ads.onInterstitialAdLoaded()", "Ads.onInterstitialAdOpened()",
				"Ads.interstitialLeavingApplicationEvent()"), game("Ads."));
		assertFalse(game.isInterstitalReady());
	}

	@Test
	public void unlockTrackingNeedsNetwork() {
		MainActivity game = start(store).get();
		game.FlurryTrackForUnlock("Unlock", "bike_2", "Bike 2", "coins");
		assertTrue(flurry().contains("logEvent Unlock {Item_Name=Bike 2, Comments=coins, Item_ID=bike_2}"));
		ShadowLog.clear();
		// With no active network, the unlock event is expected not to reach Flurry.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		game.FlurryTrackForUnlock("Unlock", "bike_2", "Bike 2", "coins");
		assertEquals("[]", flurry());
	}

	@Test
	public void flurrySessionFollowsStartAndStop() {
		ActivityController<MainActivity> controller = start(store);
		assertTrue(flurry().contains("onStartSession YOUR_FLURRY_API_KEY"));
		controller.pause().stop();
		assertTrue(flurry().contains("onEndSession"));
	}

	@Test
	public void destroyUnbindsBillingService() throws Exception {
		// waits for its own prices (told from other tests' by its price), so no query outlives the helper
		ActivityController<MainActivity> controller = start(new PlayStoreStandIn(app(), Map.of("coins_100", "$5")));
		controller.get().querySkuDetails("coins_100");
		waitFor("Purchase.IABQueryFinishEvent(coins_100=$5|)");
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
	}
}
