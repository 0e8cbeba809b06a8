/*
 * Leaderboard screen that shows player rows and fetches further pages from the server as the list
 * scrolls to its footer. LoadMoreScoresTask appends each page to arrayScores, the list behind
 * scores_adapter. Tapping a row runs GetScoresPlayerInfoTask, which opens ActivityScoresPlayerInfo
 * for that player. limitFrom and loadingMore are shared between the scroll listener and the paging
 * task, and activityDestroyed tells late task callbacks to leave the UI alone. Paging and row taps
 * need a non-empty MY_USERNAME, and a change of the stored username rebuilds the list.
 */
package com.pellavel.smartdots;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.libraries.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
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

public class ActivityScores extends ActivityMain implements View.OnClickListener {
	private ListView scoresList;
	private View footerView;
	private TextView listFooter;

	/**
	 * Set in onDestroy; the player-info task checks it before touching its progress dialog.
	 */
	private boolean activityDestroyed = false;

	/**
	 * Page size, sent as "quantity".
	 */
	int itemsPerPage = 30;
	/**
	 * Row offset of the next page, sent as "limit_from"; the scroll listener sets it.
	 */
	int limitFrom = 0;
	/**
	 * True while a page request is running, so scroll events cannot start a second one.
	 */
	boolean loadingMore = false;
	protected String clicked_player_username;

	LoadMoreScoresTask loadMoreScoresTask;
	private GetScoresPlayerInfoTask getScoresPlayerInfoTask;
	
	protected AlertDialog scoresPlayerInfoDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		getLayoutInflater().inflate(R.layout.scores, inside);

		updateHighScores = true;

