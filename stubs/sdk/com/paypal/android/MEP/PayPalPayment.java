// Stand-in for the PayPal MEP SDK's payment: a plain holder.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

	private String currencyType, recipient, merchantName, ipnUrl, memo;
	private int paymentType;
	private BigDecimal subtotal;
	private PayPalInvoiceData invoiceData;

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setInvoiceData(PayPalInvoiceData invoiceData) {
		this.invoiceData = invoiceData;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
