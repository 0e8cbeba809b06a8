// Stand-in for the PayPal MEP SDK's invoice: a plain list of items.
package com.paypal.android.MEP;

import java.util.ArrayList;

public class PayPalInvoiceData {

	private final ArrayList<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();

	public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}
}
