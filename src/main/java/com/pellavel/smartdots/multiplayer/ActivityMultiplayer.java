/*
 * Runs the multiplayer lobby and chat screen: it shows who is online, tracks received invites,
 * exchanges chat messages and starts a game once a challenge is accepted. onCreate closes the
 * screen at once when there is no username; otherwise it wires the buttons and builds the lobby
 * tab through changeActiveTab, which rebuilds the tab views and posts refreshList_r. That runnable
 * runs CheckVersionTask until the server answers "ok" and RefreshListTask after that, and each
 * task posts it again 250 ms after handling a reply, which makes a polling loop. Tapping a player
 * fetches that player's profile with GetPlayerInfoTask and opens the invite screen; a RESULT_OK
 * from any child activity takes the bet off the user's stars and starts ActivityGame.
 * removeAsyncTasks stops this loop and is called on tab switch, onStop, onDestroy and before a
 * game starts.
 */
package com.pellavel.smartdots.multiplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.ActivityGame;
import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.ActivityPrepare;
import com.pellavel.smartdots.R;
import com.pellavel.smartdots.lazylist.ImageLoader;
import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.libraries.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Builds on ActivityMain and uses its shared state (username, hash, preferences, handler, invites
 * list, flags such as popupActivity and favoriteInProgress) alongside the fields below.
 */
public class ActivityMultiplayer extends ActivityMain {
	
