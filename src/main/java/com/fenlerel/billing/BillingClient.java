/*
 * Wraps the store's bound billing service. startSetup binds it and, once connected, checks in-app
 * and subscription support; that check sets setupDone and subscriptionsSupported.
 * queryInventoryAsync then reads owned purchases and SKU details on a worker thread and posts the
 * result to the main looper. The purchase flows ask the service for a buy intent, store
 * requestCode and listener, and rely on the host activity passing its result to
 * handleActivityResult. asyncInProgress is raised when an operation starts and lowered by
 * flagEndAsync before each listener hears its result, and a purchase reaches an Inventory or a
 * listener only after verifySignature accepts its data.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service, API version 3. Every purchase, from the inventory
 * and from a purchase flow, must carry a signature that verifies under the public key.
 */
public class BillingClient {

	private static final String TAG = "BillingClient";
	/**
	 * Sent on every service call; setup checks in-app and subscription support against this
	 * version.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Keys of the store's bundles and result intents; RESPONSE_CODE is read from both, and a
	 * missing key reads as 0, which counts as success.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	// The store's code for an unavailable billing service, and this client's own failure codes
	private static final int BILLING_UNAVAILABLE = 3;
	/**
	 * These client codes are negative, and BillingResult treats any nonzero code as failure, so
	 * each of them reports a failure.
	 */
	private static final int ERROR_REMOTE = -1001;
	private static final int ERROR_BAD_RESPONSE = -1002;
	private static final int ERROR_VERIFICATION = -1003;
	private static final int ERROR_SEND_INTENT = -1004;
	private static final int ERROR_USER_CANCELLED = -1005;
	private static final int ERROR_UNKNOWN_RESULT = -1006;

	/**
	 * Set only by checkBillingSupported, and only after in-app support is confirmed; it is
	 * package-private, so code in this package reads it directly.
	 */
	boolean setupDone = false;
	boolean disposed = false;
	/**
	 * The application context replaces the caller's, so the service binding is tied to the
	 * application rather than to one screen.
	 */
	private final Context context;
	private final String base64PublicKey;
	/**
	 * Null until onServiceConnected and again after a disconnect; the query and purchase paths
	 * call it without a null check, so they need setup to have finished first.
	 */
	private IInAppBillingService service;
	private boolean debugLogging = false;
	private boolean subscriptionsSupported = false;
	/**
	 * Raised by queryInventoryAsync and launchFlow and cleared by flagEndAsync; the flag only
	 * reports state, and nothing in this class refuses an operation while it is set.
	 */
	private boolean asyncInProgress = false;
	/**
	 * requestCode and purchaseListener pair one purchase screen with handleActivityResult, and
	 * each launch replaces both.
	 */
	private int requestCode;
	private PurchaseFinishedListener purchaseListener;

