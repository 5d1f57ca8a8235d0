package com.fenlerel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.debug.DebugFlags;

/**
 * Class for providing Billing functionality for the application.
 * The Billing API provides {@link com.fenlerel.billing.BillingProvider}
 * functionality and defines the common settings for using in-app billing feature.
 *
 */
public class Billing {

	/**
	 * getInstance creates this lazily. Every static method delegates to it, so the first call of
	 * any method creates the BillingManager.
	 */
	private static BillingProvider instance;

	/**
	 * Setup purchases listener.
	 * @param activity is current Activity.
	 * @param listener is purchase callback.
	 */
	public static void setup(final Activity activity, final PurchaseListener listener) {
		getInstance().setup(activity, listener);
	}

	/**
	 * Launches purchase flow.
	 * @param activity is current Activity.
	 * @param clearAllOnSuccess indicates whether the activity should be finished on success or not.
	 * @param listener is purchase callback.
	 */
	public static void launchPurchase(final Activity activity, final boolean clearAllOnSuccess, final PurchaseListener listener) {
		getInstance().launchPurchase(activity, clearAllOnSuccess, listener);
	}

	/**
	 * Launches purchase flow.
	 * @param activity is current Activity.
	 * @param clearAllOnSuccess indicates whether the activity should be finished on success or not.
	 * @param listener is purchase callback.
	 * @param purchaseType purchase type used for billing request.
	 */
	public static void launchPurchaseOfType(Activity activity, boolean clearAllOnSuccess, PurchaseListener listener, PurchaseType purchaseType) {
		getInstance().launchPurchaseOfType(activity, clearAllOnSuccess, listener, purchaseType);
	}

	/**
	 * Sets premium flag.
	 */
	public static void setPremium(boolean premium) {
		getInstance().setPremium(premium);
	}

	/**
	 * Checks whether subscriptions are supported or not.
	 * @return true if supported, false otherwise.
	 */
	public static boolean isSubscriptionSupported() {
		return getInstance().isSubscriptionSupported();
	}

	/**
	 * Checks whether application is premium or not.
	 * There are differences between this function and {@link #isPurchased(Context)} so be aware of how and when it is used.
	 * @param context application Context.
	 * @return true if not premium, false if premium.
	 */
	public static boolean isPremium(Context context) {
		return getInstance().isPremium(context);
	}

