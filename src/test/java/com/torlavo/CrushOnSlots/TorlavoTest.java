/*
 * Drives the torlavo activity under Robolectric, with a shadow that records what torlavo passes to
 * the game through Purchases and GetUUID. Each test routes IabHelper's bind to a billing service,
 * starts the activity and idles the main looper so the posted setup, query and consume tasks run.
 * It then checks the shadow, the calls the service recorded and the lines printed. System.out is
 * captured for each test and replayed afterwards, so assertions can match torlavo's log lines.
 */
package com.torlavo.CrushOnSlots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.torlavo.Billing.util.IabHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorlavoTest.ShadowTorlavo.class)
public class TorlavoTest {

	/** Sees what torlavo hands to the C++ game. */
	@Implements(torlavo.class)
	public static class ShadowTorlavo extends ShadowActivity {
		/**
		 * Static, because torlavo calls the shadow statically; captureOutput clears it before each
		 * test, while uuid keeps its last value.
		 */
		static List<Integer> granted = new ArrayList<Integer>();
		static String uuid;

		/**
		 * Records the item number torlavo grants, in place of the real method.
		 */
		@Implementation
		protected static void Purchases(int iValue) { granted.add(iValue); }

		@Implementation
		protected static void GetUUID(String buff) { uuid = buff; }
	}

	/** A billing service that takes payment, for tests alone: it hands out buy intents and consumes. */
	static class PaidBillingService extends InAppBillingService {
		String boughtSku, consumedToken;

