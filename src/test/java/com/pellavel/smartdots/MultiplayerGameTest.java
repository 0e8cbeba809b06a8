/*
 * Plays a multiplayer game between the app's user and "Bob", whose side is driven by direct server
 * posts. logIn registers both players and logs in through the login screen. acceptBobsInvite opens
 * the lobby, waits for the invite and accepts it. bob sends one gameplay field as Bob, and "hash"
 * reads back what Bob sees. The tests check move display, the turn timer, chat, the opponent
 * leaving and move order after a box.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.multiplayer.ActivityMultiplayer;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayerInGameChat;
import com.pellavel.smartdots.multiplayer.ActivityMultiplayerReceivedInvites;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job 10: a multiplayer game against a second player (plain server calls): moves, chat, turn timer, opponent leaving. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerGameTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** Registers Bob and the app's player (with stars) on the server, then logs in over the menu through ActivityUserLogin (also for jobs 11, 12). */
	static void logIn(String name, int stars) throws Exception {
		// Bob needs an account on the server to appear in the lobby and send invites.
		TestSupport.post("user_register", "username", "Bob", "email", "bob@mail.org");
		TestSupport.post("user_register", "username", name, "password", Base64.encodeToString("pw".getBytes(), 0), "email", name + "@mail.org");
		// The starting stars are set on the server before login.
		TestSupport.post("submit_score", "username", name, "stars_count", "" + stars);
		TestSupport.launch(ActivityMenu.class);
		// Takes the first-run help popup so that later intents come from the login and lobby
		// screens.
		TestSupport.nextStarted();
		Activity login = TestSupport.launch(ActivityUserLogin.class);
		TestSupport.type(login, R.id.username, name);
		TestSupport.type(login, R.id.password, "pw");
		TestSupport.click(login, R.id.ButtonLoginOK);
		// Login runs off the main thread, so the test waits until the login screen finishes.
		TestSupport.waitFor(login::isFinishing);
	}

	/** Bob's (the inviter's) gameplay call. */
	private static JSONObject bob(String name, String value) throws Exception {
		// Each call carries one field (move, chat or hash) plus Bob's fixed identity as inviter. A
		// "hash" call with an empty value returns the state Bob sees as JSON.
		return new JSONObject(TestSupport.post("gameplay", "inviter", "1", "from", "Bob", "to", "Ann",
				"last_opponent_message_timestamp", "0", name, value));
	}

	/** Ann (100 stars) accepts Bob's invite in the lobby: the game screen, Bob (the inviter) to move. */
	private static ActivityGame acceptBobsInvite() throws Exception {
		logIn("Ann", 100);
		// Bob's call comes before the lobby opens, and the poll then waits for both players to be
		// listed.
		TestSupport.post("check_version", "username", "Bob", "version_code", "1", "game_stars", "25", "game_rules", "0");
		ActivityMultiplayer lobby = TestSupport.launch(ActivityMultiplayer.class);
		ListView players = lobby.findViewById(R.id.OnlinePlayersList);
		TestSupport.poll(() -> players.getAdapter().getCount() == 2);
		assertEquals("ok", TestSupport.post("invite_to_play", "from_username", "Bob", "to_username", "Ann", "game_stars", "25", "game_rules", "0"));
		TextView invitesButton = lobby.findViewById(R.id.buttonInvitesNotification);
		// The lobby polls the server, so the invites count shows up later.
		TestSupport.poll(() -> invitesButton.getText().toString().equals("Invites: 1"));

		invitesButton.performClick();
		Intent invitesIntent = TestSupport.nextStarted();
		ActivityMultiplayerReceivedInvites invites = TestSupport.launch(ActivityMultiplayerReceivedInvites.class, invitesIntent);
		// Builds the first invite row and taps its accept button.
		invites.invitesList.getAdapter().getView(0, null, invites.invitesList).findViewById(R.id.ButtonAcceptInvite).performClick();
		TestSupport.waitFor(() -> Shadows.shadowOf(invites).getResultCode() == Activity.RESULT_OK);
		// Robolectric does not deliver results by itself, so the lobby gets the result by hand and
		// then starts the game screen.
		Shadows.shadowOf(lobby).receiveResult(invitesIntent, Activity.RESULT_OK, null);
		return TestSupport.launch(ActivityGame.class, TestSupport.nextStarted());
	}

	private static int level(View board, String tag) {
		return ((ImageView) board.findViewWithTag(tag)).getDrawable().getLevel();
	}

	@Test
	public void gameWithSecondPlayer() throws Exception {
		ActivityGame game = acceptBobsInvite();
		View board = game.findViewById(R.id.gameBoardTable);
		TextView timer = game.findViewById(R.id.rightTimer);
		// Bob, the inviter, moves first, so the app's timer is hidden.
		assertEquals(View.GONE, timer.getVisibility());

		// Bob's move is drawn on the app's board (last move level), and the app's turn timer runs
		bob("move", "{\"x\":\"0\",\"y\":\"0\",\"type\":\"he\"}");
		// Level 2 marks the latest line.
		TestSupport.poll(() -> level(board, "he00") == 2);
		assertEquals(View.VISIBLE, timer.getVisibility());
		int seconds = Integer.parseInt(timer.getText().toString());
		// One simulated second lowers the countdown by exactly 1.
		TestSupport.advance(1000);
		assertEquals(seconds - 1, Integer.parseInt(timer.getText().toString()));

		// the app's move reaches Bob
		board.findViewWithTag("ve01").performClick();
		// The app's move ends its turn and hides the timer again.
		assertEquals(View.GONE, timer.getVisibility());
		TestSupport.poll(() -> bob("hash", "").getString("LAST_OPPONENT_MOVE").contains("ve"));
		JSONObject move = new JSONObject(bob("hash", "").getString("LAST_OPPONENT_MOVE"));
		assertEquals("0 1 ve", move.getString("x") + " " + move.getString("y") + " " + move.getString("type"));

		// in-game chat both ways
		TestSupport.click(game, R.id.buttonChatNotification);
		// A controller keeps the chat screen's lifecycle under the test's control.
		ActivityController<ActivityMultiplayerInGameChat> chatScreen = Robolectric.buildActivity(ActivityMultiplayerInGameChat.class, TestSupport.nextStarted()).setup();
		ActivityMultiplayerInGameChat chat = chatScreen.get();
		TestSupport.type(chat, R.id.messageField, "hello Bob");
		chatScreen.pause().stop().restart().start().resume(); // the user leaves the app briefly: the typed text stays
		assertEquals("hello Bob", ((TextView) chat.findViewById(R.id.messageField)).getText().toString());
		TestSupport.click(chat, R.id.ButtonSend);
		TestSupport.poll(() -> bob("hash", "").getString("OPPONENT_CHAT").contains("hello Bob"));
		bob("chat", "[{\"TIMESTAMP\":\"1\",\"MESSAGE\":\"hi Ann\"}]");
		// Two rows: the app's message and Bob's.
		TestSupport.poll(() -> chat.inGameChatList.getAdapter().getCount() == 2);
		View row = chat.inGameChatList.getAdapter().getView(0, null, chat.inGameChatList);
		assertEquals("Bob: hi Ann", ((TextView) row.findViewById(R.id.username)).getText() + "" + ((TextView) row.findViewById(R.id.message)).getText());

		// Bob leaves: the app wins the bet (100 - 25 at the start, + 2 * 25)
		TestSupport.post("multiplayer_exit", "username", "Bob");
		TestSupport.poll(() -> ActivityMain.opponentExited);
		Intent over = TestSupport.nextStarted();
		assertEquals(ActivityGameOver.class.getName(), over.getComponent().getClassName());
		ActivityGameOver gameOver = TestSupport.launch(ActivityGameOver.class, over);
		assertEquals("You won the bet of 25 stars!", ((TextView) gameOver.findViewById(R.id.game_over_text)).getText().toString());
		// 100 − 25 at the start + 2 × 25 = 125.
		assertEquals(125, ActivityMain.encrypted_preferences.getInt(ActivityMain.PREFERENCE_STARS, 0));
		assertEquals(1, ActivityMain.encrypted_preferences.getInt(ActivityMain.PREFERENCE_WON, 0));
		// The chat screen closes along with the game.
		assertTrue(chat.isFinishing());
	}

	@Test
	public void opponentsMovesAfterABoxArriveInOrder() throws Exception {
		ActivityGame game = acceptBobsInvite();
		View board = game.findViewById(R.id.gameBoardTable);
		// The app draws ve01 and he01 around Bob's he00 and ve00, so none of these moves closes a
		// box.
		bob("move", "{\"x\":\"0\",\"y\":\"0\",\"type\":\"he\"}");
		TestSupport.poll(() -> level(board, "he00") == 2);
		board.findViewWithTag("ve01").performClick();
		bob("move", "{\"x\":\"0\",\"y\":\"0\",\"type\":\"ve\"}");
		TestSupport.poll(() -> level(board, "ve00") == 2);
		board.findViewWithTag("he01").performClick();

		// Bob closes box 0 0 and moves again before the app polls
		bob("move", "{\"x\":\"1\",\"y\":\"0\",\"type\":\"he\"}");
		bob("move", "{\"x\":\"2\",\"y\":\"0\",\"type\":\"he\"}");
		TestSupport.poll(() -> level(board, "he20") == 2);
		// he10 is no longer the latest line, so it drops to level 1.
		assertEquals(1, level(board, "he10"));
		// Bob's box shows on the left (1), the app's score on the right (0), and the turn is back
		// with the app.
		assertEquals("1 0", ActivityMain.game.leftScoreCount.getText() + " " + ActivityMain.game.rightScoreCount.getText());
		assertEquals(ActivityMain.playerID, ActivityMain.game.player);
	}
}
