/*
 * Shows the in-game chat screen, binding the shared arrayInGameChat list to a ListView through
 * inGameChatAdapter and letting the player add messages from a text field. Send appends a Chat
 * under MY_USERNAME, re-sorts the list with IStatusUpdateComparator and tells the adapter to
 * redraw. onResume sets inGameChatOpen, and onDestroy clears it, resets newMessages and keeps the
 * unsent draft in a static field for the next opening. The adapter reuses row views through
 * ViewHolder tags, and its getCount finishes the activity once closeActivity is set.
 */
package com.pellavel.smartdots.multiplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.R;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityMultiplayerInGameChat extends ActivityMain {
	
	private Button ButtonSend;
	private EditText messageField;

	/**
	 * Static so a draft outlives the activity: onDestroy stores the field's text here and onCreate
	 * puts it back the next time the chat opens.
	 */
	private static String savedMessage = "";
	
	public ListView inGameChatList;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up our container
        setContentView(R.layout.multiplayer_ingame_chat);
        
        // Setting up close button
        
        Button ButtonClose = (Button)findViewById(R.id.ButtonClose);
		ButtonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Setting up send button
        
        ButtonSend = (Button)findViewById(R.id.ButtonSend);
		// The message text is read before the field is cleared, and empty text adds nothing to the
		// list.
		ButtonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = messageField.getText().toString();
				if (!message.equals("")) {
					messageField.setText("");
					Chat chatMessage = new Chat(MY_USERNAME, message);
					arrayInGameChat.add(chatMessage);
					// Re-sorting after each add lets the new entry take its ordered place rather
					// than always landing at the end.
					Collections.sort(arrayInGameChat, new IStatusUpdateComparator());
     				// The adapter wraps the same list object that was just changed, so this
     				// notification alone makes the new row appear.
     				ingame_chat_adapter.notifyDataSetChanged();
				}
			}
		});
		
		// Setting up message field
		
        messageField = (EditText)findViewById(R.id.messageField);
        // Restores the draft kept by onDestroy, which is empty on the first opening.
        messageField.setText(savedMessage);
		messageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// Routing the keyboard's send action through the button keeps the same
					// empty-text check and list update for both paths.
					ButtonSend.performClick();
				}
				return true;
			}
		});
		
		// Setting up in game chat
		
		inGameChatList = (ListView)findViewById(R.id.inGameChatList);
		Collections.sort(arrayInGameChat, new IStatusUpdateComparator());
		// The adapter holds arrayInGameChat itself rather than a copy, which is why later adds
		// show up after notifyDataSetChanged.
		ingame_chat_adapter = new inGameChatAdapter(this, R.layout.multiplayer_ingame_chat_row, arrayInGameChat);
		inGameChatList.setAdapter(ingame_chat_adapter);
		
		LinearLayout enterMessage = (LinearLayout)findViewById(R.id.enterMessage);
		changeFonts(enterMessage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		inGameChatOpen = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		showBanners();
		newMessages = 0;
		// messageField is read here, so onCreate must already have run.
		savedMessage = messageField.getText().toString();
		inGameChatOpen = false;
	}
	
	/**
	 * Caches a row's two TextViews in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	public static class ViewHolder{
		public TextView message;
		public TextView username;
	}
	
	// Adapter for the in-game chat list

	public class inGameChatAdapter extends ArrayAdapter<Chat> {

		public ArrayList<Chat> items;
		private LayoutInflater inflater = null;
		/**
		 * Checked in getCount, so once it is true the activity finishes the next time the list
		 * asks for its size.
		 */
		public boolean closeActivity = false;

		public inGameChatAdapter(Context context, int textViewResourceId, ArrayList<Chat> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			if (closeActivity) {
				finish();
			}
			return items.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A null convertView means no recycled row is available, so a new one is inflated and
			// tagged with its holder.
			if (v == null) {
				v = inflater.inflate(R.layout.multiplayer_ingame_chat_row, null);

				holder = new ViewHolder();
				holder.username = (TextView) v.findViewById(R.id.username);
				holder.message = (TextView) v.findViewById(R.id.message);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			final Chat o = items.get(position);
			if (o != null) {
				holder.username.setText(o.USERNAME + ": ");
				// A row whose sender equals MY_USERNAME gets the messagePlayer colour, and every
				// other sender gets messageOpponent.
				if (o.USERNAME.equals(MY_USERNAME)) {
					holder.username.setTextColor(getResources().getColor(R.color.messagePlayer));
				} else {
					holder.username.setTextColor(getResources().getColor(R.color.messageOpponent));
				}
				holder.message.setText(o.MESSAGE);
 			}
			return v;
		}
	}
}
