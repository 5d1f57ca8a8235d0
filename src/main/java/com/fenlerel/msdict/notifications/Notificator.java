/*
 * Reads the promoActive switch from the default preferences on every call; the tests set it
 * directly and then expect Billing to sell promo SKUs.
 */
package com.fenlerel.msdict.notifications;

import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Tells about the application's notifications, such as a running promotion.
 */
public class Notificator {

	/**
	 * Checks whether a promotion is active, so that promo SKUs are sold.
	 * @param context application Context.
	 * @return the boolean preference "promoActive", false when unset.
	 */
	public static boolean isPromoActive(Context context) {
		return MSDictApp.getPreferences(context).getBoolean("promoActive", false);
	}
}
