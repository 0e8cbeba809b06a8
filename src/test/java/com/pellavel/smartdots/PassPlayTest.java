/*
 * Drives a pass-and-play game through the screens under Robolectric: from the menu, through the
 * prepare screen with a friend's name, into the game. There, clicks on tagged line views move the
 * turn frame between the two player pictures. The test then undoes a move from the Back menu and
 * plays out every line until the game over screen names player 2. Board and turn live in the
 * static ActivityMain.game and ActivityGame fields, so freshApp must reset them first.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: pass and play with a named friend: whose turn, undo from the Back menu, the winner. */
@RunWith(RobolectricTestRunner.class)
public class PassPlayTest {

	@Test
	public void friendGameWithUndoNamesTheWinner() throws Exception {
		TestSupport.freshApp();
		ActivityMenu menu = TestSupport.launch(ActivityMenu.class);
		// The menu starts one screen as soon as it opens; this discards that intent so the next
		// call returns the screen the button starts.
		TestSupport.nextStarted();
		TestSupport.click(menu, R.id.ButtonSingleplayer);
		// Launching with the intent the app itself started passes along whatever extras the menu
		// put on it.
		ActivityPrepare prepare = TestSupport.launch(ActivityPrepare.class, TestSupport.nextStarted());
		prepare.findViewById(R.id.rb_passplay).performClick();
		// Picking pass and play is what reveals the friend's name field, so typing into it would
		// not show up otherwise.
		assertEquals(View.VISIBLE, prepare.findViewById(R.id.friend_name).getVisibility());
		TestSupport.type(prepare, R.id.friend_name, "Anna");
		TestSupport.click(prepare, R.id.ButtonPlay);
		ActivityGame game = TestSupport.launch(ActivityGame.class, TestSupport.nextStarted());
		// The name typed on the prepare screen becomes the right-hand player's name.
		assertEquals("Anna", ((TextView) game.findViewById(R.id.rightUsername)).getText().toString());
		assertEquals(game.getString(R.string.firstPlayerStarts), ActivityGame.toast_text.getText().toString());

		View board = game.findViewById(R.id.gameBoardTable);
		View frame = game.findViewById(R.id.movingFrame);
		// Before any move the frame sits at the left picture's X; one line at he00 closes no box,
		// so the turn passes and the frame moves to rightPictureX.
		assertEquals(ActivityGame.leftPictureX, ((RelativeLayout.LayoutParams) frame.getLayoutParams()).leftMargin);
		board.findViewWithTag("he00").performClick();
		assertEquals(ActivityGame.rightPictureX, ((RelativeLayout.LayoutParams) frame.getLayoutParams()).leftMargin);

		// Back opens a list dialog; item index 2 must be the undo entry for the click below to
		// mean undo.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog menuDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.alertUndo), Shadows.shadowOf(menuDialog).getItems()[2].toString());
		Shadows.shadowOf(menuDialog).clickOnItem(2);
		// Undo clears he00 in the shared game and hands the turn back, so the frame returns to the
		// left picture.
		assertFalse(ActivityMain.game.isLineClicked(0, 0, "he"));
		assertEquals(ActivityGame.leftPictureX, ((RelativeLayout.LayoutParams) frame.getLayoutParams()).leftMargin);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With no move left to undo, the Back menu offers only two items.
		assertEquals(2, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		// all horizontal lines, then the vertical ones: player 2 takes rows 0 and 2, player 1 row 1
		for (int x = 0; x <= 3; x++) for (int y = 0; y < 3; y++) board.findViewWithTag("he" + x + y).performClick();
		// 4 rows of 3 horizontal lines plus 3 rows of 4 vertical lines make all 24 lines of the
		// board, so the last click ends the game.
		for (int x = 0; x < 3; x++) for (int y = 0; y <= 3; y++) board.findViewWithTag("ve" + x + y).performClick();
		// The final line starts ActivityGameOver rather than another move.
		Intent over = TestSupport.nextStarted();
		assertEquals(ActivityGameOver.class.getName(), over.getComponent().getClassName());
		ActivityGameOver gameOver = TestSupport.launch(ActivityGameOver.class, over);
		// The expected text is passplay_won with player2's name put in for %p.
		String winner = game.getString(R.string.passplay_won).replace("%p", game.getString(R.string.player2));
		assertEquals(winner, ((TextView) gameOver.findViewById(R.id.game_over_text)).getText().toString());
	}
}
