// Stand-in for the PayPal MEP SDK's checkout button: a plain button.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	CheckoutButton(Context context) {
		super(context);
		setText("PayPal");
	}

	public void updateButton() {
	}
}
