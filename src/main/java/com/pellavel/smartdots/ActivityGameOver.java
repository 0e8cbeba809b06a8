/*
 * Shows the result of a finished game over the board area. It awards or removes stars, updates the
 * won and lost counters, and hands the pressed button back to the calling screen. setGameOverText
 * first works out the stars a win would bring; if that lifts the rank, showPromotion replaces the
 * normal result display. Otherwise the image, sound, text and counters are chosen by gameMode.
 * Every button, and Back through ButtonNewGame, finishes with RESULT_OK and the clicked view id
 * under "buttonID".
 */
package com.pellavel.smartdots;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityGameOver extends ActivityMain implements OnClickListener {

	private Button ButtonNewGame;
	private ImageView game_over_image;
	private TextView game_over_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game_over);
		
		// With no game running the screen closes at once and none of the views below are set up.
		if (!gameStarted) finish();
		else {
		
			if (isOnline()) showFullScreenBanner();
			
			ButtonNewGame = (Button) findViewById(R.id.ButtonNewGame);
			ButtonNewGame.setOnClickListener(this);
			
			Button ButtonExitToMenu = (Button) findViewById(R.id.ButtonExitToMenu);
			ButtonExitToMenu.setOnClickListener(this);
			
			Button ButtonHighScore = (Button) findViewById(R.id.ButtonHighScore);
			ButtonHighScore.setOnClickListener(this);
			
			game_over_image = (ImageView) findViewById(R.id.game_over_image);
		    
		    game_over_text = (TextView) findViewById(R.id.game_over_text);
		    
		    setGameOverText();

			LinearLayout gameOverLayout = (LinearLayout) findViewById(R.id.gameOverLayout);
			// The overlay is sized to the square board and offset by its x and y position, so it
			// sits exactly over the board.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gameBoardTableSize, gameBoardTableSize);
		    lp.setMargins(gameBoardTableX, gameBoardTableY, 0, 0);
		    gameOverLayout.setLayoutParams(lp);
		    
		    Animation slideFromBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
		    gameOverLayout.startAnimation(slideFromBottomAnim);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
        	// Back acts as a click on New Game, so the caller receives ButtonNewGame's id.
        	ButtonNewGame.performClick();
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (preferences.getBoolean(PREFERENCE_SOUND, true)) playSound(1);
    	Intent resultIntent = new Intent();
    	// The caller reads this "buttonID" extra to decide what to do next.
    	resultIntent.putExtra("buttonID", v.getId());
    	setResult(RESULT_OK, resultIntent);
    	finish();
    }
	
	private void setGameOverText() {
		String gameOverText = "";

		// earnedStars is only non-zero for a win: 5 in single mode, or twice multiplayerGameStars
		// in multiplayer (3 gives 6), so a promotion can follow only a win.
		int earnedStars = 0;
		int singlePlayerStars = 5;
		if (gameMode.equals("single") && game.score[0] > game.score[1])
			earnedStars = singlePlayerStars;
		else if (gameMode.equals("multiplayer") && !timeIsUp
				&& ((playerID == 0 && game.score[0] > game.score[1]) || 
						(playerID == 1 && game.score[1] > game.score[0]) || opponentExited))
			earnedStars = multiplayerGameStars * 2;
		
		// Ranks are compared before and after adding earnedStars to the stored total, which
		// defaults to 0.
		int stars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
		int old_rank = countRankByStars(stars);
		int new_rank = countRankByStars(stars + earnedStars);
		
		// In the promotion branch the stars are given here, and showPromotion sets the image and
		// text in place of the per-mode result below.
		if (new_rank > old_rank) {
			giveStars(earnedStars);
			showPromotion(new_rank);
		}
		else {
		
			if (gameMode.equals("single")) {
				if (game.score[0] > game.score[1]) {
					game_over_image.setImageResource(R.drawable.youwin);
					if (sound) playSound(5);
					encrypted_preferences.putInt(PREFERENCE_WON, encrypted_preferences.getInt(PREFERENCE_WON, 0)+1);
					// A single-player win gives the same 5 stars that a loss withdraws.
					giveStars(singlePlayerStars);
					gameOverText = getString(R.string.singleplayer_won).replace("%s", singlePlayerStars+"");
				}
				else if (game.score[0] == game.score[1]) {
					game_over_image.setImageResource(R.drawable.tie);
					if (sound) playSound(5);
					gameOverText = getString(R.string.its_a_tie);
				}			
				else {
					game_over_image.setImageResource(R.drawable.youlose);
					if (sound) playSound(4);
					encrypted_preferences.putInt(PREFERENCE_LOST, encrypted_preferences.getInt(PREFERENCE_LOST, 0)+1);
					withdrawStars(singlePlayerStars);
					gameOverText = getString(R.string.singleplayer_lost).replace("%s", singlePlayerStars+"");
				}
			}
			
			else if (gameMode.equals("passplay")) {
				// Pass-and-play gives no stars and changes no counters; it only names the winner,
				// Player 2 when score[1] is higher and Player 1 otherwise.
				if (game.score[0] == game.score[1]) {
					game_over_image.setImageResource(R.drawable.tie);
					if (sound) playSound(5);
					gameOverText = getString(R.string.its_a_tie);
				}
				else {
					game_over_image.setImageResource(R.drawable.youwin);
					if (sound) playSound(5);
					String playerName = getString(R.string.player1);
					if (game.score[1] > game.score[0]) playerName = getString(R.string.player2);
					gameOverText = getString(R.string.passplay_won).replace("%p", playerName);
				}
			}
			
			else if (gameMode.equals("multiplayer")) {
				// The local player wins when time is not up and either their own score, chosen by
				// playerID 0 or 1, is higher or the opponent exited; this is the same test used
				// for earnedStars above.
				if (!timeIsUp && ((playerID == 0 && game.score[0] > game.score[1]) || 
						(playerID == 1 && game.score[1] > game.score[0]) || opponentExited)) {
					game_over_image.setImageResource(R.drawable.youwin);
					if (sound) playSound(5);
					encrypted_preferences.putInt(PREFERENCE_WON, encrypted_preferences.getInt(PREFERENCE_WON, 0)+1);
					// A win gives twice multiplayerGameStars, while the text's %s shows
					// multiplayerGameStars itself.
					giveStars(multiplayerGameStars * 2);
					if (multiplayerGameStars > 0) gameOverText = getString(R.string.multiplayer_won).replace("%s", multiplayerGameStars+"");
					else gameOverText = getString(R.string.multiplayer_won_nostars);
				}
				else if (!timeIsUp && game.score[0] == game.score[1]) {
					game_over_image.setImageResource(R.drawable.tie);
					if (sound) playSound(5);
					giveStars(multiplayerGameStars);
					gameOverText = getString(R.string.its_a_tie);
				}			
				else {
					game_over_image.setImageResource(R.drawable.youlose);
					if (sound) playSound(4);
					encrypted_preferences.putInt(PREFERENCE_LOST, encrypted_preferences.getInt(PREFERENCE_LOST, 0)+1);
					int stringID = R.string.multiplayer_lost;
					if (timeIsUp) stringID = R.string.multiplayer_timeisup;
					// When multiplayerGameStars is 0, the no-stars text is used even if time ran
					// out.
					if (multiplayerGameStars > 0) gameOverText = getString(stringID).replace("%s", multiplayerGameStars+"");
					else gameOverText = getString(R.string.multiplayer_lost_nostars);
				}
			}
			
			game_over_text.setText(gameOverText);
		}
		
	}
	
	protected void showPromotion(final int rank) {
		// rank_imgs is read at rank-1 while rank_names is read at rank itself.
		game_over_image.setImageResource(rank_imgs[rank-1]);
		String rankName = rank_names[rank];
		game_over_text.setText(getString(R.string.promotion_text).replace("%r", rankName));
		if (sound) playSound(6);
		
		showUserBar(false);
		
		// A rank is posted to Facebook only when a uid is stored, a saved session exists, and the
		// rank exceeds the last posted one. The posted rank is stored before loginSuccess runs, so
		// the same rank is not posted twice.
		String facebook_uid = encrypted_preferences.getString(PREFERENCE_FACEBOOK_UID, null);
		if (facebook_uid != null) {
			Intent data = getFacebookData();
			if (fbManager.existsSavedFacebook() && rank > encrypted_preferences.getInt(PREFERENCE_FACEBOOK_POSTED_RANK, 0)) {
				encrypted_preferences.putInt(PREFERENCE_FACEBOOK_POSTED_RANK, rank);
				facebookStatusRank = rank;
				fbManager.loginSuccess(data);
			}
		}
	}
}