	/**
	 * @param context Context that binds the store's service.
	 * @param base64PublicKey the store's public key, X.509 in Base64.
	 */
	public BillingClient(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	/**
	 * Turns logging of each step on or off.
	 */
	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Every outcome passes through here, so debug logging also sees results that are never
	 * returned, such as purchases left out for a failed signature.
	 */
	private BillingResult result(int response, String message) {
		if (debugLogging)
			Log.d(TAG, message + " (response " + response + ")");
		return new BillingResult(response, message);
	}

	/**
	 * Binds the store's service and asks which item types it supports. The listener hears a
	 * failure when there is no service or it refuses in-app billing.
	 */
	public void startSetup(final SetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package means only the store's package can answer the bind.
		intent.setPackage("com.android.vending");
		// bindService only reports whether binding started; the setup result comes later, from
		// onServiceConnected, not from this call.
		boolean bound = context.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// The support check runs in the connection callback, on the main thread where
				// Android delivers it, and the listener hears the result there directly.
				listener.onSetupFinished(checkBillingSupported());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// setupDone and subscriptionsSupported keep their values after a disconnect.
				service = null;
			}
		}, Context.BIND_AUTO_CREATE);
		// A refused bind is the one case that reports synchronously, inside startSetup.
		if (!bound)
			listener.onSetupFinished(result(BILLING_UNAVAILABLE, "Billing service unavailable"));
	}

	private BillingResult checkBillingSupported() {
		if (service == null)
			return result(BILLING_UNAVAILABLE, "No billing service");
		try {
			// In-app support decides the outcome: any nonzero response is returned as the result,
			// and setupDone stays false.
			int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
			if (response != 0)
				return result(response, "In-app billing unsupported");
			// Subscription support is optional; a nonzero answer only clears the flag, and
			// queryInventory then skips the subs type.
			subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS) == 0;
			setupDone = true;
			return result(0, "Setup successful, subscriptions supported: " + subscriptionsSupported);
		} catch (RemoteException e) {
			// The remote call failed, so setupDone stays false.
			return result(ERROR_REMOTE, "Remote exception during setup");
		}
	}

	/**
	 * @return true if the store sells subscriptions.
	 */
	public boolean subscriptionsSupported() {
		return subscriptionsSupported;
	}

	/**
	 * @return true while an asynchronous operation runs.
	 */
	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	/**
	 * Ends the running asynchronous operation.
	 */
	public void flagEndAsync() {
		asyncInProgress = false;
	}

	/**
	 * Loads the owned in-app items and subscriptions, and the details of moreSkus when asked, on a
	 * background thread. The listener hears the result on the main looper, after the operation
	 * has ended.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener) {
		// A handler on the main looper, so the listener runs on the main thread whichever thread
		// called.
		final Handler handler = new Handler(Looper.getMainLooper());
		asyncInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = null;
				BillingResult queried;
				try {
					// A BillingException carries the failing result; inventory then stays null, so
					// the listener gets null on failure.
					inventory = queryInventory(querySkuDetails, moreSkus);
					queried = result(0, "Inventory loaded");
				} catch (BillingException e) {
					queried = e.getResponse();
				}
				final Inventory inv = inventory;
				final BillingResult loaded = queried;
				// flagEndAsync runs on the main thread just before the listener, so a listener
				// that starts another operation already sees the previous one as ended.
				handler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						listener.onInventoryLoaded(loaded, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Queries the in-app type, and also subs when supported. For each type it keeps owned
	 * purchases whose signature verifies, keyed by SKU, and, when asked, adds details of moreSkus
	 * for that type to the same map. For example, with subs supported and moreSkus [a, b],
	 * getPurchases and getSkuDetails each run twice, once per type. Any refused call, remote
	 * failure or bad JSON aborts the whole query.
	 */
	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
		Inventory inv = new Inventory();
		String[] itemTypes = subscriptionsSupported ? new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS} : new String[] {ITEM_TYPE_INAPP};
		try {
			for (String itemType : itemTypes) {
				// No continuation token is passed, so this call asks for the store's first page of
				// owned items.
				Bundle owned = checkResponse(service.getPurchases(API_VERSION, context.getPackageName(), itemType, null), "getPurchases");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are read in step: entry i of one is paired with
				// entry i of the other.
				for (int i = 0; i < data.size(); i++) {
					if (verifySignature(base64PublicKey, data.get(i), signatures.get(i))) {
						Purchase purchase = new Purchase(data.get(i));
						// A later purchase of the same SKU replaces the earlier one but keeps its
						// first position in the LinkedHashMap.
						inv.purchases.put(purchase.getSku(), purchase);
					} else {
						// A failed signature is only logged, when logging is on; the purchase is
						// left out and the query goes on.
						result(ERROR_VERIFICATION, "Purchase left out, its signature fails: " + data.get(i));
					}
				}
				if (querySkuDetails && moreSkus != null) {
					Bundle query = new Bundle();
					// The list is copied into an ArrayList because putStringArrayList takes an
					// ArrayList, not any List.
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
					Bundle details = checkResponse(service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query), "getSkuDetails");
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						SkuDetails skuDetails = new SkuDetails(json);
						inv.skuDetails.put(skuDetails.sku, skuDetails);
					}
				}
			}
		} catch (RemoteException e) {
			// Wrapped in a BillingException, so queryInventoryAsync can hand the result to its
			// listener.
			throw new BillingException(ERROR_REMOTE, "Remote exception while loading the inventory", e);
		} catch (JSONException e) {
			throw new BillingException(ERROR_BAD_RESPONSE, "Bad response while loading the inventory", e);
		}
		return inv;
	}

	/**
	 * Returns the bundle when RESPONSE_CODE is 0 or absent, and otherwise throws with the store's
	 * own code. For example, a getSkuDetails answer with code 5 throws a result with response 5
	 * and the message "getSkuDetails refused".
	 */
	private Bundle checkResponse(Bundle bundle, String call) throws BillingException {
		int response = bundle.getInt(RESPONSE_CODE);
		if (response != 0)
			throw new BillingException(result(response, call + " refused"));
		return bundle;
	}

	/**
	 * Starts the store's purchase screen for an in-app item; its result comes back through
	 * handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
		launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
	}

	/**
	 * Starts the store's purchase screen for a subscription; its result comes back through
	 * handleActivityResult with requestCode.
	 */
	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
		launchFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
	}

	/**
	 * Asks the service for a buy intent and starts it for a result. If the store refuses or the
	 * screen fails to start, the operation ends and the listener hears at once, with a null
	 * purchase; on success the listener hears later, through handleActivityResult.
	 */
	private void launchFlow(Activity activity, String sku, String itemType, int requestCode, PurchaseFinishedListener listener) {
		asyncInProgress = true;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, "");
			int response = buy.getInt(RESPONSE_CODE);
			if (response != 0) {
				flagEndAsync();
				listener.onPurchaseFinished(result(response, "Store refused to sell " + sku), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// The code and listener are stored before the screen starts, so handleActivityResult
			// recognises the result whenever it arrives.
			setRequestCode(requestCode);
			setPurchaseListener(listener);
			// An empty fill-in Intent and zero flag values, so the buy intent is sent unchanged.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onPurchaseFinished(result(ERROR_SEND_INTENT, "Purchase screen not started for " + sku), null);
		}
	}

	/**
	 * Sets the request code whose result handleActivityResult handles.
	 */
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	/**
	 * Sets the listener that hears the purchase result.
	 */
	public void setPurchaseListener(PurchaseFinishedListener listener) {
		purchaseListener = listener;
	}

	/**
	 * Hands a purchase screen's result to the purchase listener: success only for RESULT_OK with
	 * response 0 and purchase data whose signature verifies.
	 * @return false if requestCode is not the purchase's, true otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving before any launch has set a listener, are
		// left to the caller.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		// Any matched result ends the operation before the listener hears it.
		flagEndAsync();
		// Null data reports a bad response; data present without RESPONSE_CODE counts as 0.
		int response = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
		String purchaseData = data == null ? null : data.getStringExtra(PURCHASE_DATA);
		Purchase purchase = null;
		BillingResult finished;
		// A cancellation wins over any response code the intent carries.
		if (resultCode == Activity.RESULT_CANCELED) {
			finished = result(ERROR_USER_CANCELLED, "Purchase cancelled");
		} else if (resultCode != Activity.RESULT_OK || response != 0) {
			finished = result(response != 0 ? response : ERROR_UNKNOWN_RESULT, "Purchase failed");
		} else if (!verifySignature(base64PublicKey, purchaseData, data.getStringExtra(DATA_SIGNATURE))) {
			finished = result(ERROR_VERIFICATION, "Purchase signature fails");
		} else {
			try {
				// Parsing comes only after verification, so unverified data is never turned into a
				// Purchase.
				purchase = new Purchase(purchaseData);
				finished = result(0, "Purchase successful");
			} catch (JSONException e) {
				finished = result(ERROR_BAD_RESPONSE, "Bad purchase data");
			}
		}
		purchaseListener.onPurchaseFinished(finished, purchase);
		return true;
	}

	/**
	 * Checks a signature; the one check of purchases and licences.
	 * @param base64PublicKey RSA public key, X.509 in Base64.
	 * @param signedData the data that was signed.
	 * @param signature Base64 SHA1withRSA signature of signedData.
	 * @return true only if all three are given and the signature verifies.
	 */
	public static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
		// TextUtils.isEmpty covers both null and empty, so missing input is rejected before any
		// key is decoded.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			// Each call gets a fresh verifier, so this static method keeps no state between calls.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			// The data is verified as UTF-8 bytes, so it must match the bytes that were signed.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Hears the end of startSetup.
	 */
	public interface SetupFinishedListener {
		/**
		 * @param result success once the service is bound and sells in-app items.
		 */
		void onSetupFinished(BillingResult result);
	}

	/**
	 * Hears the end of queryInventoryAsync.
	 */
	public interface InventoryListener {
		/**
		 * @param result success or why the query failed.
		 * @param inv the inventory, null on failure.
		 */
		void onInventoryLoaded(BillingResult result, Inventory inv);
	}

	/**
	 * Hears the end of a purchase flow.
	 */
	public interface PurchaseFinishedListener {
		/**
		 * @param result success only for a verified purchase.
		 * @param info the purchase, null on failure.
		 */
		void onPurchaseFinished(BillingResult result, Purchase info);
	}
}
