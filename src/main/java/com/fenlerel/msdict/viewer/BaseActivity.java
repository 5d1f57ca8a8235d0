/*
 * Screens that extend this class pass each activity result to Billing first and fall back to
 * normal handling only when Billing declines it. This is how a purchase screen's result from any
 * screen reaches BillingClient.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;

import com.fenlerel.billing.Billing;

/**
 * Base of the application's screens: hands activity results to billing first.
 */
public class BaseActivity extends Activity {

	/**
	 * Public, so that billing can hand it a simulated store result. A result that billing does not
	 * handle goes on to the activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!Billing.handleActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
