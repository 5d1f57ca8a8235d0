package com.fenlerel.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.fenlerel.msdict.viewer.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Example: a screen sets billing up against the store stand-in and buys the one-time product.
 * Run it with mvn -B test -Dtest=BillingExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

	@Test
	public void run() throws InterruptedException {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		StandInBillingService store = new StandInBillingService(activity);
		store.addProduct("com.fenlerel.msdict.onetime", "inapp", "$4.99");
		store.addProduct("com.fenlerel.msdict.yearly", "subs", "$29.99");
		store.addProduct("com.fenlerel.msdict.monthly", "subs", "$3.99");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "StandInBillingService"), store);

		final boolean[] processed = {false};
		Billing.PurchaseListener listener = new Billing.PurchaseListener() {
			@Override
			public void onInventoryProcessed(String sku) {
				System.out.println("Inventory processed: " + sku);
				processed[0] = true;
			}

			@Override
			public void onPurchaseCompleted(String sku) {
				System.out.println("Purchase completed: " + sku);
			}
		};
		Billing.setup(activity, listener);
		// The inventory loads on a worker thread and reports through the main looper, so the loop
		// idles the looper and sleeps, for up to 500 rounds of 10 ms, about 5 seconds.
		for (int i = 0; i < 500 && !processed[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (String sku : new String[] {"com.fenlerel.msdict.onetime", "com.fenlerel.msdict.yearly", "com.fenlerel.msdict.monthly"})
			System.out.println("Price of " + sku + ": " + Billing.getSkuPrice(sku));
		System.out.println("Purchased: " + Billing.isPurchased(activity) + ", needs upgrade: " + Billing.needsUpgrade(activity));

		Billing.launchPurchase(activity, false, listener);
		ShadowActivity.IntentForResult purchaseScreen = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = store.purchaseScreen();
		// A response of 0 becomes RESULT_OK; anything else becomes RESULT_CANCELED, including a
		// missing code, which reads as 1.
		int resultCode = result.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(activity).receiveResult(purchaseScreen.intent, resultCode, result);
		System.out.println("Purchase screen answered " + (resultCode == Activity.RESULT_OK ? "paid" : "cancelled")
				+ "; purchased: " + Billing.isPurchased(activity));
	}
}
