/*
 * Runs one dots-and-boxes match on screen. It builds a grid of dot, line and box views, sends each
 * tap on a line or on a triangle of a box to hMove or vMove, and hands the move to the game logic
 * object, which holds the move list and the score. In single-player and pass-and-play modes, play
 * stays on the device. In multiplayer, a polling loop posts this player's oldest unsent move and
 * new chat to the server about every 250 ms and applies the opponent's move it gets back. A
 * per-turn countdown and a no-connection countdown run on the shared handler. Either countdown, a
 * full board or an opponent who has left ends in gameOver, which opens the result screen once.
 */
package com.pellavel.smartdots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavel.smartdots.GameLogic.LINE;
import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayer;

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

public class ActivityGame extends ActivityMain {
	
	public static int leftPictureX, rightPictureX, movingFrameW, movingFrameH;
	public static Toast toast;
	public static TextView toast_text;
	private String country, country_txt;
	public static boolean layoutParamsSet;
	/**
	 * Only one poll request is in flight at a time, because GamePlay_r checks this task before
	 * starting another.
	 */
	private GamePlayTask gamePlayTask;
	/**
	 * Set in onStop and cleared in onResume; while it is true, connection error toasts are not
	 * shown.
	 */
	private boolean isPause;
	
	private TextView leftUsername, leftCountry, leftStars, leftTimer, rightUsername, rightCountry, rightStars, rightTimer, paperGame, largeTimer;
	private ImageView leftPicture, rightPicture;
	/**
	 * The opponent's star count as displayed: their profile count minus multiplayerGameStars.
	 */
	private int opponentStars;
	
	/**
	 * The last moves the server reports for the opponent and for this player. Each is null until a
	 * reply holds a parsable move, and a reply that lacks the field leaves the previous value.
	 */
	private LINE receivedLastOpponentMove = null, receivedLastPlayerMove = null;
	/**
	 * Timestamp of this player's newest chat message that the server holds; the start value of -1
	 * makes every own message count as unsent.
	 */
	private long receivedLastPlayerMessageTimestamp = -1;
	
	private static TableLayout gameBoardTable;
	/**
	 * refresh stays true until the game ends or the activity is destroyed; once it is false, the
	 * turn countdown stops and the poll loop is not rescheduled. gameOver keeps the result screen
	 * from opening twice. noConnectionTimerSet stops the no-connection countdown from being posted
	 * again while it already runs.
	 */
	private boolean refresh = true, gameOver = false, noConnectionTimerSet;
	
	/**
	 * Pixel sizes that setBoardDimensions fills before any view is drawn: lines are lineThickness
	 * wide and boxLength long.
	 */
	int lineThickness, boxLength;
	
	/**
	 * Seconds left without a good server reply before the game is ended; each successful poll
	 * resets it to 25.
	 */
	private int noConnectionSeconds = 25;
	
	/**
	 * Seconds left in the current turn, shown and lowered once a second by timer_r.
	 */
	private int seconds;
	
	/**
	 * Starts a poll only when no earlier task is pending or running, so requests never overlap.
	 * The finished task posts this runnable again itself.
	 */
	Runnable GamePlay_r = new Runnable () {
		public void run() {
			if (gamePlayTask == null || gamePlayTask.getStatus() == AsyncTask.Status.FINISHED || gamePlayTask.isCancelled()) {
				gamePlayTask = new GamePlayTask();
				// The move list and the chat are read here, on the UI thread that changes them
				gamePlayTask.execute(getMyMessages(), moveToJSONObjectString(getLastUnsentPlayerMove()), moveToJSONObjectString(getLastMove(opponentID)));
			}
		}
	};
	
	/**
	 * Shows the current value, then counts down by one each second while refresh is true. For a
	 * start of 3 it shows 3, 2, 1 and 0; at 0 it marks the time as up, ends the game and posts the
	 * multiplayer exit. The large centre timer appears from 15 down.
	 */
	Runnable timer_r = new Runnable () {
		public void run() {
			if (refresh) {
				TextView timerView = leftTimer;
				// The invitee's own timer is on the right, because the inviter is always drawn on
				// the left.
				if (MULTIPLAYER && !INVITER) timerView = rightTimer;
				timerView.setText(String.valueOf(seconds));
				
				if (seconds<=15) {
					largeTimer.setVisibility(View.VISIBLE);
					largeTimer.setText(String.valueOf(seconds));
				}
				
				if (seconds > 0) {
					handler.postDelayed(this, 1000);
					seconds--;
				}
				else if (seconds == 0) {
					timeIsUp = true;
					gameOver();
					handler.post(multiplayerExit_r);
				}
			}
		}
	};
	
