/*
 * Tests invitations between the logged-in player ann and second players whose phones are simulated
 * by direct server calls. In the first test, ann invites bob from the lobby list and bob accepts.
 * In the second, ann receives two invites, rejects both, then accepts a new one from the invites
 * screen. ann's side runs through LobbyTest's helpers, while the invite and answer helpers play
 * the inviter's side. Each test ends in the game screen, where ActivityMain.playerID and the
 * game's current player show who invited and that the inviter moves first.
 */
package com.pellavel.smartdots.multiplayer;

import static com.pellavel.smartdots.multiplayer.LobbyTest.ME;
import static com.pellavel.smartdots.multiplayer.LobbyTest.open;
import static com.pellavel.smartdots.multiplayer.LobbyTest.poll;
import static com.pellavel.smartdots.multiplayer.LobbyTest.tap;
import static com.pellavel.smartdots.multiplayer.LobbyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.ListView;

import com.pellavel.smartdots.ActivityGame;
import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.R;
import com.pellavel.smartdots.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: inviting a player and answering received invites; the inviter moves first. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		// playerID is static and outlives a test. Resetting it to -1 means the later assertions
		// only pass if the invite flow set it.
		ActivityMain.playerID = -1;
	}

	/** A second player invites ME. */
	private static String invite(String from, String stars, String rules) throws Exception {
		// Creates or refreshes a pending invite to ann with this bet. The server answers ok, or
		// player_offline or already_playing.
		return TestSupport.post("invite_to_play", "from_username", from, "to_username", ME, "game_stars", stars, "game_rules", rules);
	}

	/** That player's poll for the answer. */
	private static String answer(String from) throws Exception {
		// With invite_sent=1 the server answers waiting while the invite is pending. Otherwise it
		// removes the invite and answers accepted or denied; denied also covers an invite already
		// removed.
		return TestSupport.post("invite_to_play", "from_username", from, "to_username", ME, "invite_sent", "1");
	}

	/**
	 * ann invites bob, and bob accepts from his side: ann becomes player 0 and moves first.
	 */
	@Test
	public void invitedPlayerAcceptsAndInviterStarts() throws Exception {
		Intent intent = LobbyTest.login(100);
		LobbyTest.player("bob", "25", "1");
		ActivityMultiplayer lobby = LobbyTest.lobby(intent, 2);
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		// Row 1 is bob; row 0 is the Android entry.
		list.performItemClick(list.getChildAt(1), 1, 1);
		ActivityMultiplayerInvite invite = open(ActivityMultiplayerInvite.class);
		// The invite screen offers bob's own bet, 25.
		assertEquals("25", text(invite, R.id.gameStars));
		tap(invite, R.id.ButtonInvite);
		// Waiting until bob's lobby poll lists ann's invite makes sure it exists before he
		// accepts.
		poll(() -> TestSupport.post("get_online_players", "tab", "lobby", "username", "bob").contains("\"INVITES\":[{\"USERNAME\":\"" + ME + "\""));
		// Accepting starts the game on the server, and ann's invite screen then sees accepted on
		// its next poll.
		assertEquals("ok", TestSupport.post("accept_deny_invite", "to_username", "bob", "from_username", ME));
		poll(invite::isFinishing);
		LobbyTest.result(invite, lobby);
		open(ActivityGame.class);
		assertEquals(0, ActivityMain.playerID);
		// ann invited, so she is player 0, and the game starts on player 0's turn.
		assertEquals(0, ActivityMain.game.player);
	}

	/**
	 * ann rejects two received invites at once and checks both senders are told, then accepts a
	 * fresh invite and becomes the second player.
	 */
	@Test
	public void receivedInvitesRejectAllThenAcceptOne() throws Exception {
		Intent intent = LobbyTest.login(100);
		LobbyTest.player("bob", "25", "1");
		LobbyTest.player("cy", "0", "2");
		// Three rows: the Android entry, bob and cy.
		ActivityMultiplayer lobby = LobbyTest.lobby(intent, 3);
		assertEquals("ok", invite("bob", "25", "1"));
		assertEquals("ok", invite("cy", "0", "2"));
		// The invites button shows this prefix followed by the count of pending invites.
		String invites = lobby.getString(R.string.invites) + ": ";
		// The badge counts both invites only after the lobby has polled the server.
		poll(() -> text(lobby, R.id.buttonInvitesNotification).equals(invites + 2));
		tap(lobby, R.id.buttonInvitesNotification);
		ActivityMultiplayerReceivedInvites received = open(ActivityMultiplayerReceivedInvites.class);
		ListView list = received.findViewById(R.id.InvitesList);
		// Invites are listed in the order they were sent.
		assertEquals("bob", text(list.getChildAt(0), R.id.playerUsername));
		assertEquals("cy", text(list.getChildAt(1), R.id.playerUsername));
		// Before ann answers, bob's poll still reports waiting.
		assertEquals("waiting", answer("bob"));
		tap(received, R.id.ButtonRejectAll);
		LobbyTest.result(received, lobby);
		// The rejection reaches the server in the background, hence the poll. bob's first denied
		// answer also removes his invite.
		poll(() -> answer("bob").equals("denied"));
		// cy's invite was denied by the same reject-all.
		assertEquals("denied", answer("cy"));

		// bob's old invite was removed when he read denied, and cy's when cy did. This adds one
		// fresh pending invite, so the badge shows 1.
		assertEquals("ok", invite("bob", "25", "1"));
		poll(() -> text(lobby, R.id.buttonInvitesNotification).equals(invites + 1));
		tap(lobby, R.id.buttonInvitesNotification);
		received = open(ActivityMultiplayerReceivedInvites.class);
		((ListView) received.findViewById(R.id.InvitesList)).getChildAt(0).findViewById(R.id.ButtonAcceptInvite).performClick();
		// Accepting finishes the invites screen once the server has started the game.
		poll(received::isFinishing);
		LobbyTest.result(received, lobby);
		open(ActivityGame.class);
		assertEquals(1, ActivityMain.playerID);
		// ann was invited, so she is player 1, and the first turn belongs to the other player, the
		// inviter.
		assertNotEquals(ActivityMain.playerID, ActivityMain.game.player);
	}
}