	private TextView errorField;
	private Button ButtonSend;
	private Button ButtonUpdateNow;
	private Button buttonBet;
	/**
	 * Written by the scroll listeners of both lists; while it is true, RefreshListTask does not
	 * apply replies, so a list is never rebuilt under the user's finger.
	 */
	private boolean listIsScrolling;
	private Button buttonLobbyTab, buttonChatTab;
	/**
	 * Set by onResume when it resets the stored bet; the next RefreshListTask then sends
	 * game_stars and, after a reply, rewrites the bet button text once and clears the flag.
	 */
	private boolean gameStarsUpdated = false;
	/**
	 * Set when the screen is leaving for a game; onResume then does nothing, onDestroy skips
	 * multiplayerExit_r and RefreshListTask stops sending deleteInvite.
	 */
	private boolean goToGame = false;
	/**
	 * Starts false and is set to true only when check_version answers "ok"; refreshList_r uses it
	 * to choose between checking the version and refreshing the list.
	 */
	private boolean versionOK = false;
	private RefreshListTask refreshListTask;
	private CheckVersionTask checkVersionTask;
	private GetPlayerInfoTask getPlayerInfoTask;
	private ListView onlinePlayersList;
	private ArrayList<PlayerProfile> arrayOnlinePlayers;
	/**
	 * Replaced with a new adapter each time the lobby tab is built; changeActiveTab and onDestroy
	 * stop its image loader thread.
	 */
	private static onlinePlayersAdapter op_adapter;
	/**
	 * Set when a chat reply carries BLOCK_CHAT "1"; the send button then only shows a toast, and
	 * nothing in this class clears it again.
	 */
	private boolean blockChat = false;
	public chatAdapter chat_adapter;
	/**
	 * Messages typed here; getMyUnsentMessages sends again any of them whose TIMESTAMP is newer
	 * than the last own message the server echoed back.
	 */
	private ArrayList<Chat> arrayUnsentChat;
	private ArrayList<Chat> arrayChat;
	private TextView messageField;
	private ListView chatList;
	private String activeTab;
	/**
	 * SERVER_TIMESTAMP of the entry at index 0 of the last CHAT array; once it is positive it is
	 * sent as last_chat_message.
	 */
	private long lastChatMessageTimestamp;
	/**
	 * ANDROID_TIMESTAMP of the user's own message as echoed by the server; unsent messages at or
	 * below it are not sent again.
	 */
	private long receivedLastMyChatMessageTimestamp;
	/**
	 * False until the first chat reply has been applied; until then the user's own messages from
	 * the server are shown and no my_chat is sent.
	 */
	private boolean initialChatReceived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		getLayoutInflater().inflate(R.layout.multiplayer,inside);
		userBar = (LinearLayout) findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar,userBar);
		
		showBanners();

		// With an empty username the screen finishes without building any tab, which leaves
		// activeTab null; onResume checks for that and finishes as well.
		if (MY_USERNAME.equals("")) {
			finish();
		} else {
			// Marks the shared ActivityMain state as multiplayer; tapping the Android row later
			// flips these two flags the other way.
			SINGLEPLAYER_ONLINE = false;
			MULTIPLAYER = true;
			
			buttonBet = (Button) findViewById(R.id.buttonBet);
			buttonBet.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					// popupActivity stays true while a child screen is open, so RefreshListTask
					// leaves out deleteInvite; onResume sets it back to false.
					popupActivity = true;
					startActivityForResult(new Intent(getApplicationContext(), ActivityMultiplayerChangeBet.class), 0);
				}
			});
			
			arrayInvites = new ArrayList<PlayerProfile>();
			buttonInvitesNotification = (Button) findViewById(R.id.buttonInvitesNotification);
			buttonInvitesNotification.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no invites only a toast is shown; receivedInvitesOpen stops a second
					// copy of the invites screen from opening.
					if (arrayInvites.size() == 0) {
						myToast.setText(R.string.youHaventReceivedInvites);
						myToast.show();
					} else if (!receivedInvitesOpen) {
						popupActivity = true;
						startActivityForResult(new Intent(getApplicationContext(), ActivityMultiplayerReceivedInvites.class), 0);
					}
				}
			});
			
			// add listener for tabs
			buttonLobbyTab = (Button) findViewById(R.id.tabLobby);
			buttonChatTab = (Button) findViewById(R.id.tabChat);
			buttonLobbyTab.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Tapping the tab that is already active does nothing, which avoids tearing
					// down the list and restarting the polling loop.
					if (!activeTab.equals("lobby")) {
						changeActiveTab("lobby",R.layout.multiplayer_lobby_tab,buttonLobbyTab,buttonChatTab);
					}
				}
			});
			buttonChatTab.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (!activeTab.equals("chat")) {
						changeActiveTab("chat",R.layout.multiplayer_chat_tab,buttonChatTab,buttonLobbyTab);
					}
				}
			});
			
			// The lobby is always built first, so op_adapter and onlinePlayersList exist before
			// the chat tab's cleanup reads them.
			changeActiveTab("lobby",R.layout.multiplayer_lobby_tab,buttonLobbyTab,buttonChatTab);
		}
	}
	
	/**
	 * Switches between the two tabs: it stops the polling, rebuilds tab_container from the given
	 * layout, wires that layout's widgets, resets the tab's data and then starts polling again.
	 */
	private void changeActiveTab(String tabName,int activeTabID,Button buttonActiveTab, Button buttonInactiveTab){
		activeTab = tabName;
		// Cancelling first matters because a cancelled AsyncTask skips onPostExecute, so a reply
		// meant for the old tab can neither write into the new views nor post another refresh.
		removeAsyncTasks();
		if (activeTab.equals("chat")) {
			// cleanup the lobby tab
			op_adapter.imageLoader.stopThread();
			// When leaving the lobby, its image loader thread is stopped and the adapter is
			// detached from the list.
			onlinePlayersList.setAdapter(null);
		}
		
		buttonActiveTab.setBackgroundResource(R.drawable.tab_bg_active);
		buttonActiveTab.setTextColor(getResources().getColor(R.color.dark));
		buttonInactiveTab.setBackgroundResource(R.drawable.tab_bg);
		buttonInactiveTab.setTextColor(getResources().getColor(R.color.gray));
		LinearLayout tab_container = (LinearLayout) findViewById(R.id.tab_container);
		// Both tab layouts are inflated into the same container, so errorField has to be looked up
		// again for whichever layout is now active.
		tab_container.removeAllViews();
		getLayoutInflater().inflate(activeTabID, tab_container);
		errorField = (TextView) findViewById(R.id.errorField);
		
		// A freshly inflated list is not scrolling; a stale true value would hold back every
		// reply.
		listIsScrolling = false;
		if (activeTab.equals("lobby")){
			// onlineplayerslist
			onlinePlayersList = (ListView) findViewById(R.id.OnlinePlayersList);
			onlinePlayersList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						listIsScrolling = false;
					} else {
						listIsScrolling = true;
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				}
			});
			
			ButtonUpdateNow = (Button) findViewById(R.id.ButtonUpdateNow);
			ButtonUpdateNow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the store page chosen by the forAmazon string resource: "1" selects
					// amazonURL and any other value selects marketURL.
					intent.setData(Uri.parse((getString(R.string.forAmazon).equals("1")) ? getString(R.string.amazonURL) : getString(R.string.marketURL)));
					startActivity(intent);
				}
			});
		
			arrayOnlinePlayers = new ArrayList<PlayerProfile>();
			// The list starts empty and is filled by generateOnlinePlayersList when the first
			// reply arrives.
			op_adapter = new onlinePlayersAdapter(this,R.layout.multiplayer_row,arrayOnlinePlayers);
			onlinePlayersList.setAdapter(op_adapter);
			onlinePlayersList.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					to_player_username = arrayOnlinePlayers.get(position).USERNAME;
					
					// starting the android game
					if(to_player_username.equals("Android") && position == 0 && !goToGame){
						// Row 0 is always the local Android entry that generateOnlinePlayersList
						// puts first, so the position check keeps a real player who is also named
						// "Android" from starting the computer game; goToGame blocks a second
						// launch from repeated taps.
						goToGame = true;
						SINGLEPLAYER_ONLINE = true;
						MULTIPLAYER = false;
						finish();
						startActivity(new Intent(getApplicationContext(), ActivityPrepare.class));
					}
					
					// starting the invite activity for a real opponent
					else {
						// Marks this side as the one sending the invite, then fetches the profile
						// for to_player_username and opens the invite screen from there.
						INVITER = true;
						handler.post(getPlayerInfo_r);
					}
				}
			});
			
			// clear image cache on Multiplayer, request only the first time after opening multiplayer
			if(!cacheCleared && isOnline()){
				// cacheCleared is kept in ActivityMain, so the picture cache is cleared only once,
				// and only when the device is online.
				op_adapter.imageLoader.clearCache();
				cacheCleared = true;
			}
		}else{ // tab chat
			// Chat
			ButtonSend = (Button) findViewById(R.id.ButtonSend);
			ButtonSend.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (blockChat) {
						myToast.setText(getString(R.string.errorChatIsBlocked));
						myToast.show();
					} else {
						// send message to other players
						String message = messageField.getText().toString();
						// Empty text is ignored. A message goes into both arrayChat, to be shown
						// at once, and arrayUnsentChat, which the next refresh sends; both lists
						// are kept sorted with IStatusUpdateComparator.
						if (!message.equals("")) {
							messageField.setText("");
							Chat m = new Chat(MY_USERNAME,message);
							arrayChat.add(m);
							Collections.sort(arrayChat,new IStatusUpdateComparator());
							arrayUnsentChat.add(m);
							Collections.sort(arrayUnsentChat,new IStatusUpdateComparator());
							chat_adapter.notifyDataSetChanged();

							Runnable r = new Runnable() {
								public void run() {
									ButtonSend.setEnabled(true);
									ButtonSend.setTextColor(getResources().getColor(R.color.text_color));
								}
							};
							// Sending is throttled: the button stays disabled for 3000 ms until
							// Runnable r turns it back on.
							ButtonSend.setEnabled(false);
							ButtonSend.setTextColor(getResources().getColor(R.color.disabled));
							handler.postDelayed(r, 3000);
						}
					}
				}
			});
			messageField = (EditText) findViewById(R.id.messageField);
			messageField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId,KeyEvent event) {
					// Only the IME send action sends a message, but returning true consumes every
					// editor action.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						ButtonSend.performClick();
					}
					return true;
				}
			});
			
			// unsent chat messages
			receivedLastMyChatMessageTimestamp = 0;
			// The chat state is reset each time the chat tab is opened, so the first reply loads
			// the history again, including the user's own lines.
			lastChatMessageTimestamp = 0;
			initialChatReceived = false;
			
			arrayChat = new ArrayList<Chat>();
			arrayUnsentChat = new ArrayList<Chat>();
			chatList = (ListView) findViewById(R.id.chatList);
			chat_adapter = new chatAdapter(this, R.layout.multiplayer_chat_row, arrayChat);
			chatList.setAdapter(chat_adapter);
			chatList.setOnItemClickListener(new OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// starting the invite activity
					INVITER = true;
					// Tapping any chat row starts an invite to the author of that message.
					to_player_username = arrayChat.get(position).USERNAME;
					handler.post(getPlayerInfo_r);
				}
			});
			chatList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						listIsScrolling = false;
					} else{
						listIsScrolling = true;
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				}
			});
			LinearLayout enterMessage = (LinearLayout) findViewById(R.id.enterMessage);
			// TODO why do we need the setting of fonts here?
			changeFonts(enterMessage);
		}
		// Starts the polling loop for the tab that was just built.
		handler.post(refreshList_r);
	}
	
	/**
	 * Handles the return from the bet, invites and invite screens, which all use request code 0;
	 * any RESULT_OK starts a multiplayer game.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			// Polling is stopped first so no refresh runs while this screen finishes.
			removeAsyncTasks();
			
			goToGame = true;
			gameMode = "multiplayer";
			rules = multiplayerGameRules;
			gameStarted = true;
			
			int starsCount = encrypted_preferences.getInt(PREFERENCE_STARS,0);
			// The bet is taken off the stored stars and clamped at zero: with 30 stars and a bet
			// of 50 the stored value becomes 0.
			starsCount -= (multiplayerGameStars);
			if (starsCount < 0) starsCount = 0;
			encrypted_preferences.putInt(PREFERENCE_STARS,starsCount);
			
			showUserBar(false);
			
			finish();
			startActivity(new Intent(getApplicationContext(), ActivityGame.class));
		}
	}
	
	/**
	 * The menu key toggles showDebugLoader; turning it off hides the progress view, and the empty
	 * catch covers a layout that has no such view, since findViewById then returns null.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean return_statment = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (showDebugLoader){
					showDebugLoader = false;
					try {findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);} catch (Exception e){}
				} else showDebugLoader = true;
				break;
			default:
				return_statment = super.onKeyDown(keyCode, event);
		}
		return return_statment;
	}
	
	/**
	 * Bet button label built from the stored bet and rules, which default to -1 and 4 when nothing
	 * is stored yet.
	 */
	private String getChangeBetButtonText(){
		return getString(R.string.myBet) + ": " + getGameStarsValue(String.valueOf(preferences.getInt(PREFERENCE_MULTIPLAYER_GAME_STARS,-1)),true) + ", " + getGameRulesValue(String.valueOf(preferences.getInt(PREFERENCE_MULTIPLAYER_GAME_RULES, 4)));
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		removeAsyncTasks();
		if (op_adapter != null) op_adapter.imageLoader.stopThread();
		if (onlinePlayersList != null) onlinePlayersList.setAdapter(null);
		// Tells the server the player has left unless the screen closes for a game or for the
		// single-player online mode.
		if (!goToGame && !SINGLEPLAYER_ONLINE)
			handler.post(multiplayerExit_r);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
		// Stops polling while the screen is hidden; onResume posts refreshList_r again.
		removeAsyncTasks();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!goToGame){
			// A null activeTab means onCreate finished early without building a tab, so the screen
			// closes instead.
			if (!MY_USERNAME.equals("") && activeTab != null){
				int chosenGameStars = preferences.getInt(PREFERENCE_MULTIPLAYER_GAME_STARS,-1);
				int userStars = encrypted_preferences.getInt(PREFERENCE_STARS,0);
				
				// reset the bet if the chosen game stars exceed the user's stars, or the user has fewer stars than bets[2]
				if (userStars < bets[2] || chosenGameStars > userStars){
					// The stored bet is reset when the user has fewer stars than bets[2] (it
					// becomes 0) or when the bet is higher than the user's stars (it becomes -1);
					// gameStarsUpdated makes the next refresh send the new value.
					int multiplayer_game_stars = -1;
					try {
						multiplayer_game_stars = (userStars < bets[2]) ? 0 : -1;
					} catch (Exception e){}
					preferences.edit().putInt(PREFERENCE_MULTIPLAYER_GAME_STARS,multiplayer_game_stars).commit();
					gameStarsUpdated = true;
				}
				// Clears the invite state left by a child screen so the next tap starts clean.
				INVITER = false;
				
				to_player_username = null;
				to_player_profile = null;
				from_player_profile = null;
				
				// Restarts polling after onStop, or after a child screen, has stopped it.
				handler.post(refreshList_r);
				popupActivity = false;
				buttonBet.setText(getChangeBetButtonText());
				
				showUserBar(false);
			} else {
				finish();
			}
		}
	}

	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - START - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	 * Methods for the online players list and invites
	 */
	// Refresh list with online players
	Runnable refreshList_r = new Runnable(){
		// Both start methods refuse to start a second task while one is still running, so posting
		// this runnable several times never runs parallel requests.
		public void run() {
			if (versionOK)
				refreshOnlinePlayersList();
			else
				checkVersion();
				
			/** if there is no connection, show message and retry once the dialog is cancelled **/
			if (!isOnline() && !connectionRequired) {
				// connectionRequired lets only one connection-failed dialog appear; cancelling the
				// dialog posts this runnable again, which retries.
				connectionRequired = true;
				removeAsyncTasks();
				
				try {
					AlertDialog.Builder builder = showConnectionFailedDialog();
					builder.setOnCancelListener(new OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							handler.post(refreshList_r);
						}
					});
				} catch (Exception e){}
			}
		}
	};
	protected void generateOnlinePlayersList(String PLAYERS){
		// add virtual computer opponent
		arrayOnlinePlayers.clear();
		JSONObject android_jo = new JSONObject();
		try { 
			android_jo.put("USERNAME","Android");
			// The Android row shows the user's own star count; a FACEBOOK_UID of "-1" is what
			// getView checks to draw the Android picture and hide the heart, country and rules.
			android_jo.put("STARS_COUNT",String.valueOf(encrypted_preferences.getInt(PREFERENCE_STARS, 0)));
			android_jo.put("FAVORITE","1");
			android_jo.put("GAME_STARS","5");
			android_jo.put("FACEBOOK_UID","-1");
		} catch (JSONException e){};
		PlayerProfile android_pp = new PlayerProfile(android_jo);
		arrayOnlinePlayers.add(android_pp);
	
		// The server sends the text "null" when nobody else is online; the Android row is still
		// shown.
		if (PLAYERS.equals("null")){
			errorField.setText(getString(R.string.errorNoPlayersOnline));
			errorField.setVisibility(View.VISIBLE);
		} else {
			errorField.setVisibility(View.GONE);
			try {
				// If parsing fails partway, the rows added before the bad entry stay in the list.
				JSONArray jsonArray = new JSONArray(PLAYERS);
				for(int i=0;i<jsonArray.length();i++){
					PlayerProfile pp = new PlayerProfile((JSONObject)jsonArray.get(i));
					arrayOnlinePlayers.add(pp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The Android row is not counted: three players from the server give four rows and the
		// label "(3)".
		int playersCount = arrayOnlinePlayers.size() - 1;
		buttonLobbyTab.setText(getString(R.string.tabLobby) + " (" + playersCount + ")");
		op_adapter.notifyDataSetChanged();
	}
	protected boolean refreshOnlinePlayersList(){
		// A new task is started only when none exists, the last one has finished or it was
		// cancelled; the return value is always true.
		if (refreshListTask == null || refreshListTask.getStatus() == AsyncTask.Status.FINISHED || refreshListTask.isCancelled()) {
			try {
				refreshListTask = new RefreshListTask();
				refreshListTask.execute();
			} catch (Exception e){};
		
		}
		return true;
	}
	/**
	 * Fetches one player's profile from get_player_info and opens ActivityMultiplayerInvite when
	 * the reply matches the requested username.
	 */
	private class GetPlayerInfoTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
		protected String error = "";
		
		@Override
		protected void onPreExecute(){
			pleaseWaitDialog = MyProgressDialog.show(ActivityMultiplayer.this, null, getResources().getString(R.string.connecting), true, true);
			// Cancelling the wait dialog removes any pending getPlayerInfo_r and cancels the task,
			// so onPostExecute never runs.
			pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					handler.removeCallbacks(getPlayerInfo_r);
					if (getPlayerInfoTask != null) getPlayerInfoTask.cancel(true);
					return;
				}
			});
		}
		@Override
		protected void onPostExecute(Boolean succeeded) {
			// responseBody starts as "" and error is set whenever it ends up null, so in practice
			// this branch is always taken.
			if (responseBody != null || !error.equals("")) {
				pleaseWaitDialog.dismiss();
				
				if (versionOK){
					if (error.equals("")) {
						try {
							JSONArray jsonArray = new JSONArray(responseBody);
							// The first entry must carry the username that was requested; any
							// other reply is dropped. An empty array makes get(0) throw, and the
							// catch just logs it.
							if (to_player_username.equals(((JSONObject)jsonArray.get(0)).getString("USERNAME"))){
								to_player_profile = new PlayerProfile((JSONObject)jsonArray.get(0));
								popupActivity = true;
								startActivityForResult(new Intent(getApplicationContext(), ActivityMultiplayerInvite.class), 0);
							}
						} catch (JSONException e) { e.printStackTrace(); }
					} else {
						myToast.setText(error);
						myToast.show();
					}
				}
			}
		}
		@Override
		protected Boolean doInBackground(Object... params) {
			// Sends username, hash and to_username; both timeouts are parsed from string
			// resources, and the client is shut down after the body has been read.
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("username",MY_USERNAME));
				vars.add(new BasicNameValuePair("hash",MY_HASH));
				vars.add(new BasicNameValuePair("to_username",to_player_username));
				
				String url= getResources().getString(R.string.server_url) + "get_player_info";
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
		        if (responseBody == null){
		        	error = getResources().getString(R.string.errorConnectionProblem);
		        } else {
		        	succeeded = true;
		        }
			} catch (IOException e) {
				// BasicResponseHandler throws HttpResponseException, an IOException, for error
				// statuses, so those show the unable-to-connect message, while other failures show
				// the connection-problem message.
				error = getResources().getString(R.string.errorUnableToConnect);
			} catch (Exception e) {
				error = getResources().getString(R.string.errorConnectionProblem);
			}
			return succeeded;
	   }
	}
	
	protected void checkVersion(){
		// Same guard as refreshOnlinePlayersList: at most one CheckVersionTask runs at a time.
		if (checkVersionTask == null || checkVersionTask.getStatus() == AsyncTask.Status.FINISHED || checkVersionTask.isCancelled()) {
        	checkVersionTask = new CheckVersionTask();
			checkVersionTask.execute();
		}
	}
	/**
	 * Reports the local stats and version code to check_version and acts on the one-word reply; it
	 * has to answer "ok" before the tabs, bet and invites buttons are enabled and the list refresh
	 * begins.
	 */
	protected class CheckVersionTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
		protected String error = "";
		
		@Override
		protected void onPreExecute(){
			if (showDebugLoader)
				findViewById(R.id.refreshPlayersProgress).setVisibility(View.VISIBLE);
			}
		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (showDebugLoader) findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
			// A failed request clears the players, shows the error and retries after 250 ms, so
			// this loop keeps going until the server can be reached.
			if (responseBody != null || !error.equals("")) {
				if (!error.equals("")) {
					arrayOnlinePlayers.clear();
					errorField.setText(error);
					errorField.setVisibility(View.VISIBLE);
					handler.postDelayed(refreshList_r, 250);
				} else {
					// "player_not_found", "force_logout" and "cheating" clear the stored account
					// through unsetPreferencesToNull and close the screen; only the error branch
					// and "ok" post the runnable again, so "update_required" or any other reply
					// ends the loop.
					if (responseBody.equals("player_not_found")){
						unsetPreferencesToNull();
						finish();
						myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutAccountNotFound));
						myToast.show();
					} else if (responseBody.equals("force_logout")){
						unsetPreferencesToNull();
						finish();
						myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
						myToast.show();
					} else if (responseBody.equals("cheating")){
						unsetPreferencesToNull();
						finish();
						myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
						myToast.show();
					} else if (responseBody.equals("update_required")){
						errorField.setText(R.string.updateRequired);
						errorField.setVisibility(View.VISIBLE);
						ButtonUpdateNow.setVisibility(View.VISIBLE);
					} else if (responseBody.equals("ok")){
						// clicking the tabs and using the bet button should not be available without first doing check_version
						buttonChatTab.setEnabled(true);
						// Enabled only after the version check, together with versionOK; the
						// reposted runnable then switches to refreshOnlinePlayersList.
						buttonBet.setEnabled(true);
						buttonInvitesNotification.setEnabled(true);
						
						versionOK = true;
						handler.post(refreshList_r);
					}
				}
			}
		}
		@Override
		protected Boolean doInBackground(Object... params) {
			// Sends stars, won, lost, facebook_posted_rank, version code, bet and rules read from
			// preferences; any failure or null body gives the same retrying message.
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				vars.add(new BasicNameValuePair("username",MY_USERNAME));
				vars.add(new BasicNameValuePair("hash",MY_HASH));
				vars.add(new BasicNameValuePair("stars_count",String.valueOf(encrypted_preferences.getInt(PREFERENCE_STARS, 0))));
				vars.add(new BasicNameValuePair("won",String.valueOf(encrypted_preferences.getInt(PREFERENCE_WON, 0))));
				vars.add(new BasicNameValuePair("lost",String.valueOf(encrypted_preferences.getInt(PREFERENCE_LOST, 0))));
				vars.add(new BasicNameValuePair("facebook_posted_rank",String.valueOf(encrypted_preferences.getInt(PREFERENCE_FACEBOOK_POSTED_RANK, 0))));
				vars.add(new BasicNameValuePair("version_code",getString(R.string.app_version_code)));
				vars.add(new BasicNameValuePair("game_stars",String.valueOf(preferences.getInt(PREFERENCE_MULTIPLAYER_GAME_STARS,0))));
				vars.add(new BasicNameValuePair("game_rules",String.valueOf(preferences.getInt(PREFERENCE_MULTIPLAYER_GAME_RULES,0))));
				
				String url= getResources().getString(R.string.server_url) + "check_version";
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
		        if (responseBody == null){
		        	error = getResources().getString(R.string.errorUnableToConnectRetrying);
		        } else {
		        	succeeded = true;
		        }
			} catch (IOException e) {
				error = getResources().getString(R.string.errorUnableToConnectRetrying);
			} catch (Exception e) {
				error = getResources().getString(R.string.errorUnableToConnectRetrying);
			}
			return succeeded;
	   }
	}
	
	/**
	 * Draws the lobby rows and handles taps on each row's heart icon by passing the row's username
	 * to addRemoveFavorite.
	 */
	protected class onlinePlayersAdapter extends ArrayAdapter<PlayerProfile> implements OnClickListener{
		private ArrayList<PlayerProfile> items;
		private LayoutInflater inflater = null;
		public ImageLoader imageLoader;
		
		public onlinePlayersAdapter(Context context, int textViewResourceId, ArrayList<PlayerProfile> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The loader uses no_picture as its stub image.
			this.imageLoader = new ImageLoader(getApplicationContext());
			imageLoader.stub_id = R.drawable.no_picture;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored: every call inflates a new row with its own ViewHolder, which
			// onClick later reads back from the row's tag.
			View v = inflater.inflate(R.layout.multiplayer_row, null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView)v.findViewById(R.id.playerPicture);
			holder.favorite = (ImageView) v.findViewById(R.id.favorite);
			holder.playerUsername = (TextView) v.findViewById(R.id.playerUsername);
			holder.playerCountry = (TextView) v.findViewById(R.id.playerCountry);
			holder.playerGameStars = (TextView) v.findViewById(R.id.playerGameStars);
			holder.playerGameRules = (TextView) v.findViewById(R.id.playerGameRules);
			v.setTag(holder);

			PlayerProfile o = items.get(position);
			try {
				if (o != null) {
					// picture
					if (o.USERNAME.equals("Android") && o.FACEBOOK_UID.equals("-1")){
						// The Android row is recognised by both its name and the FACEBOOK_UID "-1"
						// set in generateOnlinePlayersList.
						holder.image.setTag("");
						holder.image.setImageResource(R.drawable.android_sm);
						holder.favorite.setVisibility(View.INVISIBLE);
						holder.playerCountry.setVisibility(View.GONE);
						holder.playerGameRules.setVisibility(View.GONE);
					} else {
						holder.favorite.setVisibility(View.VISIBLE);
						holder.playerCountry.setVisibility(View.VISIBLE);
						holder.playerGameRules.setVisibility(View.VISIBLE);
						
		            	// A non-empty uid loads the Graph picture URL for that id; the URL, or an
		            	// empty string when there is no picture, is stored as the image view's
		            	// tag.
		            	if (!o.FACEBOOK_UID.equals("")){
							String picture_url = "http://graph.facebook.com/"+o.FACEBOOK_UID+"/picture";
							holder.image.setTag(picture_url);
							imageLoader.DisplayImage(picture_url, holder.image);
		            	} else {
		            		holder.image.setTag("");
		            		holder.image.setImageResource(R.drawable.no_picture);
		            	}
					}
					holder.favorite.setOnClickListener(this);
	            	// The heart's tag records its state as "on" or "off", taken from the FAVORITE
	            	// value of the profile.
	            	if (o.FAVORITE.equals("1")){
	            		holder.favorite.setTag("on");
	            		holder.favorite.setImageResource(R.drawable.heart_on);		            		
	            	} else {
	            		holder.favorite.setTag("off");
	            		holder.favorite.setImageResource(R.drawable.heart_off);
	            	}
	            	
					holder.playerUsername.setText(o.USERNAME);
					// A JSON "null" stars value is turned into "0" before parsing;
					// countRankByStars turns the count into an index into rank_imgs_sm.
					if (o.STARS_COUNT.equals("null")) o.STARS_COUNT="0";
					holder.playerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rank_imgs_sm[countRankByStars(Integer.parseInt(o.STARS_COUNT))]),null,null,null);
					
					String country = "";
					if (!o.COUNTRY.equals("null")) country = o.COUNTRY;
					holder.playerCountry.setText(country);
					
					// game stars
					holder.playerGameStars.setText(getGameStarsValue(o.GAME_STARS, false));
					// getGameStarsValue is called with false here, while the bet button calls it
					// with true.
					holder.playerGameRules.setText(getGameRulesValue(o.GAME_RULES));
					
					// Rows whose ACCEPTED value is "1" get a block background and grey text; all
					// other rows use the normal colours.
					if (arrayOnlinePlayers.get(position).ACCEPTED.equals("1")){
						v.setBackgroundColor(getResources().getColor(R.color.block_bg));
						holder.playerUsername.setTextColor(getResources().getColor(R.color.gray));					
						holder.playerGameStars.setTextColor(getResources().getColor(R.color.gray));
						holder.playerGameRules.setTextColor(getResources().getColor(R.color.gray));
						holder.playerCountry.setTextColor(getResources().getColor(R.color.gray));
					} else {
						v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						holder.playerUsername.setTextColor(getResources().getColor(R.color.red));
						holder.playerGameStars.setTextColor(getResources().getColor(R.color.brown));
						holder.playerGameRules.setTextColor(getResources().getColor(R.color.brown));
						holder.playerCountry.setTextColor(getResources().getColor(R.color.dark_gray));
					}
				}
			} catch (Exception e){
				
			}
			// When the try block throws, the row is returned as far as it was filled.
			return v;
		}

		@Override
		public void onClick(View v) {
			// The holder is read from the heart's grandparent, so the heart has to sit exactly two
			// levels below the row root in multiplayer_row.
			ViewHolder holder = (ViewHolder) ((View)((View)v.getParent()).getParent()).getTag();
			try {
				addRemoveFavorite(v,holder.playerUsername.getText().toString());
			} catch (Exception e){}
		}
	}
	
	/**
	 * Widget references for one lobby row, stored as the row's tag.
	 */
	public static class ViewHolder{
		public ImageView image;
		public ImageView favorite;
		public TextView playerUsername;
		public TextView playerCountry;
		public TextView playerGameStars, playerGameRules;
	}
	
	// generate received invites list
	protected void generateInvitesList(String INVITES){
		// Rebuilds the invites list from the INVITES value and flashes the notification button
		// when the reply holds invites not seen before.
		ArrayList<PlayerProfile> arrayNewInvites = new ArrayList<PlayerProfile>();
		int newInvites = 0;
		if (!INVITES.equals("null")){
			try {
				JSONArray jsonArray = new JSONArray(INVITES);
				for(int i=0;i<jsonArray.length();i++){
					PlayerProfile pp = new PlayerProfile((JSONObject)jsonArray.get(i));
					// Counting happens before arrayInvites is replaced, because inviteExists
					// compares against the old list: old {A} and new {A, B} give newInvites = 1.
					if (!inviteExists(pp)) newInvites++;
					arrayNewInvites.add(pp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The new list replaces the old one wholesale, so invites missing from the reply
		// disappear.
		arrayInvites = arrayNewInvites;
		
		if (arrayInvites.size() == 0){
			buttonInvitesNotification.setBackgroundResource(R.drawable.button_black);
			buttonInvitesNotification.setTextColor(getResources().getColor(R.color.gray));
		} else {
			// Only truly new invites play sound 2, vibrate for 40 ms when vibration is on and play
			// the damage animation.
			if (newInvites > 0){
				playSound(2);
				if (vibration) vibrator.vibrate (40);
				Animation damageAnim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.damage);
				buttonInvitesNotification.startAnimation(damageAnim);
			}
			buttonInvitesNotification.setBackgroundResource(R.drawable.button_green);
			buttonInvitesNotification.setTextColor(getResources().getColor(R.color.text_color));
		}
		buttonInvitesNotification.setText(getString(R.string.invites) + ": " + String.valueOf(arrayInvites.size()));
		// While the invites screen is open, its adapter is pointed at the new list and redrawn.
		if (receivedInvitesOpen){
			invites_adapter.items = arrayInvites;
			invites_adapter.notifyDataSetChanged();
		}
	}
	// Check if a profile exists in the list with received invites
	public static boolean inviteExists(PlayerProfile pp){
		// An invite matches only when username, GAME_STARS and GAME_RULES are all equal, so the
		// same player with a changed bet counts as a new invite.
		if (arrayInvites != null){
			for (int i=0;i<arrayInvites.size();i++){
				PlayerProfile ppi = arrayInvites.get(i);
				if (pp.USERNAME.equals(ppi.USERNAME) && pp.GAME_STARS.equals(ppi.GAME_STARS) && pp.GAME_RULES.equals(ppi.GAME_RULES))
					return true;
			}
		}
		return false;
	}
	
	// Fetch the selected player's profile
	Runnable getPlayerInfo_r = new Runnable() {
		 // Starts GetPlayerInfoTask only when no earlier one is still running; list and chat taps
		 // post this runnable.
		 public void run() {
			 if (getPlayerInfoTask == null || getPlayerInfoTask.getStatus() == AsyncTask.Status.FINISHED || getPlayerInfoTask.isCancelled()) {
				 getPlayerInfoTask = new GetPlayerInfoTask();
				 getPlayerInfoTask.execute();
			 }
		}
	};
	
	protected void generateChatList(String CHAT) {
		// Appends the messages of a CHAT reply to arrayChat, walking the array from the last index
		// down to 0.
		errorField.setVisibility(View.GONE);
		if (!CHAT.equals("null")){
			try {
				JSONArray jsonArrayChat = new JSONArray(CHAT);
				JSONObject jo;
				int k = 0;
				// k counts the messages added in this pass; adding it to TIMESTAMP gives messages
				// created in the same pass distinct values in processing order, so base times T,
				// T, T become T, T+1, T+2.
				for (int i= jsonArrayChat.length() - 1; i>=0; i--) {
					jo = (JSONObject) jsonArrayChat.get(i);
					String username = jo.getString("USERNAME");
					// After the first load, the user's own messages are already in the list from
					// the send button, so they are skipped and only their ANDROID_TIMESTAMP is
					// kept; the lowest index is processed last, so its value wins.
					if (!username.equals(MY_USERNAME) || !initialChatReceived){
						String message = jo.getString("MESSAGE");
						Chat m = new Chat(username,message);
						m.TIMESTAMP += k;
						m.SERVER_TIMESTAMP = Long.parseLong(jo.getString("SERVER_TIMESTAMP"));
						arrayChat.add(m);
						k++;
					} else {
						if (username.equals(MY_USERNAME)){
							receivedLastMyChatMessageTimestamp = Long.parseLong(jo.getString("ANDROID_TIMESTAMP"));
						}
					}
					// Index 0 is processed last, and its server time becomes the last_chat_message
					// sent with the next request.
					if (i == 0)
						lastChatMessageTimestamp = Long.parseLong(jo.getString("SERVER_TIMESTAMP"));
				}
				// Sorting and redrawing are skipped when nothing new was added.
				if (k>0){
					Collections.sort(arrayChat,new IStatusUpdateComparator());
					chat_adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) { e.printStackTrace(); }
		}
	}
	
	public static class chatViewHolder{
		public TextView username;
		public TextView message;
	}
	
	/**
	 * Draws chat rows, recycling convertView with a chatViewHolder stored in its tag; the user's
	 * own name gets the messagePlayer colour.
	 */
	public class chatAdapter extends ArrayAdapter<Chat> {
		public ArrayList<Chat> items;
		public boolean closeActivity = false;
		private LayoutInflater inflater = null;
		
		public chatAdapter(Context context, int textViewResourceId, ArrayList<Chat> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			chatViewHolder holder;
			if (v == null) {
				v = inflater.inflate(R.layout.multiplayer_chat_row, null);
				holder = new chatViewHolder();
				holder.username = (TextView) v.findViewById(R.id.username);
				holder.message = (TextView) v.findViewById(R.id.message);
				v.setTag(holder);
			} else {
				holder = (chatViewHolder) v.getTag();
			}
			Chat o = items.get(position);
			if (o != null){
				holder.username.setText(o.USERNAME + ": ");
				if (o.USERNAME.equals(MY_USERNAME)){
					holder.username.setTextColor(getResources().getColor(R.color.messagePlayer));
				} else {
					holder.username.setTextColor(getResources().getColor(R.color.messageOpponent));
				}
				holder.message.setText(o.MESSAGE);
			}
			return v;
		}
	}
	/**
	 * Builds the my_chat JSON array of local messages not yet echoed by the server, or returns ""
	 * when there are none so the caller leaves the field out.
	 */
	private String getMyUnsentMessages(){
		String return_string = "";
		int count = 0;
		JSONArray jsonArray = new JSONArray();
		for (int i=0;i<arrayUnsentChat.size();i++){
			try {
				Chat m = arrayUnsentChat.get(i);
				// Messages stay in arrayUnsentChat after sending; the echoed timestamp filters
				// them: with unsent times 100 and 200 and an echo of 100, only 200 is sent.
				if (m.TIMESTAMP > receivedLastMyChatMessageTimestamp){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ANDROID_TIMESTAMP", String.valueOf(m.TIMESTAMP));
					jsonObject.put("MESSAGE", m.MESSAGE);
					jsonArray.put(count, jsonObject);
					count++;
				}
			} catch (JSONException e) { e.printStackTrace(); }
		 }
		// JSONArray.toString of an empty array is never used; callers test for "" instead.
		if (jsonArray.length()>0)
			return_string = jsonArray.toString();
		return return_string;
	}

	/**
	 * Get list of players and invites from the server
	 */
	protected class RefreshListTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Polls get_online_players for the active tab; the reply carries invites plus either the
		 * players list or the player count and chat, and each handled reply schedules the next
		 * poll.
		 */
		protected String responseBody = "";
		protected String error = "";
		boolean invite = false;
		
		@Override
		protected void onPreExecute(){
			if (activeTab.equals("lobby") && showDebugLoader)
				findViewById(R.id.refreshPlayersProgress).setVisibility(View.VISIBLE);
		}
		@Override
		protected void onPostExecute(Boolean succeeded) {
			if (activeTab.equals("lobby") && showDebugLoader) findViewById(R.id.refreshPlayersProgress).setVisibility(View.INVISIBLE);
			// A reply is applied only when no favourite change is in progress,
			// onlinePlayersListRefreshed is set and no list is scrolling; otherwise it is dropped
			// and the request repeats after 250 ms.
			if ((responseBody != null || !error.equals("")) && !favoriteInProgress && onlinePlayersListRefreshed && !listIsScrolling ) {
				if (error.equals("")) {
					// The same three logout replies as in CheckVersionTask clear the account and
					// close the screen, which ends the loop because nothing is reposted.
					if (responseBody.equals("player_not_found")){
						unsetPreferencesToNull();
						finish();
						myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutAccountNotFound));
						myToast.show();
					} else if (responseBody.equals("force_logout")) {
						unsetPreferencesToNull();
						finish();
						myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
						myToast.show();
					} else if (responseBody.equals("cheating")) {
						unsetPreferencesToNull();
						finish();
						myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
						myToast.show();
					} else {
						// if game bet is changed, the new value should be reflected in the bet button
						if (gameStarsUpdated){
							gameStarsUpdated = false;
							buttonBet.setText(getChangeBetButtonText());
						}
						try {
							// received invites list
							JSONObject jo = new JSONObject(responseBody);
							// Invites are handled first and on both tabs; a missing key or bad
							// JSON throws into the empty catch and skips the rest of this block.
							generateInvitesList(jo.getString("INVITES"));
							
							if (activeTab.equals("lobby")){
								generateOnlinePlayersList(jo.getString("PLAYERS"));
							} else if (activeTab.equals("chat")){
								buttonLobbyTab.setText(getString(R.string.tabLobby) + " (" + jo.getString("PLAYERS_COUNT") + ")");
								generateChatList(jo.getString("CHAT"));
								messageField.setEnabled(true);
								// From now on the user's own messages are filtered out of replies
								// and sent through my_chat.
								initialChatReceived = true;
							}
						} catch (Exception e){}
						try {
							// BLOCK_CHAT is parsed in its own try, so a reply without this key
							// does not affect the processing above.
							if (activeTab.equals("chat") && new JSONObject(responseBody).getString("BLOCK_CHAT").equals("1")){
								blockChat = true;
								messageField.setEnabled(false);
							}
						} catch (Exception e){}
					}
				} else {
					// On failure the active tab's data is emptied; on the chat tab the unsent
					// messages and timestamps are dropped as well, so the next success reloads the
					// full history.
					buttonLobbyTab.setText(getString(R.string.tabLobby));
					if (activeTab.equals("lobby")){
						arrayOnlinePlayers.clear();
						op_adapter.notifyDataSetChanged();
					} else if (activeTab.equals("chat")){
						arrayChat.clear();
						chat_adapter.notifyDataSetChanged();
						arrayUnsentChat.clear();
						receivedLastMyChatMessageTimestamp = 0;
						lastChatMessageTimestamp = 0;
						initialChatReceived = false;
					}
						
					errorField.setText(error);
					errorField.setVisibility(View.VISIBLE);
				}
				// Each handled reply posts the next poll 250 ms later, so the requests follow one
				// another rather than overlapping.
				handler.postDelayed(refreshList_r, 250);
			} else {
				// No repost when the reply failed without any error text, which would stop the
				// loop.
				if (favoriteInProgress || !onlinePlayersListRefreshed || listIsScrolling) handler.postDelayed(refreshList_r, 250);
			}
		}
		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
	        // While a favourite change is in progress, no request is made; the empty body then
	        // fails JSON parsing in onPostExecute and the loop simply goes on.
	        if (!favoriteInProgress){
	        	// Sets the shared flag that onPostExecute requires before it applies a reply.
	        	onlinePlayersListRefreshed = true;
	        	try {
	        		Vector<NameValuePair> vars = new Vector<NameValuePair>();
	        		vars.add(new BasicNameValuePair("tab",activeTab));
	        		vars.add(new BasicNameValuePair("username",MY_USERNAME));
	        		vars.add(new BasicNameValuePair("hash",MY_HASH));
	        		vars.add(new BasicNameValuePair("lost",String.valueOf(encrypted_preferences.getInt(PREFERENCE_LOST, 0))));
	        		// game_stars is sent only after onResume has reset the bet.
	        		if (gameStarsUpdated)
	        			vars.add(new BasicNameValuePair("game_stars",String.valueOf(preferences.getInt(PREFERENCE_MULTIPLAYER_GAME_STARS,0))));
	        		// deleteInvite is sent only while no child screen is open and no game is
	        		// starting.
	        		if (!popupActivity && !goToGame) vars.add(new BasicNameValuePair("deleteInvite","1"));
	        		
	        		if (activeTab.equals("chat")){
	        			// On the chat tab the request also carries the device ID returned by
	        			// TelephonyManager.getDeviceId.
	        			TelephonyManager telManager = (TelephonyManager) ActivityMultiplayer.this.getSystemService(Context.TELEPHONY_SERVICE);
		                String imei = telManager.getDeviceId();
		                vars.add(new BasicNameValuePair("imei",imei));
		                
	        			String jsonChat = "";
	        			// Own messages are sent only after the first chat load, so
	        			// receivedLastMyChatMessageTimestamp is known by then.
	        			if (initialChatReceived)
	        				jsonChat = getMyUnsentMessages();
	        			if (!jsonChat.equals("")) vars.add(new BasicNameValuePair("my_chat",jsonChat));
	        			// Left out while the value is still 0, which is the case on the first chat
	        			// request after a reset.
	        			if (lastChatMessageTimestamp > 0) vars.add(new BasicNameValuePair("last_chat_message",String.valueOf(lastChatMessageTimestamp)));
	        		}
        			
			        String url= getResources().getString(R.string.server_url) + "get_online_players";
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
			        
			        if (responseBody == null){
			        	error = getResources().getString(R.string.errorUnableToConnectRetrying);
			        } else {
			        	succeeded = true;
			        }
				} catch (IOException e) {
					error = getResources().getString(R.string.errorUnableToConnectRetrying);
				} catch (Exception e) {
					error = getResources().getString(R.string.errorUnableToConnectRetrying);
				}
	        }
			return succeeded;
	   }
	}
	/** - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - END - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	
	private void removeAsyncTasks(){
		// Removes pending runnables and cancels every task with interruption; since a cancelled
		// task skips onPostExecute and its repost, the polling loop stays stopped until
		// refreshList_r is posted again.
		handler.removeCallbacks(refreshList_r);
		handler.removeCallbacks(getPlayerInfo_r);
		if (checkVersionTask != null) checkVersionTask.cancel(true);
		if (refreshListTask != null) refreshListTask.cancel(true);
		if (getPlayerInfoTask != null) getPlayerInfoTask.cancel(true);
	}
}
