/*
 * An application class whose static helpers all read the default SharedPreferences or the package
 * name. The premium and upgrade flags are plain preferences, and the full build is recognised by
 * its package suffix. Activation checks the stored licence name and key with LicenseValidator
 * against the configured public key.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.config.AppSettings;
import com.fenlerel.msdict.viewer.config.LicenseValidator;

/**
 * The application, with static helpers for its preferences and its version.
 */
public class MSDictApp extends Application {

	/**
	 * Provides the application's preferences.
	 * @param context application Context.
	 * @return the default SharedPreferences.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Stores the premium flag under "isPremium", the key that billing reads back.
	 * @param premium the flag.
	 * @param context application Context.
	 */
	public static void savePremium(boolean premium, Context context) {
		// apply writes to disk in the background, but SharedPreferences updates its in-memory
		// values at once, so a read right after sees the new flag.
		getPreferences(context).edit().putBoolean("isPremium", premium).apply();
	}

	/**
	 * Checks whether the licence stored in the settings is valid.
	 * @param context application Context.
	 * @return true if the licence key is valid for the licence name, false otherwise.
	 */
	public static boolean isActivated(Context context) {
		AppSettings settings = AppSettings.getInstance(context);
		// A null licence name or key fails, because verifySignature rejects empty input.
		return LicenseValidator.getInstance(context).isValid(settings.getLicenseName(), settings.getLicenseKey());
	}

	/**
	 * Checks whether this is the full (paid) build, whose package name ends in ".full".
	 * @param context application Context.
	 * @return true in the full build, false otherwise.
	 */
	public static boolean isFullVersion(Context context) {
		// For example, com.fenlerel.msdict.full is the full build and com.fenlerel.msdict is not.
		return context.getPackageName().endsWith(".full");
	}

	/**
	 * Checks whether an upgrade is required.
	 * @param context application Context.
	 * @return the boolean preference "upgradeRequired", false when unset.
	 */
	public static boolean isUpgradeRequired(Context context) {
		return getPreferences(context).getBoolean("upgradeRequired", false);
	}
}
