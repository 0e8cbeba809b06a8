/*
 * Shows the ranks list in a window with a custom title bar, closed by its Close button.
 */
package com.pellavel.smartdots;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ActivityRanksList extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ranks_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);  
		((TextView) findViewById(R.id.title)).setText(R.string.ranksTitle);
		
		Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
		ButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
