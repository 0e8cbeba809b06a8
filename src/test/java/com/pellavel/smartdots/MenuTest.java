/*
 * Launches the menu on a fresh app and checks the help popup, the empty user bar and the
 * single-player button. A second launch must not start the popup again.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher shows the menu and the user bar, and the help popup on the first run only. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void menuShowsUserBarAndHelpPopupOnce() {
		ActivityMenu menu = TestSupport.launch(ActivityMenu.class);
		// The first launch starts the help popup.
		Intent popup = TestSupport.nextStarted();
		assertEquals(ActivityHelpPopup.class.getName(), popup.getComponent().getClassName());
		// A fresh user shows 0 stars and the lowest rank name.
		assertEquals("0", ((Button) menu.findViewById(R.id.starsView)).getText().toString());
		assertEquals(menu.getString(R.string.rank0), ((Button) menu.findViewById(R.id.rankbutton)).getText().toString());

		TestSupport.click(menu, R.id.ButtonSingleplayer);
		assertEquals(ActivityPrepare.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

		// The second launch uses the same app state, so the popup is already marked as seen.
		TestSupport.launch(ActivityMenu.class);
		Intent next = TestSupport.nextStarted();
		// The launch may start nothing or some other screen, but not the popup, and nothing after
		// that.
		assertTrue(next == null || !ActivityHelpPopup.class.getName().equals(next.getComponent().getClassName()));
		assertNull(TestSupport.nextStarted());
	}
}
