/*
 * Sends a game invitation to the player in to_player_profile and waits for the answer by polling
 * the server. The player picks a bet from the bets array and a rules index, and the Invite button
 * checks both, opens a waiting dialog and posts InviteToPlay_r. That runnable starts an
 * InviteToPlayTask, which posts a form to the invite_to_play endpoint. The first request carries
 * game_stars and game_rules, and after an "ok" reply inviteSent switches later polls to
 * invite_sent=1 every 250 ms until the reply is accepted, denied, player_offline or
 * already_playing. An accepted invite stores the bet and rules in multiplayerGameStars and
 * multiplayerGameRules and finishes with RESULT_OK.
 */
package com.pellavel.smartdots.multiplayer;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.R;
import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.libraries.MyProgressDialog;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ActivityMultiplayerInvite extends ActivityMain implements AdapterView.OnItemSelectedListener {
	
	private InviteToPlayTask inviteToPlayTask;
	
	private Button ButtonInvite;
	private TextView gameStarsView;
	private LinearLayout gameParams;
	private TextView playingNowText;
	
	private int userStars;
	private int chosenGameStars;
	private int chosenGameRules;
	private boolean inviteSent;
    private boolean refresh = true;
    
    Runnable InviteToPlay_r = new Runnable() {
        public void run() {
			// An AsyncTask instance runs only once, so each poll builds a new one, but only when
			// no earlier task is still pending or running.
			if (inviteToPlayTask == null || inviteToPlayTask.getStatus() == AsyncTask.Status.FINISHED || inviteToPlayTask.isCancelled()) {
				inviteToPlayTask = new InviteToPlayTask();
				inviteToPlayTask.execute();
			}
        }
 	};
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.multiplayer_invite);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
	    TextView title = (TextView)findViewById(R.id.title);	    
	    title.setText(R.string.inviteTitle);
	    
	    // Without a target profile there is nothing to invite, so the screen closes at once.
	    if (to_player_profile != null) {

			LinearLayout playerProfile = (LinearLayout)findViewById(R.id.playerProfile);
			getLayoutInflater().inflate(R.layout.player_profile, playerProfile);
			
			gameStarsView = (TextView)findViewById(R.id.gameStars);
			gameParams = (LinearLayout)findViewById(R.id.gameParams);
			playingNowText = (TextView)findViewById(R.id.playingNowText);
			
			final ImageButton increaseBet = (ImageButton)findViewById(R.id.increaseBet);
			final ImageButton decreaseBet = (ImageButton)findViewById(R.id.decreaseBet);
			userStars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
			chosenGameStars = Integer.parseInt(to_player_profile.GAME_STARS);
			
			chosenGameRules = Integer.parseInt(to_player_profile.GAME_RULES);
			// Rule values above rulesAnyItem are clamped to it, which leaves the choice to the
			// player and keeps the spinner enabled.
			if (chosenGameRules > rulesAnyItem) {
				chosenGameRules = rulesAnyItem;
			}
			
			if (chosenGameStars == bets[0]) {
				decreaseBet.setEnabled(false);
			}
			if (chosenGameStars == bets[bets.length - 1]) {
				increaseBet.setEnabled(false);
			}
			
			// For every index up to the matching bet, this checks the next bet up, so increasing
			// is disabled if any of those bets is higher than either the user's or the opponent's
			// star count.
			for (int i = 0; i < bets.length; i++) {
				if (i < bets.length - 1) {
					if (bets[i+1] > userStars || bets[i+1] > Integer.parseInt(to_player_profile.STARS_COUNT)) {
						increaseBet.setEnabled(false);
					}
				}
				if (bets[i] == chosenGameStars) {
					chosenGameStars = bets[i];
					gameStarsView.setText(getBetValue(chosenGameStars));
					break;
				}
			}
			
			// The stepper buttons only work when the profile gives no fixed bet, that is -1; any
			// fixed bet locks both.
			if (chosenGameStars == -1) {
				increaseBet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						decreaseBet.setEnabled(true);
						// Takes the first bet above the current one. The limit check runs before
						// the break, so it also looks at the bet after the new one and disables
						// increasing when the user or opponent cannot afford it.
						for (int i = 0; i < bets.length; i++) {
							if (i < bets.length - 1) {
								if (bets[i+1] > userStars || bets[i+1] > Integer.parseInt(to_player_profile.STARS_COUNT)) {
									increaseBet.setEnabled(false);
								}
							}
							if (bets[i] > chosenGameStars) {
								chosenGameStars = bets[i];
								gameStarsView.setText(getBetValue(chosenGameStars));
								break;
							}
						}
						if (bets[bets.length-1] == chosenGameStars) {
							v.setEnabled(false);
						}
					}	
				});
				
				decreaseBet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						increaseBet.setEnabled(true);
						// Scans downward for the largest bet below the current one, so the bet
						// steps down one entry at a time.
						for (int i = bets.length - 1; i >= 0; i--) {
							if (bets[i] < chosenGameStars) {
								chosenGameStars = bets[i];
								gameStarsView.setText(getBetValue(chosenGameStars));
								break;
							}
						}
						if (bets[0] == chosenGameStars) {
							v.setEnabled(false);
						}
					}	
				});
			} else {
				decreaseBet.setEnabled(false);
				increaseBet.setEnabled(false);
			}
			
			Spinner gameRules = (Spinner)findViewById(R.id.gameRules);
			// onItemSelected stores the spinner position directly in chosenGameRules, so spinner
			// indexes and rule values share the same numbering.
			gameRules.setOnItemSelectedListener(this);
			try {
				gameRules.setSelection(chosenGameRules);
			} catch (Exception ex) {
				
			}
			if (chosenGameRules != rulesAnyItem) {
				gameRules.setEnabled(false);
			}
		    
	    	ButtonInvite = (Button)findViewById(R.id.ButtonInvite);
	    	ButtonInvite.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					// Checks run in order: not enough stars, then no bet chosen, then rules still
					// at rulesAnyItem, and each failure shows one toast and sends nothing.
					if (userStars < chosenGameStars) {
						myToast.setText(R.string.errorNotEnoughStars);
						myToast.show();
					} else if (chosenGameStars == -1) {
						myToast.setText(R.string.errorChooseGameStars);
						myToast.show();
					} else if (chosenGameRules == rulesAnyItem) {
						myToast.setText(R.string.errorChooseGameRules);
						myToast.show();
					} else {
						// Resetting inviteSent makes the first request carry the bet and rules
						// instead of the invite_sent flag.
						inviteSent = false;			
						pleaseWaitDialog = MyProgressDialog.show(ActivityMultiplayerInvite.this, null, getResources().getString(R.string.waitingForOpponent), true, true);
						pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Cancelling the wait closes the activity, and onDestroy then
								// clears refresh so replies from a task still in flight are
								// ignored.
								finish();
							}
						});
						handler.post(InviteToPlay_r);
					}
	    		}
	    	});
	    	
	    	Button ButtonInviteCancel = (Button)findViewById(R.id.ButtonInviteCancel);
	    	ButtonInviteCancel.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			finish();
	    		}
	    	});
	    	
	    	showPlayerInfo(to_player_profile);
	    	
			// disable if user is playing now...
			
			if (to_player_profile.ACCEPTED.equals("1")) {
				gameParams.setVisibility(View.GONE);
				ButtonInvite.setEnabled(false);
				playingNowText.setVisibility(View.VISIBLE);
			}
			
	    } else {
	    	finish();
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		refresh = false;
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		chosenGameRules = position;
	}
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private class InviteToPlayTask extends AsyncTask<Object, String, Boolean> {
	         
		protected String responseBody = "";
		protected String error = "";
    	
        protected void onPostExecute(Boolean succeeded) {
            // Replies are handled only while refresh is still true, that is before onDestroy has
            // run.
            if ((responseBody != null || !error.equals("")) && refresh) {
            	if (error.equals("")) {
            		if (responseBody.equals("player_offline")) {
            			pleaseWaitDialog.dismiss();
            			finish();
                		myToast.setText(R.string.playerOffline);
                		myToast.show();
            		} else if (responseBody.equals("already_playing")) {
            			pleaseWaitDialog.dismiss();
            			finish();
                		myToast.setText(R.string.playerAlreadyPlaying);
                		myToast.show();
            		} else if (inviteSent) {
                    	if (responseBody.equals("accepted")) {
            				multiplayerGameStars = chosenGameStars;
            				multiplayerGameRules = chosenGameRules;
              				pleaseWaitDialog.dismiss();
                    		setResult(RESULT_OK);
                    		finish();
                    	} else if (responseBody.equals("denied")) {
                			pleaseWaitDialog.dismiss();
                			finish();
                			myToast.setText(R.string.inviteDenied);
                			myToast.show();
                    	} else {
                        	handler.postDelayed(InviteToPlay_r, 250);
                    	}
            		} else {
            			// Before the invite is sent, only "ok" moves on to polling; any other
            			// reply posts no further request.
            			if (responseBody.equals("ok")) {
                    		inviteSent = true;
                    		handler.postDelayed(InviteToPlay_r, 250);
            			}
            		}
            	} else {
					myToast.setText(error);
					myToast.show();
            		// Connection errors show their message and retry after the same 250 ms delay,
            		// so polling continues through temporary failures.
            		handler.postDelayed(InviteToPlay_r, 250);
            	}
            }
        }

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("from_username", MY_USERNAME));
				vars.add(new BasicNameValuePair("to_username", to_player_username));
				if (inviteSent) {
					vars.add(new BasicNameValuePair("invite_sent", "1"));
				} else {
					vars.add(new BasicNameValuePair("game_stars", String.valueOf(chosenGameStars)));
					vars.add(new BasicNameValuePair("game_rules", String.valueOf(chosenGameRules)));
				}
				// The form goes to the base server_url resource with invite_to_play appended.
				String url = getResources().getString(R.string.server_url) + "invite_to_play";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts come from string resources parsed as integers in milliseconds, so
				// a resource that is not a number ends in the generic connection-problem error.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors((DefaultHttpClient) httpClient, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws an
                // HttpResponseException, which is an IOException, for status codes of 300 and
                // above, so those end up as errorUnableToConnect.
                responseBody = httpClient.execute(request, responseHandler);
                // The client is built again for each poll, so its connection manager is shut down
                // once the body has been read.
                httpClient.getConnectionManager().shutdown();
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
