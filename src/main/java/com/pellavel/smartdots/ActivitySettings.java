/*
 * Settings screen drawn inside the main layout with the user bar. It loads the sound and vibration
 * check boxes from preferences, both defaulting to on, and writes them back in onPause, so leaving
 * the screen by any route saves them. The payments button either opens the payments screen or,
 * when no user is logged in, opens the user profile first.
 */
package com.pellavel.smartdots;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pellavel.smartdots.payments.ActivityPayments;

public class ActivitySettings extends ActivityMain implements OnClickListener {
	private CheckBox settingsSound;
	private CheckBox settingsVibration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		getLayoutInflater().inflate(R.layout.settings, inside);

		userBar = (LinearLayout) findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar, userBar);
		showUserBar(true);

		settingsSound = (CheckBox) findViewById(R.id.settingsSound);
		settingsSound.setChecked(preferences.getBoolean(PREFERENCE_SOUND, true));
		settingsVibration = (CheckBox) findViewById(R.id.settingsVibration);
		settingsVibration.setChecked(preferences.getBoolean(PREFERENCE_VIBRATION, true));

		Button ButtonBack = (Button) findViewById(R.id.ButtonBack);
		ButtonBack.setOnClickListener(this);
		ImageButton ButtonPayments = (ImageButton) findViewById(R.id.ButtonPayments);
		ButtonPayments.setOnClickListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Save preferences
		preferences.edit().putBoolean(PREFERENCE_SOUND, settingsSound.isChecked()).commit();
		preferences.edit().putBoolean(PREFERENCE_VIBRATION, settingsVibration.isChecked()).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ButtonBack:
				// Reads the check box rather than the stored preference, because onPause has not
				// yet saved the new value when Back is pressed.
				if (settingsSound.isChecked()) {
					playSound(1);
				}
				finish();
				break;
				
			case R.id.ButtonPayments:
				// An empty MY_USERNAME means no one is logged in; goToPayments is then set so that
				// ActivityUserLogin returns RESULT_OK after a successful login.
				if (!MY_USERNAME.equals("")) {
					startActivity(new Intent(getApplicationContext(), ActivityPayments.class));	
					
				} else {
					// User is not logged in
					goToPayments = true;
					showUserProfile();
				}
			break;
		}
	}
}
