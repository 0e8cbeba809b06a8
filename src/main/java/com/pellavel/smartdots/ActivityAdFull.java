/*
 * Shows a full-screen medium-rectangle AdMob ad requested in testing mode, and keeps the close
 * control hidden until an ad arrives. A timeout runnable posted in onCreate closes the screen
 * after 5 seconds if nothing loads. onReceiveAd cancels that timeout and shows the close control
 * one second later. onFailedToReceiveAd closes at once. The Back key is consumed, so the screen
 * ends only through the close control, the payments button, or the timeout.
 */
package com.pellavel.smartdots;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.pellavel.smartdots.payments.ActivityPayments;

public class ActivityAdFull extends ActivityMain implements OnClickListener, AdListener {

	private TextView ButtonClose;
	private AdView adView;
	
	String ADMOB_BANNER_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ad_full);
		
		ImageButton ButtonPayments = (ImageButton)findViewById(R.id.ButtonPayments);
		ButtonPayments.setOnClickListener(this);
		
		ButtonClose = (TextView)findViewById(R.id.ButtonClose);
		ButtonClose.setOnClickListener(this);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
		// IAB_MRECT requests the medium-rectangle ad size, using ADMOB_BANNER_UNIT_ID as the unit
		// id.
		adView = new AdView(this, AdSize.IAB_MRECT, ADMOB_BANNER_UNIT_ID);
		adView.setAdListener(this);
		adLayout.addView(adView);
		
		// Initiate a generic request to load it with an ad, in testing mode
	    AdRequest request = new AdRequest();
	    request.setTesting(true);
	    
	    adView.loadAd(request);
	    
	    // adTimeout_r is removed again in onReceiveAd; if no ad arrives within 5000 ms, it
	    // finishes the screen.
	    handler.postDelayed(adTimeout_r, 5000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroying the AdView with the activity releases its loading and rendering.
		adView.destroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ButtonClose:
			finish();
			break;
		case R.id.ButtonPayments:
			if (!MY_USERNAME.equals("")) startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
			else {
				goToPayments = true;
				showUserProfile();
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// Returning true consumes Back, so it neither closes the ad nor reaches the
	    	// superclass.
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	    
	// Closes the screen when no ad has arrived in time
	Runnable adTimeout_r = new Runnable() {
		public void run() {
			finish();
		}
	};
	
	@Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		// A failed load closes the screen right away rather than waiting for the timeout.
		finish();
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Runnable r = new Runnable() {
			public void run() {
				ButtonClose.setVisibility(View.VISIBLE);
			}
		};
		
		// The timeout is removed first so a loaded ad is not closed, and the close control then
		// appears after 1000 ms.
		handler.removeCallbacks(adTimeout_r);
		handler.postDelayed(r, 1000);		
	}
	
}
