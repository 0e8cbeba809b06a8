// Stand-in for the PayPal MEP SDK's library: initialises at once; checkout goes to PayPalCheckoutActivity.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static final PayPal instance = new PayPal();

	/**
	 * The app id and server are ignored and the shared instance comes back at once, whereas the
	 * PayPal library sets itself up for them.
	 */
	public static PayPal initWithAppID(Context context, String appId, int server) {
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	public boolean isLibraryInitialized() {
		return true;
	}

	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public CheckoutButton getCheckoutButton(Context context, int size, int type) {
		return new CheckoutButton(context);
	}

	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		return new Intent(context, PayPalCheckoutActivity.class).putExtra("delegate", delegate);
	}
}