		userBar = (LinearLayout) findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar, userBar);
		showUserBar(true);

		showBanners();

		Button updateScoresButton = (Button) findViewById(R.id.ButtonSubmitScores);
		updateScoresButton.setOnClickListener(this);

		userScorePosition = (TextView) findViewById(R.id.userScorePosition);

		
		scoresList = (ListView) findViewById(R.id.ScoresList);

		arrayScores = new ArrayList<PlayerProfile>();
		scores_adapter = new scoresAdapter(this, R.layout.scores_player_row, arrayScores);

		// Inflated once and reused. updateScroll detaches it and attaches it again only for
		// logged-in users.
		footerView = getLayoutInflater().inflate(R.layout.list_footer, null, false);
		listFooter = (TextView) footerView.findViewById(R.id.listFooter);

		updateScroll();
		
		// Rebuilds the list when the username preference changes, for example after login or
		// logout; any exception from the rebuild is ignored.
		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			  	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			  		if (key.equals(PREFERENCE_USERNAME)) {
			  			try { updateScroll(); }
			  			catch(Exception e) {}
			  		}
				}
		};
		preferences.registerOnSharedPreferenceChangeListener(prefListener);
		
		// Submit the player's score when a logged-in user opens the screen online
        if (!MY_USERNAME.equals("") && isOnline()) {
            updateScoresOnCreate = true;
            submitScores();
        }

	}
	
	/**
	 * Rebuilds the list from scratch. The footer is removed before it may be added again so
	 * repeated calls never add it twice, and it is added before setAdapter, which older Android
	 * versions require.
	 */
	private void updateScroll() {
		arrayScores.clear();
		scoresList.removeFooterView(footerView);
		generateHighScoresList();
		
		scoresList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The footer row has no player behind it
				if (!MY_USERNAME.equals("") && position < arrayScores.size()) {
					// Rows are zero-based and ranks one-based: the top row, position 0, is rank 1.
					clicked_player_position = position + 1;
					clicked_player_username = arrayScores.get(position).USERNAME;
					
					// Posted as a runnable so the start guard in getScoresPlayerInfo_r decides
					// whether a new request begins.
					handler.post(getScoresPlayerInfo_r);
				}
			}
		});
		
		if (!MY_USERNAME.equals("")) {
			scoresList.addFooterView(footerView);
			scoresList.setOnScrollListener(new AbsListView.OnScrollListener() {
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The footer counts in totalItemCount, so limitFrom = lastInScreen - 1 equals
					// the number of rows already loaded. With 30 rows plus the footer, first 20
					// and visible 11 give lastInScreen 31 = total, so limitFrom becomes 30. With
					// only the footer shown, total is 1 and limitFrom is 0, so the first page
					// loads the same way.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {
						// At 999 items or more, the footer and scroll listener are removed and no
						// further pages are requested.
						if (totalItemCount < 999) {
							limitFrom = lastInScreen - 1;
							loadMoreScores();
						} else {
							if (totalItemCount > 0) {
								try {
									scoresList.removeFooterView(footerView);
									scoresList.setOnScrollListener(null);
								} catch (Exception e) {}
							}
						}
					}
				}
			
			});
			
		} else {
			scoresList.setOnScrollListener(null);
		}
		
		scoresList.setAdapter(scores_adapter);
	}
	
	Runnable getScoresPlayerInfo_r = new Runnable() {
		public void run() {
			// A new request starts only if none exists or the last one finished or was cancelled,
			// so taps during a running request are ignored.
			if (getScoresPlayerInfoTask == null || getScoresPlayerInfoTask.getStatus() == GetScoresPlayerInfoTask.Status.FINISHED || getScoresPlayerInfoTask.isCancelled()) {
				getScoresPlayerInfoTask = new GetScoresPlayerInfoTask();
				getScoresPlayerInfoTask.execute();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled AsyncTasks skip onPostExecute, and the flag covers a callback that still
		// arrives after destruction.
		activityDestroyed = true;
		
		handler.removeCallbacks(getScoresPlayerInfo_r);
		if (getScoresPlayerInfoTask != null) getScoresPlayerInfoTask.cancel(true);
		if (loadMoreScoresTask != null) loadMoreScoresTask.cancel(true);
	}
	


	@Override
	public void onClick(View v) {
		if (preferences.getBoolean(PREFERENCE_SOUND, true)) {
			playSound(1);
		}

		switch (v.getId()) {
			// A guest is sent to the profile screen. A logged-in user gets a rebuilt list and a
			// score submission, and the offline dialog is shown only once while connectionRequired
			// stays set.
			case R.id.ButtonSubmitScores:
				if (MY_USERNAME.equals("")) {
					showUserProfile();
				} else {
					updateScroll();
					submitScores();
					if (!isOnline() && !connectionRequired) {
						connectionRequired = true;
						showConnectionFailedDialog();
					}
				}
				break;
		}
	}

	/**
	 * Uses the same start guard as the player-info runnable, so at most one page request runs at a
	 * time; always returns true.
	 */
	protected boolean loadMoreScores() {
		if (loadMoreScoresTask == null || loadMoreScoresTask.getStatus() == LoadMoreScoresTask.Status.FINISHED || loadMoreScoresTask.isCancelled()) {
			loadMoreScoresTask = new LoadMoreScoresTask();
			loadMoreScoresTask.execute();
		}
		return true;
	}

	/**
	 * Fetches the tapped player's details behind a cancelable progress dialog. Cancelling the
	 * dialog removes the pending runnable and cancels the task.
	 */
	private class GetScoresPlayerInfoTask extends AsyncTask<Object, String, Boolean> {		
		protected String responseBody = "";
		protected String error = "";

		@Override
		protected void onPreExecute() {
			pleaseWaitDialog = MyProgressDialog.show(ActivityScores.this, null, getResources().getString(R.string.connecting), true, true);
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					handler.removeCallbacks(getScoresPlayerInfo_r);
					if (getScoresPlayerInfoTask != null) getScoresPlayerInfoTask.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// Goes on whenever there is a body or an error. The dialog is dismissed only while the
			// activity is still alive.
			if (!(responseBody == null && error.equals(""))) {
				if (activityDestroyed == false) {
					pleaseWaitDialog.dismiss();

					if (error.equals("")) {
						try {
							JSONArray jsonArray = new JSONArray(responseBody);
							
							// The profile opens only if the first JSON entry belongs to the tapped
							// player, and it takes the rank of the tapped row.
							if (clicked_player_username.equals(((JSONObject) jsonArray.get(0)).getString("USERNAME"))) {
								to_player_profile = new PlayerProfile((JSONObject) jsonArray.get(0));
								to_player_profile.POSITION = String.valueOf(clicked_player_position);

								startActivity(new Intent(getApplicationContext(), com.pellavel.smartdots.ActivityScoresPlayerInfo.class));
							}
						} catch (JSONException e) { e.printStackTrace(); }
					} else {
						// Offline with no prompt shown yet gives the connection dialog; any other
						// failure shows the error text in a toast.
						if (!isOnline() && !connectionRequired) {
							connectionRequired = true;
							showConnectionFailedDialog();
						} else {
							myToast.setText(error);
							myToast.show();
						}
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Runs off the UI thread. The timeout resources are parsed as milliseconds, and a
			// non-numeric value ends in the generic catch, which reports a connection problem.
			Boolean succeeded = false;
			try {
				// Prepare web service request URLs and data
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("username", MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", MY_HASH));
				vars.add(new BasicNameValuePair("to_username", clicked_player_username));

				// Execute HTTP POST request
				String url = getResources().getString(R.string.server_url) + "get_scores_player_info";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));

				// Connection and read timeouts
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();

				// Evaluate the result
				if (responseBody != null) {
					succeeded = true;
				} else {
					// A null body, which BasicResponseHandler returns when there is no entity, is
					// reported as a connection problem.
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

	/**
	 * Loads one page starting at limitFrom, showing its progress and errors in the footer text.
	 */
	private class LoadMoreScoresTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
		protected String error = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			loadingMore = true;
			listFooter.setText(R.string.loading);
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// Parsed rows are appended in server order. Malformed JSON leaves the list as it was,
			// but the adapter is still notified.
			if (error.equals("")) {
				try {
					JSONArray jsonArray = new JSONArray(responseBody);
					for (int i = 0; i < jsonArray.length(); i++) {
						PlayerProfile pp = new PlayerProfile((JSONObject) jsonArray.get(i));
						arrayScores.add(pp);
					}
					// An empty page is the end of the board: paging stops as it does at 999 rows.
					if (jsonArray.length() == 0) {
						scoresList.removeFooterView(footerView);
						scoresList.setOnScrollListener(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				scores_adapter.notifyDataSetChanged();
			} else {
				// On failure the error stays in the footer. loadingMore is cleared so the next
				// scroll to the bottom retries the same offset.
				listFooter.setText(error);
			}
			loadingMore = false;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
			try {
				// Prepare web service request URLs and data
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("limit_from", String.valueOf(limitFrom)));
				vars.add(new BasicNameValuePair("quantity", String.valueOf(itemsPerPage)));
				vars.add(new BasicNameValuePair("username", MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", MY_HASH));

				// Execute HTTP POST request
				String url = getResources().getString(R.string.server_url) + "load_more_scores";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));

				// Connection and read timeouts
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();

				// Evaluate the result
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

	/**
	 * Holds a row's text views in the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView playerPosition;
		public TextView playerUsername;
		public TextView playerCountryIso;
		public TextView playerStars;
	}

	protected class scoresAdapter extends ArrayAdapter<PlayerProfile> {
		private ArrayList<PlayerProfile> items;
		private LayoutInflater inflater = null;
		ViewHolder holder;

		public scoresAdapter(Context context, int textViewResourceId, ArrayList<PlayerProfile> items) {
			super(context, textViewResourceId, items);
			this.items = items;

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Inflates a row only when there is none to recycle; otherwise it reuses the row's cached
		 * holder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.scores_player_row, null);

				holder = new ViewHolder();
				holder.playerPosition = (TextView) v.findViewById(R.id.playerPosition);
				holder.playerUsername = (TextView) v.findViewById(R.id.playerUsername);
				holder.playerCountryIso = (TextView) v.findViewById(R.id.playerCountryIso);
				holder.playerStars = (TextView) v.findViewById(R.id.playerStars);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			PlayerProfile o = items.get(position);
			if (o != null) {
				// The list index plus one is the displayed rank, for example index 4 shows "5.".
				int board_position = position + 1;

				holder.playerPosition.setText(board_position + ".");
				holder.playerUsername.setText(o.USERNAME);
				// The rank icon index comes from countRankByStars applied to STARS_COUNT parsed as
				// an int, so a non-numeric count throws NumberFormatException.
				holder.playerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rank_imgs_sm[countRankByStars(Integer.parseInt(o.STARS_COUNT))]), null, null, null);
				holder.playerCountryIso.setText(o.COUNTRY_ISO.toUpperCase());
				holder.playerStars.setText(o.STARS_COUNT);
				
				// The signed-in player's row is drawn red; with no stored username the comparison
				// uses the "you" string. Every other row is set back to brown because recycled
				// rows keep their earlier colours.
				if (o.USERNAME.equals(encrypted_preferences.getString(PREFERENCE_USERNAME, ActivityScores.this.getText(R.string.you).toString()))) {
					holder.playerPosition.setTextColor(getResources().getColor(R.color.red));
					holder.playerUsername.setTextColor(getResources().getColor(R.color.red));
					holder.playerCountryIso.setTextColor(getResources().getColor(R.color.red));
					holder.playerStars.setTextColor(getResources().getColor(R.color.red));
				} else {
					holder.playerPosition.setTextColor(getResources().getColor(R.color.brown));
					holder.playerUsername.setTextColor(getResources().getColor(R.color.brown));
					holder.playerCountryIso.setTextColor(getResources().getColor(R.color.brown));
					holder.playerStars.setTextColor(getResources().getColor(R.color.brown));
				}
				
			}
			return v;
		}
	}
	
}
