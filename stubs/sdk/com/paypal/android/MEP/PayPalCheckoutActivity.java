// Stand-in for the PayPal MEP SDK's checkout screen: billing always answers unpaid (canceled).
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalCheckoutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((PayPalResultDelegate) getIntent().getSerializableExtra("delegate")).onPaymentCanceled("Canceled");
		setResult(RESULT_CANCELED);
		finish();
	}
}
