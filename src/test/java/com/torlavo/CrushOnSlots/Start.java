/*
 * Runs the activity's full launch under Robolectric, bound to the non-paying InAppBillingService.
 * It then drains the main looper so that setup and the inventory query finish before the activity
 * is destroyed.
 */
package com.torlavo.CrushOnSlots;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Starts torlavo as the host would, with the stand-in billing service: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Routes IabHelper's bind of the Play Store's billing service to service. */
	static void routeBilling(IBinder service) {
		// The action and package must match IabHelper.startSetup's bind intent for this route to
		// apply.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	@Test
	public void start() {
		routeBilling(new InAppBillingService());
		org.robolectric.android.controller.ActivityController<torlavo> app = Robolectric.buildActivity(torlavo.class).setup();
		// The setup callback and the posted inventory query run on the main looper, so idling here
		// lets them finish before destroy.
		shadowOf(Looper.getMainLooper()).idle();
		app.destroy();
	}
}
