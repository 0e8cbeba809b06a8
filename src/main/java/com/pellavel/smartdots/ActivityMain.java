/*
 * Base activity that holds the state and helpers the game's screens share. onCreate loads the
 * plain and encrypted preferences, picks the encryption key, reads the login state and fills the
 * rank tables, the screen size and the sound manager; most other helpers depend on that having
 * run. Helpers draw the user bar, profiles and banners, and change the star count. Four AsyncTask
 * inner classes POST form fields to server_url plus an endpoint and act on the text reply. A score
 * submission caches its reply as high-score JSON, which generateHighScoresList later parses into
 * arrayScores, while the singleplayer refresh reposts itself on the handler so invites are polled
 * about once a second.
 */
package com.pellavel.smartdots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;
import com.pellavel.smartdots.lazylist.ImageLoader;
import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.libraries.Crypto;
import com.pellavel.smartdots.libraries.CustomEvents;
import com.pellavel.smartdots.libraries.EncryptedPreferences;
import com.pellavel.smartdots.libraries.MyProgressDialog;
import com.pellavel.smartdots.libraries.SoundManager;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayer;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayerInGameChat;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayerReceivedInvites;
import com.pellavel.smartdots.payments.ActivityPayments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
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
 * Implements LoginListener so that FBLoginManager's login and logout results arrive in
 * loginSuccess, loginFail and logoutSuccess below. Most fields are static, so they are shared by
 * every instance of this class in the process and outlive any single screen.
 */
public class ActivityMain extends Activity implements LoginListener {
	
	public static String TAG = "SmartDots";
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    public static final String GRAPH_BASE_URL = "http://graph.facebook.com/";
    /**
     * Bound to the thread that constructs the activity. Runnables posted here, such as
     * multiplayerExit_r and the self-rescheduling refreshSingleplayer_r, therefore run on that
     * thread, where AsyncTask.execute may be called.
     */
    protected Handler handler = new Handler();
    
    /**
     * Assigned in onCreate from the file named LOCAL_PREFERENCES. Under PREFERENCE_USERNAME it
     * holds the plain value that becomes MY_HASH; its presence is what setEncryptionKey treats as
     * a logged-in device.
     */
    public static SharedPreferences preferences;
    protected static EncryptedPreferences encrypted_preferences; //used for sensitive data (username and score data)
    
    /**
     * Each key is the file name LOCAL_PREFERENCES plus a suffix, so all of them live in the one
     * preferences file opened in onCreate.
     */
    public static String LOCAL_PREFERENCES = "com.pellavel.smartdots", PREFERENCE_USERNAME = LOCAL_PREFERENCES+".username", PREFERENCE_FACEBOOK_UID = LOCAL_PREFERENCES+".facebook_uid";
    public static String PREFERENCE_STARS = LOCAL_PREFERENCES+".stars", PREFERENCE_WON = LOCAL_PREFERENCES+".won", PREFERENCE_LOST = LOCAL_PREFERENCES+".lost";
    public static String PREFERENCE_ADS_REMOVED = LOCAL_PREFERENCES+".ads_removed", PREFERENCE_FACEBOOK_POSTED_RANK = LOCAL_PREFERENCES+".facebook_posted_rank";
    public static String PREFERENCE_ENCRYPTED = LOCAL_PREFERENCES+".sounds", PREFERENCE_RULES = LOCAL_PREFERENCES+".rules";
    public static String PREFERENCE_GAME_MODE = LOCAL_PREFERENCES+".game_mode", PREFERENCE_FRIEND_NAME = LOCAL_PREFERENCES+".friend_name";
    public static String PREFERENCE_HIGHSCORES = LOCAL_PREFERENCES+".high_scores", PREFERENCE_SOUND = LOCAL_PREFERENCES+".sound";
    public static String PREFERENCE_VIBRATION = LOCAL_PREFERENCES+".vibration";
    public static String PREFERENCE_MULTIPLAYER_GAME_STARS = LOCAL_PREFERENCES+".multiplayer_game_stars", PREFERENCE_MULTIPLAYER_GAME_RULES = LOCAL_PREFERENCES+".multiplayer_game_rules";
    public static String PREFERENCE_POSITION = LOCAL_PREFERENCES+".position", PREFERENCE_HELP_POPUP_SHOWN = LOCAL_PREFERENCES+".help_popup_shown";
    
    /**
     * An empty MY_USERNAME means no one is logged in; payments, score submission and profile
     * access all test for "". MY_HASH is sent beside it as the "hash" field of every request.
     */
    protected static String MY_USERNAME, MY_HASH;
	/**
	 * screenW and screenH are read once in onCreate and sent to the server as "WxH" by
	 * SubmitScoresTask.
	 */
	public static int playerID, opponentID, screenW, screenH;
	protected static String to_player_username, gameMode;
	protected static PlayerProfile from_player_profile, to_player_profile;
	protected Button buttonInGameChatNotification, buttonInGameInvitesNotification, buttonInvitesNotification;
	public static TextView userScorePosition;
	public static LinearLayout userBar; //user info bar (username, stars count, etc)
	protected static int multiplayerGameRules, multiplayerGameStars, newMessages;
	/**
	 * Boxed, so they start as null. onCreate defaults only SINGLEPLAYER_ONLINE and MULTIPLAYER to
	 * false. INVITER must be assigned, for example by goToMultiplayerGame, before
	 * generateInGameChatList unboxes it.
	 */
	protected static Boolean SINGLEPLAYER_ONLINE, MULTIPLAYER, INVITER; //singleplayer online/offline, multiplayer, and this device is the Game Inviter?
	protected static boolean timeIsUp, opponentExited, gameStarted, receivedInvitesOpen, inGameChatOpen;
	protected static int rules;
	FavoriteTask favoriteTask;
	MultiplayerExitTask multiplayerExitTask;
	RefreshSingleplayerTask refreshSingleplayerTask;
	SubmitScoresTask submitScoresTask;
	private String favoriteAction, favoriteUsername;
	public String defaultHighScores;
	public boolean vibration, sound;
	public Random myRandom = new Random();
	/**
	 * Holds five large rank images, while rank_imgs_sm holds six small ones. countRankByStars
	 * returns an index from 0 to 5, and that index is used only with rank_imgs_sm and rank_names.
	 */
	public int[] rank_imgs = {R.drawable.rank1, R.drawable.rank2, R.drawable.rank3, R.drawable.rank4, R.drawable.rank5};
	public static int[] rank_imgs_sm = {R.drawable.rank0_sm, R.drawable.rank1_sm, R.drawable.rank2_sm, R.drawable.rank3_sm, R.drawable.rank4_sm, R.drawable.rank5_sm};
	/**
	 * rank_stars is filled in onCreate. In bets, -1 and 0 are the values that getBetValue turns
	 * into the "any" and "free" labels; the other entries are star amounts.
	 */
	public static int[] rank_stars, bets = {-1, 0, 25, 50, 100, 250, 500};
	public static String[] rank_names;
	
	/**
	 * Static, so code without an activity reference can trigger a sound. The index must be one of
	 * the seven ids registered in onCreate, and mSoundManager must already exist.
	 */
	protected static void playSound(int index) {
		//SOUNDS: 1=click, 2=ding, 3=draw, 4=lose, 5=win, 6=promotion, 7=chat
		mSoundManager.playSound(index);
	}
	
    /**
     * Stays null until it is assigned outside this class. generateHighScoresList calls clear() on
     * it, so it must exist before that method runs.
     */
    public static ArrayList<PlayerProfile> arrayScores = null;
    public static ActivityScores.scoresAdapter scores_adapter; //adapter used in ActivityScores
    protected static boolean cacheCleared = false; //decides whether the lazylist adapter cache should be cleared or not
    protected static boolean popupActivityUser = false;
    
    /**
     * Sets the instance flag popupActivity, not the static popupActivityUser, before opening
     * ActivityUser.
     */
    protected void showUserProfile(){
		popupActivity = true;
		startActivity(new Intent(getApplicationContext(), ActivityUser.class));
    }
    
	/**
	 * Both flags steer SubmitScoresTask. updateHighScores lets it show a wait dialog, rebuild the
	 * list and report errors. updateScoresOnCreate suppresses the dialog but still reports errors,
	 * and onPostExecute resets it to false.
	 */
	public static boolean updateHighScores, updateScoresOnCreate;
	public static int gameBoardTableSize, gameBoardTableX, gameBoardTableY;
	public GraphApi graphApi;
	protected FBLoginManager fbManager;
	
