package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.fenlerel.msdict.viewer.BaseActivity;
import com.fenlerel.msdict.viewer.MSDictApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of Billing, as an app's screen calls them, against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final String ONE_TIME = "com.fenlerel.msdict.onetime";
	private static final String YEARLY = "com.fenlerel.msdict.yearly";

	private BaseActivity activity;
	private SharedPreferences preferences;
	private StandInBillingService store;
	/**
	 * Listener events are recorded in order, so tests compare whole sequences such as "purchase
	 * one-time".
	 */
	private final List<String> heard = new ArrayList<>();
	private final Billing.PurchaseListener listener = new Billing.PurchaseListener() {
		@Override
		public void onInventoryProcessed(String sku) {
			heard.add("inventory " + sku);
		}

		@Override
		public void onPurchaseCompleted(String sku) {
			heard.add("purchase " + sku);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		preferences = MSDictApp.getPreferences(activity);
		// Resets Billing's premium flag, so a value set by an earlier test does not carry into
		// this one.
		Billing.setPremium(false);
		// A new store per test, so ownership from one test never carries over.
		newStore(true);
	}

	/** Registers a new store that sells the one-time product, and subscriptions if asked. */
	private void newStore(boolean withSubscriptions) {
		store = new StandInBillingService(activity);
		store.addProduct(ONE_TIME, "inapp", "$4.99");
		store.addProduct("com.fenlerel.msdict.normal", "inapp", "$2.99");
		store.addProduct("com.fenlerel.msdict.other", "inapp", "$1.99");
		if (withSubscriptions) {
			for (String sku : new String[] {YEARLY, "com.fenlerel.msdict.monthly_yearly", "com.fenlerel.msdict.promo.yearly", "com.fenlerel.msdict.cliq"})
				store.addProduct(sku, "subs", "$29.99");
		}
		// Replaces any earlier registration, so a new store also drops everything the previous one
		// owned.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "StandInBillingService"), store);
	}

	/** Sets billing up and waits for the inventory. */
	private String setup() throws InterruptedException {
		heard.clear();
		Billing.setup(activity, listener);
		// Waits for the first listener event, for up to about 5 seconds; returns null if nothing
		// was heard, as when the bind fails.
		for (int i = 0; i < 500 && heard.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return heard.isEmpty() ? null : heard.get(0);
	}

	/** Buys through the store's purchase screen, as the host hands its result to the activity; returns the SKU bought. */
	private String buy(Billing.PurchaseType type, boolean buyerPays) {
		heard.clear();
		Billing.launchPurchaseOfType(activity, false, listener, type);
		// No started activity means Billing never reached the purchase screen; for example, the
		// store refuses an item already owned.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null)
			return null;
		store.setBuyerPays(buyerPays);
		Intent result = store.purchaseScreen();
		shadowOf(activity).receiveResult(started.intent,
				result.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
		// The bought SKU is read from the "sku" extra of the started intent.
		return started.intent.getStringExtra("sku");
	}

	/** Makes the store own sku, as a buyer who paid for it earlier. */
	private void own(String sku, String type) {
		store.setBuyerPays(true);
		// Calls the store directly, without Billing, so only the store knows of the purchase until
		// the next setup.
		store.getBuyIntent(3, activity.getPackageName(), sku, type, "");
		store.purchaseScreen();
	}

	@Test
	public void setupReportsTheOwnedProductAndSavesPremiumForNonSubscriptions() throws Exception {
		// A fresh store owns nothing: setup reports INAPP_ID_NONE and writes isPremium false, read
		// here with a default of true so that a missing key would fail.
		assertEquals("inventory " + Billing.INAPP_ID_NONE, setup());
		assertFalse(preferences.getBoolean("isPremium", true));

		own(YEARLY, "subs");
		assertEquals("inventory " + Billing.INAPP_ID_YEARLY, setup());
		// A subscription leaves isPremium false, yet isPurchased reads true.
		assertFalse(preferences.getBoolean("isPremium", false));
		assertTrue(Billing.isPurchased(activity));

		newStore(true);
		own("com.fenlerel.msdict.promo.yearly", "subs");
		assertEquals("inventory " + Billing.INAPP_ID_YEARLY_PROMO, setup());

		newStore(true);
		own("com.fenlerel.msdict.normal", "inapp");
		assertEquals("inventory " + Billing.INAPP_ID_NORMAL, setup());
		// Owning the "normal" in-app item stores isPremium true.
		assertTrue(preferences.getBoolean("isPremium", false));

		newStore(true);
		own("com.fenlerel.msdict.other", "inapp");
		// An owned item outside the known SKUs reports INAPP_OTHER.
		assertEquals("inventory " + Billing.INAPP_OTHER, setup());
	}

	@Test
	public void pricesComeFromTheStoreAfterSetup() throws Exception {
		setup();
		assertEquals("$4.99", Billing.getSkuPrice(ONE_TIME));
		assertEquals("$29.99", Billing.getSkuPrice(YEARLY));
		// getSku and getSkuDetails both give the one-time product's price.
		assertEquals("$4.99", Billing.getSku());
		assertEquals("$4.99", Billing.getSkuDetails().getPrice());
		// A SKU the store does not sell has no price.
		assertNull(Billing.getSkuPrice("com.fenlerel.msdict.quarterly"));
	}

	@Test
	public void oneTimePurchaseCompletesOnlyForAPayingBuyer() throws Exception {
		setup();
		// A buyer who does not pay produces no completion and no purchase.
		buy(Billing.PurchaseType.OneTime, false);
		assertTrue(heard.isEmpty());
		assertFalse(Billing.isPurchased(activity));

		assertEquals(ONE_TIME, buy(Billing.PurchaseType.OneTime, true));
		assertEquals(List.of("purchase one-time"), heard);
		assertTrue(Billing.isPurchased(activity));

		// The store refuses an item already owned: no purchase screen and no completion
		assertNull(buy(Billing.PurchaseType.OneTime, true));
		assertTrue(heard.isEmpty());
	}

	@Test
	public void subscriptionPurchaseBuysTheSkuOfItsTypePromotionAndReferrer() throws Exception {
		setup();
		assertEquals(YEARLY, buy(Billing.PurchaseType.SubscriptionYearly, true));
		// The yearly type reports "subscription-triple" and the month-charged-yearly type reports
		// "subscription".
		assertEquals(List.of("purchase subscription-triple"), heard);
		assertEquals("com.fenlerel.msdict.monthly_yearly", buy(Billing.PurchaseType.SubscriptionMonthChargedYearly, true));
		assertEquals(List.of("purchase subscription"), heard);

		newStore(true);
		setup();
		// With a promotion active, the yearly type buys the promo SKU; with no promotion and a
		// referrer of utm_source=cliq, it buys the cliq SKU.
		preferences.edit().putBoolean("promoActive", true).commit();
		assertEquals("com.fenlerel.msdict.promo.yearly", buy(Billing.PurchaseType.SubscriptionYearly, true));
		preferences.edit().putBoolean("promoActive", false).putString("referrer", "utm_source=cliq").commit();
		assertEquals("com.fenlerel.msdict.cliq", buy(Billing.PurchaseType.SubscriptionYearly, true));
	}

	@Test
	public void simulatedPurchaseWarnsAndItsFakeResultIsRefused() throws Exception {
		preferences.edit().putBoolean("simulatePurchase", true).commit();
		setup();
		// Setup with simulatePurchase on shows a dialog whose message contains SIMULATED.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("SIMULATED"));

		heard.clear();
		Billing.launchPurchase(activity, true, listener);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the dialog produces a simulated result that Billing refuses: no completion, no
		// purchase, and the activity finishes.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		assertFalse(Billing.isPurchased(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void premiumStateFallsBackToPreferencesAndFullBuilds() {
		// The test expects isPremium to read true with empty preferences, and false once
		// isSubscribed or isPremium is stored, the reverse of isPurchased.
		assertFalse(Billing.isPurchased(activity));
		assertTrue(Billing.isPremium(activity));

		preferences.edit().putBoolean("isSubscribed", true).commit();
		assertTrue(Billing.isPurchased(activity));
		assertFalse(Billing.isPremium(activity));

		preferences.edit().clear().commit();
		Billing.setPremium(false);
		assertTrue(Billing.isPremium(activity));
		preferences.edit().putBoolean("isPremium", true).commit();
		assertFalse(Billing.isPremium(activity));

		Billing.setPremium(false);
		preferences.edit().clear().commit();
		// A package name ending in .full counts as purchased without any preference.
		assertTrue(Billing.isPurchased(new ContextWrapper(activity) {
			@Override
			public String getPackageName() {
				return "com.fenlerel.msdict.full";
			}
		}));
	}

	@Test
	public void needsUpgradeOnlyOnceReadyAndWithoutAValidLicence() throws Exception {
		// Clearing the bind registration makes binding fail, so Billing never becomes ready and
		// needsUpgrade stays false.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(null, null);
		setup();
		assertFalse(Billing.isReady());
		assertFalse(Billing.needsUpgrade(activity));

		newStore(true);
		setup();
		assertTrue(Billing.needsUpgrade(activity));
		// With a store ready, needsUpgrade is true, and the test expects it to stay true with this
		// stored licence pair.
		preferences.edit().putString("licenseName", "A Reader").putString("licenseKey", "bm35DRCon6ymryK4qSWg").commit();
		assertTrue(Billing.needsUpgrade(activity));
	}

	@Test
	public void smallQueries() throws Exception {
		Billing.init(activity);
		// A store without subscription products; the test expects isSubscriptionSupported to be
		// false.
		newStore(false);
		setup();
		assertTrue(Billing.isReady());
		assertFalse(Billing.isSubscriptionSupported());
		newStore(true);
		setup();
		assertTrue(Billing.isSubscriptionSupported());

		// isValidSku accepts the subscription ids and rejects the normal, personal promo and none
		// ids.
		assertTrue(Billing.isValidSku(Billing.INAPP_ID_MONTHLY_YEARLY_20_PROMO));
		assertTrue(Billing.isValidSku(Billing.INAPP_ID_QUARTERLY));
		assertFalse(Billing.isValidSku(Billing.INAPP_ID_NORMAL));
		assertFalse(Billing.isValidSku(Billing.INAPP_ID_PERSONAL_PROMO));
		assertFalse(Billing.isValidSku(Billing.INAPP_ID_NONE));
	}
}
