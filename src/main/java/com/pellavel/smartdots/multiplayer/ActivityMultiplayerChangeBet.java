/*
 * Lets the player pick a multiplayer bet and a rule index, then either saves them on the server or
 * uses them to look for an opponent. The bet is stepped through ActivityMain.bets and capped by
 * the stars stored in encrypted preferences; the rule index comes from a spinner. Confirming runs
 * ConfirmBetTask against confirm_bet and closes the screen when the reply is "ok". Finding an
 * opponent posts InviteAll_r on the shared handler, which starts InviteAllTask, and each reply
 * either re-posts the runnable after 250 ms or ends the search. Both tasks read the chosen stars
 * and rules from fields and share the progress dialog held in pleaseWaitDialog.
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
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMultiplayerChangeBet extends ActivityMain
		implements
			AdapterView.OnItemSelectedListener {
	/**
	 * Star balance read from encrypted preferences once in onCreate; it caps how far the increase
	 * button may go and is sent with every invite request.
	 */
	private int userStars;
	/**
	 * Current bet, always taken from ActivityMain.bets by the buttons; the tasks read it when they
	 * build their requests.
	 */
	private int chosenGameStars;
	private int chosenGameRules;
	private InviteAllTask inviteAllTask;
	private ConfirmBetTask confirmBetTask;
	/**
	 * Set once a reply names an opponent, so cancelling the dialog during the 1500 ms closing
	 * delay does not withdraw the invites.
	 */
	private boolean opponentFound;
	/**
	 * When true, the next invite request carries deleteInvites=1; it is reset each time a search
	 * starts.
	 */
	private boolean deleteInvites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.multiplayer_change_bet);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.dialog_title);
		((TextView) findViewById(R.id.title)).setText(R.string.changeBetTitle);

		final TextView gameStarsView = (TextView) findViewById(R.id.gameStars);
		final ImageButton increaseBet = (ImageButton) findViewById(R.id.increaseBet);
		final ImageButton decreaseBet = (ImageButton) findViewById(R.id.decreaseBet);

		userStars = ActivityMain.encrypted_preferences.getInt(
				ActivityMain.PREFERENCE_STARS, 0);
		chosenGameStars = ActivityMain.preferences.getInt(
				ActivityMain.PREFERENCE_MULTIPLAYER_GAME_STARS, 0);
		chosenGameRules = ActivityMain.preferences.getInt(
				ActivityMain.PREFERENCE_MULTIPLAYER_GAME_RULES, 0);

		// The buttons walk bets by position and pick the first larger or smaller entry, so they
		// treat the array as ascending.
		if (chosenGameStars == ActivityMain.bets[0]
				|| userStars < ActivityMain.bets[2])
			decreaseBet.setEnabled(false);
		if (chosenGameStars == ActivityMain.bets[ActivityMain.bets.length - 1])
			increaseBet.setEnabled(false);

		// Each index is checked for an unaffordable next bet before the match test, so increase is
		// disabled as soon as any bet up to one past the chosen bet costs more than userStars. If
		// the stored bet is not in the array, the loop runs to the end and the text is left as it
		// was.
		for (int i = 0; i < ActivityMain.bets.length; i++) {
			if (i < ActivityMain.bets.length - 1
					&& ActivityMain.bets[i + 1] > userStars)
				increaseBet.setEnabled(false);
			if (ActivityMain.bets[i] == chosenGameStars) {
				chosenGameStars = ActivityMain.bets[i];
				gameStarsView.setText(getBetValue(chosenGameStars));
				break;
			}
		}
		increaseBet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decreaseBet.setEnabled(true);
				// Example with bets {10, 20, 50}, userStars 30 and chosen 10: at i=0, 20 is
				// affordable and 10 is not above 10; at i=1, 50 > 30 disables increase, and 20 >
				// 10 becomes the new bet. One step thus moves to 20 and locks further increases.
				for (int i = 0; i < ActivityMain.bets.length; i++) {
					if (i < ActivityMain.bets.length - 1
							&& ActivityMain.bets[i + 1] > userStars)
						increaseBet.setEnabled(false);
					if (ActivityMain.bets[i] > chosenGameStars) {
						chosenGameStars = ActivityMain.bets[i];
						gameStarsView.setText(getBetValue(chosenGameStars));
						break;
					}
				}
				if (ActivityMain.bets[ActivityMain.bets.length - 1] == chosenGameStars)
					v.setEnabled(false);

			}
		});
		decreaseBet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moving down always leaves room to go back up, and affordability is not rechecked
				// here because a lower bet never costs more.
				increaseBet.setEnabled(true);
				// Scanning from the top picks the largest bet below the current one, which is the
				// next lower step.
				for (int i = ActivityMain.bets.length - 1; i >= 0; i--) {
					if (ActivityMain.bets[i] < chosenGameStars) {
						chosenGameStars = ActivityMain.bets[i];
						gameStarsView.setText(getBetValue(chosenGameStars));
						break;
					}
				}
				if (ActivityMain.bets[0] == chosenGameStars)
					v.setEnabled(false);
			}
		});

		Spinner gameRules = (Spinner) findViewById(R.id.gameRules);
		gameRules.setOnItemSelectedListener(this);
		// Any exception from applying the stored rule index is swallowed, and the spinner keeps
		// its default choice.
		try {
			gameRules.setSelection(chosenGameRules);
		} catch (Exception e) {
		}
		Button ButtonFindOpponent = (Button) findViewById(R.id.ButtonFindOpponent);
		ButtonFindOpponent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both flags must be cleared before polling starts, because values from an earlier
				// search would otherwise stop the withdrawal or add deleteInvites to the first
				// request.
				deleteInvites = false;
				opponentFound = false;
				pleaseWaitDialog = MyProgressDialog
						.show(ActivityMultiplayerChangeBet.this,
								null,
								getResources().getString(R.string.connecting),
								true, true);
				pleaseWaitDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Pending polls are dropped and the running request is cancelled
								// before posting again, because InviteAll_r starts nothing while a
								// task is still running. The last request then withdraws the
								// invites instead of searching.
								handler.removeCallbacks(InviteAll_r);
								if (inviteAllTask != null)
									inviteAllTask.cancel(true);
								if (!opponentFound) {
									deleteInvites = true;
									handler.post(InviteAll_r);
								}
							}
						});
				handler.post(InviteAll_r);
			}
		});
		Button ButtonConfirmBet = (Button) findViewById(R.id.ButtonConfirmBet);
		ButtonConfirmBet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmBet();
			}
		});
		Button ButtonConfirmBetCancel = (Button) findViewById(R.id.ButtonConfirmBetCancel);
		ButtonConfirmBetCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout popup = (LinearLayout) findViewById(R.id.popup);
		changeFonts(popup);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Only the position is kept; it is sent as game_rules and saved to preferences after a
	 * successful reply.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		chosenGameRules = position;
	}

	/**
	 * Starts a request only if none is running, so the many delayed posts queued by the polling
	 * loop never overlap; a post that arrives while a task runs is dropped.
	 */
	Runnable InviteAll_r = new Runnable() {
		@Override
		public void run() {
			if (inviteAllTask == null
					|| (inviteAllTask.getStatus() == AsyncTask.Status.FINISHED || inviteAllTask
							.isCancelled())) {
				inviteAllTask = new InviteAllTask();
				inviteAllTask.execute();
			}
		}
	};

	/**
	 * One poll of invite_all: sends the current bet, rules and stars, then reads the reply on the
	 * UI thread and decides whether to poll again, close the screen or report the opponent.
	 */
	private class InviteAllTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
		protected String error = "";

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("username",
						ActivityMain.MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", ActivityMain.MY_HASH));
				vars.add(new BasicNameValuePair("stars", String
						.valueOf(userStars)));
				vars.add(new BasicNameValuePair("game_stars", String
						.valueOf(chosenGameStars)));
				vars.add(new BasicNameValuePair("game_rules", String
						.valueOf(chosenGameRules)));

				if (deleteInvites)
					vars.add(new BasicNameValuePair("deleteInvites", "1"));

				String url = getResources().getString(R.string.server_url)
						+ "invite_all";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer
						.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				this.responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();

				// BasicResponseHandler throws on an error status, so the catch blocks below cover
				// both server and network failures.
				if (this.responseBody != null)
					succeeded = true;
				else
					this.error = getResources().getString(
							R.string.errorConnectionProblem);

			} catch (IOException e) {
				this.error = getResources().getString(
						R.string.errorUnableToConnect);
			} catch (Exception e) {
				this.error = getResources().getString(R.string.errorConnectionProblem);
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// The outer test fails only when the body is null and no error was recorded; in every
			// other case a text outcome exists to act on.
			if (!(this.responseBody == null && this.error.equals(""))) {
				if (this.error.equals("")) {
					// Any reply without an error counts as acceptance of the settings, so they are
					// stored before the reply is interpreted.
					ActivityMain.preferences.edit()
							.putInt(PREFERENCE_MULTIPLAYER_GAME_STARS,
									chosenGameStars).commit();
					ActivityMain.preferences.edit()
							.putInt(PREFERENCE_MULTIPLAYER_GAME_RULES,
									chosenGameRules).commit();
					if (this.responseBody.equals("player_not_found")) {
						finish();
					} else if (this.responseBody.equals("force_logout")) {
						finish();
					} else if (this.responseBody.equals("deleted")) {
					} else {
						String INVITE = null;
						// A JSON failure is swallowed and leaves INVITE null, so the branch below
						// treats the reply as "no opponent yet" and polls again.
						try {
							JSONObject jo = new JSONObject(this.responseBody);
							INVITE = jo.getString("INVITE");

							int sentInvitesCount = Integer.parseInt(jo
									.getString("COUNT"));
							// With no matches, only the count is shown and the "waiting for
							// response" line is left out.
							if (sentInvitesCount == 0)
								pleaseWaitDialog.setMessage(getString(R.string.matchingPlayersFound)
										+ ": " + sentInvitesCount);
							else
								pleaseWaitDialog.setMessage(getString(R.string.matchingPlayersFound)
										+ ": "
										+ sentInvitesCount
										+ "\n"
										+ getString(R.string.waitingForResponse));
						} catch (JSONException e) {
						}
						if (!(INVITE == null || INVITE.equals("false"))) {
							String opponent_username = null;
							try {
								JSONObject jo_invite = new JSONObject(INVITE);
								opponent_username = jo_invite
										.getString("USERNAME");
								multiplayerGameStars = Integer
										.parseInt(jo_invite
												.getString("GAME_STARS"));
								multiplayerGameRules = Integer
										.parseInt(jo_invite
												.getString("GAME_RULES"));
								boolean INVITE_FOUND = false;
								try {
									if (jo_invite.getString("INVITE_FOUND")
											.equals("1"))
										INVITE_FOUND = true;
								} catch (Exception e1) {
								}
								// INVITE_FOUND "1" means the opponent invited this player, so the
								// profile goes to from_player_profile; otherwise this player
								// becomes the inviter and the opponent is the target.
								if (INVITE_FOUND) {
									// INVITATION FOUND
									from_player_profile = new PlayerProfile(
											jo_invite);
								} else {
									INVITER = true;
									to_player_username = opponent_username;
									to_player_profile = new PlayerProfile(
											jo_invite);
								}
							} catch (JSONException e1) {
							}

							// The username is set only if the parsing above got that far; the 1500
							// ms delay keeps the opponent message on screen before RESULT_OK is
							// returned.
							if (opponent_username != null) {
								opponentFound = true;
								pleaseWaitDialog.setMessage(getString(R.string.foundOpponent)
										+ ": "
										+ opponent_username
										+ "\n"
										+ getString(R.string.columnGameStars)
										+ ": "
										+ getGameStarsValue(
												String.valueOf(multiplayerGameStars),
												true)
										+ "\n"
										+ getString(R.string.columnGameType)
										+ ": "
										+ getGameRulesValue(String
												.valueOf(multiplayerGameRules)));
								Runnable r = new Runnable() {
									@Override
									public void run() {
										pleaseWaitDialog.dismiss();
										setResult(RESULT_OK);
										finish();
									}
								};
								handler.postDelayed(r, 1500);
							}
						} else
							handler.postDelayed(InviteAll_r, 250);
					}
				} else {
					// Errors are shown through the shared toast, which reuses one instance.
					ActivityMain.myToast.setText(this.error);
					ActivityMain.myToast.show();
					// On a connection error the toast is shown and polling keeps retrying every
					// 250 ms until the dialog is cancelled; a failed invite-deletion request is not
					// retried.
					if (!deleteInvites)
						handler.postDelayed(InviteAll_r, 250);
				}
			}
		}
	}

	/**
	 * Starts a confirm request only when none is in flight, so repeated taps send a single
	 * request.
	 */
	public void confirmBet() {
		if (confirmBetTask == null
				|| (confirmBetTask.getStatus() == AsyncTask.Status.FINISHED || confirmBetTask
						.isCancelled())) {
			confirmBetTask = new ConfirmBetTask();
			confirmBetTask.execute();
		}
	}

	private class ConfirmBetTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
		protected String error = "";

		@Override
		protected void onPreExecute() {
			// The dialog is shown before the request starts and dismissed in onPostExecute once a
			// result or an error exists.
			ActivityMultiplayerChangeBet.this.pleaseWaitDialog = MyProgressDialog
					.show(ActivityMultiplayerChangeBet.this,
							null,
							getResources().getString(R.string.connecting),
							true, true);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("username",
						ActivityMain.MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", ActivityMain.MY_HASH));
				vars.add(new BasicNameValuePair("game_stars", String
						.valueOf(chosenGameStars)));
				vars.add(new BasicNameValuePair("game_rules", String
						.valueOf(chosenGameRules)));

				String url = getResources().getString(R.string.server_url)
						+ "confirm_bet";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer
						.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				this.responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();

				if (this.responseBody != null)
					succeeded = true;
				else
					this.error = getResources().getString(
							R.string.errorConnectionProblem);

			} catch (IOException e) {
				this.error = getResources().getString(
						R.string.errorUnableToConnect);
			} catch (Exception e) {
				this.error = getResources().getString(R.string.errorConnectionProblem);
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// Any reply other than "ok" closes the dialog but keeps the screen open, and nothing
			// is saved.
			if (!(this.responseBody == null && this.error.equals(""))) {
				ActivityMultiplayerChangeBet.this.pleaseWaitDialog.dismiss();
				if (this.error.equals("")) {
					if (this.responseBody.equals("ok")) {
						// The settings are saved locally only after the server has accepted them,
						// so preferences and server stay in step.
						ActivityMain.preferences.edit()
								.putInt(PREFERENCE_MULTIPLAYER_GAME_STARS,
										chosenGameStars).commit();
						ActivityMain.preferences.edit()
								.putInt(PREFERENCE_MULTIPLAYER_GAME_RULES,
										chosenGameRules).commit();
						ActivityMain.myToast.setText(R.string.newBetSaved);
						ActivityMain.myToast.show();
						finish();
					}
				} else {
					ActivityMain.myToast.setText(this.error);
					ActivityMain.myToast.show();
				}
			}
		}
	}
}
