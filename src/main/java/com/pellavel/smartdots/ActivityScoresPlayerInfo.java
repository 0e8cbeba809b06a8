/*
 * Shows one player's profile in a popup with a custom title bar, filling a player profile layout
 * from to_player_profile, and closes on the close button or at once when no profile is set.
 */
package com.pellavel.smartdots;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityScoresPlayerInfo extends ActivityMain {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scores_player_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		((TextView) findViewById(R.id.title)).setText(R.string.playerInfoTitle);

		// finish() does not leave onCreate, so the else branch is what keeps a null profile from
		// being shown.
		if (to_player_profile == null) {
			finish();
		} else {

			LinearLayout playerProfile = (LinearLayout) findViewById(R.id.playerProfile);
			// Inflated into the container before showPlayerInfo runs, so the profile views exist
			// to be filled.
			getLayoutInflater().inflate(R.layout.player_profile, playerProfile);

			// Display player profile
			showPlayerInfo(to_player_profile);

			Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
			ButtonClose.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

}