	/**
	 * Handles onActivityResult callback.
	 * @param context application Context.
	 * @param requestCode request code.
	 * @param resultCode result code.
	 * @param data intent data.
	 * @return true if result is handled, false if not.
	 */
	public static boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		return getInstance().handleActivityResult(context, requestCode, resultCode, data);
	}

	/**
	 * Checks whether SKU is valid.
	 * @param sku for which the validation is requested.
	 * @return true if valid, false otherwise.
	 */
	public static boolean isValidSku(String sku) {
		// sku must not be null, because switching on a null String throws NullPointerException.
		// Only the ten subscription ids count; the personal, bulk, normal, none and other ids
		// return false.
		switch (sku) {
			case INAPP_ID_MONTHLY:
			case INAPP_ID_QUARTERLY:
			case INAPP_ID_YEARLY:
			case INAPP_ID_MONTHLY_YEARLY:
			case INAPP_ID_MONTHLY_YEARLY_20:
			case INAPP_ID_MONTHLY_PROMO:
			case INAPP_ID_QUARTERLY_PROMO:
			case INAPP_ID_YEARLY_PROMO:
			case INAPP_ID_MONTHLY_YEARLY_PROMO:
			case INAPP_ID_MONTHLY_YEARLY_20_PROMO:
				return true;
		}

		return false;
	}

	/**
	 * Provides current SKU.
	 * @return SKU value.
	 */
	public static String getSku() {
		return getInstance().getSku();
	}

	/**
	 * Provides price of specified SKU.
	 * @param sku for which the price is requested
	 * @return price of SKU value.
	 */
	public static String getSkuPrice(String sku) {
		return getInstance().getSkuPrice(sku);
	}

	/**
	 * Init function. Will allows initiating resources before any property call is made.
	 * @param context application Context.
	 */
	public static void init(Context context) {
		getInstance().init(context);
	}

	/**
	 * Provides current SKU details.
	 * @return SKU details.
	 */
	public static SkuDetails getSkuDetails() {
		return getInstance().getSkuDetails();
	}

	/**
	 * Defines whether application should be allowed to work (in Free version should show limitation message).
	 * There are differences between this function and {@link #isPremium(Context)} so be aware of how and when it is used.
	 * It is used to check if Premium version is purchased so that all limitations could be removed even in free version.
	 * @param context application Context.
	 * @return true if application should be allowed to work in it's purchased version (all features are unlocked), false otherwise.
	 */
	public static boolean isPurchased(Context context) {
		return getInstance().isPurchased(context);
	}

	/**
	 * Checking to see if service of billing is available
	 * @return {@code true} if billing provider is ready
	 */
	public static boolean isReady() {
		return getInstance().isReady();
	}

	/**
	 * It will check if an upgrade of a previously purchased license is needed.
	 * @return {@code true} if a license upgrade is needed, {@code false} otherwise.
	 */
	public static boolean needsUpgrade(Context context) {
		return getInstance().needsUpgrade(context);
	}

	//// Support methods

	private static BillingProvider getInstance() {
		// The second check inside the lock stops a thread that waited on it from creating a second
		// manager.
		if (instance == null) {
			synchronized (Billing.class) {
				if (instance == null) {
					instance = new BillingManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Shows a dialog only in simulated mode. The dialog is built on the main looper's thread, and
	 * calls from other threads post the same work there. context must be able to host a dialog.
	 */
	public static void showSimulatedWarning(final Context context) {
		if (DebugFlags.isPurchaseSimulated(context)) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				AlertDialog dialog = new AlertDialog.Builder(context).create();
				if (!dialog.isShowing()) {
					dialog.setMessage("MsDictConfig IS CONFIGURED TO USE A SIMULATED A PURCHASE.\n WE WILL NOT MAKE A REAL PURCHASE!");
					dialog.show();
				}
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(context).create();
						if (!dialog.isShowing()) {
							dialog.setMessage("MsDictConfig IS CONFIGURED TO USE A SIMULATED A PURCHASE.\n WE WILL NOT MAKE A REAL PURCHASE!!");
							dialog.show();
						}
					}
				});
			}
		}
	}

	//// Defines

	public enum PurchaseType {
		/**
		 * BillingManager.launchBillingFlow maps each type to settings SKUs. Every type except
		 * OneTime needs subscription support.
		 */
		OneTime,
		SubscriptionYearly20,
		SubscriptionMonthChargedYearly,
		SubscriptionYearly,
		SubscriptionQuarterly,
		SubscriptionMonthly
	}

	// SKU products types
	public static final String INAPP_ID_MONTHLY = "INAPP_ID_MONTHLY";
	public static final String INAPP_ID_QUARTERLY = "INAPP_ID_QUARTERLY";
	public static final String INAPP_ID_YEARLY = "INAPP_ID_YEARLY";
	public static final String INAPP_ID_MONTHLY_YEARLY = "INAPP_ID_MONTHLY_YEARLY";
	public static final String INAPP_ID_MONTHLY_YEARLY_20 = "INAPP_ID_MONTHLY_YEARLY_20";
	public static final String INAPP_ID_MONTHLY_PROMO = "INAPP_ID_MONTHLY_PROMO";
	public static final String INAPP_ID_QUARTERLY_PROMO = "INAPP_ID_QUARTERLY_PROMO";
	public static final String INAPP_ID_YEARLY_PROMO = "INAPP_ID_YEARLY_PROMO";
	public static final String INAPP_ID_MONTHLY_YEARLY_PROMO = "INAPP_ID_MONTHLY_YEARLY_PROMO";
	public static final String INAPP_ID_MONTHLY_YEARLY_20_PROMO = "INAPP_ID_MONTHLY_YEARLY_20_PROMO";
	public static final String INAPP_ID_PERSONAL_PROMO = "INAPP_ID_PERSONAL_PROMO";
	public static final String INAPP_ID_BULK_PROMO = "INAPP_ID_BULK_PROMO";
	public static final String INAPP_ID_NORMAL = "INAPP_ID_NORMAL";
	/**
	 * The value is "INAPP_NONE", not the constant's name, so compare through the constant.
	 */
	public static final String INAPP_ID_NONE = "INAPP_NONE";
	public static final String INAPP_OTHER = "INAPP_OTHER";

	/**
	 * Preference keys that BillingManager falls back to while its in-memory premium flag is false.
	 */
	static final String BILLING_KEY = "isPremium";
	static final String BILLING_KEY_SUBSCRIPTION = "isSubscribed";

	//// Listener for purchases

	public interface PurchaseListener {

		/**
		 * Receives an INAPP_* id, or INAPP_NONE when there is no inventory or no purchase.
		 */
		public void onInventoryProcessed(String sku);

		/**
		 * Receives "one-time", "subscription-triple" or "subscription" rather than a store SKU.
		 */
		public void onPurchaseCompleted(String sku);
	}
}
