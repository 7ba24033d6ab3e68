/*
 * Test host for MainActivity under Robolectric. start prepares the emulated device and then
 * creates and resumes the activity. game reads back what the game received under the Unity log
 * tag, and waitFor pumps the main looper until a message arrives. play runs one whole session for
 * watching on the console.
 */
package com.norvolio.games.motochampion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays MainActivity's hosts under Robolectric: Android (an unofficial signature, the Play Store stand-in
 * bound, the app's System.exit refused, Log on the console) and the game. Run: mvn -q test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	/**
	 * Must match the action IabHelper binds with, since the binding below is keyed on action and
	 * package.
	 */
	static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final Map<String, String> PRICES = Map.of("coins_100", "$0.99", "coins_500", "$3.99", "gems_10", "$1.99");
	/** When each refused System.exit of the app's came, by thread. */
	static final Map<Thread, Long> exits = new ConcurrentHashMap<Thread, Long>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ActivityController<MainActivity> start(PlayStoreStandIn store) {
		ShadowLog.stream = System.out;
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { new Signature("308202a1308201890000") };
		// Binding that exact intent now yields the store object itself as the binder, so the
		// stub's asInterface cast succeeds.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BILLING_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStoreStandIn"), store);
		// Installed once per JVM; the manager and exits then serve every later test.
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				// Empty, so every other permission check passes.
				public void checkPermission(Permission permission) {
				}

				public void checkExit(int status) {
					// Scans the calling stack; the prefix match also catches nested and anonymous
					// classes such as MainActivity$1.
					for (Class<?> c : getClassContext()) {
						if (c.getName().startsWith(MainActivity.class.getName())) {
							exits.put(Thread.currentThread(), System.currentTimeMillis());
							System.out.println("The app asked for System.exit(" + status + "): refused");
							// ThreadDeath unwinds the exiting thread, and the default uncaught
							// handler ignores it silently.
							throw new ThreadDeath();
						}
					}
				}
			});
		}
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages that the game has received, in order, that start with the prefix. */
	static List<String> game(String prefix) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(prefix)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	/** Runs the main looper until the game receives a message that starts with the prefix (5 s at most). */
	static String waitFor(String prefix) throws InterruptedException {
		// Idles after each sleep so tasks posted from worker threads get delivered, then re-reads
		// the log; 250 × 20 ms gives the 5 s.
		for (int i = 0; i < 250 && game(prefix).isEmpty(); i++) {
			Thread.sleep(20);
			idle();
		}
		return game(prefix).isEmpty() ? null : game(prefix).get(0);
	}

	@Test
	public void play() throws InterruptedException {
		ActivityController<MainActivity> controller = start(new PlayStoreStandIn(app(), PRICES));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		MainActivity game = controller.get();
		game.querySkuDetails("coins_100|coins_500");
		waitFor("Purchase.IABQueryFinishEvent");
		game.initAd("ca-app-pub-unit", "AdManager");
		game.requestInterstital();
		idle();
		if (game.isInterstitalReady()) {
			game.displayInterstital();
			idle();
		}
		game.doPay("Buy", "100 coins", "coins_100", "$0.99");
		game.FlurryTrackForUnlock("Unlock", "bike_2", "Bike 2", "coins");
		controller.pause().stop().destroy();
		// Gives the app up to 100 × 50 ms = 5 s to attempt its System.exit before the test ends.
		for (int i = 0; i < 100 && exits.isEmpty(); i++) {
			Thread.sleep(50);
		}
	}
}
