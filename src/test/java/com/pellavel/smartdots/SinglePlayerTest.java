/*
 * Plays a whole 5x5 game against the phone. nextLine picks the player's moves, and the phone's
 * moves run as the looper clock advances by the configured delay. Starting from 20 stars, the game
 * over screen must show 25 after a win or 15 after a loss, along with one win or loss and the
 * matching text. Each of the game over buttons is then tried on a fresh game over screen; its
 * result is handed to the game, which finishes and leads to prepare, scores, or nothing. next()
 * skips any full-screen ad started in between.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: a 5x5 game against the phone from the menu to the game over screen and on. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {

	/** The next screen started, past the full-screen ad (job 13). */
	private static String next() {
		// Keeps taking started intents while they are ads; stops at the first other screen or at
		// null.
		Intent intent;
		do intent = TestSupport.nextStarted();
		while (intent != null && intent.getComponent().getClassName().equals(ActivityAdFull.class.getName()));
		// null means nothing else was started.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** As a player would: the missing side of a three-sided box, else a free line giving no box its third side. */
	private static String nextLine(GameLogic g) {
		// First choice is a box with three sides drawn: top is he x y, left ve x y, bottom he
		// (x+1) y, and right ve x (y+1), so x counts rows and y columns.
		for (GameLogic.BOX b : g.boxesArrayList) if (b.clickedLines == 3) {
			if (!b.isTopLineClicked()) return "he" + b.x + b.y;
			if (!b.isLeftLineClicked()) return "ve" + b.x + b.y;
			if (!b.isBottomLineClicked()) return "he" + (b.x + 1) + b.y;
			return "ve" + b.x + (b.y + 1);
		}
		// Pass 0 takes only a line whose neighbouring boxes both stay safe; pass 1 takes any free
		// line. A horizontal line he x y borders boxes (x-1,y) and (x,y), and a vertical ve x y
		// borders (x,y-1) and (x,y).
		for (int pass = 0; pass < 2; pass++) for (int x = 0; x <= g.m; x++) for (int y = 0; y <= g.n; y++) {
			if (y < g.n && !g.isLineClicked(x, y, "he") && (pass > 0 || safe(g, x - 1, y) && safe(g, x, y))) return "he" + x + y;
			if (x < g.m && !g.isLineClicked(x, y, "ve") && (pass > 0 || safe(g, x, y - 1) && safe(g, x, y))) return "ve" + x + y;
		}
		// Reached only when every line is drawn.
		return null;
	}

	private static boolean safe(GameLogic g, int x, int y) {
		// Coordinates below zero or equal to m or n lie outside the board and have no box. A box
		// is safe while it has fewer than 2 sides, since one more would give it its third; with 2
		// sides already drawn it is not.
		return x < 0 || y < 0 || x == g.m || y == g.n || g.getBox(x, y).clickedLines < 2;
	}

	@Test
	public void gameAgainstThePhoneGivesOrTakesStars() throws Exception {
		TestSupport.freshApp();
		ActivityMenu menu = TestSupport.launch(ActivityMenu.class);
		TestSupport.nextStarted();
		// Starting at 20 stars makes the expected totals 25 for a win and 15 for a loss.
		ActivityMain.encrypted_preferences.putInt(ActivityMain.PREFERENCE_STARS, 20);
		TestSupport.click(menu, R.id.ButtonSingleplayer);
		ActivityPrepare prepare = TestSupport.launch(ActivityPrepare.class, TestSupport.nextStarted());
		prepare.findViewById(R.id.rb_single).performClick();
		prepare.findViewById(R.id.size5x5).performClick();
		TestSupport.click(prepare, R.id.ButtonPlay);
		ActivityGame game = TestSupport.launch(ActivityGame.class, TestSupport.nextStarted());
		assertEquals(game.getString(R.string.android), ((TextView) game.findViewById(R.id.rightUsername)).getText().toString());
		GameLogic g = ActivityMain.game;
		assertEquals(5, g.m);

		View board = game.findViewById(R.id.gameBoardTable);
		// The phone's move delay comes from resources, so advancing by it lets exactly its move
		// fall due.
		int delay = Integer.parseInt(game.getString(R.string.android_move_duration));
		Intent over = null;
		// A 5x5 board has 60 lines, so 200 rounds of a click or a phone move leave room to finish.
		for (int i = 0; over == null && i < 200; i++) {
			if (g.player == 0) board.findViewWithTag(nextLine(g)).performClick();
			else TestSupport.advance(delay);
			over = TestSupport.nextStarted();
		}
		assertNotNull("game over screen", over);
		assertEquals(ActivityGameOver.class.getName(), over.getComponent().getClassName());
		// Every one of the 25 boxes was taken by one side or the other.
		assertEquals(25, g.score[0] + g.score[1]);

		ActivityGameOver gameOver = TestSupport.launch(ActivityGameOver.class, over);
		boolean won = g.score[0] > g.score[1];
		String stars = won ? "25" : "15";
		// The stars are read back as a String through getString.
		assertEquals(stars, ActivityMain.encrypted_preferences.getString(ActivityMain.PREFERENCE_STARS, null));
		assertEquals(stars, ((Button) game.findViewById(R.id.starsView)).getText().toString());
		assertEquals(1, ActivityMain.encrypted_preferences.getInt(won ? ActivityMain.PREFERENCE_WON : ActivityMain.PREFERENCE_LOST, 0));
		assertEquals(0, ActivityMain.encrypted_preferences.getInt(won ? ActivityMain.PREFERENCE_LOST : ActivityMain.PREFERENCE_WON, 0));
		// The expected text has "5" put in for %s.
		String text = game.getString(won ? R.string.singleplayer_won : R.string.singleplayer_lost).replace("%s", "5");
		assertEquals(text, ((TextView) gameOver.findViewById(R.id.game_over_text)).getText().toString());

		int[] buttons = {R.id.ButtonNewGame, R.id.ButtonHighScore, R.id.ButtonExitToMenu};
		String[] screens = {ActivityPrepare.class.getName(), ActivityScores.class.getName(), null};
		for (int i = 0; i < buttons.length; i++) {
			// Each button finishes the game over screen, so later buttons need a fresh one
			// launched from the same intent.
			if (i > 0) gameOver = TestSupport.launch(ActivityGameOver.class, over);
			// Pending intents are drained first, so the check below sees only what this click
			// leads to.
			next();
			TestSupport.click(gameOver, buttons[i]);
			ShadowActivity shadow = Shadows.shadowOf(gameOver);
			// The game screen acts on the result: it finishes, and for the first two buttons
			// starts the next screen.
			Shadows.shadowOf(game).receiveResult(over, shadow.getResultCode(), shadow.getResultIntent());
			assertEquals(screens[i], next());
			assertTrue(game.isFinishing());
		}
	}
}
