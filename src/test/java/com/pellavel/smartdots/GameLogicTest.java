/*
 * Drives GameLogic on a freshly launched 3×3 game. Lines are tapped on the board or set directly
 * with setHEdge and setVEdge. A box is heXY, he(X+1)Y, veXY and veX(Y+1). A completed box scores
 * for the player who moved and keeps that player's turn, and undo gives the boxes back. In single
 * mode the phone is player index 1, and its move lands one android_move_duration after makeMove.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GameLogic's rules on ActivityGame's 3x3 board: lines tapped, or drawn by GameLogic's own calls for the phone. */
@RunWith(RobolectricTestRunner.class)
public class GameLogicTest {

	private ActivityGame game;

	/**
	 * The static game settings must be set before the launch, because the game screen reads them
	 * while it is created.
	 */
	private GameLogic start(String mode) throws Exception {
		TestSupport.freshApp();
		ActivityMain.gameMode = mode;
		ActivityMain.rules = 0;
		ActivityMain.gameStarted = true;
		game = TestSupport.launch(ActivityGame.class);
		// The launch stores the new GameLogic in ActivityMain.game.
		return ActivityMain.game;
	}

	private ImageView view(String tag) {
		return (ImageView) game.findViewById(R.id.gameBoardTable).findViewWithTag(tag);
	}

	private void tap(String... tags) {
		for (String tag : tags) view(tag).performClick();
	}

	@Test
	public void boxesScoreAndKeepTheTurnAndUndoGivesThemBack() throws Exception {
		GameLogic g = start("passplay");
		tap("he00");
		// No box is closed, so the turn passes from index 0 to 1.
		assertEquals(1, g.player);
		// three sides of (0,0), (0,1) and (2,0), no box completed
		tap("ve00", "he10", "he01", "he11", "ve02", "he20", "ve20", "he30");
		assertArrayEquals(new int[]{0, 0}, g.score);
		assertEquals(1, g.player);
		// ve21 closes box (2,0) with he20, he30 and ve20, so index 1 scores and moves again.
		tap("ve21");
		assertArrayEquals(new int[]{0, 1}, g.score);
		assertEquals(1, g.player);
		// ve01 closes both (0,0) and (0,1): 1 + 2 = 3.
		tap("ve01");
		assertArrayEquals(new int[]{0, 3}, g.score);
		assertEquals(1, g.player);
		assertEquals(2, view("sq01").getDrawable().getLevel());
		assertEquals("3", ((TextView) game.findViewById(R.id.rightScoreCount)).getText().toString());

		// Undoing ve01 takes back both boxes (3 → 1) and keeps the turn with index 1.
		g.undo();
		assertArrayEquals(new int[]{0, 1}, g.score);
		assertEquals(1, g.player);
		assertFalse(g.isLineClicked(0, 1, "ve"));
		assertEquals(0, view("sq00").getDrawable().getLevel());
		assertEquals(0, view("ve01").getDrawable().getLevel());
		// This undo removes ve21 and its box (1 → 0).
		g.undo();
		assertArrayEquals(new int[]{0, 0}, g.score);
		g.undo();
		// he30 had passed the turn: it goes back to index 0
		assertEquals(0, g.player);
		// ve20 is now the latest line again and shows level 2.
		assertEquals(2, view("ve20").getDrawable().getLevel());
	}

	@Test
	public void phoneTakingTheLastBoxEndsTheGame() throws Exception {
		GameLogic g = start("single");
		// Sets all 12 horizontal lines.
		for (int x = 0; x <= 3; x++) for (int y = 0; y < 3; y++) g.setHEdge(x, y);
		// the phone (index 1) takes rows 0 and 2, the player row 1; ve23 is left
		for (int x = 0; x < 3; x++) for (int y = 0; y <= 3; y++) if (x + y < 5) g.setVEdge(x, y);
		// Eleven vertical lines are set: every one but ve23, because x + y < 5 fails only at
		// (2,3).
		assertArrayEquals(new int[]{3, 5}, g.score);
		assertEquals(1, g.player);
		// The phone's move is delayed, so no screen starts yet.
		g.makeMove(true);
		assertNull(TestSupport.nextStarted());
		// After the delay the phone draws ve23, takes box (2,2) (5 → 6) and the game-over screen
		// starts.
		TestSupport.advance(Integer.parseInt(game.getString(R.string.android_move_duration)));
		assertArrayEquals(new int[]{3, 6}, g.score);
		assertEquals(ActivityGameOver.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
	}

	@Test
	public void phoneTakesTheThreeSidedBoxAtAnyRank() throws Exception {
		// The three-sided box is taken at the lowest rank and at the highest alike.
		for (int rank : new int[]{0, 5}) {
			GameLogic g = start("single");
			g.playerRank = rank;
			// Three sides of box (1,1). Three moves without a box leave the turn with index 1, the
			// phone.
			g.setHEdge(1, 1);
			g.setVEdge(1, 1);
			g.setHEdge(2, 1);
			assertEquals(1, g.player);
			int delay = Integer.parseInt(game.getString(R.string.android_move_duration));
			g.makeMove(true);
			// The move lands exactly at the delay and not one millisecond earlier.
			TestSupport.advance(delay - 1);
			assertFalse(g.isLineClicked(1, 2, "ve"));
			TestSupport.advance(1);
			assertTrue(g.isLineClicked(1, 2, "ve"));
			assertArrayEquals(new int[]{0, 1}, g.score);
			// Having scored, the phone moves once more after a second delay. That makes 5 lines,
			// and without a new box the turn passes to index 0.
			TestSupport.advance(delay);
			assertEquals(5, g.clickedLinesArrayList.size());
			assertEquals(0, g.player);
		}
	}

	@Test
	public void phoneTakesFromAFourBoxTeeItCannotSplit() throws Exception {
		GameLogic g = start("single");
		g.playerRank = 5;
		// a T of (0,0), (0,2) and (1,1), three sides each, around (0,1) with one side, and a
		// five-box chain of 2-line boxes round the bottom; no free line is left
		for (String line : new String[]{"he01", "he00", "ve00", "he10", "he02", "ve03", "he12", "ve11", "ve12", "he21",
				"ve20", "he30", "he31", "he32", "ve23"}) {
			// Digits are read from fixed positions, which holds for single-digit coordinates on
			// this board.
			int x = line.charAt(2) - '0', y = line.charAt(3) - '0';
			if (line.startsWith("he")) g.setHEdge(x, y); else g.setVEdge(x, y);
		}
		// Fifteen lines and no box, so an odd number of turn passes leaves index 1 to move.
		assertEquals(1, g.player);
		g.makeMove(true);
		TestSupport.advance(Integer.parseInt(game.getString(R.string.android_move_duration)));
		// ve01 completes (0,0) with he00, he10 and ve00. Box (0,1) still lacks he11 and ve02, so
		// only one box scores.
		assertTrue(g.isLineClicked(0, 1, "ve"));
		assertArrayEquals(new int[]{0, 1}, g.score);
	}
}
