/*
 * Stand-in for the store's in-app billing service, for the tests and the example: it is not the
 * store. It sells from a catalogue that its caller gives, keeps what was bought in memory and signs
 * purchase data with its own fixed key pair. It answers unpaid: its purchase screen cancels unless a
 * test's own call to setBuyerPays says that the buyer pays.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A store in this process, registered by the host for the bind of BillingClient.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

	/**
	 * Public key of the stand-in's key pair, X.509 in Base64; only the tests' settings trust it.
	 */
	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCQWV3jHB/NZuYp1tgQDoLW6l9nJm/s/8Ro1iakyN3jYGd9AGG0XT4YUkCAMs1UM83i+lGx5ed/Zxfm09cEb50Hw2i8XJdd24uS7uORPc50XdA56ye6rTJkMHKxHVkkn36RwLICVFJL91RBSYEQmFdMdKIndJkq1rbS2T3nxJh6ewIDAQAB";
	private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgKZNgUNATFXHoNkU98j3syP7TANpxnbX1qhk+r/yJoDPzZK9aIjY49AChRaIyhNRQSoeECdhgA7EnAb212cY+uZ3yOpyXqImLyhc23ji0Up80K4udTy5NohS1ouEeMrsdNdDJWhqlVChtISIab2NPXXhYDJE2z1syf1gNsQoyRYOwxAlTs1DbSTELIBgRS3nApHoH38QU62mZDNrlkF7nbECYIfc85Ac+9AbnKBn6IH/Eu3eFNsts7GA2mcqIEJi9yChd13kO+ZdHiX+kOh6v5XgTETg4SwVAVqwHg75mr372REtR1DBzPR2D6ENADmpGIlESGlvkmSLpuTr9NS5+8q+IqZdowJoXDoBKcKfFFOQQB8P8GJvOfe7/1BJreaQG1n5hHnK1VX9QZsCdB9qk2nB6KhWl50/O4pF/Q42v5vx7BSGBHV3Rod/5vlNnYXpk7QCUN2lLBTl8HDP2LR4lhfJcWr4BNOGwaO/OapBh4guVRpulUGaFeEo86m5/8i5j1Fa27aAcPoRlc5RVv2agBz0bOTVmVm1ThQtpvkRT90RmRB0CEFbeQIvNDs9MBDbNPcnE2jqlZQiTDy7UrpinF3UEX14k5k4IkMehJiuqpeB/u8uitLSoMHmUDbrrm8SsVHgOZYeR/KxVna6856UwZd63iRcHdr5Yu1/b/2pYFZuEpfh8JmF5gWUUigY4SdhmulPVjwRXX/XmPIZK30iUyfLpXSPh0NzdJ+0rQE4AImms0yWBGARQ7O0guGOpNPkogunvidYVLG11BQRtf9VQBFjd6yi0h23Ey1";
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7;

	private final Context context;
	// SKU to its type and price
	private final Map<String, String[]> catalogue = new LinkedHashMap<>();
	// SKU to its purchase data and signature
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private String pendingSku;
	private boolean buyerPays = false;

	/**
	 * @param context Context that makes the buy intents.
	 */
	public StandInBillingService(Context context) {
		this.context = context;
	}

	/**
	 * Adds a product to the catalogue.
	 * @param type "inapp" or "subs".
	 * @param price formatted price.
	 */
	public void addProduct(String sku, String type, String price) {
		catalogue.put(sku, new String[] {type, price});
	}

	/**
	 * Says whether the buyer pays on the purchase screen; for a test's own call only.
	 */
	public void setBuyerPays(boolean pays) {
		buyerPays = pays;
	}

	/**
	 * Plays the purchase screen of the last buy intent. A paying buyer owns the item afterwards.
	 * @return the screen's result data: RESPONSE_CODE 0 with the signed purchase, or 1 (user
	 * cancelled) for a buyer who does not pay.
	 */
	public Intent purchaseScreen() {
		Intent result = new Intent();
		if (!buyerPays || pendingSku == null)
			return result.putExtra("RESPONSE_CODE", USER_CANCELED);
		// The store's purchase data also carries orderId, packageName, purchaseState,
		// purchaseToken and the developerPayload given to getBuyIntent; this stub writes only
		// productId and purchaseTime and drops the payload.
		String data = "{\"productId\":" + JSONObject.quote(pendingSku) + ",\"purchaseTime\":" + System.currentTimeMillis() + "}";
		String signature = sign(data);
		owned.put(pendingSku, new String[] {data, signature});
		pendingSku = null;
		return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private static String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean sells(String sku, String type) {
		return catalogue.containsKey(sku) && catalogue.get(sku)[0].equals(type);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Unlike the store, which answers 3 for an unsupported API version, this ignores
		// apiVersion and packageName and only asks whether the catalogue lists an item of type.
		for (String[] product : catalogue.values()) {
			if (product[0].equals(type))
				return OK;
		}
		return BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (sells(sku, type))
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"" + type + "\",\"price\":"
						+ JSONObject.quote(catalogue.get(sku)[1]) + "}");
		}
		// Here, as in getPurchases and a successful getBuyIntent, no RESPONSE_CODE is put, unlike
		// the store; a Bundle.getInt read of the missing key gives 0.
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!sells(sku, type)) {
			bundle.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else {
			pendingSku = sku;
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
					new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		// continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is returned, so all owned
		// items come in one answer, where the store may split them into pages.
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (sells(purchase.getKey(), type)) {
				skus.add(purchase.getKey());
				data.add(purchase.getValue()[0]);
				signatures.add(purchase.getValue()[1]);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}
}
