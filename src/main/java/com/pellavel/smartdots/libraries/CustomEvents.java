package com.pellavel.smartdots.libraries;

import android.content.Context;

import com.adwhirl.AdWhirlLayout;
import com.pellavel.smartdots.ActivityMain;

/**
 *  AdWhirl custom events of the ad banner
 */
public class CustomEvents implements AdWhirlLayout.AdWhirlInterface {
	
	public CustomEvents(AdWhirlLayout adWhirlLayout, ActivityMain activity, Context context) {
	}
	
	public void adWhirlGeneric() {
		// no generic ad network here: the layout keeps its current view
	}
}
