/*
 * Shows the bundled help page in a dialog-style window with a custom title bar; the OK button
 * closes it.
 */
package com.pellavel.smartdots;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.easy.facebook.android.facebook.LoginListener;

public class ActivityHelpPopup extends ActivityMain implements LoginListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom-title feature must be requested before setContentView, and the title layout
		// can only be set with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help_popup);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		((TextView) findViewById(R.id.title)).setText(R.string.helpPopupTitle);	
		
		Button ButtonOK = (Button)findViewById(R.id.ButtonOK);
		ButtonOK.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
	    });
		
		WebView webview = (WebView) findViewById(R.id.gameInfo);
	    webview.loadUrl("file:///android_asset/help.html");
        // The transparent background lets the popup's own background show through the help page.
        webview.setBackgroundColor(Color.TRANSPARENT);
	}

}
