/*
 * Shows the help screen inside the shared main frame with the user bar, and displays the bundled
 * help.html in a WebView. A click plays the sound when the preference allows. Back then closes the
 * screen, and About opens ActivityAbout on top of it.
 */
package com.pellavel.smartdots;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActivityHelp extends ActivityMain implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
	
	    LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		getLayoutInflater().inflate(R.layout.help, inside);
		
		userBar = (LinearLayout) findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar, userBar);
		showUserBar(true);
		
		Button ButtonAbout = (Button) findViewById(R.id.ButtonAbout);
	    ButtonAbout.setOnClickListener(this);
		
		Button ButtonBack = (Button) findViewById(R.id.ButtonBack);
	    ButtonBack.setOnClickListener(this);
	    
	    WebView webview = (WebView) findViewById(R.id.gameInfo);
	    // help.html is loaded from the app's assets, and the transparent background lets the
	    // layout's own background show behind the text.
	    webview.loadUrl("file:///android_asset/help.html");
        webview.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onClick(View v) {
		// The sound plays for any click before the id is checked.
		if (preferences.getBoolean(PREFERENCE_SOUND, true)) playSound(1);
		switch (v.getId()) {
		case R.id.ButtonBack:
			finish();
			break;
		case R.id.ButtonAbout:
	    	startActivity(new Intent(getApplicationContext(), ActivityAbout.class));
			break;
		}		
	}

}
