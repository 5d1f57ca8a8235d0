/*
 * Checks a licence name and key by passing them, with the configured public key, to
 * BillingClient.verifySignature, so licences and purchases share one check. Each getInstance call
 * builds a new validator from the current settings.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;

import com.fenlerel.billing.BillingClient;

/**
 * Checks licence keys: a key is the Base64 SHA1withRSA signature of the licence name under the
 * store's public key from the settings.
 */
public class LicenseValidator {

	private final String publicKey;

	private LicenseValidator(String publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Provides the validator.
	 * @param context application Context.
	 * @return a validator that checks against the settings' public key.
	 */
	public static LicenseValidator getInstance(Context context) {
		// The key is null when unset, and verifySignature then rejects every licence.
		return new LicenseValidator(AppSettings.getInstance(context).getPublicKey());
	}

	/**
	 * Checks a licence.
	 * @param name licence name.
	 * @param key licence key.
	 * @return true only if key is the signature of name under the public key.
	 */
	public boolean isValid(String name, String key) {
		return BillingClient.verifySignature(publicKey, name, key);
	}
}
