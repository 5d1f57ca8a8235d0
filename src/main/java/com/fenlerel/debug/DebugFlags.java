/*
 * Reads the simulatePurchase switch from the application's default preferences through MSDictApp.
 * Nothing is cached, so a change to the preference takes effect on the next check.
 */
package com.fenlerel.debug;

import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Debug switches of the application, read from its preferences.
 */
public class DebugFlags {

	/**
	 * Checks whether purchases are simulated instead of made through the store.
	 * @param context application Context.
	 * @return the boolean preference "simulatePurchase", false when unset.
	 */
	public static boolean isPurchaseSimulated(Context context) {
		return MSDictApp.getPreferences(context).getBoolean("simulatePurchase", false);
	}
}
