/*
 * Shows the player's profile when a username is set, or buttons for registering or logging in when
 * it is empty, and runs the account actions the profile offers. Facebook login, logout and
 * username changes each run as an AsyncTask that posts form fields to the game server in the
 * background. Each task then reads the plain-text or JSON reply on the UI thread and updates
 * shared static state (MY_USERNAME, MY_HASH, facebookUID) and both preference stores. Facebook
 * login is a chain: myFacebookLogin asks fbManager for a session, the loginSuccess callback reads
 * the Graph API, and only then does LoginTask start. Successful login or registration finishes
 * this screen and may forward to multiplayer or payments, depending on the goToMultiplayer and
 * goToPayments flags.
 */
package com.pellavel.smartdots;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;
import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.libraries.MyProgressDialog;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayer;
import com.pellavel.smartdots.payments.ActivityPayments;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginListener so that loginSuccess below can take the Facebook session and decide
 * whether to start the server login.
 */
public class ActivityUser extends ActivityMain implements LoginListener {

	private TextView playerUsernameView;
	/**
	 * The three task fields keep the last instance so that userLogin, userLogout and
	 * changeUsername start a new run only when no earlier one is still pending.
	 */
	UsernameTask usernameTask;
	/**
	 * Set by the Save click handler after validation, then read by UsernameTask in the background
	 * and again when the reply is handled.
	 */
	private String newUsername;
	LoginTask loginTask;
	LogoutTask logoutTask;
	/**
	 * Set just before leaving for Facebook login or the zoomed picture, so that the next onResume
	 * keeps the current views instead of rebuilding them; onResume clears it each time.
	 */
	private boolean fbOrZoomPicClicked = false;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.user);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.dialog_title);
		((TextView) findViewById(R.id.title))
				.setText(R.string.userProfileTitle);

		// Marks this popup as open for shared code; onDestroy sets it back to false.
		popupActivityUser = true;
		// facebookUID is null when no Facebook account is stored, and showWindowContent uses that
		// to choose the picture and button behaviour.
		facebookUID = encrypted_preferences.getString(PREFERENCE_FACEBOOK_UID,
				null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the content on every resume except the one straight after a Facebook or zoom
		// click, so a return from a child screen shows any login made there.
		if (!fbOrZoomPicClicked) {
			showWindowContent();
		}
		fbOrZoomPicClicked = false;
	}
	
	private void showWindowContent() {
		LinearLayout user_inside = (LinearLayout) this
				.findViewById(R.id.user_inside);
		// Clears the container first because this method runs on each resume and after failed
		// logins; without it, inflated layouts would stack up.
		user_inside.removeAllViews();

		// An empty MY_USERNAME is how the app marks "not logged in".
		if (MY_USERNAME.equals("")) { // Not logged in - show Registration /
										// Login
										// buttons
			getLayoutInflater().inflate(R.layout.user_choose, user_inside);
			Button ButtonNewPlayer = (Button) findViewById(R.id.ButtonNewPlayer);
			ButtonNewPlayer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Request code 0 is what onActivityResult checks to finish this screen once
					// registration or login reports RESULT_OK.
					startActivityForResult(new Intent(
							getApplicationContext(),
							ActivityUserRegistration.class), 0);
				}
			});
			Button ButtonExistingPlayer = (Button) findViewById(R.id.ButtonExistingPlayer);
			ButtonExistingPlayer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(new Intent(getApplicationContext(),
							ActivityUserLogin.class), 0);
				}
			});
		} else { // Already logged in - show Player Profile
			getLayoutInflater().inflate(R.layout.user_profile, user_inside);
			playerUsernameView = (EditText) findViewById(R.id.playerUsername);
			ImageView playerRank = (ImageView) findViewById(R.id.playerRank);
			TextView playerStars = (TextView) findViewById(R.id.playerStars);
			TextView playerInfo = (TextView) findViewById(R.id.playerInfo);
			// The default 0 means no known position, so the position line is written only for
			// positive values; the won/lost text appended below then follows it, e.g. position 12,
			// won 5, lost 3 gives the position label with 12, a line break, then the won/lost
			// label with 5/3.
			int userPosition = preferences.getInt(PREFERENCE_POSITION, 0);
			if (userPosition > 0) {
				playerInfo.setText(new StringBuilder(
						getString(R.string.position)).append(": ")
						.append(userPosition).append("\n").toString());
			}
			int stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
			// countRankByStars must return an index inside rank_imgs_sm, or the lookup throws.
			int rank = countRankByStars(stars);
			playerRank.setImageResource(rank_imgs_sm[rank]);
			playerUsernameView.setText(MY_USERNAME);
			Button ButtonSave = (Button) findViewById(R.id.ButtonSave);
			ButtonSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// When userbar_clickable is false, the username stays read-only here and Save
					// only shows a message.
					if (userbar_clickable == false) {
						myToast.setText(R.string.errorCantChangeUsernameHere);
						myToast.show();
					} else {
						newUsername = playerUsernameView.getText().toString();
						// The checks run in this order, so empty input gets its own message even
						// though the pattern also accepts an empty string. "ab-c" fails the
						// character pattern. A 16-character name of letters passes the pattern but
						// fails the length limit of 15.
						if (newUsername.equals("")) {
							myToast.setText(R.string.errorUsernameEmpty);
							myToast.show();
						} else if (!Pattern.matches("[a-zA-Z0-9_]*", newUsername)) {
							myToast.setText(R.string.errorIncorrectUsername);
							myToast.show();
						} else if (newUsername.length() > 15) {
							myToast.setText(R.string.errorUsernameTooLong);
							myToast.show();
						} else {
							// Passing all three checks sends the name to the server; nothing is
							// stored locally until the server answers "username_ok".
							changeUsername();
						}
					}
				}
			});
			playerStars.setText(String.valueOf(stars));
			playerInfo.setText(playerInfo.getText()
					+ getString(R.string.wonLost)
					+ ": "
					+ encrypted_preferences.getInt(PREFERENCE_WON, 0)
					+ "/"
					+ encrypted_preferences.getInt(PREFERENCE_LOST, 0));
			Button ButtonLogout = (Button) findViewById(R.id.ButtonLogout);
			// Only the look is greyed out here; the click handlers are still attached and check
			// userbar_clickable themselves.
			if (userbar_clickable == false) {
				playerUsernameView.setEnabled(false);
				playerUsernameView
						.setTextColor(getResources().getColor(R.color.disabled));
				ButtonSave.setTextColor(getResources().getColor(R.color.disabled));
				ButtonLogout.setTextColor(getResources().getColor(R.color.disabled));
			}
			ButtonLogout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (userbar_clickable == false) {
						myToast.setText(R.string.errorCantLogoutHere);
						myToast.show();
					} else {
						userLogout();
					}
				}
			});
			Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
			ButtonClose.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			ImageView playerPicture = (ImageView) findViewById(R.id.playerPicture);
			// With a linked Facebook account, the picture is loaded from the Graph API picture
			// address for this uid, and tapping it opens the zoom screen. Without one, tapping the
			// picture starts Facebook login, like the separate button.
			if (facebookUID != null) { // User has connected their facebook
										// account

				String picture_url = "http://graph.facebook.com/"
						+ facebookUID + "/picture?type=normal";
				showRemotePicture(picture_url, playerPicture);
				// Zoom player pic onClick
				playerPicture.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Keeps onResume from rebuilding the profile when the zoom screen closes.
						fbOrZoomPicClicked = true;

						Intent zoomIntent = new Intent(
								getApplicationContext(),
								ActivityZoomPicture.class);
						zoomIntent.putExtra("fbUID", facebookUID);
						zoomIntent.putExtra("username", MY_USERNAME);
						startActivity(zoomIntent);

					}
				});
			} else {
				// Login To Facebook onClick
				playerPicture.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						facebookButtonOnClick();
					}
				});

			} // /pic
		}
		// This lookup runs for both layouts, so user_choose and user_profile must each contain
		// FacebookButton; otherwise findViewById returns null and setVisibility throws.
		ImageView facebookButton = (ImageView) findViewById(R.id.FacebookButton);
		// The button is hidden once an account is linked, because the picture handler then opens
		// the zoom screen instead.
		if (facebookUID != null) {
			facebookButton.setVisibility(View.GONE);

		} else {
			facebookButton.setVisibility(View.VISIBLE);
			facebookButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					facebookButtonOnClick();

				}
			});
		}

		// Change fonts:
		changeFonts(user_inside);
	}
	
	/**
	 * Starts Facebook login only when userbar_clickable allows it and the active network reports
	 * CONNECTED. getActiveNetworkInfo returns null when there is no network, so getState throws
	 * and the catch shows the same connection error as the offline branch.
	 */
	private void facebookButtonOnClick() {
		if (userbar_clickable == false) {
			myToast.setText(R.string.errorCantLoginHere);
			myToast.show();
		} else {

			// Set before the network check, so that returning from the Facebook login screen does
			// not rebuild the views.
			fbOrZoomPicClicked = true;
			try {
				ConnectivityManager cMgr = (ConnectivityManager) getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
				if (netInfo.getState().toString().equals("CONNECTED")) {
					myFacebookLogin(); // Only do this if it is online				
				} else {
					myToast.setText(R.string.errorConnectionProblem);
					myToast.show();
				}

			} catch (Exception e) {
				myToast.setText(R.string.errorConnectionProblem);
				myToast.show();
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared flags so the next time this screen opens, no forward to multiplayer or
		// payments is left over.
		popupActivityUser = false;
		goToMultiplayer = false;
		goToPayments = false;
	}
	
	//    Facebook    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result for this request code comes from the Facebook login flow and is passed to
        // fbManager.
        if (requestCode == 32665) {

            if (resultCode == RESULT_OK) {
            	try {
            		// If fbManager cannot process the returned data, the token, expiry and uid
            		// stored in the preferences file named APP_ID are blanked so a later attempt
            		// does not reuse them; each put is committed by its own editor.
            		fbManager.loginSuccess(data);
            	}catch(Exception e) {

            		//Clear the Easy Facebook sharedPreferences
    			   SharedPreferences fb_preferences = getSharedPreferences(APP_ID, MODE_PRIVATE);
    			   fb_preferences.edit().putString("accessToken", "").commit();
    	           fb_preferences.edit().putString("expireTime", "").commit();
    	           fb_preferences.edit().putString("uid", "").commit();
            	  }
            } else {
              // Any result other than RESULT_OK from Facebook is reported as a cancelled login.
              myToast.setText(R.string.errorLoginCanceled);
              myToast.show();
            }

        }
        
        //  Menu return values:
        if (requestCode == 0 && resultCode == RESULT_OK) {
	        // A registration or login child returned RESULT_OK, so this screen closes and
	        // forwards; multiplayer wins when both flags are set.
	        finish();
	        if(goToMultiplayer) { //Multiplayer
	        	startActivity(new Intent(getApplicationContext(),
						ActivityMultiplayer.class));}
	        else if(goToPayments) { //get Points
	        	startActivity(new Intent(getApplicationContext(),
						ActivityPayments.class));
	        }
	    }

      }
	    
    private void userLogout() {
    	// An AsyncTask instance can be executed only once, so a fresh LogoutTask is made, and only
    	// when none exists or the previous one has finished or been cancelled; clicks during a
    	// running logout are ignored.
    	if ((logoutTask == null) || (logoutTask.getStatus() == Status.FINISHED) || (logoutTask.isCancelled())) {
    		logoutTask = new LogoutTask();
    		logoutTask.execute();
       }
    }
	    
    private void logoutFromFacebook() {
		// Sets the shared doFacebookLogout flag, then replays any saved session through fbManager;
		// with no saved session nothing more happens here.
		doFacebookLogout = true;
		Intent data = getFacebookData();
		if (fbManager.existsSavedFacebook()) {
			fbManager.loginSuccess(data);
		}		
	}
	
    private void changeUsername() {
    	// Same single-run guard as userLogout, so repeated Save clicks while a change is pending
    	// are ignored.
    	if ((usernameTask == null) || (usernameTask.getStatus() == Status.FINISHED) || (usernameTask.isCancelled())) {
    		usernameTask = new UsernameTask();
    		usernameTask.execute();
       }
    }
    
    public void myFacebookLogin(){
	  // doFacebookLogin tells the next loginSuccess callback to go on to the server login. A saved
	  // session is reused; otherwise fbManager starts a fresh login.
	  doFacebookLogin = true;
	  Intent data = getFacebookData();
	  if (fbManager.existsSavedFacebook()) {
		  fbManager.loginSuccess(data);
	  } else {
		  fbManager.login();
	  }
 	}
	
    @Override
    public void loginSuccess(Facebook facebook) {
     // getFacebookGraphApi runs first; the server login starts only if it leaves graphApiError
     // false, a login was requested and facebookUID is set. The flag is cleared before that, so a
     // later callback does not log in again.
     getFacebookGraphApi(facebook);
     if (graphApiError == false && doFacebookLogin) {
    	 doFacebookLogin = false;
    	 if (facebookUID != null) {	
		 	userLogin();
		 }
     }       

    }
    
	private void userLogin() {
	   	// Same single-run guard as the other tasks, so a second loginSuccess callback cannot start
	   	// a parallel login.
	   	if ((loginTask == null) || (loginTask.getStatus() == Status.FINISHED) || (loginTask.isCancelled())) {
	   		loginTask = new LoginTask();
	   		loginTask.execute();
	      }
	   }
	
	private class LoginTask extends AsyncTask<Object, String, Boolean>
	{
		
    	/**
    	 * doInBackground fills these fields, and onPostExecute reads them on the UI thread; an
    	 * empty error means the request got a reply.
    	 */
    	protected String responseBody = "";
    	protected String error = "";
    	
		@Override
		protected void onPreExecute() {
			pleaseWaitDialog = MyProgressDialog.show(ActivityUser.this, null, getString(R.string.connecting), true, false);
		}
	 
		@Override
		protected void onPostExecute(final Boolean succeeded) {
            pleaseWaitDialog.dismiss();
            
			// Three fixed replies reject the login. Each one undoes the Facebook session, forgets
			// the uid and rebuilds the screen so the Facebook button shows again. Any other reply
			// is parsed as a JSON array of user records.
			if (error.equals("")) {
				 if (responseBody.equals("wrong_username")) { //Facebook hasn't been connected to the profile
					 myToast.setText(R.string.errorWrongUsername);
					 myToast.show();
					 logoutFromFacebook();
					 facebookUID = null;
					 showWindowContent();
				 }else if (responseBody.equals("blacklisted")) { //Phone is blacklisted
					 myToast.setText(R.string.errorYourPhoneIsBlacklisted);
					 myToast.show();
					 logoutFromFacebook();
					 facebookUID = null;
					 showWindowContent();
				 }else if (responseBody.equals("another_account_connected")) { //Facebook uid is connected to another account
					 myToast.setText(R.string.errorAnotherAccountFacebookConnected);
					 myToast.show();
					 logoutFromFacebook();
					 facebookUID = null;
					 showWindowContent();
				 }else { //login succeeded
					 JSONArray myNewJSON = new JSONArray();
					 JSONObject o;
					 try {
						 // Only the first element of the reply array is used; its numeric fields
						 // arrive as strings and are parsed with Integer.parseInt.
						 myNewJSON = new JSONArray(responseBody);
						 o = (JSONObject) myNewJSON.get(0);
						 MY_USERNAME = o.getString("USERNAME");
						 // MY_HASH is derived from the username just received, and LogoutTask
						 // later sends it as "hash".
						 MY_HASH = encryptString(MY_USERNAME);
						 encrypted_preferences.putString(PREFERENCE_USERNAME,
                                 MY_USERNAME);
						 // The username is written before setKeyValue switches the encrypted store
						 // to the new username; all the encrypted values below are written after
						 // the switch.
						 encrypted_preferences.setKeyValue(MY_USERNAME);
						 // The server sends the text "null" when no Facebook uid is linked, so the
						 // stored uid is left unchanged in that case.
						 if (!o.getString("FACEBOOK_UID").equals("null")) {
								encrypted_preferences.putString(PREFERENCE_FACEBOOK_UID, o.getString("FACEBOOK_UID"));
								// A status post is made only when the server marks this as the
								// account's first Facebook login ("1").
								if (o.getString("NEW_FACEBOOK_USER").equals("1")) { //New Facebook user: post a status
									setFacebookStatus(getString(R.string.facebookStatusNew));
								}
						}
						 encrypted_preferences.putInt(PREFERENCE_STARS,
								 Integer.parseInt(o.getString("STARS_COUNT")));
						 encrypted_preferences.putInt(PREFERENCE_WON,
								 Integer.parseInt(o.getString("WON")));
						 encrypted_preferences.putInt(PREFERENCE_LOST,
								 Integer.parseInt(o.getString("LOST")));
						 encrypted_preferences.putInt(PREFERENCE_FACEBOOK_POSTED_RANK,
								 Integer.parseInt(o.getString("FACEBOOK_POSTED_RANK")));
						 // Multiplayer game settings and position go to the plain preferences and
						 // are committed at once; stars, won/lost and the posted rank go to the
						 // encrypted store.
						 preferences.edit().putInt(PREFERENCE_MULTIPLAYER_GAME_STARS,
			        				Integer.parseInt(o.getString("GAME_STARS")))
			        				.commit();
						 preferences.edit().putInt(PREFERENCE_MULTIPLAYER_GAME_RULES,
			        				Integer.parseInt(o.getString("GAME_RULES")))
			        				.commit();
						 int userPosition = Integer.parseInt(o.getString("POSITION"));
						 preferences.edit().putInt(PREFERENCE_POSITION,
								 userPosition)
			        				.commit();
						 Boolean ads_removed = false;
						 // Only the text "1" counts as ads removed; banners are refreshed only in
						 // that case.
						 if(o.getString("ADS_REMOVED").equals("1")) {
							 ads_removed = true;
						 }			 
						 encrypted_preferences.putBoolean(PREFERENCE_ADS_REMOVED,
								 ads_removed);
						 if(ads_removed) {
		      				showBanners();} //Refresh banners
					 } catch (JSONException e) {
						 e.printStackTrace();
						 // After unsetPreferencesToNull, the MY_USERNAME check below decides the
						 // outcome; if it is empty, a connection problem is reported.
						 unsetPreferencesToNull();
					 }
					 if (!MY_USERNAME.equals("")) {
						 showUserBar(true);
						 myToast.setText(R.string.loginSuccessful);
						 myToast.show();	
						    // This screen is finished before any forward, so going back from
						    // multiplayer or payments does not return here.
						    finish();
					        if(goToMultiplayer) { //Multiplayer
					        	startActivity(new Intent(getApplicationContext(),
										ActivityMultiplayer.class));}
					        else if(goToPayments) { //get Points
					        	startActivity(new Intent(getApplicationContext(),
										ActivityPayments.class));
					        }					 
						 submitScores();
					 } else {//No username received
						 //Check connection:
						if(!isOnline()&& !connectionRequired) {
							connectionRequired = true;
							showConnectionFailedDialog();
						 }else {
							 myToast.setText(R.string.errorConnectionProblem);
							 myToast.show();}
					 }
				 }
			 } else {
				 if(!isOnline()&& !connectionRequired) {
					 connectionRequired = true;
					 showConnectionFailedDialog();
				 }else {
					 myToast.setText(error);
					 myToast.show();}
			 }//responseBody wrong or correct username
        }
 
		@Override
        protected Boolean doInBackground(final Object... args) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);				
				String imei = telManager.getDeviceId();
				vars.add(new BasicNameValuePair("imei", imei));
				// The username is sent only when one is already set locally.
				if(!MY_USERNAME.equals("")) {
					vars.add(new BasicNameValuePair("username", MY_USERNAME));
					}
				// Both the uid and a hash of the uid are sent; facebookUID is non-null here
				// because loginSuccess checks it before starting this task.
				vars.add(new BasicNameValuePair("hash", encryptString(facebookUID)));
				vars.add(new BasicNameValuePair("facebook_uid", facebookUID));
				vars.add(new BasicNameValuePair("facebook_firstname", facebookFirstName));
				String country_iso = telManager.getSimCountryIso();
				vars.add(new BasicNameValuePair("country_iso", country_iso));
				vars.add(new BasicNameValuePair("version_code",
						getString(R.string.app_version_code)));
				vars.add(new BasicNameValuePair("screen", screenW + "x" + screenH));
		    	vars.add(new BasicNameValuePair("android_version", android.os.Build.VERSION.RELEASE)); 
		    	vars.add(new BasicNameValuePair("model", android.os.Build.MANUFACTURER + " "
		    			+ android.os.Build.MODEL));
		    			    	
				String url = getResources().getString(R.string.server_url)
						+ "user_login";

				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts come from string resources parsed as integers; a non-numeric value
				// throws and lands in the general catch as a connection problem.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
			    DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			    ClientGZipContentCompression.addInterceptors(client, request);
			    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    // BasicResponseHandler throws HttpResponseException, an IOException, for any
			    // status of 300 or above, so a server error status is reported as
			    // errorUnableToConnect.
			    responseBody = client.execute(request, responseHandler);
			    client.getConnectionManager().shutdown();
				if(responseBody != null) {
					succeeded = true;		
				}
				else 
					{
					error = getResources().getString(R.string.errorConnectionProblem);
					}
	        } catch (IOException e) {
	        	error = getResources().getString(R.string.errorUnableToConnect);
        	} 
			catch (Exception e) {
				error = getResources().getString(R.string.errorConnectionProblem);
			}

        // onPostExecute branches on error and responseBody, not on this return value.
        return succeeded;
		}//background
 
	}//LoginTask
	
	private class LogoutTask extends AsyncTask<Object, String, Boolean>
	{
		
    	protected String responseBody = "";
    	protected String error = "";
    	
		@Override
		protected void onPreExecute() {
			pleaseWaitDialog = MyProgressDialog.show(ActivityUser.this, null, getString(R.string.connecting), true, false);
		}
	 
		@Override
		protected void onPostExecute(final Boolean succeeded) {
			// The dialog is dismissed here unless the reply is "logout_ok" or another non-error,
			// non-"cheating" reply while a Facebook uid is stored; in that case the Facebook
			// logout runs with the dialog still shown.
			String facebook_uid = encrypted_preferences.getString(
					PREFERENCE_FACEBOOK_UID, null);
			if(facebook_uid == null || !error.equals("") || responseBody.equals("cheating"))
				{
				pleaseWaitDialog.dismiss();}
			if (error.equals("")) {
				 if (responseBody.equals("cheating")) {
					 // A "cheating" reply clears all local account data and closes the screen,
					 // without the Facebook logout call used on a normal logout.
					 unsetPreferencesToNull();
					 finish();
					 myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
					 myToast.show();
					}
				 else if (responseBody.equals("logout_ok")) {
					 // The Facebook session is closed before the preferences are cleared, because
					 // the uid check above read the stored uid.
					 if(facebook_uid!=null) {
						 logoutFromFacebook();}
					 unsetPreferencesToNull();
					 showUserBar(true);
					 showBanners(); //Refresh banners
					 myToast.setText(R.string.logoutSuccessful);
					 myToast.show();
					 finish();						
				 }
			 }//responseBody logout_ok or cheat
			 else {
				//Check connection:
				if(!isOnline()&& !connectionRequired) {
					connectionRequired = true;
					showConnectionFailedDialog();
				 }else {
					 myToast.setText(error);
					 myToast.show();} //error will be connection
				}//successful or error
             
        }
 
		@Override
        protected Boolean doInBackground(final Object... args) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();

				// The last local stars, wins, losses and posted rank are sent with the username
				// and hash, so the server gets the latest counters before local data is cleared.
				vars.add(new BasicNameValuePair("username", MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", MY_HASH));
				vars.add(new BasicNameValuePair("stars_count", String.valueOf(encrypted_preferences.getInt(
						PREFERENCE_STARS, 0)))); //My last cloud stars count
				 vars.add(new BasicNameValuePair("won", String.valueOf(encrypted_preferences.getInt(
						 PREFERENCE_WON, 0))));
				 vars.add(new BasicNameValuePair("lost", String.valueOf(encrypted_preferences.getInt(
						 PREFERENCE_LOST, 0))));
				 vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(encrypted_preferences.getInt(
						 PREFERENCE_FACEBOOK_POSTED_RANK, 0))));	

				String url = getResources().getString(R.string.server_url)
						+ "user_logout";

				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
			    DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			    ClientGZipContentCompression.addInterceptors(client, request);
			    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    responseBody = client.execute(request, responseHandler);
			    client.getConnectionManager().shutdown();
				if(responseBody != null) {
					succeeded = true;		
				}
				else 
					{
					error = getResources().getString(R.string.errorConnectionProblem);
					}
	        } catch (IOException e) {
	        	error = getResources().getString(R.string.errorUnableToConnect);
        	} 
			catch (Exception e) {
				error = getResources().getString(R.string.errorConnectionProblem);
			}

        return succeeded;
		}//background
 
	}//LogoutTask
	
	private class UsernameTask extends AsyncTask<Object, String, Boolean>
	{
		
    	protected String responseBody = "";
    	protected String error = "";
    	
		@Override
		protected void onPreExecute() {
			// A new dialog is shown only when none is already showing; any failure to show it is
			// ignored, and the request still runs.
			if(!(pleaseWaitDialog != null && pleaseWaitDialog.isShowing())) {
			try {
				pleaseWaitDialog = MyProgressDialog.show(ActivityUser.this, null, getString(R.string.connecting), true, false);
			}catch(Exception e) {}
			}	
		}
	 
		@Override
		protected void onPostExecute(final Boolean succeeded) {
            // The dialog is dismissed before the reply is handled; any reply other than the three
            // known strings leaves the profile unchanged with no message.
            pleaseWaitDialog.dismiss();
			if (error.equals("")) {
				 if (responseBody.equals("blacklisted")) {
					 
					 myToast.setText(R.string.errorYourPhoneIsBlacklisted);
					 myToast.show();
				 }else if (responseBody.equals("username_taken")) {
					 myToast.setText(R.string.errorUsernameTaken);
					 myToast.show();
				 } else if (responseBody.equals("username_ok")) { //Do not unset preferences
					    // The encrypted values are read before setKeyValue switches the store to
					    // the new username, then written again after it. For example, stars 120
					    // read here are put back as 120, so they stay readable under the new
					    // username.
					    String facebook_uid = encrypted_preferences.getString(PREFERENCE_FACEBOOK_UID, null);
					    int stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);        				 
        				int won = encrypted_preferences.getInt(PREFERENCE_WON, 0);
        				int lost = encrypted_preferences.getInt(PREFERENCE_LOST, 0);
        				boolean ads_removed = encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false);
        				encrypted_preferences.putString(PREFERENCE_USERNAME, newUsername);
						 MY_USERNAME = encrypted_preferences.getString(PREFERENCE_USERNAME, "");
						 // MY_HASH is read from the plain preferences under the username key, with
						 // an empty string as default.
						 MY_HASH = preferences.getString(PREFERENCE_USERNAME, "");
						 encrypted_preferences.setKeyValue(newUsername);
        				encrypted_preferences.putString(PREFERENCE_FACEBOOK_UID, facebook_uid);
        				encrypted_preferences.putInt(PREFERENCE_STARS, stars);
        				encrypted_preferences.putInt(PREFERENCE_WON, won);
        				encrypted_preferences.putInt(PREFERENCE_LOST, lost);
        				encrypted_preferences.putBoolean(PREFERENCE_ADS_REMOVED, ads_removed);
        				showUserBar(true);
					 myToast.setText(R.string.changeUsernameSuccessful);
					 myToast.show();
					 // The scores are resubmitted under the new username once the local data has
					 // been moved.
					 submitScores();
				 }
			 }//responseBody blacklisted, taken or ok
			 else {
				 //Check connection:
				if(!isOnline()&& !connectionRequired) {
					connectionRequired = true;
					showConnectionFailedDialog();
				 }else {
					 myToast.setText(error);
					 myToast.show();} //error will be connection
			 }
             
        }
 
		@Override
        protected Boolean doInBackground(final Object... args) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				// The server gets both names and a hash of each, computed with encryptString just
				// as at login.
				vars.add(new BasicNameValuePair("old_username", MY_USERNAME));
				vars.add(new BasicNameValuePair("new_username", newUsername));
				vars.add(new BasicNameValuePair("old_hash", encryptString(MY_USERNAME)));
				vars.add(new BasicNameValuePair("new_hash", encryptString(newUsername)));
				String url = getResources().getString(R.string.server_url)
						+ "change_username";

				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
			    DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			    ClientGZipContentCompression.addInterceptors(client, request);
			    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    // As in the other tasks, a status of 300 or above throws an IOException and
			    // becomes errorUnableToConnect.
			    responseBody = client.execute(request, responseHandler);
			    client.getConnectionManager().shutdown();
				if(responseBody != null) {
					succeeded = true;		
				}
				else 
					{
					error = getResources().getString(R.string.errorConnectionProblem);
					}
	        } catch (IOException e) {
	        	error = getResources().getString(R.string.errorUnableToConnect);
        	} 
			catch (Exception e) {
				error = getResources().getString(R.string.errorConnectionProblem);
			}

        return succeeded;
		}//background
 
	}//UsernameTask
	
	
	
}//ActivityUser