	protected static SoundManager mSoundManager;
    public static Toast myToast;
	
    /**
     * Request codes for startActivityForResult; INTENT_IN_GAME_INVITES is used when opening the
     * received-invites screen.
     */
    protected static final int INTENT_GAME_OVER = 0, INTENT_IN_GAME_INVITES = 1;
	public static ArrayList<Chat> arrayInGameChat; //all in-game chats are stored here
	public static ActivityMultiplayerInGameChat.inGameChatAdapter ingame_chat_adapter;
	public static ArrayList<PlayerProfile> arrayInvites = null;
	public static ActivityMultiplayerReceivedInvites.invitesAdapter invites_adapter;
    /**
     * A started AsyncTask can run only once, so a new task is created each time. It is created
     * only when no earlier one exists or the earlier one has finished or been cancelled, so two
     * exit notices cannot be in flight at once.
     */
    protected Runnable multiplayerExit_r = new Runnable() { public void run() {
        	if(multiplayerExitTask == null || multiplayerExitTask.getStatus() == AsyncTask.Status.FINISHED || multiplayerExitTask.isCancelled()){
        		multiplayerExitTask = new MultiplayerExitTask();
    	        multiplayerExitTask.execute();
        	}
    	} 
    }; //used when exiting multiplayer game to notify the server that you have exited the game
    /**
     * Uses the same single-in-flight guard as multiplayerExit_r.
     * RefreshSingleplayerTask.onPostExecute posts this runnable again after 1000 ms, so once
     * started the poll repeats. Exceptions thrown while starting a task are swallowed.
     */
    Runnable refreshSingleplayer_r = new Runnable() { public void run() {
	    try{
	    	if(refreshSingleplayerTask == null || refreshSingleplayerTask.getStatus() == AsyncTask.Status.FINISHED || refreshSingleplayerTask.isCancelled()){
	    		refreshSingleplayerTask = new RefreshSingleplayerTask();
	    		refreshSingleplayerTask.execute();
	    	}
	    }catch(Exception ex){ }
	  }};
	    protected static int clicked_player_position = 0;
	    /**
	     * goToPayments is set to true when the payments screen was asked for while logged out,
	     * just before the profile screen opens in its place.
	     */
	    protected static boolean goToMultiplayer, goToPayments;
	protected ImageLoader imageLoader;
	protected SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	/**
	 * favoriteInProgress is true from FavoriteTask.onPreExecute until onPostExecute; onPostExecute
	 * also sets onlinePlayersListRefreshed back to false.
	 */
	protected boolean popupActivity, showDebugLoader, onlinePlayersListRefreshed, favoriteInProgress;
	public MyProgressDialog pleaseWaitDialog;
	protected boolean exit = false, graphApiError = false, doFacebookLogin = false, doFacebookLogout = false, connectionRequired = false;
	/**
	 * A value above 0 makes the next non-login Graph API session post a promotion status for
	 * rank_names at that index. getFacebookGraphApi then sets it back to 0.
	 */
	protected int facebookStatusRank = 0;
	protected String facebookUID, facebookFirstName;

	/**
	 * The order of these steps matters. The toast is built first because setEncryptionKey may show
	 * it. The plain preferences come before the encrypted wrapper that uses them. The key is
	 * chosen before MY_USERNAME is decrypted.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single Toast is reused through setText and show, so a new message replaces the one on
        // screen instead of queueing behind it.
        myToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        preferences = getSharedPreferences(LOCAL_PREFERENCES, MODE_PRIVATE);
        encrypted_preferences = new EncryptedPreferences(preferences, PREFERENCE_USERNAME);
        // Must come before the encrypted read below, since the decrypted username depends on the
        // key chosen here.
        setEncryptionKey();
        // The plain value stored under the username key becomes MY_HASH; it is "" when nothing is
        // stored.
        MY_HASH = preferences.getString(PREFERENCE_USERNAME, "");
        MY_USERNAME = encrypted_preferences.getString(PREFERENCE_USERNAME, "");
        sound = preferences.getBoolean(PREFERENCE_SOUND, true);
        
		rank_names = new String[]{ getString(R.string.rank0), getString(R.string.rank1), getString(R.string.rank2), getString(R.string.rank3), getString(R.string.rank4), getString(R.string.rank5) };
		setVolumeControlStream(AudioManager.STREAM_MUSIC); //sets the volume controls to work with music sounds
		Display display = getWindowManager().getDefaultDisplay();
		screenW = display.getWidth();
		screenH = display.getHeight();
		// The thresholds come from string resources and must parse as integers, or
		// Integer.parseInt throws here. countRankByStars keeps the last index whose threshold is
		// reached, so the resource values are expected to rise from stars0 to stars5.
		rank_stars = new int[]{Integer.parseInt(getString(R.string.stars0)), Integer.parseInt(getString(R.string.stars1)),
				Integer.parseInt(getString(R.string.stars2)), Integer.parseInt(getString(R.string.stars3)),
				Integer.parseInt(getString(R.string.stars4)), Integer.parseInt(getString(R.string.stars5))};
		
		// Init sound manager
		if (mSoundManager == null) {
			// mSoundManager is static, so the seven sounds are loaded once per process. The ids 1
			// to 7 match the list in the playSound comments.
			mSoundManager = new SoundManager();
	        mSoundManager.initSounds(getBaseContext());
	        mSoundManager.addSound(1, R.raw.click);
	        mSoundManager.addSound(2, R.raw.ding);
	        mSoundManager.addSound(3, R.raw.draw);
	        mSoundManager.addSound(4, R.raw.lose);
	        mSoundManager.addSound(5, R.raw.win);
	        mSoundManager.addSound(6, R.raw.promotion);
	        mSoundManager.addSound(7, R.raw.chat);
		}
        
    	//keep the screen on while this activity is shown
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	// Gives a first screen defined defaults before onResume unboxes MULTIPLAYER, while keeping
    	// any value an earlier screen already set.
    	if(SINGLEPLAYER_ONLINE == null){ SINGLEPLAYER_ONLINE = false; }
    	if(MULTIPLAYER == null){ MULTIPLAYER = false; }
    	
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); //used to make the phone vibrate when playing
    }
	
	protected static final String offline_key = "beginner_offline";
	/**
	 * Three outcomes. With no plain username value, the device counts as offline and offline_key
	 * becomes the key. With a value whose encrypted username reads back, that username becomes the
	 * key for all later encrypted reads and writes. With a value that does not read back,
	 * unsetPreferencesToNull logs the user out, resets the key to the offline literal, and a toast
	 * explains why.
	 */
	private void setEncryptionKey(){
		String keyValue = preferences.getString(PREFERENCE_USERNAME, null); //get clear-text username
		if(keyValue==null){ //first boot, no username set yet
			keyValue = offline_key;
			encrypted_preferences.setKeyValue(keyValue);
		}else{
			//cleartext username was found, get encrypted username (aka logged-in username)
			keyValue = encrypted_preferences.getString(PREFERENCE_USERNAME, null);
			if(keyValue == null){
				//couldn't decrypt username, log the user out
				unsetPreferencesToNull();
				myToast.setText(R.string.errorYouHaveBeenLoggedOutDataError);
				myToast.show();
			}else{
				encrypted_preferences.setKeyValue(keyValue);
			}
		}
	}
	
