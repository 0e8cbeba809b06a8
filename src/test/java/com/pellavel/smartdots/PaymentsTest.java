/*
 * Logs a user in, sets a discount on the local GameServer, and opens ActivityPayments. It waits
 * until the screen's asynchronous load shows the discount text and a PayPal CheckoutButton in the
 * button row. Choosing a stars package and ad removal reveals the row. Clicking checkout records
 * the order in static fields and starts PayPalCheckoutActivity for a result. That result is handed
 * back by hand, and the test checks a cancel toast and that no stars or ad removal were saved.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPalCheckoutActivity;
import com.pellavel.smartdots.payments.ActivityPayments;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 12: the server's discount, a stars package with ad removal, and a PayPal checkout that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void discountAndUnpaidCheckout() throws Exception {
		MultiplayerGameTest.logIn("Ann", 0);
		// The discount is set before the screen opens so that the screen's own request finds it.
		GameServer.start(TestSupport.port()).setDiscount(20, "20% more stars today");
		ActivityPayments payments = TestSupport.launch(ActivityPayments.class);
		TextView discount = payments.findViewById(R.id.discountText);
		LinearLayout payButtons = payments.findViewById(R.id.payButtonLinear);
		// Both the discount and the checkout button arrive after a server reply; the button is
		// child index 1 of the row.
		TestSupport.waitFor(() -> discount.getVisibility() == View.VISIBLE && payButtons.getChildAt(1) instanceof CheckoutButton);
		assertEquals("20% more stars today", discount.getText().toString());

		// Until a package is chosen the pay buttons stay hidden.
		assertEquals(View.GONE, payButtons.getVisibility());
		((Spinner) payments.findViewById(R.id.starsAmount)).setSelection(1);
		((CheckBox) payments.findViewById(R.id.removeAds)).setChecked(true);
		TestSupport.waitFor(() -> payButtons.getVisibility() == View.VISIBLE);

		// the checkout: the app starts the billing stand-in for a result, which answers unpaid
		payButtons.getChildAt(1).performClick();
		// The click records 120 stars and one ad removal in static fields before any payment
		// answer exists.
		assertEquals(120, ActivityPayments.starsPurchased);
		assertEquals(1, ActivityPayments.removeAdsPurchased);
		Intent checkout = TestSupport.nextStarted();
		assertEquals(PayPalCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
		Activity paypal = TestSupport.launch(PayPalCheckoutActivity.class, checkout);
		// Robolectric does not return results on its own, so the code and data the checkout
		// activity set are delivered to the payments screen here.
		Shadows.shadowOf(payments).receiveResult(checkout, Shadows.shadowOf(paypal).getResultCode(), Shadows.shadowOf(paypal).getResultIntent());
		assertEquals("Transaction cancelled", TestSupport.lastToast());
		// An unpaid answer must leave both the stored stars and the ads flag untouched.
		assertEquals(0, ActivityMain.encrypted_preferences.getInt(ActivityMain.PREFERENCE_STARS, 0));
		assertFalse(ActivityMain.encrypted_preferences.getBoolean(ActivityMain.PREFERENCE_ADS_REMOVED, false));
	}
}
