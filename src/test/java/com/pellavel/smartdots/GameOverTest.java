/*
 * Sets up a single-player game, then repeatedly writes a star count and a final score and launches
 * ActivityGameOver. The checks cover the text it shows, the stars, wins and losses it stores, and
 * the user bar on the game screen. Single-player results move stars by the winning score.
 * Multiplayer results move them by the bet, and a rank threshold reached exactly gives the
 * promotion text and image.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Stars, counts and ranks that ActivityGameOver gives for the game's final score. */
@RunWith(RobolectricTestRunner.class)
public class GameOverTest {

	private ActivityGame game;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
		ActivityMain.gameMode = "single";
		ActivityMain.rules = 0;
		ActivityMain.gameStarted = true;
		// The game screen stays open so its user bar can be checked after each result.
		game = TestSupport.launch(ActivityGame.class);
	}

	/** The game over screen for this final score, with these stars before it. */
	private ActivityGameOver end(int stars, int score0, int score1) {
		// The starting stars are written before the launch, because the game-over screen reads
		// them.
		ActivityMain.encrypted_preferences.putInt(ActivityMain.PREFERENCE_STARS, stars);
		ActivityMain.game.score[0] = score0;
		ActivityMain.game.score[1] = score1;
		return TestSupport.launch(ActivityGameOver.class, new Intent(game, ActivityGameOver.class));
	}

	private static String text(ActivityGameOver screen) {
		return ((TextView) screen.findViewById(R.id.game_over_text)).getText().toString();
	}

	private static int stored(String name) {
		return ActivityMain.encrypted_preferences.getInt(name, -1);
	}

	private String userBarStars() {
		return ((Button) game.findViewById(R.id.starsView)).getText().toString();
	}

	@Test
	public void singlePlayerWinLossAndTie() {
		// Winning 5–4 adds 5 stars (20 → 25), and the user bar follows.
		assertEquals(game.getString(R.string.singleplayer_won).replace("%s", "5"), text(end(20, 5, 4)));
		assertEquals(25, stored(ActivityMain.PREFERENCE_STARS));
		assertEquals("25", userBarStars());
		// Losing 4–5 takes 5 (25 → 20). A tie leaves the stars alone and counts neither as won nor
		// lost.
		assertEquals(game.getString(R.string.singleplayer_lost).replace("%s", "5"), text(end(25, 4, 5)));
		assertEquals(20, stored(ActivityMain.PREFERENCE_STARS));
		assertEquals(game.getString(R.string.its_a_tie), text(end(20, 2, 2)));
		assertEquals(20, stored(ActivityMain.PREFERENCE_STARS));
		assertEquals(1, stored(ActivityMain.PREFERENCE_WON));
		assertEquals(1, stored(ActivityMain.PREFERENCE_LOST));
		// A loss from 3 stars ends at 0, not -2.
		end(3, 4, 5);
		assertEquals(0, stored(ActivityMain.PREFERENCE_STARS));
		assertEquals("0", userBarStars());
	}

	@Test
	public void winCrossingARankThresholdPromotes() {
		int[] thresholds = {R.string.stars1, R.string.stars2, R.string.stars3, R.string.stars4, R.string.stars5};
		int[] images = {R.drawable.rank1, R.drawable.rank2, R.drawable.rank3, R.drawable.rank4, R.drawable.rank5};
		int[] names = {R.string.rank1, R.string.rank2, R.string.rank3, R.string.rank4, R.string.rank5};
		int first = Integer.parseInt(game.getString(thresholds[0]));
		// first − 6 + 5 stays one short of the first threshold, so the plain win text shows.
		assertEquals(game.getString(R.string.singleplayer_won).replace("%s", "5"), text(end(first - 6, 5, 4)));
		for (int rank = 1; rank <= 5; rank++) {
			int stars = Integer.parseInt(game.getString(thresholds[rank - 1]));
			// stars − 5 + 5 reaches each threshold exactly, giving the promotion text, the rank
			// image, the stored stars and the rank button.
			ActivityGameOver screen = end(stars - 5, 5, 4);
			String name = game.getString(names[rank - 1]);
			assertEquals(game.getString(R.string.promotion_text).replace("%r", name), text(screen));
			assertEquals(images[rank - 1], Shadows.shadowOf(((ImageView) screen.findViewById(R.id.game_over_image)).getDrawable()).getCreatedFromResId());
			assertEquals(stars, stored(ActivityMain.PREFERENCE_STARS));
			assertEquals(name, ((Button) game.findViewById(R.id.rankbutton)).getText().toString());
		}
	}

	@Test
	public void multiplayerBetWinTieLossAndTimeUp() {
		ActivityMain.gameMode = "multiplayer";
		ActivityMain.playerID = 1;
		ActivityMain.multiplayerGameStars = 10;
		// The app is player 1, so score[1] = 5 is a win. It stores 100 + 2 × 10 = 120, the bet
		// being taken back as well as won.
		assertEquals(game.getString(R.string.multiplayer_won).replace("%s", "10"), text(end(100, 4, 5)));
		assertEquals(120, stored(ActivityMain.PREFERENCE_STARS));
		// A tie returns the bet (110). A loss adds nothing (100).
		assertEquals(game.getString(R.string.its_a_tie), text(end(100, 2, 2)));
		assertEquals(110, stored(ActivityMain.PREFERENCE_STARS));
		assertEquals(game.getString(R.string.multiplayer_lost).replace("%s", "10"), text(end(100, 5, 4)));
		assertEquals(100, stored(ActivityMain.PREFERENCE_STARS));
		ActivityMain.opponentExited = true;
		// With the opponent gone, even a losing 5–4 score counts as a win: 120, and a second
		// stored win.
		end(100, 5, 4);
		assertEquals(120, stored(ActivityMain.PREFERENCE_STARS));
		assertEquals(2, stored(ActivityMain.PREFERENCE_WON));
		// out of time while ahead loses, also where a win would have crossed a rank threshold
		ActivityMain.opponentExited = false;
		ActivityMain.timeIsUp = true;
		int stars2 = Integer.parseInt(game.getString(R.string.stars2));
		// The second start is 20 under the stars2 threshold, so +20 for a win would have promoted.
		for (int stars : new int[]{100, stars2 - 20}) {
			assertEquals(game.getString(R.string.multiplayer_timeisup).replace("%s", "10"), text(end(stars, 4, 5)));
			assertEquals(stars, stored(ActivityMain.PREFERENCE_STARS));
		}
		// The 4–5 loss plus the two time-ups make 3 losses.
		assertEquals(3, stored(ActivityMain.PREFERENCE_LOST));
	}
}
