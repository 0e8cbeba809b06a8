/*
 * Drives the bet screen, opened from the multiplayer lobby, through LobbyTest's tap, open, poll
 * and result helpers. The tests step the bet to both ends of the range a 120-star balance allows,
 * save a bet with rules, and read both back from the server. They also search for an opponent,
 * both with a matching second player online and with one who cannot pay. The last test stops the
 * server in mid-search and checks that cancelling shows one connection error and no repeats.
 */
package com.pellavel.smartdots.multiplayer;

import static com.pellavel.smartdots.multiplayer.LobbyTest.open;
import static com.pellavel.smartdots.multiplayer.LobbyTest.poll;
import static com.pellavel.smartdots.multiplayer.LobbyTest.tap;
import static com.pellavel.smartdots.multiplayer.LobbyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.pellavel.smartdots.ActivityGame;
import com.pellavel.smartdots.R;
import com.pellavel.smartdots.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** Job 8: the bet screen steps the bet within its limits, confirms it, or finds an opponent. */
@RunWith(RobolectricTestRunner.class)
public class BetTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh app state, so no bet or login carries over from an earlier
		// test.
		TestSupport.freshApp();
	}

	/** Taps the button while it stays enabled (at most 10 times): the bet it stops at. */
	private static String stepToLimit(ActivityMultiplayerChangeBet bet, int id) {
		View b = bet.findViewById(id);
		// The cap of 10 taps stops a button that never disables from looping for ever. In that
		// case the assert below fails instead.
		for (int i = 0; i < 10 && b.isEnabled(); i++) b.performClick();
		// A step button disabling itself is how the end of the range is detected.
		assertFalse(b.isEnabled());
		// The label read after the last tap is the bet at that end, for example "100" going up or
		// the any-bet text going down.
		return text(bet, R.id.gameStars);
	}

	/**
	 * The full path: step the bet, confirm 50 with rules 2, then match bob and enter the game with
	 * the bet taken from the balance.
	 */
	@Test
	public void stepConfirmAndFindOpponent() throws Exception {
		// With no second player online, the lobby list holds one row, the Android entry.
		ActivityMultiplayer lobby = LobbyTest.lobby(LobbyTest.login(120), 1);
		tap(lobby, R.id.buttonBet);
		// open waits for the Intent the tap started, checks that it targets the bet screen, and
		// keeps the controller so result can close the screen later.
		ActivityMultiplayerChangeBet bet = open(ActivityMultiplayerChangeBet.class);
		// A newly registered player's bet screen starts on the free bet.
		assertEquals(bet.getString(R.string.betFree), text(bet, R.id.gameStars));
		assertEquals("100", stepToLimit(bet, R.id.increaseBet)); // 250 is over the 120 stars
		// Stepping down passes the free bet and stops at the any-bet setting, the bottom of the
		// range.
		assertEquals(bet.getString(R.string.betAny), stepToLimit(bet, R.id.decreaseBet));
		// Three steps up from any-bet reach 50, the value the server is expected to hold below.
		for (int i = 0; i < 3; i++) tap(bet, R.id.increaseBet);
		((Spinner) bet.findViewById(R.id.gameRules)).setSelection(2);
		// Advancing the app's clock lets the spinner deliver its selection before the confirm tap,
		// so rules index 2 goes into the saved bet.
		TestSupport.advance(100);
		tap(bet, R.id.ButtonConfirmBet);
		// Confirming talks to the server in the background, so the test waits for the screen to
		// finish rather than checking at once.
		TestSupport.waitFor(bet::isFinishing);
		// The bet screen closes as on a device: paused, its result handed to the lobby, then
		// stopped and destroyed.
		LobbyTest.result(bet, lobby);
		assertEquals(bet.getString(R.string.newBetSaved), TestSupport.lastToast());
		// This reads ann's stored profile straight from the server, bypassing the app.
		String info = TestSupport.post("get_player_info", "to_username", LobbyTest.ME);
		// The substring check relies on the server writing GAME_STARS directly followed by
		// GAME_RULES, which get_player_info does.
		assertTrue(info, info.contains("\"GAME_STARS\":\"50\",\"GAME_RULES\":\"2\""));

		// bob comes online with the same bet, 50, and the same rules, 2, and has 500 stars, so he
		// qualifies for ann's search.
		LobbyTest.player("bob", "50", "2");
		tap(lobby, R.id.buttonBet);
		ActivityMultiplayerChangeBet find = open(ActivityMultiplayerChangeBet.class);
		// The reopened screen shows the bet saved before, not the free default.
		assertEquals("50", text(find, R.id.gameStars));
		tap(find, R.id.ButtonFindOpponent);
		// The dialog's own window holds the message view, so its decor view is searched rather
		// than the activity's.
		View dialog = find.pleaseWaitDialog.getWindow().getDecorView();
		// A count of 1 means the search sent an invite to bob, the only matching player.
		poll(() -> text(dialog, R.id.message).startsWith(find.getString(R.string.matchingPlayersFound) + ": 1"));
		// bob's phone searches with the same bet. The server finds ann's pending invite to him,
		// starts the game and answers INVITE_FOUND.
		String bob = TestSupport.post("invite_all", "username", "bob", "stars", "500", "game_stars", "50", "game_rules", "2");
		assertTrue(bob, bob.contains("\"INVITE_FOUND\":\"1\""));
		// ann's screen keeps searching and finishes when the server reports her invite as
		// accepted.
		poll(find::isFinishing);
		assertTrue(text(dialog, R.id.message).startsWith(find.getString(R.string.foundOpponent) + ": bob"));
		LobbyTest.result(find, lobby);
		ActivityGame game = open(ActivityGame.class);
		// 120 stars at login minus the 50 bet leaves 70.
		assertEquals("70", text(game, R.id.starsView)); // the bet is spent
	}

	/**
	 * bob takes any bet (-1) and any rules (4) but holds only 40 stars. A 100-star search must
	 * therefore invite nobody.
	 */
	@Test
	public void findOpponentInvitesNobodyWhoCannotPayTheBet() throws Exception {
		// Login runs before player, because login clears the list of second players kept online,
		// which would drop bob.
		Intent intent = LobbyTest.login(120);
		LobbyTest.player("bob", "-1", "4");
		// This lowers bob's balance to 40 after player gave him 500.
		TestSupport.post("submit_score", "username", "bob", "stars_count", "40");
		// Two rows: the Android entry and bob.
		ActivityMultiplayer lobby = LobbyTest.lobby(intent, 2);
		tap(lobby, R.id.buttonBet);
		ActivityMultiplayerChangeBet find = open(ActivityMultiplayerChangeBet.class);
		// 100 is the highest bet the 120 stars allow.
		assertEquals("100", stepToLimit(find, R.id.increaseBet));
		tap(find, R.id.ButtonFindOpponent);
		View dialog = find.pleaseWaitDialog.getWindow().getDecorView();
		// The check uses equals rather than startsWith, so a count of exactly 0 is required.
		poll(() -> text(dialog, R.id.message).equals(find.getString(R.string.matchingPlayersFound) + ": 0"));
		String bob = TestSupport.post("get_online_players", "tab", "lobby", "username", "bob");
		// bob's own lobby poll shows that no invite reached him. The server writes null for an
		// empty invite list.
		assertTrue(bob, bob.contains("\"INVITES\":null"));
	}

	/**
	 * Loses the server while a search runs, then cancels. The failed withdrawal must show one
	 * error toast and not be retried for ever.
	 */
	@Test
	public void searchCancelledWithTheServerGoneAsksNoMore() throws Exception {
		ActivityMultiplayer lobby = LobbyTest.lobby(LobbyTest.login(120), 1);
		tap(lobby, R.id.buttonBet);
		ActivityMultiplayerChangeBet find = open(ActivityMultiplayerChangeBet.class);
		tap(find, R.id.ButtonFindOpponent);
		View dialog = find.pleaseWaitDialog.getWindow().getDecorView();
		// Waiting for the count message makes sure the search is running before the server goes.
		poll(() -> text(dialog, R.id.message).startsWith(find.getString(R.string.matchingPlayersFound)));
		// start returns the server already running on that port, so this stops the one the app is
		// talking to.
		GameServer.start(TestSupport.port()).stop();
		// Cancelling the dialog sends the withdrawal, which now cannot reach the server.
		find.pleaseWaitDialog.cancel();
		TestSupport.waitFor(() -> find.getString(R.string.errorUnableToConnect).equals(TestSupport.lastToast()));
		// Toasts shown so far, including the connection error, form the baseline.
		int toasts = ShadowToast.shownToastCount();
		// Half a second of real time and 1.25 s of app time (5 × 250 ms) give any retry the chance
		// to show another toast.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			TestSupport.advance(250);
		}
		assertEquals(toasts, ShadowToast.shownToastCount()); // the failed withdrawal is not re-sent for ever
	}
}
