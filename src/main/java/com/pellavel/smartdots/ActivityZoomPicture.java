/*
 * Shows one user's large profile picture in a titled popup: the title comes from the "username"
 * extra and the image is fetched asynchronously by an ImageLoader from the Graph picture URL built
 * from the "fbUID" extra. The loader created in onCreate is stopped in onDestroy.
 */
package com.pellavel.smartdots;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavel.smartdots.lazylist.ImageLoader;

public class ActivityZoomPicture extends ActivityMain
{
	private String fbUID;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.zoom_picture);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
		
		// Both extras are needed; an intent with no extras makes getExtras return null and the
		// next line throw.
		Bundle extras = getIntent().getExtras();
		fbUID = extras.getString("fbUID");
		String username = extras.getString("username");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(username);
		
		ImageView picture = (ImageView) findViewById(R.id.picture);
        String picture_url = "http://graph.facebook.com/" + fbUID + "/picture?type=large";
        picture.setTag(picture_url);
        imageLoader = new ImageLoader(getApplicationContext());
		imageLoader.stub_id = R.drawable.no_picture;
        imageLoader.DisplayImage(picture_url, picture);
        
		Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
		ButtonClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});		
	}
	
	@Override
    protected void onDestroy()
	{
		super.onDestroy();
		
		// Depends on onCreate having assigned imageLoader; the call stops the loader's thread when
		// the popup closes.
		imageLoader.stopThread();
	}	
}