	/**
	 * Moves the offline progress under the logged-in user's key. Stars, wins, losses and the
	 * ads-removed flag are read with offline_key. The username is also read while the offline key
	 * is still active, so it must already be stored encrypted under that key. The values are then
	 * rewritten with the username as the key; for example, 120 offline stars become 120 stars
	 * under the user's key. Any exception logs the user out.
	 */
	protected void encryptOfflinePreferences(){
		try{
			encrypted_preferences.setKeyValue(offline_key);
			int stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
			int won = encrypted_preferences.getInt(PREFERENCE_WON, 0);
			int lost = encrypted_preferences.getInt(PREFERENCE_LOST, 0);
			boolean ads_removed = encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false);
			
			String username = encrypted_preferences.getString(PREFERENCE_USERNAME, null);
			encrypted_preferences.setKeyValue(username);
			encrypted_preferences.putInt(PREFERENCE_STARS, stars);
			encrypted_preferences.putInt(PREFERENCE_WON, won);
			encrypted_preferences.putInt(PREFERENCE_LOST, lost);
			encrypted_preferences.putBoolean(PREFERENCE_ADS_REMOVED, ads_removed);
		}catch(Exception ex){
			unsetPreferencesToNull();
		}
	}
	
    @Override
    protected void onStop(){
    	super.onStop();
    	// Clears both flags so that code checking them stays quiet while the screen is hidden;
    	// onResume reads them back from preferences.
    	sound = vibration = false; //activity stopped, mute sounds and vibration
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// The preferences can change in settings screens while this activity is paused, so the
    	// values are read again on each resume instead of once in onCreate.
    	sound = preferences.getBoolean(PREFERENCE_SOUND, true); //reload sound and vibration preferences, they may have changed meanwhile
    	vibration = preferences.getBoolean(PREFERENCE_VIBRATION, true);
    	
		// Unboxes the static MULTIPLAYER, and needs userBar to be assigned before this runs.
		// Clicking the button returns it to its gray "chat" look, which undoes the green highlight
		// set by generateInGameChatList, hides the banners and opens the in-game chat.
		if(MULTIPLAYER){
			buttonInGameChatNotification = (Button) userBar.findViewById(R.id.buttonChatNotification);
			buttonInGameChatNotification.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buttonInGameChatNotification.setBackgroundResource(R.drawable.button_black);
					buttonInGameChatNotification.setTextColor(getResources().getColor(R.color.gray));
					buttonInGameChatNotification.setText(getString(R.string.chat));
					hideBanners();
					startActivity(new Intent(getApplicationContext(), ActivityMultiplayerInGameChat.class));
				}
			});
		}
    }
    
    /**
     * userBar must already point at the inflated bar. The clickable choice is stored statically
     * and also passed to showRank, which decides what a click on the rank button does.
     */
    protected void showUserBar(boolean clickable){
    	userbar_clickable = clickable; //does the rank button open the player's profile?
    	showStarsCount();
    	showRank(clickable);
    	
		Button buttonBuyStars = (Button) userBar.findViewById(R.id.buttonBuyStars);
    	buttonBuyStars.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// A logged-out user is sent to the profile screen, with goToPayments set, instead of
			// straight to payments.
			if(!MY_USERNAME.equals("")){
				startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
			}else{
				goToPayments = true;
				showUserProfile();
			}
		}
		});
    }
    
    public static Vibrator vibrator;
    protected void showStarsCount(){
    	Button starsView = (Button) userBar.findViewById(R.id.starsView);
    	// The count is read as text from the encrypted store, with "0" when nothing is stored, and
    	// clicking it opens the ranks list.
    	String starsCount = encrypted_preferences.getString(PREFERENCE_STARS, "0");
    	starsView.setText(starsCount);
    	starsView.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			startActivity(new Intent(getApplicationContext(), ActivityRanksList.class));
    		}
    	});
    }

    /**
     * Derives the rank from the stored star count and uses it to pick the small rank icon. The
     * button label is the encrypted username, or the rank name when no username is stored.
     */
    protected void showRank(boolean clickable){
    	int stars_count = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
    	int rank = countRankByStars(stars_count);
    	
    	Button rankView = (Button) userBar.findViewById(R.id.rankbutton);
		Drawable dw = getResources().getDrawable(rank_imgs_sm[rank]);
		rankView.setCompoundDrawablesWithIntrinsicBounds(dw,null,null,null);
		rankView.setText(encrypted_preferences.getString(PREFERENCE_USERNAME, rank_names[rank]));
		rankView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The captured clickable argument decides the logged-out case. A logged-out user
				// with clickable false gets a toast. Every other combination opens the profile,
				// including logged out with clickable true.
				if(MY_USERNAME.equals("") && clickable == false){ //user not logged-in, shouldn't open profile screen
					myToast.setText(R.string.errorCantLoginHere);
					myToast.show();
				}else{ //show user profile
					showUserProfile();
				}
			}
			});
    }

    /**
     * Scans every threshold without breaking out and keeps the last index whose value the count
     * reaches. With thresholds {0, 50, 200, …} and 120 stars, indexes 0 and 1 match, so the rank
     * is 1. A count below rank_stars[0] leaves the rank at 0.
     */
    protected int countRankByStars(int stars_count){
    	int rank = 0;
    	for(int i = 0; i < rank_stars.length; i++){
    		if(stars_count >= rank_stars[i]){
    			rank = i;
    		}
    	}
    	return rank;
    }
    
    //CLASS USED TO COMPARE GAME UPDATES TIMESTAMPS//
	public class IStatusUpdateComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			// Casts both arguments to Chat, so it can sort only lists of Chat. The result puts
			// larger TIMESTAMP values first, newest message at the top. Equal timestamps return 0,
			// and Collections.sort is stable, so tied messages keep their insertion order.
			Chat chat1 = (Chat)obj1;
			Chat chat2 = (Chat)obj2;
			if (chat1.TIMESTAMP > chat2.TIMESTAMP)
				return -1;
			else if (chat1.TIMESTAMP == chat2.TIMESTAMP)
				return 0;
			else
				return 1;
		}
	}

	//holds in-game chat info
	public class Chat{
        /**
         * TIMESTAMP is set when the object is created. generateInGameChatList overwrites it with
         * the server value on its temporary objects, but the copies it adds to the list get a
         * fresh local time.
         */
        public long SERVER_TIMESTAMP; //server-side timestamp when a player sends a message
        public long TIMESTAMP = System.currentTimeMillis(); //local timestamp when the message is received
        public String USERNAME; //message sender or receiver
        public String MESSAGE; //message
        
        /**
         * Chat is a non-static inner class, so it can only be created through an ActivityMain
         * instance.
         */
        public Chat(String Username, String Message){
        	USERNAME = Username;
        	MESSAGE = Message;
        }
	}
	
	//holds player's info (works for random opponents, highscores, in-game invites)
    public class PlayerProfile{
        public String USERNAME;
        public String FACEBOOK_UID;
        public String STARS_COUNT;
        public String POSITION;
        public String WON;
        public String LOST;
        public String COUNTRY_ISO;
        public String COUNTRY;
        public String LAST_UPDATE;
        public String REGISTRATION_DATE;
        public String GAME_STARS;
        public String GAME_RULES;
        public String ACCEPTED;
        public String TOTAL;
        public String FAVORITE;
        
    	/**
    	 * Each field is read separately, and a missing key or any read failure yields "", so a
    	 * partial server object still produces a usable profile. All values stay strings, so
    	 * callers such as showPlayerInfo parse numbers themselves. With org.json, a JSON null
    	 * value comes back as the text "null", which is why callers test for that string.
    	 */
    	public PlayerProfile(JSONObject jo){
			try {
				USERNAME = jo.getString("USERNAME");
			} catch (Exception e) {
				USERNAME = "";
			}
			
			try {
				FACEBOOK_UID = jo.getString("FACEBOOK_UID");
			} catch (Exception e) {
				FACEBOOK_UID = "";
			}
			
			try {
				STARS_COUNT = jo.getString("STARS_COUNT");
			} catch (Exception e) {
				STARS_COUNT = "";
			}
			
			try {
				POSITION = jo.getString("POSITION");
			} catch (Exception e) {
				POSITION = "";
			}
			
			try {
				WON = jo.getString("WON");
			} catch (Exception e) {
				WON = "";
			}
			
			try {
				LOST = jo.getString("LOST");
			} catch (Exception e) {
				LOST = "";
			}
			
			try {
				COUNTRY_ISO = jo.getString("COUNTRY_ISO");
			} catch (Exception e) {
				COUNTRY_ISO = "";
			}
			
			try {
				COUNTRY = jo.getString("COUNTRY");
			} catch (Exception e) {
				COUNTRY = "";
			}
			
			try {
				LAST_UPDATE = jo.getString("LAST_UPDATE");
			} catch (Exception e) {
				LAST_UPDATE = "";
			}
			
			try {
				REGISTRATION_DATE = jo.getString("REGISTRATION_DATE");
			} catch (Exception e) {
				REGISTRATION_DATE = "";
			}
			
			try {
				GAME_STARS = jo.getString("GAME_STARS");
			} catch (Exception e) {
				GAME_STARS = "";
			}
			
			try {
				GAME_RULES = jo.getString("GAME_RULES");
			} catch (Exception e) {
				GAME_RULES = "";
			}
			
			try {
				ACCEPTED = jo.getString("ACCEPTED");
			} catch (Exception e) {
				ACCEPTED = "";
			}
			
			try {
				TOTAL = jo.getString("TOTAL");
			} catch (Exception e) {
				TOTAL = "";
			}
			
			try {
				FAVORITE = jo.getString("FAVORITE");
			} catch (Exception e) {
				FAVORITE = "";
			}
    	}
    }
    
	//EXIT//
	protected void showExitDialog(){
		// Yes finishes the screen, sets exit, and posts the exit runnable so the server is told
		// that the player left a multiplayer game. No only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setMessage(getString(R.string.areYouSureYouWantToExit))
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
				exit = true;
				handler.post(multiplayerExit_r);
			}
		   }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.dismiss();
		    }
		}).show();
	}

	//GET BET VALUE AS STRING
	protected String getBetValue(int chosenGameStars) {
		// Turns a bet value into a label: -1 gives the "any" string, 0 gives the "free" string,
		// and any other value is shown as its number, so 250 becomes "250".
		String value = "";
		if(chosenGameStars==-1){
			value = getString(R.string.betAny);
		}else if(chosenGameStars==0){
			value = getString(R.string.betFree);
		}else{
			value = String.valueOf(chosenGameStars);
		}
		return value;
	}
	
	//GET SMALLEST VALUE OF ALL IN ARRAYLIST
	public int getMinArrayListValue(ArrayList<Integer> list){
		// Collections.min throws NoSuchElementException on an empty list, so callers must pass at
		// least one element; the same holds for the max helper below.
		return Collections.min(list);
	}
	
	public int getMaxArrayListValue(ArrayList<Integer> list){
		return Collections.max(list);
	}
	
	/**
	 * Starts at -1 until an opponent message arrives, then holds the server timestamp of the last
	 * message handled by generateInGameChatList.
	 */
	protected long receivedLastOpponentMessageTimestamp = -1; //timestamp of the last received opponent message
	/**
	 * OPPONENT_CHAT is the server's JSON array text, or the literal "null" when there are no
	 * messages. Each element supplies TIMESTAMP (a numeric string) and MESSAGE. The sender name is
	 * the opponent: to_player_username when this device sent the invite, otherwise the inviter's
	 * username.
	 */
	protected void generateInGameChatList(String OPPONENT_CHAT){
        ArrayList<Chat> arrayNewMessages = new ArrayList<Chat>();
		if(!OPPONENT_CHAT.equals("null")){
			try{
				JSONArray jsonArrayChat = new JSONArray(OPPONENT_CHAT);
    	        for (int i=0; i<jsonArrayChat.length(); i++) {
    	        	String username;
    	            if(INVITER){ username = to_player_username; }else{ username = from_player_profile.USERNAME; }
    				JSONObject jo = (JSONObject) jsonArrayChat.get(i);
    				long timestamp = Long.parseLong(jo.getString("TIMESTAMP"));
    				String message = jo.getString("MESSAGE");
    				Chat m = new Chat(username, message);
    				m.TIMESTAMP = timestamp;
    				arrayNewMessages.add(m);
    				// newMessages is static and keeps growing across calls; the chat button shows
    				// its value as the unread count.
    				newMessages++;
    	        }
			}catch(JSONException e){ e.printStackTrace(); }
		}
		
        if(arrayNewMessages.size() > 0){ //user has received a new message
	        for(int i = 0; i < arrayNewMessages.size(); i++){
	        	Chat om = arrayNewMessages.get(i);
		        Chat m = new Chat(om.USERNAME, om.MESSAGE);
		        // The copy gets a fresh local TIMESTAMP plus its position in the batch, so
		        // messages from one batch never tie. If two copies are both created at 5000 ms,
		        // they become 5000 and 5001, and the descending sort puts the second one on top.
		        m.TIMESTAMP += i; //in case it receives multiple new messages in this call, add i to separate their timestamp (and these messages will be ordered)
		        arrayInGameChat.add(m);
		        // After the loop this holds the server timestamp of the last message in the
		        // array's order.
		        receivedLastOpponentMessageTimestamp = om.TIMESTAMP;
	        }
	        
        	//SOUNDS: 1=click, 2=ding, 3=draw, 4=lose, 5=win, 6=promotion, 7=chat
	        playSound(7);

			// arrayInGameChat must already exist; it is re-sorted after every batch so the adapter
			// always sees newest-first order.
			Collections.sort(arrayInGameChat, new IStatusUpdateComparator()); //sort by timestamp
			// When the chat screen is closed, the button turns green, shows "chat: N" and shakes.
			// When the chat screen is open, its adapter gets the sorted list and redraws.
			if(!inGameChatOpen){
				//can't see the chat above the game board, highlight the button and show new messages count
				buttonInGameChatNotification.setBackgroundResource(R.drawable.button_green);
				buttonInGameChatNotification.setTextColor(getResources().getColor(R.color.text_color));
				buttonInGameChatNotification.setText(getString(R.string.chat)+": "+String.valueOf(newMessages));
				Animation damageAnim = AnimationUtils.loadAnimation(this, R.anim.damage);
				buttonInGameChatNotification.startAnimation(damageAnim);
			}else{
				ingame_chat_adapter.items = arrayInGameChat;
				ingame_chat_adapter.notifyDataSetChanged();
			}
        }
	}
	
	//GET GAME STARS VALUE AS STRING
	protected String getGameStarsValue(String GameStars, boolean addStarsText){
		String GameStarsValue;
		if(GameStars.equals("-1")){
			GameStarsValue = getString(R.string.betAny);
		}else if(GameStars.equals("0")){
			GameStarsValue = getString(R.string.betFree);
		}else{
			GameStarsValue = GameStars;
			if(addStarsText){
				GameStarsValue += " "+getString(R.string.stars_sm);
			}
		}
		return GameStarsValue;
	}
	
	//GET GAME RULES NAME AS STRING
	protected String getGameRulesValue(String GameRules) {
		// Only "0" to "3" have their own names. Any other value, including the "any" code 4 in
		// rulesAnyItem, falls to the "any" label.
		String GameRulesValue;
		if(GameRules.equals("0")){
			GameRulesValue = getString(R.string.game0);
		}else if(GameRules.equals("1")){
			GameRulesValue = getString(R.string.game1);
		}else if(GameRules.equals("2")){
			GameRulesValue = getString(R.string.game2);
		}else if(GameRules.equals("3")){
			GameRulesValue = getString(R.string.game3);
		}else{
			GameRulesValue = getString(R.string.betAny);
		}
		return GameRulesValue;
	}
	
	/**
	 * The view's tag must already be "on" or "off", as showPlayerInfo sets it. The heart icon and
	 * tag switch at once, before the server answers, and the chosen action and username are left
	 * in fields for FavoriteTask to send.
	 */
	protected void addRemoveFavorite(View v, String USERNAME){
		favoriteUsername = USERNAME;
		if(v.getTag().equals("off")){
			favoriteAction = "add";
			v.setTag("on");
			((ImageView) v).setImageResource(R.drawable.heart_on);
		}else{
			favoriteAction = "remove";
			v.setTag("off");
			((ImageView) v).setImageResource(R.drawable.heart_off);
		}
		favorite();
	}
	
	protected void favorite(){
		// Starts a new task only when no earlier task exists or the earlier one has finished or
		// been cancelled.
		if(favoriteTask == null || favoriteTask.getStatus() == AsyncTask.Status.FINISHED || favoriteTask.isCancelled()){
			favoriteTask = new FavoriteTask();
			favoriteTask.execute();
		}
	}
	
	/**
	 * Sends one add or remove request for favoriteUsername and reports the outcome in a toast. The
	 * wait dialog is shown non-cancelable, so the user waits until the reply or the timeout.
	 */
	protected class FavoriteTask extends AsyncTask<Object, String, Boolean>  {
    	protected String responseBody = "", error = "";
    	
    	@Override
    	protected void onPreExecute(){
    		favoriteInProgress = true;
			pleaseWaitDialog = MyProgressDialog.show(ActivityMain.this, "", getResources().getString(R.string.connecting), true, true);
			pleaseWaitDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			pleaseWaitDialog.setCancelable(false);
    	}
    	
        protected void onPostExecute(Boolean succeeded) {
        	favoriteInProgress = false;
        	onlinePlayersListRefreshed = false;
        	
        	// responseBody starts as "" and becomes null only when execute returned null, and in
        	// that case error is set too. So the dialog is dismissed in every outcome, and the
        	// toast shows either the success text or the error.
        	if(responseBody != null || !error.equals("")){
        		pleaseWaitDialog.dismiss();
        		if(error.equals("")){
        			//NO ERRORS
        			if(favoriteAction.equals("add")){
                		myToast.setText(favoriteUsername+" "+getString(R.string.favoriteAdded));
        			}else{
                		myToast.setText(favoriteUsername+" "+getString(R.string.favoriteRemoved));
        			}
            		myToast.show();
        		}else{
        			//SHOW THE ERROR TO USER
	        		myToast.setText(error);
	        		myToast.show();
        		}
        	}
        }

		/**
		 * BasicResponseHandler throws for HTTP error statuses and on transport failures. Those
		 * exceptions, and every other one, end in the same "unable to connect" message. Both
		 * timeouts come from string resources parsed as milliseconds.
		 */
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
	    	try{			        
				Vector <NameValuePair> vars = new Vector<NameValuePair> ();
				vars.add(new BasicNameValuePair("username", MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", MY_HASH));
				vars.add(new BasicNameValuePair("favorite_username", favoriteUsername));
				vars.add(new BasicNameValuePair("action", favoriteAction));
				String url = getResources().getString(R.string.server_url)+"favorite";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler <String> responseHandler = new BasicResponseHandler();
				responseBody = client.execute(request, responseHandler);
				// The client is created for this one request and its connection manager is shut
				// down right after. It is not shut down when execute throws.
				client.getConnectionManager().shutdown();
				if (responseBody == null) {
					error = getResources().getString(R.string.errorUnableToConnect);
				}else{
					succeeded = true;
				}
		    }catch(IOException e){
	    		error = getResources().getString(R.string.errorUnableToConnect);
		    }catch(Exception e){
	    		error = getResources().getString(R.string.errorUnableToConnect);
		    }
	        return succeeded;
		} 
    }
	
	protected Intent getFacebookData(){		
		// Builds the login manager with the two requested permissions, then reads the session
		// saved in preferences named by the manager's app ID. Before any successful login, both
		// values read here are null.
		String[] facebook_permissions = new String[] { "publish_stream", "offline_access" };
		fbManager  = new FBLoginManager(this, R.layout.black, APP_ID, facebook_permissions);
		//read the saved facebook session (available after a successful login)
		SharedPreferences savedSession = getSharedPreferences(fbManager.getAppID(), MODE_PRIVATE);
		String accessToken = savedSession.getString("accessToken", null);
		String expireTime = savedSession.getString("expireTime", null);  
				 
		// Returns the stored token and expiry as Intent extras under the keys "access_token" and
		// "expires_in", ready for the caller to pass on.
		Intent fb = new Intent();
		fb.putExtra("expires_in",expireTime);
		fb.putExtra("access_token",accessToken);
		return fb;
	}
	
	protected void setFacebookStatus(String status){
		try {
			// Posts a status that carries the logo URL, the page link and its name from string
			// resources. Any failure is ignored, so a status that fails to post gives no feedback.
			graphApi.setStatus(status, getString(R.string.logoURL), null, null, getString(R.string.facebookPageURL), getString(R.string.facebookStatusLinkName), null, null, null, null);
		}catch (Exception e) {}
	}

	@Override
	public void loginSuccess(Facebook facebook){
		getFacebookGraphApi(facebook);
	}
	
	/**
	 * Handles three cases. If a logout is pending, it clears the flag and logs out. Otherwise it
	 * connects to the Graph API and reads the account. On a successful login, the uid and first
	 * name are kept. In a non-login session with a pending promotion, the status text has %r
	 * replaced by the rank name; facebookStatusRank 3, for example, inserts rank_names[3].
	 */
	protected void getFacebookGraphApi(Facebook facebook){
		if(doFacebookLogout){ //get fb data, then logout
			doFacebookLogout = false;
			try{
				fbManager.logout(facebook);
			}catch(Exception ex){}
		}else{
			//the next code will log-in
			graphApiError = false;
			// Cleared before the attempt so that a failed connection leaves graphApi null instead
			// of the previous session's object.
			graphApi = null;
			User mUser = new User();
			try {
				graphApi = new GraphApi(facebook); //Communication bridge to Facebook
				mUser = graphApi.getMyAccountInfo(); //Get my account information
			}catch (Exception e) {
				graphApiError = true;
				if(doFacebookLogin){
					// Only during a login: the saved token, expiry and uid in the APP_ID
					// preferences file are blanked, each with its own commit, and the user is told
					// the login was canceled.
					SharedPreferences fb_preferences = getSharedPreferences(APP_ID, MODE_PRIVATE);
					fb_preferences.edit().putString("accessToken", "").commit();
					fb_preferences.edit().putString("expireTime", "").commit();
					fb_preferences.edit().putString("uid", "").commit();
					
					myToast.setText(R.string.errorLoginCanceled);
					myToast.show();
				}
			}
			if(graphApiError == false){
				if(doFacebookLogin){
					facebookUID = mUser.getId();
					facebookFirstName = mUser.getFirst_name();
				}else if(facebookStatusRank > 0){
					String rank_name = rank_names[facebookStatusRank];
					String status = getString(R.string.facebookStatusPromoted);
					status = status.replace("%r", rank_name);
					setFacebookStatus(status);
					facebookStatusRank = 0;
				}
			}
		}
	}

	@Override
	public void logoutSuccess() {
		// Dismisses pleaseWaitDialog without a null check, so a dialog must have been created
		// before a logout is started.
		pleaseWaitDialog.dismiss();
	}

	@Override
	public void loginFail() {
		if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
			pleaseWaitDialog.dismiss();
		}
	}
	
	protected void showRemotePicture(String picture_url, ImageView imageView){
		// Tags the view with its URL before loading starts. Each call creates a new ImageLoader,
		// which shows the no_picture stub until the image arrives.
		imageView.setTag(picture_url);
		imageLoader = new ImageLoader(getApplicationContext());
		imageLoader.stub_id = R.drawable.no_picture;
		imageLoader.DisplayImage(picture_url, imageView);
	}
	
	/**
	 * Needs a layout with the playerUsername, playerStars, playerInfo, favorite and playerPicture
	 * views, and a profile whose STARS_COUNT parses as an integer. The text lines for registration
	 * date and last update are left out when the field is "". A "0000-00-00" value is shown as
	 * "-", as is a "null" country.
	 */
	protected void showPlayerInfo(PlayerProfile o){
		TextView playerUsername = (TextView) findViewById(R.id.playerUsername);
    	TextView playerStars = (TextView) findViewById(R.id.playerStars);
    	TextView playerInfo = (TextView) findViewById(R.id.playerInfo);
    	
    	String country = o.COUNTRY;
    	if(country.equals("null")) country = "-";

		//show favorite icon
		ImageView favorite = (ImageView) findViewById(R.id.favorite);
		favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRemoveFavorite(v, o.USERNAME);
			}
		});
		// Sets the starting tag from the server's FAVORITE flag; addRemoveFavorite relies on this
		// tag to decide whether a click adds or removes.
		if(o.FAVORITE.equals("1")){
			favorite.setTag("on");
			favorite.setImageResource(R.drawable.heart_on);
		}else{
			favorite.setTag("off");
			favorite.setImageResource(R.drawable.heart_off);
		}
		
		int rank = countRankByStars(Integer.parseInt(o.STARS_COUNT));
		playerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rank_imgs_sm[rank]),null,null,null);
		playerUsername.setText(o.USERNAME);
		// The picture is loaded only for profiles with a Facebook uid, from GRAPH_BASE_URL plus
		// the uid plus "/picture?type=normal". A click opens the zoomed picture screen with the
		// uid and username.
		if(!o.FACEBOOK_UID.equals("")){
			ImageView playerPicture = (ImageView) findViewById(R.id.playerPicture);
			String picture_url = GRAPH_BASE_URL+o.FACEBOOK_UID+"/picture?type=normal";
			showRemotePicture(picture_url, playerPicture);
			playerPicture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//SHOW THE PLAYER'S PICTURE ZOOMED
					Intent zoomIntent = new Intent(getApplicationContext(), ActivityZoomPicture.class);
					zoomIntent.putExtra("fbUID", o.FACEBOOK_UID);
					zoomIntent.putExtra("username", o.USERNAME);
					startActivity(zoomIntent);
				}
			});
		}
		playerStars.setText(String.valueOf(o.STARS_COUNT));
		String registration_date_text = "";
		if(!o.REGISTRATION_DATE.equals("")){
			String registration_date = o.REGISTRATION_DATE;
			if(registration_date.equals("0000-00-00")){
				registration_date = "-";
			}
			registration_date_text = "\n"+getString(R.string.registrationDate)+": "+registration_date;
		}
		
		String last_time_online_text = "";
		if(!o.LAST_UPDATE.equals("")){
			String last_update = o.LAST_UPDATE;
			if(last_update.equals("0000-00-00")){
				last_update = "-";
			}
			last_time_online_text = "\n"+getString(R.string.lastTimeOnline)+": "+last_update;
		}
		
		// Builds the info block from position, won/lost, country and the optional date lines; for
		// example "Position: 12", "Won/Lost: 5/3", "Country: -".
		playerInfo.setText(getString(R.string.position)+": "+o.POSITION+"\n"+getString(R.string.wonLost)+": "+o.WON+"/"+o.LOST+"\n"+getString(R.string.country)+": "+country
		+registration_date_text+last_time_online_text);
	}
	
	/**
	 * Static, so it keeps the last banner container found, even one from an earlier screen, when
	 * the current layout has no ADS view.
	 */
	protected static LinearLayout ADS;
	/**
	 * Does nothing when no ADS view has ever been found. Without the ads-removed flag it shows the
	 * container, inflates the ad layout into it and wires the ad callbacks. Clicking the area goes
	 * to payments, or to the profile screen first when logged out. With the flag set, the
	 * container is hidden.
	 */
	protected void showBanners(){
		if(findViewById(R.id.ADS) != null){
			ADS = (LinearLayout) findViewById(R.id.ADS);
		}
		if(ADS != null){
			if(encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false) == false){
				ADS.setVisibility(View.VISIBLE);
				/* Add the ad to the view. */
				getLayoutInflater().inflate(R.layout.admob, ADS);
				AdWhirlLayout mAdWhirlLayout = (AdWhirlLayout)ADS.findViewById(R.id.adwhirl_layout);
				mAdWhirlLayout.setGravity(Gravity.CENTER);
				mAdWhirlLayout.setAdWhirlInterface(new CustomEvents(mAdWhirlLayout, ActivityMain.this, getApplicationContext()));
				
				ADS.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!MY_USERNAME.equals("")){
						startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
					}else{
						goToPayments = true;
						showUserProfile();
					}
				}
				});
			}else{
				ADS.setVisibility(View.GONE);
			}
		}
	}
	
	protected void hideBanners(){
		if(findViewById(R.id.ADS) != null){
			ADS = (LinearLayout) findViewById(R.id.ADS);
		}
		
		// When ads are removed the container is already GONE from showBanners, so only the
		// ad-showing case needs hiding. ADS must be non-null by this point.
		if(encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false) == false){
			ADS.setVisibility(View.GONE);
		}
	}
	
	protected void showFullScreenBanner(){
		// The full-screen ad activity opens only while the ads-removed flag is unset.
		if(encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false) == false){
			startActivity(new Intent(getApplicationContext(), ActivityAdFull.class));
		}
	}
	
	/**
	 * Returns null when Crypto.encrypt throws, so callers must accept a null result.
	 */
	protected String encryptString(String clear_text){
    	String encrypted = null;
    	try{
    		encrypted = Crypto.encrypt(clear_text, "YOUR_ENCRYPTION_KEY", true);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return encrypted;
	}
	
	/**
	 * Walks the view tree depth first, setting the asset font on text views and recursing into
	 * nested groups. The typeface is loaded again from assets on every call, nested calls
	 * included.
	 */
	protected void changeFonts(ViewGroup root) {
		 Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KOMTXT__.ttf");
	     for (int i = 0; i < root.getChildCount(); i++) {
	         View v = root.getChildAt(i);
	         if (v instanceof TextView) {
	             ((TextView)v).setTypeface(tf);
	         }else if(v instanceof EditText) {
	             ((EditText)v).setTypeface(tf);
	         }else if (v instanceof Button) {
	             ((Button)v).setTypeface(tf);
	         }else if (v instanceof EditText) {
	             ((EditText)v).setTypeface(tf);
	         }else if (v instanceof ViewGroup){
	             changeFonts((ViewGroup)v);
	         }
	     }
	}
	
	/**
	 * Adds the amount to the encrypted star count and, when logged in, starts a score submission.
	 * Unlike giveStars, it does not redraw the stars button.
	 */
	protected void addStars(int stars){
		int currentStars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
		int newTotalStars = currentStars + stars;
		encrypted_preferences.putInt(PREFERENCE_STARS, newTotalStars);
		if(!MY_USERNAME.equals("")){
			submitScores();
		}
	}
	
	/**
	 * Same update as addStars, followed by a redraw of the stars button; for example 100 stars
	 * plus 25 shows 125.
	 */
	protected void giveStars(int stars){
		int currentStars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
		int newTotalStars = currentStars + stars;
		encrypted_preferences.putInt(PREFERENCE_STARS, newTotalStars);
		if(!MY_USERNAME.equals("")){
			submitScores();
		}
		showStarsCount();
	}
	
	/**
	 * The total is clamped at zero, so withdrawing 50 from 30 stores 0, not -20. When logged in,
	 * the new total is submitted, and the button is redrawn.
	 */
	protected void withdrawStars(int stars){
		int currentStars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
		int newTotalStars = currentStars - stars;
		if(newTotalStars < 0){ newTotalStars = 0; }
		encrypted_preferences.putInt(PREFERENCE_STARS, newTotalStars);
		if(!MY_USERNAME.equals("")){
			submitScores();
		}
		showStarsCount();
	}
	
	//IS THERE A MOBILE OR WIFI CONNECTION?
	public boolean isOnline(){
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(mobile != null && mobile.isConnectedOrConnecting()){
				return true;
			}
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifi != null && wifi.isConnectedOrConnecting()){
				return true;
			}
		}catch(Exception e){}
		return false;
	}
	
	//CLASS USED TO POST HIGH SCORES REMOTELY
	protected boolean submitScores() {
		// Starts a new submission only when none is running, and returns true whether or not one
		// was started.
		if(submitScoresTask == null || submitScoresTask.getStatus() == AsyncTask.Status.FINISHED || submitScoresTask.isCancelled()){
			submitScoresTask = new SubmitScoresTask();
			submitScoresTask.execute();
		}
		return true;
	}
	protected class SubmitScoresTask extends AsyncTask<Object, String, Boolean> {
		protected String responseBody = "";
		protected String error = "";
		
		protected void onPreExecute(){
			// The wait dialog appears only for a user-requested high-score refresh: not during the
			// on-create submission, and not while the user profile popup is open. Canceling it
			// calls cancel(true), and AsyncTask then skips onPostExecute, so the list is not
			// rebuilt.
			if(ActivityMain.updateHighScores && !ActivityMain.updateScoresOnCreate && !popupActivityUser){
				pleaseWaitDialog = MyProgressDialog.show(ActivityMain.this, null, getResources().getString(R.string.connecting), true, true);
				pleaseWaitDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						if(submitScoresTask != null){
							submitScoresTask.cancel(true); //cancel scores fetching
						}
					}
				});
			}
		};

		protected void onPostExecute(Boolean succeeded) {
			if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
				pleaseWaitDialog.dismiss();
			}
			// An empty error means a body was received. Four literal replies log the user out and
			// finish the screen: player_not_found, force_logout, cheating and blacklisted. Any
			// other reply is the high-score JSON that doInBackground has already cached.
			if(error.equals("")){ //no connection error, handle the server's response
		    	if(responseBody.equals("player_not_found")){
		    		unsetPreferencesToNull();
		    		finish();
		        	myToast.setText(R.string.errorYouHaveBeenLoggedOutAccountNotFound);
		        	myToast.show();
		        	showUserBar(true);
		    	}else if(responseBody.equals("force_logout")){
		    		unsetPreferencesToNull();
		    		finish();
		        	myToast.setText(R.string.errorYouHaveBeenLoggedOutDataError);
		        	myToast.show();
		        	showUserBar(true);
		    	}else if(responseBody.equals("cheating")){
		    		unsetPreferencesToNull();
		    		finish();
		    		myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
		    		myToast.show();
		    	}else if(responseBody.equals("blacklisted")){
		    		unsetPreferencesToNull();
		    		finish();
		    		myToast.setText(R.string.errorYourPhoneIsBlacklisted);
		    		myToast.show();
		    	}
		        
				// Runs even after a logout above. MY_USERNAME is then "", so
				// generateHighScoresList falls back to the default table built from rank
				// thresholds.
				if(updateHighScores){
					generateHighScoresList();
				}
			}else if(updateHighScores || updateScoresOnCreate){ //if there was an error while submitting scores, show it to user instead
				myToast.setText(error);
	        	myToast.show();
			}
  	    	// Reset after every completed run, so the quieter on-create mode applies to one
  	    	// submission only.
  	    	updateScoresOnCreate = false;
		}

		/**
		 * Posts the device id, SIM country, app version, screen size, OS release and model,
		 * together with the encrypted stars, wins, losses and the last rank posted to Facebook. A
		 * SecurityException from the telephony calls lands in the generic catch.
		 */
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
			String imei;
	    	try{					        
				TelephonyManager TelephonyMgr =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				imei = TelephonyMgr.getDeviceId();
				
				Vector <NameValuePair> vars = new Vector <NameValuePair> ();
				vars.add(new BasicNameValuePair("imei", imei));
				vars.add(new BasicNameValuePair("username", MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", MY_HASH));
				vars.add(new BasicNameValuePair("stars_count", String.valueOf(encrypted_preferences.getInt(PREFERENCE_STARS, 0))));
				vars.add(new BasicNameValuePair("won", String.valueOf(encrypted_preferences.getInt(PREFERENCE_WON, 0))));
				vars.add(new BasicNameValuePair("lost", String.valueOf(encrypted_preferences.getInt(PREFERENCE_LOST, 0))));
				vars.add(new BasicNameValuePair("facebook_posted_rank", String.valueOf(encrypted_preferences.getInt(PREFERENCE_FACEBOOK_POSTED_RANK, 0))));
	            String country_iso = TelephonyMgr.getSimCountryIso();
				vars.add(new BasicNameValuePair("country_iso", country_iso));
				vars.add(new BasicNameValuePair("version_code", getString(R.string.app_version_code)));
				vars.add(new BasicNameValuePair("screen", screenW+"x"+screenH));
				vars.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
				vars.add(new BasicNameValuePair("model", Build.MANUFACTURER+" "+Build.MODEL));
				String url = getResources().getString(R.string.server_url)+"submit_score";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars)); 
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler <String> responseHandler = new BasicResponseHandler();
				responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();
				
				if (responseBody != null) {
					succeeded = true;
					// The body is stored as the high-score cache before onPostExecute checks it,
					// so a logout reply is written here too, until unsetPreferencesToNull removes
					// that key.
					preferences.edit().putString(PREFERENCE_HIGHSCORES, responseBody).commit();
				}else{
					error = getResources().getString(R.string.errorConnectionProblem);
				}
		    }catch(IOException e){
	    		error = getResources().getString(R.string.errorUnableToConnect);
		    }catch(Exception e){
	    		error = getResources().getString(R.string.errorConnectionProblem);
		    }
	        return succeeded;
		} 
	}
	
	//GET HIGH SCORES LIST FROM CACHE (AND DEFAULT, MOST ACHIEVABLE STARS COUNT)
	public void generateHighScoresList(){
		arrayScores.clear();
        int userStars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
		// The JSON uses single quotes, which org.json's tokenizer accepts. Strings are joined
		// without escaping, so a resource text containing a quote would make the parse fail. The
		// catch below then leaves arrayScores empty.
		defaultHighScores = "[{'USERNAME':'"+getString(R.string.you)+"','STARS_COUNT':'"+userStars+"','POSITION':'-1'},"
		+"{'USERNAME':'"+getString(R.string.rank5)+"','STARS_COUNT':'"+rank_stars[5]+"','POSITION':'-1'},"
		+"{'USERNAME':'"+getString(R.string.rank4)+"','STARS_COUNT':'"+rank_stars[4]+"','POSITION':'-1'},"
		+"{'USERNAME':'"+getString(R.string.rank3)+"','STARS_COUNT':'"+rank_stars[3]+"','POSITION':'-1'},"
		+"{'USERNAME':'"+getString(R.string.rank2)+"','STARS_COUNT':'"+rank_stars[2]+"','POSITION':'-1'},"
		+"{'USERNAME':'"+getString(R.string.rank1)+"','STARS_COUNT':'"+rank_stars[1]+"','POSITION':'-1'},"
		+"{'USERNAME':'"+getString(R.string.rank0)+"','STARS_COUNT':'"+rank_stars[0]+"','POSITION':'-1'}]";
		
		String responseBody = defaultHighScores;
		
		if(!MY_USERNAME.equals("")){ //if user is logged in, use the scores cached by the last score submission
			responseBody = preferences.getString(PREFERENCE_HIGHSCORES, defaultHighScores);
		}
		
		try{
			JSONArray jsonArray = new JSONArray(responseBody);
			PlayerProfile pp0 = new PlayerProfile((JSONObject)jsonArray.get(0));
			
			// POSITION must be numeric. With the default table the label first reads "-1 of "
			// because TOTAL is absent, and the stored position becomes 0.
			userPosition = Integer.parseInt(pp0.POSITION);
            userScorePosition.setText(userPosition+" "+getString(R.string.of)+" "+pp0.TOTAL);
            if(userPosition == -1){ //player position is unavailable, place it to zero
            	preferences.edit().putInt(PREFERENCE_POSITION, 0).commit();
            }else{
            	preferences.edit().putInt(PREFERENCE_POSITION, userPosition).commit();
            }
            
			for(int i = 1; i < jsonArray.length(); i++){
				PlayerProfile pp = new PlayerProfile((JSONObject)jsonArray.get(i));
				
				// While the user is still unplaced, the user row is inserted before the first
				// entry whose count is at or below the user's stars, and the label shows that list
				// index. Setting userPosition to i stops any second insertion. For example, with
				// 120 stars and rows 500, 200, 50, the user lands before 50 with label 3. A count
				// below every row leaves the user out of the list.
				if(userPosition == -1 && userStars >= Integer.parseInt(pp.STARS_COUNT)){
					arrayScores.add(pp0);
					userPosition = i;
					userScorePosition.setText(String.valueOf(userPosition));
				}
				arrayScores.add(pp);
			}
		}catch(JSONException e){ e.printStackTrace(); }
		// scores_adapter must already be set. It is notified even when parsing failed, so the list
		// redraws empty in that case.
		scores_adapter.notifyDataSetChanged();
	}
	
    //CLASS USED TO FETCH USER RANK POSITION AND ONLINE PLAYERS
	public int userPosition = 0;
	public static GameLogic game;

	/**
	 * One poll of the online-players endpoint for the singleplayer tab. The reply is either a
	 * literal logout code or a JSON object whose INVITES value goes to readInvites.
	 */
	protected class RefreshSingleplayerTask extends AsyncTask<Object, String, Boolean> {
    	protected String responseBody = "", error = "";
    	boolean invite = false;
    	
        protected void onPostExecute(Boolean succeeded) {
        	// responseBody is null only when error is also set, so this branch is entered on every
        	// completion. Network errors produce no toast, and the poll simply runs again.
        	if(responseBody != null || !error.equals("")){
        		if(error.equals("")){
		        	if(responseBody.equals("player_not_found")){
		        		unsetPreferencesToNull();
		        		finish();
		        		myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutAccountNotFound));
		        		myToast.show();
		        	}else if(responseBody.equals("force_logout")){
		        		unsetPreferencesToNull();
		        		finish();
		        		myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
		        		myToast.show();
		        	}else if(responseBody.equals("cheating")){
		        		unsetPreferencesToNull();
		        		finish();
		        		myToast.setText(getString(R.string.errorYouHaveBeenLoggedOutDataError));
		        		myToast.show();
		        	}else{
			        	try{
			        		// Bad JSON or a missing INVITES key is ignored, which leaves the
			        		// previous invites shown until the next successful poll.
			        		JSONObject jo = new JSONObject(responseBody);
			        		readInvites(jo.getString("INVITES"));
			        	}catch(Exception e){}
		        	}
        		}
        	}
        	
        	//call another refresh request in some time
        	handler.postDelayed(refreshSingleplayer_r, 1000);
        }

		/**
		 * Sends the username and hash, the encrypted loss count, the stored multiplayer bet, and
		 * deleteInvite "1". Every failure maps to the "retrying" message, since this request
		 * repeats.
		 */
		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
	    	try{					        
				Vector <NameValuePair> vars = new Vector<NameValuePair> ();
				vars.add(new BasicNameValuePair("tab", "singleplayer"));
				vars.add(new BasicNameValuePair("username", MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", MY_HASH));
				vars.add(new BasicNameValuePair("lost", String.valueOf(encrypted_preferences.getInt(PREFERENCE_LOST, 0))));
				vars.add(new BasicNameValuePair("game_stars", String.valueOf(preferences.getInt(PREFERENCE_MULTIPLAYER_GAME_STARS, 0))));
				vars.add(new BasicNameValuePair("deleteInvite", "1"));
				String url = getResources().getString(R.string.server_url)+"get_online_players";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars)); 
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler <String> responseHandler = new BasicResponseHandler();
				responseBody = client.execute(request, responseHandler);		
				client.getConnectionManager().shutdown();
				if (responseBody == null) {
					error = getResources().getString(R.string.errorUnableToConnectRetrying);
				}else{
					succeeded = true;
				}
		    }catch(IOException e){
	    		error = getResources().getString(R.string.errorUnableToConnectRetrying);
		    }catch(Exception e){
	    		error = getResources().getString(R.string.errorUnableToConnectRetrying);
		    }
	        return succeeded;
		} 
    }
	
	public static boolean userbar_clickable; //does the rank button open the player's profile?
	protected final int rulesAnyItem = 4; //rules value meaning 'any'
	
	//GO TO MULTIPLAYER GAME (AFTER SPENDING THE BET STARS)
	protected void goToMultiplayerGame(){
		SINGLEPLAYER_ONLINE = false;
		MULTIPLAYER = true;
		INVITER = false;
		
		ActivityMain.gameMode = "multiplayer";
		ActivityMain.rules = multiplayerGameRules;
		gameStarted = true;
		
		int x = encrypted_preferences.getInt(PREFERENCE_STARS, 0); //remove bet from this player's stars just before starting the game
		x -= multiplayerGameStars;
		if(x < 0){ x = 0; }
		// Only the local encrypted count changes here; no score submission is started.
		encrypted_preferences.putInt(PREFERENCE_STARS, x); //update preference
		
		showUserBar(false);
		// The current screen is finished before ActivityGame starts, so Back from the game does
		// not return here.
		finish(); //finish the current screen
		startActivity(new Intent(getApplicationContext(), ActivityGame.class)); //start playing
	}
	
	//SET SHOW IN-GAME INVITES BUTTON OPEN THE ActivityMultiplayerReceivedInvites ONCLICK 
	protected void setInGameInviteButtonOnclick(){
		buttonInGameInvitesNotification = (Button) userBar.findViewById(R.id.buttonInGameInvitesNotification);
		buttonInGameInvitesNotification.setVisibility(View.VISIBLE);
		buttonInGameInvitesNotification.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(arrayInvites.size() == 0){
					myToast.setText(R.string.youHaventReceivedInvites);
					myToast.show();
				}else if(receivedInvitesOpen == false){
					popupActivity = true;
					startActivityForResult(new Intent(getApplicationContext(), ActivityMultiplayerReceivedInvites.class), INTENT_IN_GAME_INVITES);
				}
			}
		});
	}
	
	/**
	 * INVITES is JSON array text, or the literal "null" for none. Each reply replaces arrayInvites
	 * wholesale, so an invite missing from the latest reply disappears. Only invites unknown to
	 * ActivityMultiplayer's cache count as new.
	 */
	protected void readInvites(String INVITES){
    	int newInvites = 0;
        ArrayList<PlayerProfile> arrayNewInvites = new ArrayList<PlayerProfile>();
		if(!INVITES.equals("null")){
			try{
				JSONArray jsonArray = new JSONArray(INVITES);
    	        for (int i=0; i<jsonArray.length(); i++) {
    				PlayerProfile pp = new PlayerProfile((JSONObject)jsonArray.get(i));
    				if(!ActivityMultiplayer.inviteExists(pp)){ //doesn't exist in cache, new invite has been received
    	        		newInvites++;
    	        	}
    				arrayNewInvites.add(pp);
    	        }
			}catch(JSONException e){ e.printStackTrace(); }
		}
		
		arrayInvites = arrayNewInvites;

		// No invites gives a gray button. Otherwise the button is green, and only new arrivals
		// ding, vibrate (when enabled) and shake it. For example, three invites with one new gives
		// a ding and the label "invites: 3".
		if(arrayInvites.size() == 0){
			buttonInGameInvitesNotification.setBackgroundResource(R.drawable.button_black);
			buttonInGameInvitesNotification.setTextColor(getResources().getColor(R.color.gray));
		}else{
			if(newInvites > 0){
				//SOUNDS: 1=click, 2=ding, 3=draw, 4=lose, 5=win, 6=promotion, 7=chat
    			playSound(2);
    			if(vibration) vibrator.vibrate(40);
    			Animation damageAnim = AnimationUtils.loadAnimation(ActivityMain.this, R.anim.damage);
    			buttonInGameInvitesNotification.startAnimation(damageAnim);
			}
			buttonInGameInvitesNotification.setBackgroundResource(R.drawable.button_green);
			buttonInGameInvitesNotification.setTextColor(getResources().getColor(R.color.text_color));
		}
		
		buttonInGameInvitesNotification.setText(getString(R.string.invites)+": "+String.valueOf(arrayInvites.size()));
		// While the invites screen is open, its adapter is pointed at the fresh list and redrawn.
		if(receivedInvitesOpen){
			invites_adapter.items = arrayInvites;
			invites_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The key is switched to the offline literal first, so the null writes below go under that
	 * key. The plain preferences are cleared with separate commits; on an Android editor,
	 * putString with null removes the key. The in-memory username and hash become "" so that later
	 * logged-in checks fail.
	 */
	protected void unsetPreferencesToNull(){
    	encrypted_preferences.setKeyValue("beginner_offline");
    	encrypted_preferences.putString(PREFERENCE_FACEBOOK_UID, null);
		encrypted_preferences.putString(PREFERENCE_STARS, null);
		encrypted_preferences.putString(PREFERENCE_WON, null);
		encrypted_preferences.putString(PREFERENCE_LOST, null);
		encrypted_preferences.putString(PREFERENCE_ADS_REMOVED, null);
		encrypted_preferences.putString(PREFERENCE_FACEBOOK_POSTED_RANK, null);

		preferences.edit().putString(PREFERENCE_MULTIPLAYER_GAME_STARS, null).commit();
		preferences.edit().putString(PREFERENCE_MULTIPLAYER_GAME_RULES, null).commit();
		preferences.edit().putString(PREFERENCE_HIGHSCORES, null).commit();
		preferences.edit().putString(PREFERENCE_POSITION, null).commit();
		
		MY_USERNAME = MY_HASH = "";
		encrypted_preferences.putString(PREFERENCE_USERNAME, null);
	}
	
	/**
	 * AlertDialog shown when the application can't connect to the remote website 
	 */
	protected AlertDialog.Builder showConnectionFailedDialog(){
		// The dialog is shown as soon as it is built, and the builder is returned afterwards. The
		// positive button opens the system wireless settings.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.connectionFailedTitle))
	    .setMessage(getString(R.string.connectionFailedText))
	    .setPositiveButton(getString(R.string.connectionFailedSettings), new DialogInterface.OnClickListener() {
    	@Override
		public void onClick(DialogInterface dialog, int which) {
	    	    startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	    	}
	    })
	    .setNegativeButton(getString(R.string.connectionFailedCancel), new DialogInterface.OnClickListener() {
    	@Override
		public void onClick(DialogInterface dialog, int which) {
    		dialog.dismiss();
    	}
    	}).show();
    	return builder;
	}
			
	protected boolean checkEmail(String email) {
	    Pattern EMAIL_ADDRESS_PATTERN = Pattern
	        .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	        "\\@" +
	        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	        "(" +
	        "\\." +
	        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	        ")+"
	    );
	    return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	//CLASS USED TO NOTIFY THE SERVER THAT THE PLAYER HAS EXITED THE MULTIPLAYER GAME
	protected class MultiplayerExitTask extends AsyncTask<Object, String, Boolean> {
    	protected String responseBody = "", error = "";
    	
        protected void onPostExecute(Boolean succeeded) {
        }

		protected Boolean doInBackground(Object... params) {
			Boolean succeeded = false;
	    	try{			        
				Vector <NameValuePair> vars = new Vector <NameValuePair> ();
	    		vars.add(new BasicNameValuePair("username", MY_USERNAME));
				vars.add(new BasicNameValuePair("hash", MY_HASH));
				String url = getResources().getString(R.string.server_url)+"multiplayer_exit";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars)); 
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				ClientGZipContentCompression.addInterceptors(client, request);
				ResponseHandler <String> responseHandler = new BasicResponseHandler();
				responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();
				if (responseBody == null) {
					error = getResources().getString(R.string.errorConnectionProblem);
				}else{
					succeeded = true;
				}
		    }catch(IOException e){
	    		error = getResources().getString(R.string.errorUnableToConnect);
		    }catch(Exception e){
	    		error = getResources().getString(R.string.errorConnectionProblem);
		    }
	        return succeeded;
		} 
    }
}
