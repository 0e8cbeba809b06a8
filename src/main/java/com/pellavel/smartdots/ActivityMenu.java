/*
 * Serves as the main menu. onCreate builds the shared frame and loads two slide animations. It
 * also opens the help popup the first time the menu is created. onStart replays the slide-in
 * animations each time the screen becomes visible, alternating left and right, and attaches the
 * click listeners. onResume clears the online, multiplayer and score-update flags on every return
 * to the menu. onClick plays the sound and opens the chosen screen, and multiplayer requires a
 * non-empty username.
 */
package com.pellavel.smartdots;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pellavel.smartdots.multiplayer.ActivityMultiplayer;

public class ActivityMenu extends ActivityMain implements OnClickListener {

	private Animation slideFromLeftAnim;
	private Animation slideFromRightAnim;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
	    
	    LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		getLayoutInflater().inflate(R.layout.menu, inside);
		
		userBar = (LinearLayout) findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar, userBar);
		
		slideFromLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
		slideFromRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		
		// The flag is stored right after the popup starts, with commit writing it at once, so the
		// popup appears only until this preference is saved.
		if (!preferences.getBoolean(PREFERENCE_HELP_POPUP_SHOWN, false)) {
			startActivity(new Intent(getApplicationContext(), ActivityHelpPopup.class));
			preferences.edit().putBoolean(PREFERENCE_HELP_POPUP_SHOWN, true).commit();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// userBar is looked up again on each resume, so it points at this screen's bar before
		// showUserBar runs.
		userBar = (LinearLayout) findViewById(R.id.userBar);
		showUserBar(true);
		// These flags are reset to false every time the menu comes back into view.
		SINGLEPLAYER_ONLINE = false;
		MULTIPLAYER = false;
		updateHighScores = false;
		updateScoresOnCreate = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Button ButtonSingleplayer = (Button) findViewById(R.id.ButtonSingleplayer);
		// One Animation object is shared by all buttons sliding from the same side, so they move
		// together.
		ButtonSingleplayer.startAnimation(slideFromLeftAnim);
		ButtonSingleplayer.setOnClickListener(this);
		
		Button ButtonMultiplayer = (Button) findViewById(R.id.ButtonMultiplayer);
		ButtonMultiplayer.startAnimation(slideFromRightAnim);
		ButtonMultiplayer.setOnClickListener(this);
		
		Button ButtonScores = (Button) findViewById(R.id.ButtonScores);
		ButtonScores.startAnimation(slideFromLeftAnim);
		ButtonScores.setOnClickListener(this);
		
		Button ButtonSettings = (Button) findViewById(R.id.ButtonSettings);
		ButtonSettings.startAnimation(slideFromRightAnim);
		ButtonSettings.setOnClickListener(this);
		
		Button ButtonHelp = (Button) findViewById(R.id.ButtonHelp);
		ButtonHelp.startAnimation(slideFromLeftAnim);
		ButtonHelp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The click sound here checks the sound field rather than reading the preference.
		if (sound) playSound(1);
		switch (v.getId()) {
		case R.id.ButtonSingleplayer:
			startActivity(new Intent(getApplicationContext(), ActivityPrepare.class));
			break;
		case R.id.ButtonMultiplayer:
			// An empty username sends the user to the profile screen instead, with goToMultiplayer
			// set to true.
			if (!MY_USERNAME.equals("")) startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
			else {
				goToMultiplayer = true;
				showUserProfile();
			}
			break;
		case R.id.ButtonScores:
			startActivity(new Intent(getApplicationContext(), ActivityScores.class));
			break;
		case R.id.ButtonHelp:
	    	startActivity(new Intent(getApplicationContext(), ActivityHelp.class));
			break;
		case R.id.ButtonSettings:
			startActivity(new Intent(getApplicationContext(), ActivitySettings.class));
			break;
		}
	}
	

}