	/**
	 * Counts noConnectionSeconds down to 0, once a second. Reaching 0, about 25 seconds after the
	 * first failed poll, ends the game as if time ran out. A good reply removes this runnable and
	 * resets the count.
	 */
	Runnable noConnectionTimer_r = new Runnable() {
		public void run() {
			if (noConnectionSeconds == 0) {
				timeIsUp = true;
				gameOver();
				handler.post(multiplayerExit_r);
			}
			
			if (noConnectionSeconds > 0) {
				handler.postDelayed(this, 1000);
				noConnectionSeconds--;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
	    getLayoutInflater().inflate(R.layout.game, inside);
        
        // The activity closes at once unless a game was started before it opened.
        if (!gameStarted) {finish(); return;}
        
        userBar = (LinearLayout) findViewById(R.id.userBar);
        getLayoutInflater().inflate(R.layout.user_bar, userBar);
        showBanners();
        
        LinearLayout LL_container = (LinearLayout) findViewById(R.id.LL_container);
        
        if (encrypted_preferences.getBoolean(PREFERENCE_ADS_REMOVED, false)) LL_container.setPadding(0,0,0,0);
        
        showUserBar(false);
	    
	    layoutParamsSet = false;
        
        gameBoardTable = (TableLayout) findViewById(R.id.gameBoardTable);
        
        LayoutInflater inflater = getLayoutInflater();
	    // The custom toast view is inflated here; its text is set per mode below, before the toast
	    // is shown.
	    View layout = inflater.inflate(R.layout.toast_layout, (LinearLayout) findViewById(R.id.toast_layout_root));
	    toast_text = (TextView) layout.findViewById(R.id.toastText);
	    
	    //user bar
	    leftUsername = (TextView) findViewById(R.id.leftUsername);
    	leftPicture = (ImageView) findViewById(R.id.leftPicture);
    	leftCountry = (TextView) findViewById(R.id.leftCountry);
    	leftStars = (TextView) findViewById(R.id.leftStars);
    	leftTimer = (TextView) findViewById(R.id.leftTimer);
    	rightUsername = (TextView) findViewById(R.id.rightUsername);
    	rightPicture = (ImageView) findViewById(R.id.rightPicture);
    	rightCountry = (TextView) findViewById(R.id.rightCountry);
    	rightStars = (TextView) findViewById(R.id.rightStars);
    	rightTimer = (TextView) findViewById(R.id.rightTimer);
    	
    	paperGame = (TextView) findViewById(R.id.paperGame); 
    	
    	facebookUID = encrypted_preferences.getString(PREFERENCE_FACEBOOK_UID, null);
		
	    //if not multiplayer, show Player vs. Android or Friend
	    if (!MULTIPLAYER) {	 
	    	//setting left username always to Player (your name comes from settings)
	    	leftUsername.setText(encrypted_preferences.getString(PREFERENCE_USERNAME, getString(R.string.you)));
	    	
			// The remote profile picture is loaded only when a UID is stored.
			if (facebookUID != null) {
	    		String picture_url = "http://graph.facebook.com/"+facebookUID+"/picture";
	    		showRemotePicture(picture_url, leftPicture);
	    	}
	    	
	    	if (gameMode.equals("single")) {
	    		paperGame.setText(getString(R.string.mode_singleplayer));
	    		toast_text.setText(getString(R.string.youStart));
				rightUsername.setText(getString(R.string.android));
				rightPicture.setImageResource(R.drawable.android_sm);
			}
			else if (gameMode.equals("passplay")) {
				paperGame.setText(getString(R.string.mode_passplay));
				toast_text.setText(getString(R.string.firstPlayerStarts));
				String friendName = preferences.getString(PREFERENCE_FRIEND_NAME, "");
				if (friendName.equals("")) friendName = getString(R.string.friend);
				rightUsername.setText(friendName);
			}
		}
	    else {
	    	// The inviter is player 0 and moves first. The inviter's details always go on the left
	    	// and the invitee's on the right, whichever of the two this device is.
	    	if (INVITER) {
		    	playerID = 0; opponentID = 1;
		    	
		    	//setting left username always to Player (your name comes from settings)
		    	leftUsername.setText(encrypted_preferences.getString(PREFERENCE_USERNAME, getString(R.string.you)));
		    	
		    	if (facebookUID != null) {
		    		String picture_url = "http://graph.facebook.com/"+facebookUID+"/picture";
		    		showRemotePicture(picture_url, leftPicture);
		    	}
		    	
		    	rightUsername.setText(to_player_username);
		    	
		    	country = to_player_profile.COUNTRY;
				// An empty value, or the literal text "null" from the profile, shows as no
				// country.
				if (country != null && !country.equals("") && !country.equals("null")) country_txt = country;
				else country_txt = "";
				rightCountry.setText(country_txt);
				rightCountry.setVisibility(View.VISIBLE);
		    	
		    	// The displayed count is the profile star count minus multiplayerGameStars; for
		    	// 120 and 10 it shows 110.
		    	opponentStars = Integer.parseInt(to_player_profile.STARS_COUNT) - multiplayerGameStars;
		    	rightStars.setText(String.valueOf(opponentStars));
		    	rightStars.setVisibility(View.VISIBLE);
		    	
		    	if (to_player_profile.FACEBOOK_UID != null) {
		    		String picture_url = "http://graph.facebook.com/"+to_player_profile.FACEBOOK_UID+"/picture";
		    		showRemotePicture(picture_url, rightPicture);
		    	}
		    	
		    	toast_text.setText(getString(R.string.youStart));
		    }
		    else {
		    	// As invitee this device is player 1, so the opponent's details fill the left side
		    	// and this player's the right.
		    	playerID = 1; opponentID = 0;
		    	
		    	country = from_player_profile.COUNTRY;
				if (country != null && !country.equals("") && !country.equals("null")) country_txt = country;
				else country_txt = "";
				leftCountry.setText(country_txt);
				leftCountry.setVisibility(View.VISIBLE);
		    	
		    	opponentStars = Integer.parseInt(from_player_profile.STARS_COUNT) - multiplayerGameStars;
		    	leftStars.setText(String.valueOf(opponentStars));
		    	leftStars.setVisibility(View.VISIBLE);
		    	
		    	leftUsername.setText(from_player_profile.USERNAME);
		    	if (from_player_profile.FACEBOOK_UID != null) {
		    		String picture_url = "http://graph.facebook.com/"+from_player_profile.FACEBOOK_UID+"/picture";
		    		showRemotePicture(picture_url, leftPicture);
		    	}
		    	
		    	rightUsername.setText(encrypted_preferences.getString(PREFERENCE_USERNAME, getString(R.string.you)));
		    	if (facebookUID != null) {
		    		String picture_url = "http://graph.facebook.com/"+facebookUID+"/picture";
		    		showRemotePicture(picture_url, rightPicture);
		    	}
		    	
		    	toast_text.setText(getString(R.string.opponentStarts));
		    }
	    }
	    // One toast is reused for the whole game; hMove and vMove later change its text and
	    // duration for the not-your-turn reminder.
	    toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        
        //draw game play
        drawGameBoard(gameBoardTable);
    	//if multiplayer game, start polling the game play and the timer
    	if (MULTIPLAYER) {
    		paperGame.setText(getString(R.string.columnGameStars)+": "+getGameStarsValue(String.valueOf(multiplayerGameStars), true));
    		
    		// Because this is posted, the first poll runs after onCreate returns; by then
    		// arrayInGameChat below exists for getMyMessages to read.
    		handler.post(GamePlay_r);
    		
    		// largeTimer has to be found before showTimer runs, because showTimer hides it.
    		largeTimer = (TextView) findViewById(R.id.largeTimer);
    		
    		// Only the inviter's countdown starts, because the inviter moves first.
    		if (INVITER) showTimer(true);
    		else showTimer(false);
    		
    		arrayInGameChat = new ArrayList<Chat>();
    		newMessages = 0;
    	}
    	
		LinearLayout paper = (LinearLayout) findViewById(R.id.paper);
		Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_from_top);
        paper.startAnimation(slide);
        
        // These flags are reset so that values left from an earlier game do not end this one.
        opponentExited = false;
        timeIsUp = false;
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// The long opening toast is cancelled so that it does not stay over other screens.
    	toast.cancel();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isPause = true;
		// Sound and vibration are muted on the game object while the activity is hidden; onResume
		// restores them from the settings. Any exception here is ignored.
		try {
			game.sound = false;
			game.vibration = false;
			handler.removeCallbacks(refreshSingleplayer_r);
			if (refreshSingleplayerTask != null) refreshSingleplayerTask.cancel(true);
		}catch (Exception e) {}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	isPause = false;
    	game.sound = sound;
    	game.vibration = vibration;
		if (MULTIPLAYER) buttonInGameChatNotification.setVisibility(View.VISIBLE);
		if (SINGLEPLAYER_ONLINE) {
			setInGameInviteButtonOnclick();
			handler.post(refreshSingleplayer_r);
		}
    }
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
    	
		// Clearing refresh also keeps a poll that finishes after this point from rescheduling
		// itself, because onPostExecute checks it.
		refresh = false;
		handler.removeCallbacks(GamePlay_r);
		handler.removeCallbacks(timer_r);
		handler.removeCallbacks(noConnectionTimer_r);
		// An open chat screen is told to close itself through its adapter.
		if (inGameChatOpen) {
			ingame_chat_adapter.closeActivity = true;
			ingame_chat_adapter.notifyDataSetChanged();
		}
	}
	
