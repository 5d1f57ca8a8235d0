package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Interface for providing Billing functionality for the application.
 * It is used by {@link Billing}.
 *
 */
public interface BillingProvider {

	/**
	 * Init function. Will allows initiating resources before any property call is made.
	 * @param context application context
	 */
	void init(Context context);

	/**
	 * Sets up billing provider for the application.
	 * @param activity is current activity
	 * @param listener is purchase callback
	 */
	void setup(Activity activity, Billing.PurchaseListener listener);

	/**
	 * Launches purchase flow.
	 * @param activity is current activity
	 * @param clearAllOnSuccess indicates whether the activity should be finished on success or not
	 * @param listener is purchase callback
	 */
	void launchPurchase(Activity activity, boolean clearAllOnSuccess, Billing.PurchaseListener listener);

	/**
	 * Launches purchase flow.
	 * @param activity is current activity
	 * @param clearAllOnSuccess indicates whether the activity should be finished on success or not
	 * @param listener is purchase callback
	 * @param purchaseType purchase type used for billing request
	 */
	void launchPurchaseOfType(Activity activity, boolean clearAllOnSuccess, Billing.PurchaseListener listener, Billing.PurchaseType purchaseType);

	/**
	 * Sets premium flag.
	 */
	void setPremium(boolean premium);

	/**
	 * Checks whether subscriptions are supported or not.
	 * @return true if supported, false otherwise
	 */
	boolean isSubscriptionSupported();

	/**
	 * Checks whether application is premium or not.
	 * There are differences between this function and {@link #isPurchased(Context)} so be aware of how and when it is used.
	 * @param context application context
	 * @return true if not premium, false if premium
	 */
	boolean isPremium(Context context);

	/**
	 * Handles onActivityResult callback.
	 * @param context application context
	 * @param requestCode request code
	 * @param resultCode result code
	 * @param data intent data
	 * @return true if result is handled, false if not
	 */
	boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data);

	/**
	 * Defines whether application should be allowed to work (in Free version should show limitation message).
	 * There are differences between this function and {@link #isPurchased(Context)} so be aware of how and when it is used.
	 * It is used to check if Premium version is purchased so that all limitations could be removed even in free version.
	 * @param context application context
	 * @return true if application should be allowed to work in it's purchased version (all features are unlocked), false otherwise
	 */
	boolean isPurchased(Context context);

	/**
	 * Provides the current SKU.
	 * @return SKU value
	 */
	String getSku();

	/**
	 * Provides current SKU details.
	 * @return SKU details
	 */
	SkuDetails getSkuDetails();

	/**
	 * Provides price of specified SKU.
	 * @param sku for which the price is requested
	 * @return price of SKU value
	 */
	String getSkuPrice(String sku);

	/**
	 * Checking to see if service of billing is available.
	 * @return true if yes, false if no
	 */
	boolean isReady();

	/**
	 * It will check if an upgrade of a previously purchased license is needed.
	 * @return true if a license upgrade is needed, false otherwise
	 */
	boolean needsUpgrade(Context context);
}
