package com.pellavel.smartdots.payments;

import android.widget.Toast;

import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.R;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

/**
 * Receives the results of the PayPal checkout and shows them to the user.
 * It is Serializable so it can be handed to the PayPal library.
 */
public class ResultDelegate extends ActivityMain implements PayPalResultDelegate, Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 10001L;

	// SUCCESS
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		myToast.setText(R.string.transactionSuccessful);
		myToast.setDuration(Toast.LENGTH_LONG);
		myToast.show();
	}

	// FAILURE
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
		myToast.setText(errorMessage);
		myToast.setDuration(Toast.LENGTH_LONG);
		myToast.show();
	}

	// CANCEL
	public void onPaymentCanceled(String paymentStatus) {
		myToast.setText(R.string.transactionCancelled);
		myToast.setDuration(Toast.LENGTH_LONG);
		myToast.show();
	}
}
