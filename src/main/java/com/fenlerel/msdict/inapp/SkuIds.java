/*
 * Builds the two promo SKUs by appending fixed suffixes to the package name, so each package gets
 * its own SKUs; for example, com.fenlerel.msdict gives com.fenlerel.msdict.personal_promo and
 * com.fenlerel.msdict.bulk_promo.
 */
package com.fenlerel.msdict.inapp;

import android.content.Context;

/**
 * SKU ids that are made from the application's package name.
 */
public class SkuIds {

	/**
	 * Provides the personal promo SKU.
	 * @param context application Context.
	 * @return the package name followed by ".personal_promo".
	 */
	public static String getPersonalPromoSku(Context context) {
		return context.getPackageName() + ".personal_promo";
	}

	/**
	 * Provides the bulk promo SKU.
	 * @param context application Context.
	 * @return the package name followed by ".bulk_promo".
	 */
	public static String getBulkPromoSku(Context context) {
		return context.getPackageName() + ".bulk_promo";
	}
}
