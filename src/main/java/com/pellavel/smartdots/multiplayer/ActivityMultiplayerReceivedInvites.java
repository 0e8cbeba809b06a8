/*
 * Shows the invites other players have sent and reports to the server either acceptance of one
 * invite or rejection of all of them. onCreate binds the inherited arrayInvites list to
 * invitesAdapter and wires the reject-all button. Each row's accept button fills accept,
 * from_player_profile and the multiplayer game settings, then posts acceptDeny_r, which starts an
 * AcceptDenyInviteTask. The task reads the accept and rejectAll flags, so these must be set before
 * the post. The task's result is acted on only when accepting and while receivedInvitesOpen, which
 * onResume and onPause keep up to date.
 */
package com.pellavel.smartdots.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.R;
import com.pellavel.smartdots.lazylist.ImageLoader;
import com.pellavel.smartdots.libraries.ClientGZipContentCompression;
import com.pellavel.smartdots.libraries.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ActivityMultiplayerReceivedInvites extends ActivityMain{
	public ListView invitesList;
	public int userStars;
	/**
	 * Set true by a row's accept button and false by reject-all; read by the task in onPreExecute,
	 * doInBackground and onPostExecute.
	 */
	protected boolean accept;
	/**
	 * Once set true it is never reset here, so any later request from this activity also carries
	 * reject_all=1.
	 */
	private boolean rejectAll = false;
	/**
	 * Kept so acceptDeny_r can tell whether a previous request is still pending or running.
	 */
	private AcceptDenyInviteTask acceptDenyInviteTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.multiplayer_received_invites);
        // Set custom title
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.dialog_title);
        ((TextView) findViewById(R.id.title)).setText(R.string.receivedInvitesTitle);
        
        invitesList = (ListView) findViewById(R.id.InvitesList);
        invites_adapter = new invitesAdapter(this, R.layout.multiplayer_invite_row, arrayInvites);
        invitesList.setAdapter(invites_adapter);
        
        userStars = encrypted_preferences.getInt(PREFERENCE_STARS, 0);
        
        Button ButtonRejectAll = (Button) findViewById(R.id.ButtonRejectAll);
        ButtonRejectAll.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {
			   // Flags are set before posting so the task sends reject_all and omits
			   // from_username. The activity finishes at once without waiting, and since accept is
			   // false onPostExecute does nothing.
			   rejectAll = true;
			   accept = false;
			   handler.post(acceptDeny_r);
			   finish();
		   }
		});
    }
    
	Runnable acceptDeny_r = new Runnable() {
        public void run() {
        	// A new task starts only when none exists, the last one finished or was cancelled;
        	// taps while one is PENDING or RUNNING are dropped, so a double tap sends one request.
        	if (acceptDenyInviteTask == null
        			|| acceptDenyInviteTask.getStatus() == Status.FINISHED || acceptDenyInviteTask.isCancelled()) {
        		         
        		acceptDenyInviteTask = new AcceptDenyInviteTask();
        		acceptDenyInviteTask.execute();	        	
        	}
        }
    };
    
    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
		public ImageView image;
		public TextView playerUsername;
		public TextView playerGame;
		public Button ButtonAcceptInvite;
	}
    
	public class invitesAdapter extends ArrayAdapter<PlayerProfile> {
	    public ArrayList<PlayerProfile> items;
		private LayoutInflater inflater = null;
		public ImageLoader imageLoader;
	    
	    public invitesAdapter(Context context, int textViewResourceId, ArrayList<PlayerProfile> items) {
	    	super(context, textViewResourceId, items);
	    	this.items = items;
	    	inflater  = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	imageLoader=new ImageLoader(getApplicationContext());
	    	imageLoader.stub_id = R.drawable.no_picture;
	    } 
	        
	    /**
	     * A null items list throws inside the try, leaving count at 0. Any count of 0 finishes the
	     * activity, so the screen closes once the last invite is gone.
	     */
	    public int getCount() {
	    	int count = 0;
	    	try {
				count = items.size();
			} catch (Exception e) {}
	    	if (count == 0) // Finish this activity
	    		finish();
	    	
	    	return count;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	View vi = convertView;
	    	ViewHolder holder;
	        // Only a fresh row is inflated and given a holder; a recycled row reuses the holder
	        // from its tag.
	        if(convertView == null) {
	        	vi = inflater.inflate(R.layout.multiplayer_invite_row, null);
	        	holder=new ViewHolder();
	        
	        	holder.image = (ImageView) vi.findViewById(R.id.playerPicture);
	        	holder.playerUsername = (TextView) vi.findViewById(R.id.playerUsername);
	        	holder.playerGame = (TextView) vi.findViewById(R.id.playerGame);
	        	holder.ButtonAcceptInvite = (Button) vi.findViewById(R.id.ButtonAcceptInvite);
	        
	        	vi.setTag(holder);
	        } else {
	        	holder = (ViewHolder) vi.getTag();
	        }
	        
	        PlayerProfile item = items.get(position);
	        if (item != null) {
	        	// set picture from facebook
	        	if (!item.FACEBOOK_UID.equals("")) {
	        		String picture_url = "http://graph.facebook.com/" + item.FACEBOOK_UID + "/picture";
	        		holder.image.setTag(picture_url);
	        		imageLoader.DisplayImage(picture_url, holder.image);
	        	} else {
	        		holder.image.setTag("");
	        		holder.image.setImageResource(R.drawable.no_picture);
	        	}
	        	
	    		String country_iso_txt = "";
	    		// A lowercase "gb" becomes the suffix " (GB)"; an empty code adds nothing to the
	    		// username.
	    		String country_iso = item.COUNTRY_ISO.toUpperCase();
	    		if (!country_iso.equals(""))
	    			country_iso_txt = " (" + country_iso + ")";
	    		
	    		holder.playerUsername.setText(item.USERNAME + country_iso_txt);
	    		// The rank icon index comes from countRankByStars on the parsed STARS_COUNT; a
	    		// non-numeric count throws NumberFormatException here.
	    		holder.playerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(rank_imgs_sm[countRankByStars(Integer.parseInt(item.STARS_COUNT))]), null, null, null);
	    		
	    		holder.playerGame.setText(getString(R.string.columnGameStars) + ": " + getGameStarsValue(item.GAME_STARS,false) + ", " + getGameRulesValue(item.GAME_RULES));
	    		
	    		final PlayerProfile pp = item;
	    		holder.ButtonAcceptInvite.setOnClickListener(new OnClickListener() {
	 			   public void onClick(View v) {
	 				   // If GAME_STARS or GAME_RULES fails to parse, the toast appears and no
	 				   // request is posted, though accept and from_player_profile are already set.
	 				   try {
		 				   accept = true;
		 				   from_player_profile = pp;
		 				   
		 				   multiplayerGameStars = Integer.parseInt(pp.GAME_STARS); // Send also game stars config from the other user
		 				   multiplayerGameRules = Integer.parseInt(pp.GAME_RULES); // Send also game rules config from the other user
		 				   handler.post(acceptDeny_r);
	 				   } catch (Exception e) {
	 					myToast.setText(R.string.inviteRefused);
                       	myToast.show();  
	 				   }
	 			   }
	 			});
	        }
	        return vi;
	    }
	}
   
	private class AcceptDenyInviteTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Both are filled in the background and read in onPostExecute; an empty error marks
		 * success.
		 */
		protected String responseBody = "";
        protected String error = "";
        
		@Override
        protected void onPreExecute() {
            // The dialog appears only when accepting; cancelling it finishes the activity but
            // leaves the task running.
            if (accept) {
            	pleaseWaitDialog = MyProgressDialog.show(ActivityMultiplayerReceivedInvites.this, null, getResources().getString(R.string.connecting), true, true);
            	pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	  	                   	public void onCancel(DialogInterface dialog) {
	  	                   		finish();
	  	                   	}
	            });
            }
        }
		
		@Override
		protected void onPostExecute(Boolean succeeded) {
			// After onPause receivedInvitesOpen is false, so a late result is ignored and the
			// dialog is not dismissed here.
			if (accept && receivedInvitesOpen) {
				pleaseWaitDialog.dismiss();
			
				// A server reply of "invite_refused" shows a toast and finishes without RESULT_OK;
				// any other reply finishes with RESULT_OK.
				if (error.equals("")) {
					if (responseBody.equals("invite_refused")) {
	                	myToast.setText(R.string.inviteRefused);
	                	myToast.show();
	                } else
	                	setResult(Activity.RESULT_OK);
					
					finish();
				} else {
					myToast.setText(error);
                	myToast.show();  
				}
			}
		}
		
		@Override
		protected Boolean doInBackground(Object... args) {
			Boolean succeeded = false;
		
            try {
            	// Add my username
    			Vector<NameValuePair> vars = new Vector<NameValuePair>();		
    			vars.add(new BasicNameValuePair("to_username", MY_USERNAME));
    			
    			if (accept) 
    				vars.add(new BasicNameValuePair("from_username", from_player_profile.USERNAME));
    			
    			if (rejectAll)
    				vars.add(new BasicNameValuePair("reject_all", "1"));
    			
    			String url = getResources().getString(R.string.server_url) + "accept_deny_invite";
    			HttpPost request = new HttpPost(url);
    			request.setEntity(new UrlEncodedFormEntity(vars));
    			  
    			HttpParams httpParameters = new BasicHttpParams();
    			// Both timeouts are read as millisecond counts from string resources; a
    			// non-numeric value throws and is reported as errorConnectionProblem.
    			HttpConnectionParams.setConnectionTimeout(httpParameters, Integer.parseInt(getString(R.string.connectionTimeout)));
    			HttpConnectionParams.setSoTimeout(httpParameters, Integer.parseInt(getString(R.string.waitForDataTimeout)));
    				
    			HttpClient client = new DefaultHttpClient(httpParameters);
    			// Adds the ClientGZipContentCompression interceptors to this client for this
    			// request.
    			ClientGZipContentCompression.addInterceptors((DefaultHttpClient) client, request);

    			ResponseHandler<String> responseHandler = new BasicResponseHandler();
    			// BasicResponseHandler throws HttpResponseException, an IOException, for a status
    			// of 300 or above, which ends up as errorUnableToConnect.
    			responseBody = client.execute(request, responseHandler);
    			client.getConnectionManager().shutdown();
    			if (responseBody != null)
    				succeeded = true;
    			else
    				error = getResources().getString(R.string.errorConnectionProblem);
            } catch (IOException e) {
            	error = getResources().getString(R.string.errorUnableToConnect);
            } catch (Exception e) {
            	error = getResources().getString(R.string.errorConnectionProblem);
            }
            
			// The returned flag is not consulted by onPostExecute, which decides by error alone.
			return succeeded;
		}    	                    
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read by AcceptDenyInviteTask.onPostExecute so a finished request only touches the UI
		// while this screen is in the foreground.
		receivedInvitesOpen = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		receivedInvitesOpen = false;
	}
}
