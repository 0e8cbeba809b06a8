/*
 * Sets up a new game: the player picks a board size (stored as a rules index 0 to 3 for 3x3 up to
 * 6x6) and an opponent mode, either single or pass-and-play with a friend's name. Both choices and
 * the friend's name are restored from preferences in onCreate, saved back when Play is pressed,
 * and then ActivityGame starts. When SINGLEPLAYER_ONLINE is set, the opponent choice is hidden and
 * the mode is forced to single. In that state, Back returns to ActivityMultiplayer, and a refresh
 * runnable is posted in onResume and removed in onStop.
 */
package com.pellavel.smartdots;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pellavel.smartdots.multiplayer.ActivityMultiplayer;

public class ActivityPrepare extends ActivityMain {
	private Button playButton;
	private RadioButton rb_single;
	private RadioButton rb_passplay;
	private RadioButton size3x3;
	private RadioButton size4x4;
	private RadioButton size5x5;
	private RadioButton size6x6;

	private TextView android_text;
	private EditText friend_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		getLayoutInflater().inflate(R.layout.prepare_play, inside);
		
		userBar = (LinearLayout) findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar, userBar);
		showUserBar(false);

		size3x3 = (RadioButton) findViewById(R.id.size3x3);
		size4x4 = (RadioButton) findViewById(R.id.size4x4);
		size5x5 = (RadioButton) findViewById(R.id.size5x5);
		size6x6 = (RadioButton) findViewById(R.id.size6x6);
		
		// Index 1, 2 or 3 checks the 4x4, 5x5 or 6x6 button; 0 or any other value leaves the
		// layout's own checked state untouched.
		rules = preferences.getInt(PREFERENCE_RULES, 0); 
		if (rules == 1) {
			size4x4.setChecked(true);
		} else if (rules == 2) {
			size5x5.setChecked(true);
		} else if (rules == 3) {
			size6x6.setChecked(true);
		}
		
		// Online single play hides the opponent chooser; the Play handler forces the mode to
		// single in this case as well.
		if(SINGLEPLAYER_ONLINE){
			TextView remain_online_text = (TextView) findViewById(R.id.remain_online_text);
			remain_online_text.setVisibility(View.VISIBLE);
			LinearLayout choose_opponent = (LinearLayout) findViewById(R.id.choose_opponent);
			choose_opponent.setVisibility(View.GONE);
		}

		rb_single = (RadioButton) findViewById(R.id.rb_single);
		rb_passplay = (RadioButton) findViewById(R.id.rb_passplay);

		android_text = (TextView) findViewById(R.id.android_text);
		friend_name = (EditText) findViewById(R.id.friend_name);
		String friendName = preferences.getString(PREFERENCE_FRIEND_NAME, "");
		friend_name.setText(friendName);
		
		// Each listener shows its own extra view while its button is checked and hides it when
		// unchecked, so only the active mode's view is visible.
		rb_single.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
				if(isChecked){
					android_text.setVisibility(View.VISIBLE);
				}else{
					android_text.setVisibility(View.GONE);
				}
		    } 
		}); 
		rb_passplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
				if(isChecked){
					friend_name.setVisibility(View.VISIBLE);
				}else{
					friend_name.setVisibility(View.GONE);
				}
		    } 
		}); 
	
		// The listeners are registered first, so checking pass-and-play here also runs its
		// listener. Any stored mode other than "single" selects pass-and-play.
		if (preferences.getString(PREFERENCE_GAME_MODE, "single").equals("single")) {
			android_text.setVisibility(View.VISIBLE);
		}else{
			rb_passplay.setChecked(true);
			friend_name.setVisibility(View.VISIBLE);
		}
		
		
		playButton = (Button) findViewById(R.id.ButtonPlay);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preferences.getBoolean(PREFERENCE_SOUND, true)) {
					playSound(1);
				}
				
				// Maps the checked size back to its index, for example 5x5 gives rules = 2. If no
				// size is checked, rules keeps its earlier value.
				if (size3x3.isChecked()) {
					rules = 0;
				} else if (size4x4.isChecked()) {
					rules = 1;
				} else if (size5x5.isChecked()) {
					rules = 2;
				} else if (size6x6.isChecked()) {
					rules = 3;
				}
				preferences.edit().putInt(PREFERENCE_RULES, rules).commit();

				// The online flag wins even when pass-and-play is checked. If neither button is
				// checked and the flag is off, gameMode keeps its earlier value.
				if (rb_single.isChecked() || SINGLEPLAYER_ONLINE) {
					gameMode = "single";
				} else if (rb_passplay.isChecked()) {
					gameMode = "passplay";
				}
				preferences.edit().putString(PREFERENCE_GAME_MODE, gameMode).commit();
				preferences.edit().putString(PREFERENCE_FRIEND_NAME, friend_name.getText().toString()).commit();

				// Finishing first keeps this screen out of the back stack, so leaving the game
				// does not return here.
				gameStarted = true;
				finish();
				startActivity(new Intent(getApplicationContext(), com.pellavel.smartdots.ActivityGame.class));
			}
		});
		
		showStarsCount();
		changeFonts(inside);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rv = false;

        // Back while online is consumed here. When the flag is off, the case falls through to the
        // default branch and the normal Back handling runs.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if(SINGLEPLAYER_ONLINE){
        		// The flag is cleared before going back, so the multiplayer screen sees plain mode
        		// again.
        		SINGLEPLAYER_ONLINE = false;

        		finish();
				startActivity( new Intent(getApplicationContext(), ActivityMultiplayer.class));
        		
        		rv = true;
        		break;
        	}
        default: {
            rv = super.onKeyDown(keyCode, event);
            break;
        }
        }
        return rv;
    }

	protected void onResume() {
		super.onResume();
		
		// Paired with onStop: the refresh runnable is posted only in online mode, and onStop
		// always removes it and cancels any running refresh task.
		if(SINGLEPLAYER_ONLINE){
			setInGameInviteButtonOnclick();
			handler.post(refreshSingleplayer_r);
		}
	}
	protected void onStop(){
		super.onStop();
		
		handler.removeCallbacks(refreshSingleplayer_r);
		if (refreshSingleplayerTask != null) refreshSingleplayerTask.cancel(true);
	}


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted in-game invite leads into the multiplayer game. Any other result
        // stays on this screen.
        if (requestCode == INTENT_IN_GAME_INVITES) {
        	if (resultCode == RESULT_OK) {
        		goToMultiplayerGame();
        	}
        }
    }

}
