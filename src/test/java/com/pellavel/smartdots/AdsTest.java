/*
 * Walks from the menu through a pass-and-play game to its end. It checks that the game screen
 * shows an AdWhirl banner. After game over it checks that the next screen started is the
 * full-screen ad, which finishes at once.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the banner in the game screen, and the full-screen ad after a game, which closes itself when no ad comes. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from an empty app state, including first-run flags.
		TestSupport.freshApp();
	}

	@Test
	public void bannerAndFullScreenAd() {
		TestSupport.launch(ActivityMenu.class);
		// The first menu launch starts the help popup. Taking that intent leaves the queue clear
		// for the game's own intents.
		TestSupport.nextStarted();
		ActivityPrepare prepare = TestSupport.launch(ActivityPrepare.class);
		// Pass and play lets one side tap every line for both players.
		prepare.findViewById(R.id.rb_passplay).performClick();
		TestSupport.click(prepare, R.id.ButtonPlay);
		ActivityGame game = TestSupport.launch(ActivityGame.class, TestSupport.nextStarted());
		ViewGroup ads = game.findViewById(R.id.ADS);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertTrue(ads.findViewById(R.id.adwhirl_layout) instanceof AdWhirlLayout);

		// draw every line of the 3x3 board: game over, then the full-screen ad
		View board = game.findViewById(R.id.gameBoardTable);
		// The loop visits horizontal lines he00..he32 (4 rows × 3) and vertical lines ve00..ve23
		// (3 rows × 4). That is all 24 lines of the 3×3 board, and the last tap ends the game.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				if (j < 3) board.findViewWithTag("he" + i + j).performClick();
				if (i < 3) board.findViewWithTag("ve" + i + j).performClick();
			}
		}
		Intent over = TestSupport.nextStarted();
		assertEquals(ActivityGameOver.class.getName(), over.getComponent().getClassName());
		TestSupport.launch(ActivityGameOver.class, over);
		// Launching the game-over screen is what starts the full-screen ad.
		Intent ad = TestSupport.nextStarted();
		assertEquals(ActivityAdFull.class.getName(), ad.getComponent().getClassName());
		// With no ad to show, the ad screen is already finishing right after launch.
		assertTrue(TestSupport.launch(ActivityAdFull.class, ad).isFinishing());
	}
}
