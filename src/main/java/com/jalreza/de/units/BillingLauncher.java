/*
 * Starts the purchase screen chosen by BuildFlavor.MARKET: BillingActivityAmazon for "amazon",
 * BillingActivity for any other value.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.content.Intent;

import com.jalreza.de.BillingActivity;
import com.jalreza.de.BillingActivityAmazon;

/**
 * Opens the purchase screen of the store this build is sold in.
 */
public class BillingLauncher extends AppUtils {

	public BillingLauncher(Context context) {
		super(context);
	}

	public static void launchBillingActivity(Context context) {
		// Putting the literal first means the comparison cannot throw even if MARKET were null.
		Class<?> billingScreen = "amazon".equals(BuildFlavor.MARKET) ? BillingActivityAmazon.class : BillingActivity.class;
		context.startActivity(new Intent(context, billingScreen));
	}
}
