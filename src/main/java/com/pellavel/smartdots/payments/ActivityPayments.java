/*
 * Runs a purchase screen where the user picks a stars package and/or ad removal, pays through the
 * PayPal library, and on success gets the stars credited and the ads-removed preference set.
 * onCreate starts two background jobs: a thread that initializes PayPal and reports through
 * hRefresh, which then adds the checkout button or shows an error, and CheckDiscountTask, which
 * fetches a discount percentage from the server. A click on the checkout button calls
 * generatePayment, which builds the invoice and fills the static starsPurchased and
 * removeAdsPurchased. onActivityResult reads those statics when checkout returns, so
 * generatePayment must run before it.
 */
package com.pellavel.smartdots.payments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.R;
import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPayments extends ActivityMain implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Message codes the PayPal init thread posts to hRefresh, which switches on them.
	 */
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;

	public static String resultTitle;
	public static String resultInfo;
	public static String resultExtra;
	/**
	 * Set by generatePayment and read by onActivityResult: 0 means ad removal is not part of this
	 * payment, 1 means it is bought now, and 2 means ads were removed earlier; only 1 makes
	 * onActivityResult store the preference.
	 */
	public static int removeAdsPurchased = 0;
	/**
	 * Stars to credit after a successful checkout, already including any discount bonus.
	 */
	public static int starsPurchased = 0;

	CheckoutButton launchSimplePayment;
	TextView title;
	TextView info;
	TextView extra;

	// request code for the PayPal checkout activity
	private static final int request = 1;

	// PayPal server environment
	private static final int server = 1;

	// the PayPal App ID
	private static final String appID = "YOUR_PAYPAL_APP_ID";

	private Spinner starsAmount;
	private CheckBox removeAds;

	LinearLayout layoutSimplePayment;
	LinearLayout payButtonLinear;

	/**
	 * Accumulated with += in generatePayment, so it relies on onResume resetting it to zero before
	 * each new checkout.
	 */
	private double totalPrice = 0;

	double removeAdsPrice = 1.99;
	/**
	 * Both arrays are indexed by the spinner's selected item id, so the spinner entries must line
	 * up with these six positions; for example, index 3 is 500 stars at 2.99, and index 0 means no
	 * package.
	 */
	private int starsAmounts[] = { 0, 100, 250, 500, 1000, 2500 };
	private double starsPrices[] = { 0, 0.99, 1.99, 2.99, 4.99, 9.99 };
	
	private CheckDiscountTask checkDiscountTask;
	/**
	 * Server discount percentage; it stays 0 until CheckDiscountTask's onPostExecute sets it on
	 * the UI thread.
	 */
	private int Discount = 0;
	private String DiscountText;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread; the init thread cannot touch views, so it posts a code here instead.
	 */
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case INITIALIZE_SUCCESS:
				setupButtons();
				break;
			case INITIALIZE_FAILURE:
				showFailure();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.payments);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		TextView activityTitle = (TextView) findViewById(R.id.title);
		activityTitle.setText(R.string.paymentsTitle);
		
		// The discount request runs concurrently, so a checkout started before it returns gets no
		// bonus stars.
		checkDiscount();
		
		payButtonLinear = (LinearLayout) findViewById(R.id.payButtonLinear);
		layoutSimplePayment = (LinearLayout) findViewById(R.id.paymentsLinear);

		starsAmount = (Spinner) findViewById(R.id.starsAmount);
		starsAmount.setOnItemSelectedListener(this);
		removeAds = (CheckBox) findViewById(R.id.removeAds);
		removeAds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ActivityPayments.this.showHidePayButton();
			}
		});

		// PayPal initialization runs off the UI thread; its outcome replaces the please-wait text
		// with either the checkout button or an error message.
		Thread library = new Thread() {
			public void run() {
				initLibrary();
				if (PayPal.getInstance().isLibraryInitialized()) {
					hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
				} else {
					hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
				}
			}
		};
		library.start();

		// result title
		TextView title = new TextView(this);
		title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		title.setPadding(0, 5, 0, 5);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextSize(30);
		title.setVisibility(View.GONE);
		layoutSimplePayment.addView(title);

		// result info
		info = new TextView(this);
		info.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		info.setPadding(0, 5, 0, 5);
		info.setGravity(Gravity.CENTER_HORIZONTAL);
		info.setTextSize(20);
		info.setVisibility(View.VISIBLE);
		// This wait text sits in payButtonLinear until setupButtons hides it or showFailure
		// replaces it.
		info.setText(getString(R.string.pleaseWait));
		payButtonLinear.addView(info);

		// show extra
		extra = new TextView(this);
		extra.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		extra.setPadding(0, 5, 0, 5);
		extra.setGravity(Gravity.CENTER_HORIZONTAL);
		extra.setTextSize(12);
		extra.setVisibility(View.GONE);
		layoutSimplePayment.addView(extra);
		
		changeFonts(layoutSimplePayment);
		
		// The dialog is shown only when offline and the flag is not already set; setting the flag
		// first keeps this branch from repeating the dialog while it stays true.
		if (!isOnline() && !connectionRequired) {
			connectionRequired = true;
			showConnectionFailedDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.totalPrice = 0;
		// When ads were already removed, the checkbox is unchecked and hidden so it cannot be
		// toggled; generatePayment also checks the preference and reports 2.
		if (encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false)) {
			((TextView) findViewById(R.id.paymentPromotionText)).setText(getString(R.string.starsTip));			
			((CheckBox) findViewById(R.id.removeAds)).setChecked(false);
			findViewById(R.id.removeAds).setVisibility(View.GONE);
			((TextView) findViewById(R.id.paymentsInfo)).setText(getString(R.string.thankYou));
		}

	}

	@Override
	public void onClick(View v) {

		// Create a basic PayPalPayment.
		PayPalPayment payment = generatePayment();

		// Use the PayPal library to make the payment.
		Intent paypalIntent = PayPal.getInstance().checkout(payment, this, new ResultDelegate());

		// The request code lets onActivityResult ignore results meant for other activities.
		this.startActivityForResult(paypalIntent, request);

	}

	// builds the payment from the selected items
	private PayPalPayment generatePayment() {
		PayPalPayment payment = null;
		PayPalInvoiceData invoice = null;
		PayPalInvoiceItem item = null;
		int starsAmountSelected;

		invoice = new PayPalInvoiceData();

		starsPurchased = 0;
		// The spinner id is cast to an index into both arrays; 0 adds no stars item and leaves
		// starsPurchased at 0.
		starsAmountSelected = (int) starsAmount.getSelectedItemId();
		if (starsAmountSelected != 0) {
			starsPurchased = starsAmounts[starsAmountSelected];
			totalPrice += starsPrices[starsAmountSelected];

			item = new PayPalInvoiceItem();
			String discount = "";
			if (Discount > 0)
				discount = " +" + Discount + "%";
			item.setName(starsAmounts[starsAmountSelected] + discount + " " + getString(R.string.starsPackage));
			// String.valueOf yields the short decimal form such as "0.99", so BigDecimal holds
			// exactly 0.99 rather than the binary expansion of the double.
			item.setTotalPrice(new BigDecimal(String.valueOf(starsPrices[starsAmountSelected])));
			item.setUnitPrice(new BigDecimal(String.valueOf(starsPrices[starsAmountSelected])));
			item.setQuantity(1);
			invoice.getInvoiceItems().add(item);
		}

		removeAdsPurchased = 0;
		if (removeAds.isChecked() && !encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false)) {
			removeAdsPurchased = 1;
			// ad removal is free with the larger stars packages
			double adsPrice = removeAdsPrice;
			// starsAmounts[length - 2] is 1000, so the 1000 and 2500 packages make ad removal
			// free, matching onItemSelected, which forces the box checked at positions 4 and 5;
			// for example, index 5 plus ads gives 9.99 + 0.
			if (starsAmounts[starsAmountSelected] >= starsAmounts[starsAmounts.length - 2])
				adsPrice = 0;
			totalPrice += adsPrice;

			item = new PayPalInvoiceItem();
			item.setName(getString(R.string.descriptionRemoveAds));
			item.setTotalPrice(new BigDecimal(String.valueOf(adsPrice)));
			item.setUnitPrice(new BigDecimal(String.valueOf(adsPrice)));
			item.setQuantity(1);
			invoice.getInvoiceItems().add(item);
		} else if (encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false)) {
			removeAdsPurchased = 2;
		}

		// Settings for the paypalPayment
		payment = new PayPalPayment();
		payment.setCurrencyType("USD");
		payment.setRecipient("payments@merchant.example");
		payment.setPaymentType(3);
		// The subtotal is the sum of the item prices added above; for example, 250 stars plus ad
		// removal gives 1.99 + 1.99.
		payment.setSubtotal(new BigDecimal(String.valueOf(totalPrice)));
		payment.setInvoiceData(invoice);
		payment.setMerchantName(getString(R.string.app_name));
		payment.setIpnUrl(getString(R.string.server_url) + "ipn");
		
		// The bonus is applied after prices are set, so a discount adds stars instead of lowering
		// the price; with integer division, 500 stars at 15% gives 500 + 75 = 575.
		if(Discount > 0)
			starsPurchased += starsPurchased * Discount / 100;

		// The memo joins username, stars to credit and the ad flag with "|", using "-" when no
		// username is stored, e.g. "name|575|1".
		payment.setMemo(encrypted_preferences.getString(PREFERENCE_USERNAME, "-") + "|" + starsPurchased + "|" + removeAdsPurchased);

		return payment;
	}

	/**
	 * Handles the result of the PayPal checkout activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// check the request this result is for
		if (requestCode == request) {

			// act on the result code
			switch (resultCode) {

			// the payment succeeded
			case RESULT_OK:
				// Only RESULT_OK credits anything, using the values left in the statics by the
				// last generatePayment call.
				if (starsPurchased > 0) {
					addStars(starsPurchased);
					showUserBar(ActivityMain.userbar_clickable);
				}

				if (removeAdsPurchased == 1)
					encrypted_preferences.putBoolean(PREFERENCE_ADS_REMOVED, true);
				break;

			default:
				break;
			}

			// now update the checkout button based on state of PayPal library
			launchSimplePayment.updateButton();
		}
	}

	// update the UI based on initialization as sucessful
	public void setupButtons() {

		try {
			// initialize the button
			launchSimplePayment = PayPal.getInstance().getCheckoutButton(this, 2, 0);

			// assign the onclick listener
			launchSimplePayment.setOnClickListener(this);

			// The button is added only after successful init; if anything here throws, the
			// please-wait text stays visible.
			payButtonLinear.addView(launchSimplePayment);

			info.setText("");
			info.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	// update the UI based on initialization as failed
	public void showFailure() {
		info.setText(getString(R.string.errorPayPal));
		info.setVisibility(View.VISIBLE);
	}

	// initialize the PayPalLibrary
	private void initLibrary() {

		// Initialization is skipped when an instance exists and reports itself initialized;
		// exceptions are swallowed, so the thread in onCreate judges success only by
		// isLibraryInitialized.
		PayPal pp = PayPal.getInstance();
		// If the library is already initialized, then we don't need to
		// initialize it again.
		if (pp == null || !PayPal.getInstance().isLibraryInitialized()) {

			try {

				// This is the main initialization call that takes in your
				// Context, the Application ID, and the server you would like
				// to connect to.
				pp = PayPal.initWithAppID(this, appID, server);

				pp.setLanguage("en_US"); // Sets the language for the library.

				// Sets the fees payer.
				pp.setFeesPayer(0);

				// Set to true if the transaction will require shipping.
				pp.setShippingEnabled(true);

				// Dynamic Amount Calculation is not used.
				pp.setDynamicAmountCalculationEnabled(false);
			} catch (Exception e) {
			}
		}
	}

	// required methods
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long idd) {
		// Positions 4 and 5 are the packages that generatePayment prices ad removal at 0 for, so
		// the box is forced checked and locked; other positions re-enable it but keep its checked
		// state.
		if (position != 4 && position != 5) {
			removeAds.setEnabled(true);
			removeAds.setText(getString(R.string.removeAdsWithPrice));
		} else {
			removeAds.setChecked(true);
			removeAds.setEnabled(false);
			removeAds.setText(getString(R.string.removeAdsFree));
		}
		showHidePayButton();
	}

	private void showHidePayButton() {
		// The pay area is shown only when something is being bought; index 0 with the box
		// unchecked would give an empty invoice.
		int starsAmountSelected = (int) starsAmount.getSelectedItemId();
		if (starsAmountSelected != 0 || removeAds.isChecked())
			payButtonLinear.setVisibility(View.VISIBLE);
		else
			payButtonLinear.setVisibility(View.GONE);
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	protected void checkDiscount() {
		// A new task is started only when none exists or the previous one has finished or been
		// cancelled, so requests don't overlap; an AsyncTask cannot be executed twice, hence the
		// new instance.
		if (checkDiscountTask == null || checkDiscountTask.getStatus() == AsyncTask.Status.FINISHED || checkDiscountTask.isCancelled()) {
			checkDiscountTask = new CheckDiscountTask();
			checkDiscountTask.execute();
		}
	}

	protected class CheckDiscountTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
		protected String error = "";

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// The body is parsed only when no error was recorded and it is non-null; it is
			// expected to be a JSON array whose first object has PERCENTS (an integer string) and
			// TEXT.
			if (responseBody != null || !error.equals("")) {
				if (error.equals("")) {
					try {
						JSONArray jArray = new JSONArray(responseBody);
						JSONObject json_data = (JSONObject) jArray.get(0);
						Discount = Integer.parseInt(json_data.getString("PERCENTS"));
						DiscountText = json_data.getString("TEXT");
						if(Discount > 0) {
							TextView discountText = (TextView) findViewById(R.id.discountText);
							discountText.setText(DiscountText);
							discountText.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// onPostExecute ignores this flag and reads responseBody and error instead.
			Boolean succeeded = false;

			try {

				String url;
				HttpPost request = null;
				DefaultHttpClient httpclient = null;
				Vector<NameValuePair> nameValuePairs = new Vector<NameValuePair>();
				// The inherited credentials are sent as URL-encoded form fields in the POST body.
				nameValuePairs.add(new BasicNameValuePair("username", MY_USERNAME));
				nameValuePairs.add(new BasicNameValuePair("hash", MY_HASH));

				url = getResources().getString(R.string.server_url) + "check_discount";
				request = new HttpPost(url);

				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts are read from string resources and parsed as milliseconds.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				httpclient = new DefaultHttpClient(httpParameters);

				ClientGZipContentCompression.addInterceptors(httpclient, request);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// BasicResponseHandler returns the body for 2xx responses and throws
				// HttpResponseException, an IOException, for other statuses, which lands in the
				// IOException branch below.
				responseBody = httpclient.execute(request, responseHandler);

				if (responseBody != null) {
					succeeded = true;
				} else {
					error = getResources().getString(R.string.errorUnableToConnectRetrying);
				}

			} catch (IOException e) {
				error = getResources().getString(R.string.errorUnableToConnectRetrying);
			} catch (Exception e) {
			}
			return succeeded;
		}
	}
}
