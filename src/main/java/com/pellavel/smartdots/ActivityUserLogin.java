/*
 * Popup login form that checks the username and password are filled in, then posts them with the
 * device ID to the server's user_login endpoint on a background AsyncTask. doInBackground stores
 * either the raw reply or an error message in the task's fields, and onPostExecute on the UI
 * thread turns them into a toast, a connection dialog or a login. On success the JSON user record
 * is copied into the shared MY_USERNAME and MY_HASH values and into the plain and encrypted
 * preferences. Scores are then submitted and the screen finishes, with RESULT_OK when it was
 * opened on the way to multiplayer or payments.
 */
package com.pellavel.smartdots;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import android.util.Base64;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserLogin extends ActivityMain {
	/**
	 * Copied from the fields on each OK tap; the background task reads these, so they must be set
	 * before the task starts.
	 */
	private String username = "";
	private String password = "";
	private EditText usernameView;
	private EditText passwordView;
	LoginTask loginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		((TextView) findViewById(R.id.title)).setText(R.string.userLoginTitle);

		popupActivityUser = true;

		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);

		Button ButtonLoginOK = (Button) findViewById(R.id.ButtonLoginOK);
		ButtonLoginOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				username = usernameView.getText().toString();
				password = passwordView.getText().toString();

				if (username.equals("")) {
					myToast.setText(R.string.errorUsernameEmpty);
					myToast.show();
				} else if (password.equals("")) {
					myToast.setText(R.string.errorPasswordEmpty);
					myToast.show();
				} else {
					userLogin();
				}
			}
		});
		Button ButtonLoginCancel = (Button) findViewById(R.id.ButtonLoginCancel);
		ButtonLoginCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ActivityUserPassword.class));
			}
		});

		LinearLayout popup = (LinearLayout) findViewById(R.id.popup);
		changeFonts(popup);

	}

	// Log the user in
	private void userLogin() {

		// Start a new task only if none is running
		if (loginTask == null || loginTask.getStatus() == Status.FINISHED || loginTask.isCancelled()) {
			// A new instance is needed each time because an AsyncTask can be executed only once;
			// taps while a task is still pending or running are ignored.
			loginTask = new LoginTask();
			loginTask.execute();
		}
	}

	// Log in to server in separate thread
	private class LoginTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Both start empty, so in onPostExecute an empty error means the request completed and
		 * responseBody holds the server's answer.
		 */
		protected String responseBody = "";
		protected String error = "";

		protected void onPreExecute() {
			// The dialog kept in the shared pleaseWaitDialog is dismissed at the start of
			// onPostExecute, whatever the outcome.
			pleaseWaitDialog = MyProgressDialog.show(ActivityUserLogin.this, null, getString(R.string.connecting), true, false);

		}

		protected void onPostExecute(Boolean succeeded) {
			pleaseWaitDialog.dismiss();

			if (error.equals("")) {
				// The server answers failures with plain keywords and success with a JSON array;
				// any reply that matches no keyword is parsed as JSON.
				if (responseBody.equals("wrong_username")) {
					myToast.setText(R.string.errorWrongUsername);
					myToast.show();
				} else if (responseBody.equals("wrong_password")) {
					myToast.setText(R.string.errorWrongPassword);
					myToast.show();
				} else if (responseBody.equals("blacklisted")) {
					myToast.setText(R.string.errorYourPhoneIsBlacklisted);
					myToast.show();
				} else {
					// Save username and hash
					JSONArray jsonArray = new JSONArray();

					try {
						jsonArray = new JSONArray(responseBody);
						// Only the first object of the array is used; it holds all the user fields
						// read below, each read as a string.
						JSONObject jsonObject = (JSONObject) jsonArray.get(0);
						MY_USERNAME = jsonObject.getString("USERNAME");
						// MY_HASH is built from the username alone, the same way the request's
						// hash field is built from the typed username.
						MY_HASH = encryptString(MY_USERNAME);
						encrypted_preferences.putString(PREFERENCE_USERNAME, MY_USERNAME);
						// Set encryption key based on your username
						encrypted_preferences.setKeyValue(MY_USERNAME);

						// Set Facebook UID and if it is new user then update status
						if (!jsonObject.getString("FACEBOOK_UID").equals("null")) {
							// Android's org.json getString returns the text "null" for a JSON
							// null, so the UID is saved only when the account has one.
							encrypted_preferences.putString(PREFERENCE_FACEBOOK_UID, jsonObject.getString("FACEBOOK_UID"));
							if (jsonObject.getString("NEW_FACEBOOK_USER").equals("1")) {
								setFacebookStatus(getString(R.string.facebookStatusNew));
							}
						}

						// Set stars and points
						encrypted_preferences.putInt(PREFERENCE_STARS, Integer.parseInt(jsonObject.getString("STARS_COUNT")));

						// Counters arrive as strings and are parsed with Integer.parseInt; for
						// example a STARS_COUNT of "12" is stored as 12.
						encrypted_preferences.putInt(PREFERENCE_WON, Integer.parseInt(jsonObject.getString("WON")));
						encrypted_preferences.putInt(PREFERENCE_LOST, Integer.parseInt(jsonObject.getString("LOST")));
						encrypted_preferences.putInt(PREFERENCE_FACEBOOK_POSTED_RANK, Integer.parseInt(jsonObject.getString("FACEBOOK_POSTED_RANK")));

						// Set Game Rules and Game Stars for multiplayer
						preferences.edit().putInt(PREFERENCE_MULTIPLAYER_GAME_STARS, Integer.parseInt(jsonObject.getString("GAME_STARS"))).commit();
						preferences.edit().putInt(PREFERENCE_MULTIPLAYER_GAME_RULES, Integer.parseInt(jsonObject.getString("GAME_RULES"))).commit();

						// POSITION, like the two multiplayer values above, goes to the plain
						// preferences rather than to encrypted_preferences.
						int userPosition = Integer.parseInt(jsonObject.getString("POSITION"));
						preferences.edit().putInt(PREFERENCE_POSITION, userPosition).commit();

						// Set ads removed
						Boolean ads_removed = false;
						if (jsonObject.getString("ADS_REMOVED").equals("1")) {
							ads_removed = true;
						}
						encrypted_preferences.putBoolean(PREFERENCE_ADS_REMOVED, ads_removed);
						if (ads_removed) {
							showBanners();
						}

					} catch (JSONException e) {
						// A parse failure calls unsetPreferencesToNull and then falls through to
						// the username check below.
						e.printStackTrace();
						unsetPreferencesToNull();
					}

					// Success is judged by MY_USERNAME being non-empty after the block above, not
					// by whether parsing finished.
					if (!MY_USERNAME.equals("")) {
						myToast.setText(R.string.loginSuccessful);
						myToast.show();

						// Show Account bar in user_bar layout
						showUserBar(true);

						// Submit scores
						submitScores();

						if (goToMultiplayer || goToPayments) {
							// Otherwise the default RESULT_CANCELED is returned, so only a login
							// started for multiplayer or payments reports RESULT_OK.
							setResult(Activity.RESULT_OK);							
						}
						finish();

					} else {
						// unknown error
						if (!isOnline() && !connectionRequired) {
							// Setting the flag makes the connection dialog appear once while
							// offline; later failures fall back to a toast.
							connectionRequired = true;
							showConnectionFailedDialog();
						} else {
							myToast.setText(R.string.errorConnectionProblem);
							myToast.show();
						}
					}
				}
			} else {
				// connection error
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
				vars.add(new BasicNameValuePair("username", username));
				vars.add(new BasicNameValuePair("hash", encryptString(username)));

				// The password is Base64-encoded from its default-charset bytes; Base64.DEFAULT
				// also wraps long output and ends it with a newline.
				String password_base64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
				vars.add(new BasicNameValuePair("password", password_base64));

				String url = getResources().getString(R.string.server_url) + "user_login";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));

				// Timeouts
				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts are milliseconds read from string resources; a non-numeric
				// resource throws NumberFormatException, which the generic catch reports as
				// errorConnectionProblem.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				// set parameters
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);

				ClientGZipContentCompression.addInterceptors(client, request);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				// BasicResponseHandler throws HttpResponseException, an IOException, for status
				// codes of 300 and above, so such replies end as errorUnableToConnect.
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
