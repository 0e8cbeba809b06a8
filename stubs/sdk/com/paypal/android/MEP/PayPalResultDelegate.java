// Stand-in for the PayPal MEP SDK's checkout result callbacks (Serializable: passed through an Intent).
package com.paypal.android.MEP;

import java.io.Serializable;

public interface PayPalResultDelegate extends Serializable {
	void onPaymentSucceeded(String payKey, String paymentStatus);
	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);
	void onPaymentCanceled(String paymentStatus);
}