		/**
		 * The bundle carries no RESPONSE_CODE, so IabHelper reads 0 and launches; the
		 * PendingIntent wraps an empty intent and becomes the intent-sender request that
		 * Robolectric records.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			boughtSku = sku;
			Bundle buy = new Bundle();
			buy.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return buy;
		}

		/**
		 * Accepts any token and remembers it, so tests can check which purchase was consumed.
		 */
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumedToken = purchaseToken;
			return IabHelper.BILLING_RESPONSE_RESULT_OK;
		}
	}

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ActivityController<torlavo> app;
	/**
	 * JUnit builds a new test object for each test method, so each test gets a fresh service with
	 * no recorded calls.
	 */
	private PaidBillingService store = new PaidBillingService();

	@Before
	public void captureOutput() {
		ShadowTorlavo.granted.clear();
		// Redirects System.out so printed() can search what torlavo prints during the test.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
		// Replays the captured output to the real console, so a failing test still shows it.
		stdout.print(out);
	}

	private torlavo start() {
		app = Robolectric.buildActivity(torlavo.class).setup();
		// Drains posted work, such as the setup callback and the inventory query, before the test
		// looks at the results.
		idle();
		return app.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a private field by reflection; the GL test uses it for GLSurfaceView's config chooser
	 * and its size fields.
	 */
	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private boolean printed(String line) {
		return out.toString().contains(line);
	}

	@Test
	public void startShowsTheGlViewAndReportsTheSixItemsNotOwned() throws Exception {
		Start.routeBilling(new InAppBillingService());
		torlavo activity = start();

		assertEquals("com.torlavo.CrushOnSlots", activity.getPackageName());
		Object view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		// Reads the chooser's size fields in the order red, green, blue, alpha, depth, stencil, so
		// the expected string lists the config in that order.
		Object config = field(GLSurfaceView.class, view, "mEGLConfigChooser"), sizes = "";
		for (String name : "Red Green Blue Alpha Depth Stencil".split(" ")) {
			sizes += " " + field(config.getClass(), config, "m" + name + "Size");
		}
		assertEquals(" 5 6 5 0 16 8", sizes);
		// split keeps the text after the setup line; six lines there means one line for each of
		// the six items, none of which the empty inventory owns. If the setup line is missing,
		// index 1 throws.
		String after = out.toString().split("Setup successful. Querying inventory.\n")[1];
		assertEquals(6, after.split("\n").length);
	}

	@Test
	public void setupWithoutBillingServicePrintsTheProblemAndQueriesNothing() {
		// With no route set, setup finds no billing service and reports failure, and torlavo must
		// then skip the inventory query.
		start();

		assertTrue(printed("Problem setting up in-app billing: "));
		assertFalse(printed("Querying inventory"));
	}

	@Test
	public void openUrlStartsAViewIntent() {
		torlavo activity = start();

		torlavo.OpenUrl("market://details?id=com.torlavo.CrushOnSlots");

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("market://details?id=com.torlavo.CrushOnSlots"), started.getData());
	}

	@Test
	public void unpaidPurchaseGrantsNothing() {
		Start.routeBilling(new InAppBillingService());
		torlavo activity = start();

		// This routed service answers the buy with code 1, so IabHelper launches no intent and
		// reports the failure at once.
		torlavo.func1(2);
		idle();

		assertTrue(printed("onLaunchPurchase."));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		assertFalse(printed("OrderID"));
		assertTrue(ShadowTorlavo.granted.isEmpty());
	}

	@Test
	public void paidPurchaseIsConsumedAndGrantedToTheGame() {
		Start.routeBilling(store);
		torlavo activity = start();

		torlavo.func1(2);
		idle();
		// func1(2) buys the SKU ending in 03.
		assertEquals("torlavo.crushonslots.03", store.boughtSku);
		assertEquals(torlavo.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// the purchase screen's answer, as the store delivers it
		activity.onActivityResult(torlavo.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"orderId\":\"order-7\",\"productId\":\"torlavo.crushonslots.03\",\"purchaseToken\":\"token-7\"}")
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "signature-7"));
		// The intent carries no RESPONSE_CODE, so IabHelper reads OK and builds the Purchase from
		// the two required JSON keys; idling then runs the posted consume.
		idle();

		assertEquals("token-7", store.consumedToken);
		assertEquals(Arrays.asList(2), ShadowTorlavo.granted);
		assertTrue(printed("OrderID : order-7\n"));
		assertTrue(printed("Siginature : signature-7\n"));
	}

	@Test
	public void purchasesIgnoreOtherNumbersAndResultsAndGrantOnlyWhenPaid() {
		Start.routeBilling(store);
		torlavo activity = start();
		// a number outside the six items starts no purchase
		torlavo.func1(6);
		idle();
		assertNull(store.boughtSku);
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// func1(0) starts a real purchase, which stays pending for the results below.
		torlavo.func1(0);
		idle();

		// another request's result goes to super, and the purchase stays pending
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(printed("handled by IABUtil"));
		// the buyer cancels: handled, nothing granted or consumed
		activity.onActivityResult(torlavo.RC_REQUEST, Activity.RESULT_CANCELED, null);
		// The cancel is reported as code 1, so nothing is consumed or granted.
		idle();
		assertTrue(printed("handled by IABUtil"));
		assertTrue(ShadowTorlavo.granted.isEmpty());
		assertNull(store.consumedToken);
		// with no purchase pending, the purchase's request code goes to super too
		out.reset();
		// out was reset so the earlier handled line cannot match; the cancel cleared the pending
		// listener, so this result falls through.
		activity.onActivityResult(torlavo.RC_REQUEST, Activity.RESULT_OK, null);
		assertFalse(printed("handled by IABUtil"));
	}

	@Test
	public void startHandsTheDeviceIdToTheGame() {
		Context context = RuntimeEnvironment.getApplication();
		// All three identifiers are set; the game must receive ANDROID_ID unchanged, and the
		// expected UUID is what torlavo prints for these three inputs.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setDeviceId("dev-1");
		shadowOf(telephony).setSimSerialNumber("sim-1");

		start();

		assertEquals("a1b2c3", ShadowTorlavo.uuid);
		assertTrue(printed("UniqueDeviceIDActivity, UUID: ffffffff-a865-e830-05b0-d8790685e8bb"));
	}

	@Test
	public void closeUnbindsTheBillingService() {
		Start.routeBilling(store);
		start();

		// Destroying the activity must print the helper's teardown line and unbind exactly one
		// connection, the one made at setup.
		app.destroy();

		assertTrue(printed("Destroying helper."));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
