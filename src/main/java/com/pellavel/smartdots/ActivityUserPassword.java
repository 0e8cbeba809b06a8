/*
 * Popup password reminder form: it checks that the email is filled in and passes checkEmail, then
 * posts it with the device ID to the server's user_password_remind endpoint on a background
 * AsyncTask. doInBackground stores the raw reply or an error message in the task's fields, and
 * onPostExecute on the UI thread shows the matching toast. The screen closes only when the server
 * answers password_sent. Offline failures show the shared connection dialog once, then toasts.
 */
package com.pellavel.smartdots;

import android.content.Context;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.libraries.MyProgressDialog;

import java.io.IOException;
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

public class ActivityUserPassword extends ActivityMain {
	/**
	 * Set from the email field on each OK tap before the task starts; doInBackground sends this
	 * value.
	 */
	private String emailRemind = "";
	private EditText emailView;
	PasswordTask passwordTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		((TextView) findViewById(R.id.title)).setText(R.string.passwordReminderTitle);

		popupActivityUser = true;

		Button ButtonPasswordOK = (Button) findViewById(R.id.ButtonPasswordOK);
		ButtonPasswordOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// emailView is assigned later in onCreate, but a click can only arrive after
				// onCreate returns, so it is set by then.
				emailRemind = emailView.getText().toString();
				// Empty input is checked first so it gets its own message; only non-empty text
				// reaches checkEmail.
				if (emailRemind.equals("")) {
					myToast.setText(R.string.errorEmailEmpty);
					myToast.show();
				} else if (!checkEmail(emailRemind)) {
					myToast.setText(R.string.errorIncorrectEmail);
					myToast.show();
				} else {
					userPasswordRemind();
				}
			}
		});
		Button ButtonPasswordCancel = (Button) findViewById(R.id.ButtonPasswordCancel);
		ButtonPasswordCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		emailView = (EditText) findViewById(R.id.email);

		LinearLayout popup = (LinearLayout) findViewById(R.id.popup);
		changeFonts(popup);

	}

	// Upload user email for password remind
	private void userPasswordRemind() {

		// Start a new task only if none is running
		if (passwordTask == null || passwordTask.getStatus() == Status.FINISHED || passwordTask.isCancelled()) {
			// Each run needs a new instance since an AsyncTask executes only once; taps while one
			// is still pending or running are dropped.
			passwordTask = new PasswordTask();
			passwordTask.execute();
		}
	}

	// Send password reminder request in separate thread
	private class PasswordTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * An empty error after the task means the request completed and responseBody holds the
		 * server's reply.
		 */
		protected String responseBody = "";
		protected String error = "";

		protected void onPreExecute() {
			pleaseWaitDialog = MyProgressDialog.show(ActivityUserPassword.this, null, getString(R.string.connecting), true, false);

		}

		protected void onPostExecute(Boolean succeeded) {
			pleaseWaitDialog.dismiss();

			if (error.equals("")) {
				// The reply is matched against the three keywords below; password_sent is the only
				// outcome that closes the screen.
				if (responseBody.equals("email_not_found")) {
					myToast.setText(R.string.errorEmailNotFound);
					myToast.show();
				} else if (responseBody.equals("blacklisted")) {
					myToast.setText(R.string.errorYourPhoneIsBlacklisted);
					myToast.show();
				} else if (responseBody.equals("password_sent")) {
					myToast.setText(R.string.passwordSent);
					myToast.show();
					finish();
				}
			} else {
				// connectionRequired makes the connection dialog appear once while offline; later
				// failures show the error text as a toast.
				if (!isOnline() && !connectionRequired) {
					connectionRequired = true;
					showConnectionFailedDialog();
				} else {
					myToast.setText(error);
					myToast.show();
				}
			}
		}

		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;

			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();

				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String imei = telManager.getDeviceId();

				vars.add(new BasicNameValuePair("imei", imei));
				vars.add(new BasicNameValuePair("email", emailRemind));

				String url = getResources().getString(R.string.server_url) + "user_password_remind";
				HttpPost request = new HttpPost(url);
				// The body is a URL-encoded form with just the imei and email fields.
				request.setEntity(new UrlEncodedFormEntity(vars));

				// Timeouts
				HttpParams httpParameters = new BasicHttpParams();
				// Timeouts are milliseconds read from string resources; a non-numeric value throws
				// and is reported as errorConnectionProblem by the generic catch.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				// set parameters
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);

				ClientGZipContentCompression.addInterceptors(client, request);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// BasicResponseHandler throws HttpResponseException, a subclass of IOException,
				// for status 300 and above, so such replies become errorUnableToConnect.
				responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();

				if (responseBody != null) {
					succeeded = true;
				} else {
					error = getResources().getString(R.string.errorConnectionProblem);
				}

			} catch (IOException e) {
				error = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) {
				error = getResources().getString(R.string.errorConnectionProblem);
			}
			return succeeded;
		}

	}

}
