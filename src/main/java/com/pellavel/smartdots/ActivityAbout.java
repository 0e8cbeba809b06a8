/*
 * Builds the About screen inside the shared main layout with the user bar, fills in the version
 * text, and routes clicks from its buttons and link through onClick. onClick dispatches on the
 * view id. Back plays a click sound and closes. Rate opens a store page, invite opens a share
 * chooser with an HTML message, and the link text opens a Facebook page. The payments case opens
 * payments only when MY_USERNAME is non-empty and otherwise goes to the user profile first.
 */
package com.pellavel.smartdots;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavel.smartdots.payments.ActivityPayments;

public class ActivityAbout extends ActivityMain implements OnClickListener {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		LinearLayout inside = (LinearLayout) findViewById(R.id.inside);
		
		// The about content is inflated into the "inside" container, so this screen shares the
		// main frame used by the other menu screens.
		getLayoutInflater().inflate(R.layout.about, inside);
		
		userBar = (LinearLayout) findViewById(R.id.userBar);
		// The inherited userBar field is pointed at this screen's bar container and filled from
		// user_bar before showUserBar reads it.
		getLayoutInflater().inflate(R.layout.user_bar, userBar);
		showUserBar(true);
		
		Button ButtonBack = (Button) findViewById(R.id.ButtonBack);
		ButtonBack.setOnClickListener(this);
		
		TextView versionInfo = (TextView) findViewById(R.id.version_info);
		// The "%v" placeholder in the version-info string is replaced with the app_version string.
		versionInfo.setText(getString(R.string.app_version_info).replace("%v", getString(R.string.app_version)));
		    
		TextView appUrl = (TextView) findViewById(R.id.app_url);
		appUrl.setOnClickListener(this);
		
		Button ButtonRateComment = (Button) findViewById(R.id.ButtonRateComment);
		ButtonRateComment.setOnClickListener(this);
		    
		Button ButtonInviteFriend = (Button) findViewById(R.id.ButtonInviteFriend);
		ButtonInviteFriend.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ButtonBack:
			// The sound preference defaults to true when it has never been set.
			if (preferences.getBoolean(PREFERENCE_SOUND, true)) playSound(1);
			finish();
			break;
		case R.id.ButtonRateComment:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A forAmazon resource equal to "1" selects the Amazon URL; any other value selects
			// the market URL.
			intent.setData(Uri.parse(getString(R.string.forAmazon).equals("1") ? getString(R.string.amazonURL) : getString(R.string.marketURL)));
			startActivity(intent);
			break;
		case R.id.ButtonInviteFriend:
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
        	emailIntent.setType("text/html");
        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.inviteFriendSubject));
        	String uri = getString(R.string.forAmazon).equals("1") ? getString(R.string.amazonURL) : getString(R.string.marketURL);
        	// The same uri is used both as the link target and as its visible text, and the HTML
        	// is turned into a Spanned so the link can survive in rich-text mail apps.
        	Spanned text = Html.fromHtml("Hi,<br/>I found this great Android game - Smart Dots Multiplayer.<br/><br/>You can find it here:<br/><a href=\"" + uri + "\">" + uri);
        	emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        	// The chooser, titled with the app name, lets the user pick which app sends the
        	// message.
        	startActivity(Intent.createChooser(emailIntent, getText(R.string.app_name)));
			break;
		case R.id.app_url:
			Intent intent1 = new Intent(Intent.ACTION_VIEW);
		    intent1.setData(Uri.parse(getString(R.string.facebookPageURL)));
		    startActivity(intent1);
			break;
		case R.id.ButtonPayments:
			// An empty username sends the user to the profile screen instead, with goToPayments
			// set to true.
			if (!MY_USERNAME.equals("")) startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
			else {
				goToPayments = true;
				showUserProfile();
			}
			break;
		}
	}
	
}