    /**
     * The Menu and Search keys are swallowed. Back opens a dialog with back to game and exit, plus
     * undo in pass-and-play once a line exists. Item 0 only closes the dialog. Item 1 leaves
     * through the exit dialog in multiplayer and finishes otherwise. Item 2 undoes the last line.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
    	
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            	break;
            case KeyEvent.KEYCODE_SEARCH:
            	break;
            case KeyEvent.KEYCODE_BACK:
                CharSequence[] items;
                if (gameMode.equals("passplay") && game.clickedLinesArrayList.size()>0) {
                	items = new CharSequence[]{getText(R.string.alertBackToGame), getText(R.string.alertExitToMenu), getText(R.string.alertUndo)};
                }
                else {
                	items = new CharSequence[]{getText(R.string.alertBackToGame), getText(R.string.alertExitToMenu)};
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alertTitle);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	dialog.dismiss();
                    switch (item) {
                    	case 1: 
                    		if (MULTIPLAYER) showExitDialog();
                    		else finish(); break;
                    	case 2: game.undo();
                    	break;
                    	default: break;
                    }
                }
            });
            builder.show();
        	break;
            default:
            	result = super.onKeyDown(keyCode, event);
            	break;
        }
        return result;
    }
    
	/**
	 * Each dot is a lineThickness square, so it lines up with the lines next to it.
	 */
	private void drawDot(TableRow row){
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.dot);
		row.addView(img, lineThickness, lineThickness);
	}
	/**
	 * A horizontal line is boxLength wide and lineThickness high. Its tag joins "he" and the
	 * indices, for example "he12" for i=1, j=2, and a tap calls hMove with the same indices.
	 */
	private void drawHLine(TableRow row, final int i, final int j){
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.line_h_levels);
		img.setImageLevel(0);
		img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hMove(i,j);
			}
		});
		img.setTag("he"+i+j);
		row.addView(img, boxLength, lineThickness);
	}
	/**
	 * A vertical line is lineThickness wide and boxLength high, tagged "ve" plus the indices; a
	 * tap calls vMove.
	 */
	private void drawVLine(TableRow row, final int i, final int j){
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.line_v_levels);
		img.setImageLevel(0);
		img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vMove(i,j);
			}
		});
		img.setTag("ve"+i+j);
		row.addView(img, lineThickness, boxLength);
	}
	private void drawBox(TableRow row, final int i, final int j){
		ImageView box = new ImageView(this);
		box.setImageResource(R.drawable.box_levels);
		box.setImageLevel(0);
		//what happens when touching box- trigger for appropriate line in box
		box.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				int pictureX = loc[0];
				int pictureY = loc[1];
				
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					int rawX = (int)me.getRawX();
					int rawY = (int)me.getRawY();
					// The raw screen coordinates minus the box's screen position give the touch
					// point inside the box.
					int x = rawX - pictureX;
					int y = rawY - pictureY;
					String triangle = whichTriangle(x, y, v.getWidth());
					// Box (i,j) lies between horizontal lines i and i+1 and vertical lines j and
					// j+1. Top and left use the box indices; bottom and right add one.
					if (triangle.equals("top"))hMove(i,j);
					else if (triangle.equals("right"))vMove(i,j+1);
					else if (triangle.equals("bottom"))hMove(i+1,j);
					else if (triangle.equals("left"))vMove(i,j);
				}
				// Returning false leaves the event unconsumed.
				return false;
			}
		});
		box.setTag("sq"+i+j);
		row.addView(box, boxLength, boxLength);
	}
	
	//returns the triangle of the box the touch point is in
	private String whichTriangle(int x, int y, int size) {
		// The diagonals split the square into four triangles, and a touch only counts within a
		// band a third of the size deep from that edge. For size 90, delta is 30: (45,10) is top
		// and (85,45) is right. The centre (45,45) is in no band and stays "unknown", so drawBox
		// ignores it.
		String triangle = "unknown";
		int delta = (int)Math.floor(size/3);
		if (y < delta && x > y && x < (size-y)) triangle = "top";
		else if (x > (size-delta) && y > (size-x) && y < x) triangle = "right";
		else if (y > (size-delta) && x > (size-y) && x < y) triangle = "bottom";
		else if (x < delta && y > x && y < (size-x)) triangle = "left";
		return triangle;
	}
	
	//draws the whole game board
	private void drawGameBoard(TableLayout table){
		// The board is rebuilt from scratch, and a new game object replaces the old one.
		table.removeAllViews();
		// rules 1, 2 and 3 give sizes 4, 5 and 6; any other value keeps 3.
		int size = 3;
		if (rules==1) size = 4;
		else if (rules==2) size = 5;
		else if (rules==3) size = 6;
		game = new GameLogic(this, size, gameMode);
		game.vibration = vibration;
		game.playerRank = countRankByStars(encrypted_preferences.getInt(PREFERENCE_STARS, 0));
		//calculating line thickness and box length
		setBoardDimensions(game.m);
		// Each of the m rows of boxes adds two table rows. The first has dots alternating with
		// horizontal lines; the second has vertical lines alternating with boxes and ends with the
		// vertical line at index n. With the final dot row, the table has 2m+1 rows, 7 for m=3.
		for(int i=0; i<game.m; i++){
			TableRow row = new TableRow(this);
			for(int j=0; j<game.n; j++){		
				drawDot(row);
				drawHLine(row, i, j);
			}
			drawDot(row);
			table.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT , TableRow.LayoutParams.WRAP_CONTENT));

			row = new TableRow(this);
			for(int j=0; j<game.n; j++){			
				drawVLine(row, i, j);
				drawBox(row, i, j);
			}

			drawVLine(row, i, game.n);
			table.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT , TableRow.LayoutParams.WRAP_CONTENT));
		}
		
		// The bottom row holds the horizontal lines at index m, closing the last row of boxes.
		TableRow row = new TableRow(this);
		int i = game.m;
		for(int j=0; j<game.n; j++){			
			drawDot(row);
			drawHLine(row, i, j);
		}
		drawDot(row);
		table.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT , TableRow.LayoutParams.WRAP_CONTENT));
		
		// The game starts only after every view exists.
		game.start();
	}
	
	//function to set dimensions (line thickness and box length) of actual game board, according to the screen
	private void setBoardDimensions(int m) {
		double marginRatio = 0.16;
		if (screenW <= 240) marginRatio = 0.32;
		int boardSize = screenW - (int) Math.floor(marginRatio*screenW);
		int boxSizeWithLine = (int) Math.floor(boardSize/m);
		int lineSize = (int) Math.floor(boxSizeWithLine/6);
        int boxSize = (int) Math.floor((boardSize-((m+1)*lineSize))/m);
        lineThickness = lineSize;
        boxLength = boxSize;
	}
	
	private boolean compareLines(LINE line1, LINE line2) {
		// Null on either side gives false, and the player field is not compared.
		return (line1 != null && line2 != null && line1.x == line2.x && line1.y == line2.y && line1.type.equals(line2.type));
	}
	
	//function to get all messages made by current user in game and return a json
	//from each message, only TIMESTAMP and MESSAGE are passed
	private String getMyMessages() {
		// Sends only this player's messages newer than the timestamp the server last confirmed, as
		// a JSON array of TIMESTAMP and MESSAGE strings. With no such message it returns an empty
		// string, so the poll leaves out the chat field.
		String return_string = "";
		int count = 0;
		JSONArray jsonArray = new JSONArray();
		for (int i=0; i<arrayInGameChat.size(); i++) {
			try {
				Chat m = arrayInGameChat.get(i);
				if (m.TIMESTAMP > receivedLastPlayerMessageTimestamp && m.USERNAME.equals(MY_USERNAME)) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("TIMESTAMP", String.valueOf(m.TIMESTAMP));
					jsonObject.put("MESSAGE", m.MESSAGE);
					jsonArray.put(count, jsonObject);
					count += 1;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jsonArray.length() > 0) return_string = jsonArray.toString();
		return return_string;
	}
	
	// Get the first player's move after receivedLastPlayerMove, or receivedLastPlayerMove itself if there is none
	private LINE getLastUnsentPlayerMove() {
		// Finds where the server-confirmed move sits among this player's lines and returns the
		// next own line after it, so moves go out one per poll. With own lines a, c and e and a
		// confirmed, it returns c; with e confirmed it returns e again. With nothing confirmed, or
		// the confirmed line not found, it returns the first own line. When no own line follows,
		// it returns receivedLastPlayerMove.
		LINE returnLine = receivedLastPlayerMove;
			
		int receivedLastPlayerMoveIndex = -1;
		int total = game.clickedLinesArrayList.size();
		
		LINE obj;
		
		if (receivedLastPlayerMove != null) {
			// There is no break, so a line that appears twice matches at its last position.
			for (int k = 0; k < total; k++) {
				obj = game.clickedLinesArrayList.get(k);
				if (obj.player == playerID && obj.x == receivedLastPlayerMove.x && obj.y == receivedLastPlayerMove.y && obj.type.equals(receivedLastPlayerMove.type)) receivedLastPlayerMoveIndex = k;
			}
		}
		
		for (int k = receivedLastPlayerMoveIndex+1; k < total; k++) {
			obj = game.clickedLinesArrayList.get(k);
			if (obj.player == playerID) {
				returnLine = obj;
				break;
			}
		}
		return returnLine;
	}
	
	// Get last move for a given player
	private LINE getLastMove(int tplayer) {
		// Scans from the end so that the newest line of that player wins; returns null if they
		// have none.
		LINE returnLine = null;
			
		int total = game.clickedLinesArrayList.size();
		
		LINE obj;
		
		for (int k = total-1; k >= 0; k--) {
			obj = game.clickedLinesArrayList.get(k);
			if (obj.player == tplayer) {
				returnLine = obj;
				break;
			}
		}
		return returnLine;
	}
	
	private String moveToJSONObjectString(LINE givenLine) {
		String s;
		// A null move becomes an empty string. The poll then leaves out the own move, but still
		// sends last_opponent_move, as an empty value.
		if (givenLine == null) s = "";
		else {
			JSONObject jsonObject = new JSONObject();
			try {
				// x and y are stored as strings, which is what JSONObjectStringToMove reads back.
				jsonObject.put("x", String.valueOf(givenLine.x));
				jsonObject.put("y", String.valueOf(givenLine.y));
				jsonObject.put("type", givenLine.type);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			s = jsonObject.toString();
		}
		
		return s;
	}
	
	private LINE JSONObjectStringToMove(String givenString) {
		LINE returnLine = null;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(givenString);
	        // The values must be strings, or the casts fail. The parsed line gets player -1. Any
	        // failure, including an empty or malformed string, gives null.
	        returnLine = game.new LINE(Integer.parseInt((String) jsonObject.get("x")), Integer.parseInt((String) jsonObject.get("y")), (String) jsonObject.get("type"), -1);
	    } catch (Exception e) {
			returnLine = null;
	    }
		return returnLine;
	}
	
	private void showTimer(boolean show) {
		//cancel callbacks for timer
		handler.removeCallbacks(timer_r);
		largeTimer.setVisibility(View.GONE);
		
		//default timer is left for invites (either my timer when I'm inviter or opponent's timer when opponent is inviter)
		TextView timerView = leftTimer;
		
		//right timer is used only when I am invitee
		if (MULTIPLAYER && !INVITER) timerView = rightTimer;
		
		if (show) {
			//callbacks for timer
			seconds = Integer.parseInt(getString(R.string.multiplayer_shoot_duration));
			timerView.setText("");
			timerView.setVisibility(View.VISIBLE);
			handler.post(timer_r);
		}
		else timerView.setVisibility(View.GONE);
	}
	
	private void checkGameOver() {
		// Every one of the m*n boxes has an owner when the two scores add up to that count, for
		// example 9 on a 3 by 3 board.
		if (game.score[0]+game.score[1] == game.m*game.n) gameOver();
	}
	
	/**
	 * Moves, polls and both countdowns can all call this, so the gameOver flag lets only the first
	 * call open the result screen. In multiplayer it also stops the timers, hides the chat button
	 * and ends the poll loop.
	 */
	public void gameOver() {
		if(MULTIPLAYER) {
			showTimer(false);
			buttonInGameChatNotification.setVisibility(View.GONE);
			if (inGameChatOpen) {
				ingame_chat_adapter.closeActivity = true;
				ingame_chat_adapter.notifyDataSetChanged();
			}
			refresh = false;
			handler.removeCallbacks(GamePlay_r);
			handler.removeCallbacks(timer_r);
			handler.removeCallbacks(noConnectionTimer_r);
		}
		if (!gameOver) startActivityForResult(new Intent(getApplicationContext(), ActivityGameOver.class), INTENT_GAME_OVER);
		gameOver = true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == INTENT_GAME_OVER && resultCode == Activity.RESULT_OK) {
	    	// The game closes before the chosen next screen starts; a button id other than the two
	    	// handled here only closes the game.
	    	finish();
	    	int result_id = data.getExtras().getInt("buttonID");
	    	switch (result_id) {
		    	case R.id.ButtonNewGame:
		    		if (!MULTIPLAYER) startActivity(new Intent(getApplicationContext(), ActivityPrepare.class));
		    		else startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
		    		break;
		    	case R.id.ButtonHighScore:
			    	startActivity(new Intent(getApplicationContext(), ActivityScores.class));
			    	break;
		    }
	    }
	    else if (requestCode == INTENT_IN_GAME_INVITES && resultCode == Activity.RESULT_OK) goToMultiplayerGame();
	}
    
    public void hMove(int i, int j){
		// Input is accepted on the human's turn in single player, on either turn in pass-and-play,
		// and on this device's turn in multiplayer.
		if ((gameMode.equals("single") && game.player == 0) || gameMode.equals("passplay") || (gameMode.equals("multiplayer") && game.player == playerID)) {
			// A line that is already clicked is ignored.
			if (!game.isLineClicked(i,j, "he")) {game.setHEdge(i,j);
				// In multiplayer the end of the game is not checked here; it is checked in
				// onPostExecute once the server has this move.
				if (!gameMode.equals("multiplayer")) checkGameOver();
				else {
					// In multiplayer the own countdown runs only while the turn is still this
					// player's, and it is hidden once every box is taken.
					if (game.player == playerID) showTimer(true);
					else showTimer(false);
					if (game.score[0]+game.score[1] == game.m*game.n) showTimer(false);
				}
				// After the human's line, if the turn has passed to player 1, the computer makes
				// its move.
				if (gameMode.equals("single") && game.player == 1) game.makeMove(true);
			}
		}
		else {
			// A tap on a free line out of turn shows a short reminder toast.
			if (!game.isLineClicked(i,j, "he")) {
				toast.setDuration(Toast.LENGTH_SHORT);
				toast_text.setText(R.string.itsOpponentsMove);
				toast.show();
			}
		}
    }
	
	public void vMove(int i, int j){
		// Same turn rules as hMove, for vertical lines.
		if ((gameMode.equals("single") && game.player == 0) || gameMode.equals("passplay") || (gameMode.equals("multiplayer") && game.player == playerID)) {
			if (!game.isLineClicked(i,j,"ve")) {
				game.setVEdge(i,j);
				if (!gameMode.equals("multiplayer")) checkGameOver();
				else {
					if (game.player == playerID) showTimer(true);
					else showTimer(false);
					if (game.score[0]+game.score[1] == game.m*game.n) showTimer(false);
				}
				if (gameMode.equals("single") && game.player == 1) game.makeMove(true);
			}
		}
		else {
			if (!game.isLineClicked(i,j, "ve")) {
				toast.setDuration(Toast.LENGTH_SHORT);
				toast_text.setText(R.string.itsOpponentsMove);
				toast.show();
			}
		}
    }
    
    /* Async task for getting the latest board updates and chat */
	private class GamePlayTask extends AsyncTask<Object, String, Boolean>{
		
		/**
		 * Both start as empty strings; doInBackground fills one of them.
		 */
		protected String responseBody = "";
		protected String error = "";

		@Override
		protected Boolean doInBackground(Object... params) {
			// params carry the chat JSON, the own unsent move and the last opponent move known on
			// this device, all built on the UI thread.
			Boolean succeeded = false;
			
    		try {
    			Vector<NameValuePair> vars = new Vector<NameValuePair>();
    			
    			// My message timestamp and messages for the opponent
    			String jsonChat = (String) params[0];
    			
				// Post variables to send to the URL
				if(INVITER) {
					vars.add(new BasicNameValuePair("inviter", "1"));
					vars.add(new BasicNameValuePair("from", MY_USERNAME));
					vars.add(new BasicNameValuePair("to", to_player_username));
				}
				else {
					vars.add(new BasicNameValuePair("from", from_player_profile.USERNAME));
	        		vars.add(new BasicNameValuePair("to", MY_USERNAME));
				}
	    		vars.add(new BasicNameValuePair("hash", MY_HASH));
	    		
	    		// Get latest unsent move for posting
	    		String moveJSON = (String) params[1];
	    		if (!moveJSON.equals("")) vars.add(new BasicNameValuePair("move", moveJSON));
	    		
	    		if (!jsonChat.equals("")) vars.add(new BasicNameValuePair("chat", jsonChat));
				
				// Send the last opponent move you know and timestamp of the last opponent message you know
				vars.add(new BasicNameValuePair("last_opponent_move", (String) params[2]));
				vars.add(new BasicNameValuePair("last_opponent_message_timestamp", String.valueOf(receivedLastOpponentMessageTimestamp)));
				
				String url = getResources().getString(R.string.server_url)+"gameplay";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				
				// Set connection timeouts
				HttpParams httpParameters = new BasicHttpParams();
				// The timeouts come from string resources and are read as milliseconds.
				HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				
				// GZip Compression
				ClientGZipContentCompression.addInterceptors(client, request);
				
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				
				// BasicResponseHandler throws for status codes of 300 and above, which lands in
				// the IOException branch.
				responseBody = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();
				
				if (responseBody != null) succeeded = true;
				else {
					error = getResources().getString(R.string.errorConnectionProblem);
				}
				
			}
			catch(IOException ex) {
				// An I/O failure gives a retrying message; the next poll is still scheduled.
				error = getResources().getString(R.string.errorUnableToConnectRetrying);
			}
			catch(Exception ex) {
				error = getResources().getString(R.string.errorConnectionProblem);
			}
			
			return succeeded;
		}
		
		protected void onPostExecute(Boolean succeeded) {
			// If the game has ended or the exit flag is set, the no-connection countdown is
			// cancelled and nothing else runs, so the loop stops.
			if (!refresh || exit) handler.removeCallbacks(noConnectionTimer_r);
			if ((responseBody != null || !error.equals("")) && refresh && !exit) {
				
				if (responseBody == null) error = getString(R.string.errorConnectionProblem);
				
				if (error.equals("")) {
					// A good reply resets the no-connection countdown to its full 25 seconds.
					handler.removeCallbacks(noConnectionTimer_r);
					noConnectionTimerSet = false;
					noConnectionSeconds = 25;
					
					// A reply of "not_found" is treated as the opponent having left the game.
					if (responseBody.equals("not_found")) {
						refresh = false;
						myToast.setText(R.string.opponentHasLeft);
		    			myToast.show();
		    			opponentExited = true;
						gameOver();
					}
					else {
						JSONObject jo = new JSONObject();
						
		    			// Each field is read in its own try, so a missing or bad field keeps the
		    			// earlier value and does not stop the others.
		    			try {
		    				jo = new JSONObject(responseBody);
		    			} catch (Exception e1) {}
		    			
		    			try {
		    				receivedLastOpponentMove = JSONObjectStringToMove(jo.getString("LAST_OPPONENT_MOVE"));
		    			} catch (Exception e1) {}
		    			
		    			try {
		    				receivedLastPlayerMove = JSONObjectStringToMove(jo.getString("LAST_PLAYER_MOVE"));
		    			} catch (Exception e1) {}
		    			
		    			try {
		    				receivedLastPlayerMessageTimestamp = Long.parseLong(jo.getString("LAST_PLAYER_MESSAGE_TIMESTAMP"));
		    			} catch (Exception e1) {}
		    			
		    			try {
		    				generateInGameChatList(jo.getString("OPPONENT_CHAT"));
		    			} catch (Exception e1) {}
		    				    				
		    			// Once the server holds this player's newest line, the end of the game is
		    			// checked, so a finishing move ends the game only after the server has it.
		    			if (receivedLastPlayerMove != null && compareLines(receivedLastPlayerMove, getLastMove(playerID))) checkGameOver();
		    			
		    			// The opponent's line is applied only on their turn and only if it differs
		    			// from their newest line on this device, so the same reply received twice
		    			// does not add it again.
		    			if (game.player == opponentID && receivedLastOpponentMove != null && !compareLines(receivedLastOpponentMove, getLastMove(opponentID))) {
		    				int x = receivedLastOpponentMove.x;
		    				int y = receivedLastOpponentMove.y;
		    				String type = receivedLastOpponentMove.type;
		    				if (type.equals("he")) game.setHEdge(x, y);
		    				else if (type.equals("ve")) game.setVEdge(x, y);
		    				
		    				// After the line is applied, the countdown follows whose turn it now
		    				// is.
		    				if (game.player == playerID) showTimer(true);
		    				else showTimer(false);
	    					
		    				checkGameOver();
		    			}
					}
				}
				else {
					// Error toasts are skipped while the activity is stopped.
					if (!isPause) {
						myToast.setText(error);
			    		myToast.show();
					}
					// The countdown starts on the first failure and keeps running through later
					// failures until a good reply.
					if (!noConnectionTimerSet) {
						handler.post(noConnectionTimer_r);
						noConnectionTimerSet = true;
					}
				}
				// The next poll comes after 250 ms. This line runs only while refresh is true and
				// exit is false, so an ended game stops polling.
				handler.postDelayed(GamePlay_r, 250);
			}
		}
	}
}
