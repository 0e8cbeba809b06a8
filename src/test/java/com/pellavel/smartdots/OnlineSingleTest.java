package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.multiplayer.ActivityMultiplayer;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayerReceivedInvites;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job 11: the phone's row in the lobby starts an online single-player game, where a second player's invite shows. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSingleTest {

	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** Leaves the screens as Android does, so their polls stop and none runs on into the next test. */
	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) screen.pause().stop();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	@Test
	public void phoneRowGameShowsInvites() throws Exception {
		MultiplayerGameTest.logIn("Ann", 0);
		// the last offline game was pass and play: the phone's row still plays against the phone
		ActivityMain.preferences.edit().putString(ActivityMain.PREFERENCE_GAME_MODE, "passplay").commit();
		ActivityMultiplayer lobby = open(ActivityMultiplayer.class, null);
		ListView players = lobby.findViewById(R.id.OnlinePlayersList);
		TestSupport.poll(() -> players.getAdapter().getCount() == 1);
		players.performItemClick(players.getChildAt(0), 0, 0);

		ActivityPrepare prepare = open(ActivityPrepare.class, TestSupport.nextStarted());
		assertEquals(View.VISIBLE, prepare.findViewById(R.id.remain_online_text).getVisibility());
		TestSupport.click(prepare, R.id.ButtonPlay);
		ActivityGame game = open(ActivityGame.class, TestSupport.nextStarted());
		assertEquals("Single player", ((TextView) game.findViewById(R.id.paperGame)).getText().toString());
		assertEquals("Android", ((TextView) game.findViewById(R.id.rightUsername)).getText().toString());

		TextView invites = game.findViewById(R.id.buttonInGameInvitesNotification);
		assertEquals(View.VISIBLE, invites.getVisibility());
		TestSupport.post("check_version", "username", "Bob", "version_code", "1");
		assertEquals("ok", TestSupport.post("invite_to_play", "from_username", "Bob", "to_username", "Ann", "game_stars", "0", "game_rules", "0"));
		TestSupport.poll(() -> invites.getText().toString().equals("Invites: 1"));

		// the invites button opens the received invites; accepting there starts the multiplayer game
		invites.performClick();
		Intent received = TestSupport.nextStarted();
		assertEquals(ActivityMultiplayerReceivedInvites.class.getName(), received.getComponent().getClassName());
		Shadows.shadowOf(game).receiveResult(received, Activity.RESULT_OK, null);
		assertEquals(ActivityGame.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertTrue(ActivityMain.MULTIPLAYER && !ActivityMain.SINGLEPLAYER_ONLINE);
	}
}
