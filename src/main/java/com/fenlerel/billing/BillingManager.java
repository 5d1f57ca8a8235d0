/*
 * Implements the billing provider that the Billing facade creates lazily as its single shared
 * instance, on top of a BillingClient helper. setup must run first: it creates the helper, starts
 * it, and on success loads the inventory, which fills the SKU details map and runs
 * processInventory to set the in-memory premium flag and notify the listener. Purchases go through
 * launchPurchaseOfType, which either opens a debug dialog that feeds a made-up result back through
 * the activity or picks a one-time or subscription SKU and starts the helper's flow. All purchase
 * paths use request code 10001 and set premium on success. isPremium and isPurchased fill the
 * premium flag from two stored preference keys, and they return opposite senses.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenlerel.debug.DebugFlags;
import com.fenlerel.msdict.inapp.SkuIds;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.BaseActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.AppSettings;
import com.fenlerel.msdict.viewer.config.LicenseValidator;

import java.util.HashMap;
import java.util.List;

public class BillingManager implements BillingProvider {

	/**
	 * Null until setup runs; methods that use it without a null check (the launch paths) need
	 * setup to have been called first.
	 */
	private BillingClient helper;
	/**
	 * Cached in memory; once true, the preference reads in isPremium and isPurchased are skipped
	 * until setPremium(false) or an empty inventory sets it back to false.
	 */
	private boolean premium = false;
	/**
	 * Holds the inverse of premium as last computed by isPremium, isPurchased or processInventory.
	 */
	private boolean premiumChecked = false;
	private String currentSku = null;
	/**
	 * The one-time SKU from settings; setup only queries the inventory when this is non-null.
	 */
	private String inventoryId;
	/**
	 * Null until the first inventory load with a non-null SKU list, and replaced as a whole on
	 * each load.
	 */
	private HashMap<String, SkuDetails> skuDetailsMap;
	private SkuDetails currentDetails;

	public BillingManager() {

	}

	/**
	 * Rewrites the SKU's last dot-separated part to "cliq" when the stored referrer contains
	 * "cliq", e.g. "app.full.std" becomes "app.full.cliq".
	 */
	private static String adjustSkuForReferrer(Activity activity, String sku) {
		// Check for referrer...
		String referrer = MSDictApp.getPreferences(activity).getString(
				"referrer", null);

		if (referrer != null && referrer.contains("cliq")) {
			// The SKU must contain a dot when this branch runs, because lastIndexOf returns -1
			// otherwise and substring(0, -1) throws.
			sku = sku.substring(0, sku.lastIndexOf('.')).concat(".cliq");
		}

		return sku;
	}

	/**
	 * Maps the purchases to one of the Billing category constants by comparing each purchase's SKU
	 * with the SKUs of the inventory's purchases for each configured product.
	 */
	private String getInappId(Context context, Inventory inv, List<Purchase> list) {
		AppSettings appSettings = AppSettings.getInstance(context);
		final Purchase monthly = inv.getPurchase(appSettings.getMonthlySku());
		final Purchase quarterly = inv.getPurchase(appSettings.getQuarterlySku());
		final Purchase yearly = inv.getPurchase(appSettings.getYearlySku());
		final Purchase monthlyYearly = inv.getPurchase(appSettings.getMonthlyYearlySku());
		final Purchase monthlyYearly20 = inv.getPurchase(appSettings.getMonthlyYearly20Sku());
		final Purchase monthlyPromo = inv.getPurchase(appSettings.getMonthlyPromoSku());
		final Purchase quarterlyPromo = inv.getPurchase(appSettings.getQuarterlyPromoSku());
		final Purchase yearlyPromo = inv.getPurchase(appSettings.getYearlyPromoSku());
		final Purchase monthlyYearlyPromo = inv.getPurchase(appSettings.getMonthlyYearlyPromoSku());
		final Purchase monthlyYearly20Promo = inv.getPurchase(appSettings.getMonthlyYearly20PromoSku());
		final Purchase personalPromo = inv.getPurchase(SkuIds.getPersonalPromoSku(context));
		final Purchase bulkPromo = inv.getPurchase(SkuIds.getBulkPromoSku(context));
		final Purchase normal = inv.getPurchase(appSettings.getNormalSku());

		String newSku = Billing.INAPP_ID_NONE;
		// The result is overwritten on each pass, so only the last purchase in the list decides
		// the category; an empty list yields INAPP_ID_NONE.
		for (Purchase purchase : list) {
			if (monthly != null && purchase.getSku().equals(monthly.getSku())) {
				newSku = Billing.INAPP_ID_MONTHLY;
			} else if (quarterly != null
					&& purchase.getSku().equals(quarterly.getSku())) {
				newSku = Billing.INAPP_ID_QUARTERLY;
			} else if (yearly != null && purchase.getSku().equals(yearly.getSku())) {
				newSku = Billing.INAPP_ID_YEARLY;
			} else if (monthlyYearly != null
					&& purchase.getSku().equals(monthlyYearly.getSku())) {
				newSku = Billing.INAPP_ID_MONTHLY_YEARLY;
			} else if (monthlyYearly20 != null
					&& purchase.getSku().equals(monthlyYearly20.getSku())) {
				newSku = Billing.INAPP_ID_MONTHLY_YEARLY_20;
			} else if (monthlyPromo != null
					&& purchase.getSku().equals(monthlyPromo.getSku())) {
				newSku = Billing.INAPP_ID_MONTHLY_PROMO;
			} else if (quarterlyPromo != null
					&& purchase.getSku().equals(quarterlyPromo.getSku())) {
				newSku = Billing.INAPP_ID_QUARTERLY_PROMO;
			} else if (yearlyPromo != null
					&& purchase.getSku().equals(yearlyPromo.getSku())) {
				newSku = Billing.INAPP_ID_YEARLY_PROMO;
			} else if (monthlyYearlyPromo != null
					&& purchase.getSku().equals(monthlyYearlyPromo.getSku())) {
				newSku = Billing.INAPP_ID_MONTHLY_YEARLY_PROMO;
			} else if (monthlyYearly20Promo != null
					&& purchase.getSku().equals(monthlyYearly20Promo.getSku())) {
				newSku = Billing.INAPP_ID_MONTHLY_YEARLY_20_PROMO;
			} else if (personalPromo != null
					&& purchase.getSku().equals(personalPromo.getSku())) {
				newSku = Billing.INAPP_ID_PERSONAL_PROMO;
			} else if (bulkPromo != null
					&& purchase.getSku().equals(bulkPromo.getSku())) {
				newSku = Billing.INAPP_ID_BULK_PROMO;
			} else if (normal != null && purchase.getSku().equals(normal.getSku())) {
				newSku = Billing.INAPP_ID_NORMAL;
			} else {
				newSku = Billing.INAPP_OTHER;
			}
		}
		return newSku;
	}

	private void purchaseOneTime(Activity activity, String productId, boolean finishOnSuccess, Billing.PurchaseListener listener) {

		// The listener runs for any outcome, so with finishOnSuccess set the activity is finished
		// even when the result is a failure.
		helper.launchPurchaseFlow(activity, productId, 10001, new BillingClient.PurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase info) {

				if (result.isSuccess()) {
					premium = true;
					if (listener != null)
						listener.onPurchaseCompleted("one-time");
				}
				if (finishOnSuccess)
					activity.finish();
			}
		});
	}

	private void purchaseSubscription(Activity activity, String productId, boolean finishOnSuccess,
									  Billing.PurchaseListener listener, String purchaseId) {

		// When subscriptions are not supported nothing is launched and the listener is never
		// called.
		if (helper.subscriptionsSupported()) {
			helper.launchSubscriptionPurchaseFlow(activity, productId, 10001, new BillingClient.PurchaseFinishedListener() {
				@Override
				public void onPurchaseFinished(BillingResult result, Purchase info) {
					if (result.isSuccess()) {
						premium = true;
						if (listener != null)
							listener.onPurchaseCompleted(purchaseId);
					}
					if (finishOnSuccess)
						activity.finish();
				}
			});
		}
	}

	/**
	 * A null inventory leaves premium unchanged and reports INAPP_ID_NONE; otherwise any purchase
	 * at all makes premium true.
	 */
	private void processInventory(Context context, Inventory inv, Billing.PurchaseListener listener) {
		String sku = Billing.INAPP_ID_NONE;
		AppSettings appSettings = AppSettings.getInstance(context);
		if (inv != null) {
			List<Purchase> list = inv.getAllPurchases();
			if (!list.isEmpty()) {
				premium = true;
				sku = getInappId(context, inv, list);
			} else {
				premium = false;
			}
		}
		// Persists premium only for a non-full, non-activated build whose category is not one of
		// the subscription IDs isValidSku accepts; for example INAPP_ID_NORMAL or INAPP_ID_NONE is
		// saved, INAPP_ID_MONTHLY is not.
		if (!MSDictApp.isFullVersion(context) && !Billing.isValidSku(sku) && !MSDictApp.isActivated(context)) {
			MSDictApp.savePremium(premium, context);
		}
		// isPurchased may reread the preferences and updates premium and premiumChecked itself
		// before this assignment.
		if (appSettings.getOneTimeSku(context) != null)
			premiumChecked = !isPurchased(context);
		if (listener != null) {
			listener.onInventoryProcessed(sku);
		}
	}

	/**
	 * Keeps only the SKUs for which the inventory has details, so getSkuPrice returns null for the
	 * rest.
	 */
	private void loadSkuDetails(List<String> skuList, Inventory inv) {
		if (skuList != null && inv != null) {
			skuDetailsMap = new HashMap<>();
			for (String sku: skuList) {
				SkuDetails details = inv.getSkuDetails(sku);
				if (details != null) {
					skuDetailsMap.put(sku, details);
				}
			}
		}
	}

	@Override
	public String getSkuPrice(String sku) {
		// Details are only available once the inventory has been loaded
		if (skuDetailsMap != null && skuDetailsMap.containsKey(sku))
			return skuDetailsMap.get(sku).getPrice();
		return null;
	}

	@Override
	public void setup(final Activity activity, final Billing.PurchaseListener listener) {
		// Each call builds a new helper and replaces the one from any earlier setup.
		Billing.showSimulatedWarning(activity);
		final AppSettings appSettings = AppSettings.getInstance(activity);
		final String Base64EncodedPublicKey = appSettings.getPublicKey();
		inventoryId = appSettings.getOneTimeSku(activity);
		helper = new BillingClient(activity, Base64EncodedPublicKey);
		helper.enableDebugLogging(true);

		// Everything below runs asynchronously once the helper reports its setup result; a failed
		// setup silently ends the flow, so the listener is never called.
		helper.startSetup(new BillingClient.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					return;
				}
				if (helper == null)
					return;
				final List<String> skuList = appSettings.getSkuList(activity);
				// Skips the query when another async operation is still running, so no inventory
				// is processed for this setup.
				if (inventoryId != null
						&& !helper.isAsyncInProgress()) {
					if (helper.setupDone) {
						helper.queryInventoryAsync(true, skuList, new BillingClient.InventoryListener() {
							@Override
							public void onInventoryLoaded(BillingResult result, Inventory inv) {
								if (helper == null) {
									return;
								}
								// Retry without SKU details when the first query failed
								if (result.isFailure() && !helper.isAsyncInProgress() && helper.setupDone) {
									helper.queryInventoryAsync(false, skuList, new BillingClient.InventoryListener() {
										@Override
										public void onInventoryLoaded(BillingResult result, Inventory inv) {

											if (result.isFailure()) {
												return;
											}
											loadSkuDetails(skuList, inv);
											processInventory(activity, inv, listener);
										}
									});
									return;
								}
								if (inv != null) {
									loadSkuDetails(skuList, inv);
									// The current details and getSku's value come from the
									// one-time SKU's entry only, so a missing entry leaves both as
									// they were.
									SkuDetails details = inv.getSkuDetails(inventoryId);
									if (details != null) {
										currentSku = details.getPrice();
										currentDetails = details;
									}
									processInventory(activity, inv, listener);
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Launches purchase flow of one-time product .
	 */
	@Override
	public void launchPurchase(Activity activity, boolean clearAllOnSuccess, Billing.PurchaseListener listener) {
		launchPurchaseOfType(activity, clearAllOnSuccess, listener, Billing.PurchaseType.OneTime);
	}

	/**
	 * Launches purchase flow for one time or subscription items.
	 */
	@Override
	public void launchPurchaseOfType(Activity activity, boolean clearAllOnSuccess, Billing.PurchaseListener listener, Billing.PurchaseType purchaseType) {
		// The debug flag replaces the real flow with a confirmation dialog regardless of the
		// requested purchase type.
		if (DebugFlags.isPurchaseSimulated(activity)) {
			showSimulatedPurchase(activity, clearAllOnSuccess, listener);
		} else {
			launchBillingFlow(activity, clearAllOnSuccess, listener, purchaseType);
		}
	}

	private void showSimulatedPurchase(final Activity activity, final boolean clearAllOnSuccess, final Billing.PurchaseListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setMessage("THIS SIMULATES A PURCHASE.\n IT WILL NOT MAKE A REAL PURCHASE!");
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "BUY", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				// Installs the same request code and a success handler on the helper so the result
				// injected below is treated like one from a real flow.
				helper.setRequestCode(10001);
				helper.setPurchaseListener(new BillingClient.PurchaseFinishedListener() {
					@Override
					public void onPurchaseFinished(BillingResult result, Purchase info) {

						if (result.isSuccess()) {
							premium = true;
							if (listener != null)
								listener.onPurchaseCompleted("one-time");
						}
						if (clearAllOnSuccess)
							activity.finish();
					}
				});
				// Builds a result intent with the extras a purchase result carries and delivers it
				// through the activity's onActivityResult.
				Intent makeSuccess = new Intent();
				makeSuccess.putExtra("RESPONSE_CODE", Integer.valueOf(0));
				makeSuccess.putExtra("INAPP_PURCHASE_DATA", "not null");
				makeSuccess.putExtra("INAPP_DATA_SIGNATURE", "not null");

				// The cast requires the activity to be a BaseActivity and throws
				// ClassCastException otherwise.
				BaseActivity baseActivity = (BaseActivity) activity;
				baseActivity.onActivityResult(10001, Activity.RESULT_OK, makeSuccess);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void launchBillingFlow(final Activity activity, final boolean clearAllOnSuccess, final Billing.PurchaseListener listener, Billing.PurchaseType purchaseType) {

		// Called before each launch; helper must already exist, so this throws
		// NullPointerException if setup never ran.
		helper.flagEndAsync();

		AppSettings appSettings = AppSettings.getInstance(activity);
		switch (purchaseType) {
			case OneTime:	purchaseOneTime(activity, adjustSkuForReferrer(activity, appSettings.getOneTimeSku(activity)),
							clearAllOnSuccess, listener); break;
			// Each subscription type uses its promo SKU while a promo is active and its regular
			// SKU otherwise, and the last argument is the ID the listener receives on success.
			case SubscriptionYearly:  purchaseSubscription(activity, adjustSkuForReferrer(activity, Notificator.isPromoActive(activity) ? appSettings.getYearlyPromoSku() : appSettings.getYearlySku()),
							clearAllOnSuccess, listener, "subscription-triple") ; break;
			case SubscriptionQuarterly: purchaseSubscription(activity, adjustSkuForReferrer(activity, Notificator.isPromoActive(activity) ? appSettings.getQuarterlyPromoSku() : appSettings.getQuarterlySku()),
							clearAllOnSuccess, listener, "subscription-triple"); break;
			case SubscriptionMonthly: purchaseSubscription(activity, adjustSkuForReferrer(activity, Notificator.isPromoActive(activity) ? appSettings.getMonthlyPromoSku() : appSettings.getMonthlySku()),
							clearAllOnSuccess, listener, "subscription-triple"); break;
			// The month-charged-yearly and yearly-20 types report "subscription" to the listener;
			// the yearly, quarterly and monthly types report "subscription-triple".
			case SubscriptionMonthChargedYearly: purchaseSubscription(activity, adjustSkuForReferrer(activity, Notificator.isPromoActive(activity) ? appSettings.getMonthlyYearlyPromoSku() : appSettings.getMonthlyYearlySku()),
							clearAllOnSuccess, listener, "subscription"); break;
			case SubscriptionYearly20: purchaseSubscription(activity, adjustSkuForReferrer(activity, Notificator.isPromoActive(activity) ? appSettings.getMonthlyYearly20PromoSku() : appSettings.getMonthlyYearly20Sku()),
							clearAllOnSuccess, listener, "subscription"); break;
		}
	}

	@Override
	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	@Override
	public boolean isSubscriptionSupported() {
		return helper != null && helper.subscriptionsSupported();
	}

	/**
	 * Checks the one-time key, then the subscription key, each only while premium is still false;
	 * for example with the first false and the second true, premium becomes true and this returns
	 * false.
	 */
	@Override
	public boolean isPremium(Context context) {
		if (context != null && !premium)
			premium = MSDictApp.getPreferences(context).getBoolean(Billing.BILLING_KEY, false);

		if (context != null && !premium)
			premium = MSDictApp.getPreferences(context).getBoolean(Billing.BILLING_KEY_SUBSCRIPTION, false);

		premiumChecked = !premium;

		// Returns the inverted premium flag
		return premiumChecked;
	}

	@Override
	public boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		if (helper != null)
			return helper.handleActivityResult(requestCode, resultCode, data);
		return false;
	}

	@Override
	public String getSku() {
		return currentSku;
	}

	@Override
	public void init(Context context) {
	}

	@Override
	public SkuDetails getSkuDetails() {
		return currentDetails;
	}

	@Override
	public boolean isPurchased(Context context) {
		// A full or activated build returns true without touching premium or premiumChecked.
		if (MSDictApp.isFullVersion(context) || MSDictApp.isActivated(context))
			return true;

		if (context != null && !premium)
			premium = MSDictApp.getPreferences(context).getBoolean(Billing.BILLING_KEY, false);

		if (context != null && !premium)
			premium = MSDictApp.getPreferences(context).getBoolean(Billing.BILLING_KEY_SUBSCRIPTION, false);

		premiumChecked = !premium;

		return premium;
	}

	@Override
	public boolean isReady() {
		// Ready means a helper exists, has finished setup and has not been disposed.
		return helper != null && helper.setupDone && !helper.disposed;
	}

	@Override
	public boolean needsUpgrade(Context context) {
		// Goes through the Billing facade, so readiness and the purchase check use its shared
		// instance rather than this object.
		if (!Billing.isReady())
			return false;

		AppSettings settings = AppSettings.getInstance(context);
		if (false == settings.isUpgradeCheckEnabled())
			return false;

		LicenseValidator lv = LicenseValidator.getInstance(context);

		// An invalid stored license name and key alone is enough to need an upgrade.
		boolean result = !lv.isValid(settings.getLicenseName(), settings.getLicenseKey());
		// Also needs an upgrade when the app flags one as required and nothing is purchased, even
		// if the license is valid.
		if (MSDictApp.isUpgradeRequired(context) && !Billing.isPurchased(context))
			result = true;

		return result;
	}

}
