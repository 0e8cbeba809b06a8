/*
 * Collects a username, password (entered twice) and email in a form, validates them on the click,
 * then runs one background task that POSTs them with phone and device details to the server's
 * user_register address. The task leaves either a response body or an error text in its own
 * fields, and onPostExecute maps known replies to toasts. On "registration_ok" it stores the
 * username, writes two multiplayer preferences, shows the user bar, submits scores and closes the
 * screen. The four string fields are written on the UI thread by the click handler and read later
 * by the task on its worker thread.
 */
package com.pellavel.smartdots;

import android.content.Context;
import android.media.AudioManager;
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
import java.util.regex.Pattern;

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

public class ActivityUserRegistration extends ActivityMain
{
	private EditText usernameView;
	private EditText passwordView;
	private EditText repeatPasswordView;
	private EditText emailView;
	/**
	 * Filled from the edit texts on each OK click and read by both doInBackground and
	 * onPostExecute, so a value stays as it was at the click that started the task.
	 */
	private String username = "";
	private String password = "";
	private String repeatPassword = "";
	private String email = "";
	
	/**
	 * Kept between clicks so userRegistration can refuse to start a second request while one is
	 * still running.
	 */
	RegistrationTask registrationTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.user_register);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.userRegistrationTitle);
		
		popupActivityUser = true;
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		repeatPasswordView = (EditText) findViewById(R.id.repeatPassword);
		emailView = (EditText) findViewById(R.id.email);
		
	
		Button ButtonRegisterOK = (Button) findViewById(R.id.ButtonRegisterOK);
		ButtonRegisterOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				username = usernameView.getText().toString();
				password = passwordView.getText().toString();
				repeatPassword = repeatPasswordView.getText().toString();
				email = emailView.getText().toString();
				
				// Checks run in this order and only the first failure is shown; for example "ab-c"
				// passes the empty test, fails the pattern, and the password is never looked at.
				if (username.equals(""))
				{
					myToast.setText(R.string.errorUsernameEmpty);
					myToast.show();
				}
				else
				if (!Pattern.matches("[a-zA-Z0-9_]*", username))
				{
					myToast.setText(R.string.errorIncorrectUsername);
					myToast.show();
				}
				else
				if (username.length() > 15)
				{
					myToast.setText(R.string.errorUsernameTooLong);
					myToast.show();
				}
				else
				if (password.equals(""))
				{
					myToast.setText(R.string.errorPasswordEmpty);
					myToast.show();
				}
				else	
				if (!password.equals(repeatPassword))
				{
					myToast.setText(R.string.errorPasswordDontMatch);
					myToast.show();
				}
				else	
				if (email.equals(""))
				{
					myToast.setText(R.string.errorEmailEmpty);
					myToast.show();
				}
				else
				if (!checkEmail(email))
				{
					myToast.setText(R.string.errorIncorrectEmail);
					myToast.show();
				}
				else
				{				
					userRegistration();
				}
			}
		});
		
		Button ButtonRegisterCancel = (Button) findViewById(R.id.ButtonRegisterCancel);
		ButtonRegisterCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		LinearLayout popup = (LinearLayout) findViewById(R.id.popup);
		changeFonts(popup);
	}
	
	private void userRegistration()
	{
		// An AsyncTask instance can execute only once, so a fresh one is built when none exists,
		// the last has finished or it was cancelled; a click while a task is pending or running
		// does nothing.
		if (registrationTask == null || registrationTask.getStatus() == Status.FINISHED || registrationTask.isCancelled())
		{
			registrationTask = new RegistrationTask();
			registrationTask.execute();
		}
	}
	
	private class RegistrationTask extends AsyncTask<Object, String, Boolean>
	{
		/**
		 * Both start empty; onPostExecute treats an empty error as "the server answered", and any
		 * reply outside the four known words gives no feedback and leaves the screen open.
		 */
		protected String responseBody = "";
		protected String error = "";
		
	    protected void onPreExecute()
	    {
			pleaseWaitDialog = MyProgressDialog.show(ActivityUserRegistration.this, null, getResources().getString(R.string.connecting), true, false);
	    }
		
	    protected void onPostExecute(Boolean succeeded)
	    {
    		// The succeeded argument is not used; the outcome is chosen from error and
    		// responseBody.
    		pleaseWaitDialog.dismiss();
	    	
	    	if (error.equals(""))
			{
				if (responseBody.equals("username_taken"))
				{
					myToast.setText(R.string.errorUsernameTaken);
					myToast.show();
				}
				else
				if (responseBody.equals("email_taken"))
				{
					myToast.setText(R.string.errorEmailTaken);
					myToast.show();
				}
				else
				if (responseBody.equals("blacklisted"))
				{
					myToast.setText(R.string.errorYourPhoneIsBlacklisted);
					myToast.show();
				}
				else
				if (responseBody.equals("registration_ok"))
				{
					myToast.setText(R.string.registrationSuccessful);	
					myToast.show();

					// LOGIN USER:
					encrypted_preferences.putString(PREFERENCE_USERNAME, username);
					// Read back from the store just written rather than taken from the field.
					MY_USERNAME = encrypted_preferences.getString(PREFERENCE_USERNAME, "");
					MY_HASH = preferences.getString(PREFERENCE_USERNAME, "");
					encryptOfflinePreferences();

					// Stays -1 unless the stored star count is below bets[2], then becomes 0; e.g.
					// 50 stars with bets[2] = 100 gives 0. If the read throws, -1 is kept.
					int multiplayer_game_stars = -1;
					try
					{
						int stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
						if (stars < bets[2])
						{
							multiplayer_game_stars = 0;
						}
					}
					catch (Exception e) {}
					
					preferences.edit().putInt(PREFERENCE_MULTIPLAYER_GAME_STARS, multiplayer_game_stars).commit();
					preferences.edit().putInt(PREFERENCE_MULTIPLAYER_GAME_RULES, 4).commit();
					
					showUserBar(true);
				
					submitScores();
					
					// Only these two entry flows get RESULT_OK; otherwise the caller sees the
					// default result.
					if (goToMultiplayer || goToPayments)
					{
						setResult(RESULT_OK);
					}
					
					finish();
				}
			}
			else
			{
				// When offline, the connection dialog is shown once and connectionRequired blocks
				// repeats; in every other case the error text itself is toasted.
				if (!isOnline() && !connectionRequired)
				{
					connectionRequired = true;
					showConnectionFailedDialog();
				}
				else
				{
					myToast.setText(error);
					myToast.show();
				}
			}	    	
	    }
		
		protected Boolean doInBackground(Object... params)
		{
			Boolean succeeded = false;
			
			try
			{
		    	Vector<NameValuePair> vars = new Vector<NameValuePair>();    	
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String imei = telManager.getDeviceId();
		    	vars.add(new BasicNameValuePair("imei", imei));
		    	vars.add(new BasicNameValuePair("username", username));
		    	vars.add(new BasicNameValuePair("hash", encryptString(username)));
		    	// Encodes the password bytes in the platform default charset; the DEFAULT flag
		    	// wraps long output and ends it with a newline, which is then form-encoded with
		    	// the rest.
		    	String password_base64 = Base64.encodeToString(password.getBytes(),android.util.Base64.DEFAULT);
		    	vars.add(new BasicNameValuePair("password", password_base64));
		    	vars.add(new BasicNameValuePair("email", email));
		    	String country_iso = telManager.getSimCountryIso();
		    	vars.add(new BasicNameValuePair("country_iso", country_iso));
		    	vars.add(new BasicNameValuePair("version_code", getString(R.string.app_version_code)));
		    	// Sent as width "x" height, e.g. "480x800".
		    	vars.add(new BasicNameValuePair("screen", screenW+"x"+screenH));
				vars.add(new BasicNameValuePair("android_version", android.os.Build.VERSION.RELEASE));		
				vars.add(new BasicNameValuePair("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));

		    	// The endpoint name is appended directly, so the server_url resource must end with
		    	// the path separator.
		    	String url = getResources().getString(R.string.server_url) + "user_register";
		    	HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				
				//sets a timeout so the HTTP POST doesn't last forever
		    	HttpParams httpParameters = new BasicHttpParams();
		    	// Both timeouts are milliseconds from string resources; a non-numeric value throws
		    	// NumberFormatException, which lands in the generic catch and reports
		    	// errorConnectionProblem.
		    	HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
		    	HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
		    	
		    	DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		    	ClientGZipContentCompression.addInterceptors(client, request);
		    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	// BasicResponseHandler throws for any status of 300 or above, so server error
		    	// pages arrive as an IOException rather than as a body.
		    	responseBody = client.execute(request, responseHandler);
		    	client.getConnectionManager().shutdown();

		    	if (responseBody != null)
				{
	            	succeeded = true;
				}
				else
				{
					error = getString(R.string.errorConnectionProblem);
				}
			}
			catch (IOException e)
			{
				// Covers timeouts, unreachable hosts and non-2xx statuses alike.
				error = getResources().getString(R.string.errorUnableToConnect);
			}
			catch (Exception e)
			{
				error = getString(R.string.errorConnectionProblem);
			}

			return succeeded;
		}
	}
}
