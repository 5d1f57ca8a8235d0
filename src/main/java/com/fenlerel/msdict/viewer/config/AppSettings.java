/*
 * Loads settings.properties once into a static Properties object shared by every instance.
 * getInstance then returns a light instance that keeps only a context, used for the licence
 * preferences. The SKU and key getters read the shared properties and treat blank values as unset.
 * getSkuList gathers every configured SKU, plus the two package-derived promo SKUs, for setup's
 * details query.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;

import com.fenlerel.msdict.inapp.SkuIds;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The application's settings. The SKU ids, the store's public key and the upgrade-check switch
 * come from settings.properties beside this class; the licence comes from the preferences.
 */
public class AppSettings {

	/**
	 * Loaded on the first getInstance call and never reloaded; get relies on getInstance having
	 * run first.
	 */
	private static Properties properties;
	private final Context context;

	private AppSettings(Context context) {
		this.context = context;
	}

	/**
	 * Provides the settings.
	 * @param context application Context.
	 * @return settings that read the preferences of this context.
	 */
	public static synchronized AppSettings getInstance(Context context) {
		// The check and the load sit in a synchronized method, so two threads cannot both load the
		// file.
		if (properties == null) {
			properties = new Properties();
			// The resource is looked up next to this class, in its package, and try-with-resources
			// closes the stream.
			try (InputStream in = AppSettings.class.getResourceAsStream("settings.properties")) {
				properties.load(in);
			} catch (IOException e) {
				// Unreadable settings stop the caller with an unchecked exception.
				throw new IllegalStateException("settings.properties is unreadable", e);
			}
		}
		return new AppSettings(context);
	}

	/**
	 * Reads a setting; an empty one counts as unset.
	 */
	private static String get(String key) {
		// For example, a value of "  " trims to empty and reads as null, just like a missing key.
		String value = properties.getProperty(key, "").trim();
		return value.isEmpty() ? null : value;
	}

	/** @return the store's public key, X.509 in Base64, or null when unset. */
	public String getPublicKey() { return get("publicKey"); }

	/** @return the one-time SKU, or null when unset. */
	public String getOneTimeSku(Context context) { return get("oneTimeSku"); }

	/** @return the monthly subscription SKU. */
	public String getMonthlySku() { return get("monthlySku"); }

	/** @return the quarterly subscription SKU. */
	public String getQuarterlySku() { return get("quarterlySku"); }

	/** @return the yearly subscription SKU. */
	public String getYearlySku() { return get("yearlySku"); }

	/** @return the monthly subscription charged yearly SKU. */
	public String getMonthlyYearlySku() { return get("monthlyYearlySku"); }

	/** @return the monthly-yearly 20 subscription SKU. */
	public String getMonthlyYearly20Sku() { return get("monthlyYearly20Sku"); }

	/** @return the monthly promo subscription SKU. */
	public String getMonthlyPromoSku() { return get("monthlyPromoSku"); }

	/** @return the quarterly promo subscription SKU. */
	public String getQuarterlyPromoSku() { return get("quarterlyPromoSku"); }

	/** @return the yearly promo subscription SKU. */
	public String getYearlyPromoSku() { return get("yearlyPromoSku"); }

	/** @return the monthly-yearly promo subscription SKU. */
	public String getMonthlyYearlyPromoSku() { return get("monthlyYearlyPromoSku"); }

	/** @return the monthly-yearly 20 promo subscription SKU. */
	public String getMonthlyYearly20PromoSku() { return get("monthlyYearly20PromoSku"); }

	/** @return the normal SKU. */
	public String getNormalSku() { return get("normalSku"); }

	/** @return true if needsUpgrade may report an upgrade. */
	public boolean isUpgradeCheckEnabled() { return Boolean.parseBoolean(get("upgradeCheckEnabled")); }

	/** @return the stored licence name, or null when unset. */
	public String getLicenseName() { return MSDictApp.getPreferences(context).getString("licenseName", null); }

	/** @return the stored licence key, or null when unset. */
	public String getLicenseKey() { return MSDictApp.getPreferences(context).getString("licenseKey", null); }

	/**
	 * Lists every configured SKU whose details setup loads.
	 * @param context application Context.
	 * @return the one-time, subscription, normal and promo SKUs, unset ones left out.
	 */
	public List<String> getSkuList(Context context) {
		// For example, with only oneTimeSku and yearlySku set, the list holds those two, then the
		// personal and bulk promo SKUs, in that order. The promo SKUs are built by string
		// concatenation, so they are never null and always present.
		List<String> list = new ArrayList<>();
		for (String sku : Arrays.asList(getOneTimeSku(context), getMonthlySku(), getQuarterlySku(), getYearlySku(),
				getMonthlyYearlySku(), getMonthlyYearly20Sku(), getMonthlyPromoSku(), getQuarterlyPromoSku(),
				getYearlyPromoSku(), getMonthlyYearlyPromoSku(), getMonthlyYearly20PromoSku(), getNormalSku(),
				SkuIds.getPersonalPromoSku(context), SkuIds.getBulkPromoSku(context))) {
			if (sku != null)
				list.add(sku);
		}
		return list;
	}
}
