/*
 * Walks the menu's secondary screens in one run. Settings has both boxes unticked; Back finishes
 * it, and the controller then drives it through pause, stop and destroy. The values are then read
 * both from LOCAL_PREFERENCES and from a relaunched screen. Help loads the bundled page and leads
 * to About, whose buttons start a market view, a chooser around a send intent and a Facebook page
 * view. The user bar's stars button then opens the ranks list.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job 4: Settings, Help and About, and the ranks list, all from the menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void settingsHelpAboutAndRanks() {
		ActivityMenu menu = TestSupport.launch(ActivityMenu.class);
		TestSupport.nextStarted(); // help popup

		// Settings: untick both, leave, re-open: saved
		TestSupport.click(menu, R.id.ButtonSettings);
		// started() fails unless the next intent the app started targets ActivitySettings.
		Intent settingsIntent = TestSupport.started(ActivitySettings.class);
		// A controller is kept, rather than just the activity, so the test can run the lifecycle
		// steps after Back.
		ActivityController<ActivitySettings> c = Robolectric.buildActivity(ActivitySettings.class, settingsIntent).setup();
		c.get().findViewById(R.id.settingsSound).performClick();
		c.get().findViewById(R.id.settingsVibration).performClick();
		TestSupport.click(c.get(), R.id.ButtonBack);
		assertTrue(c.get().isFinishing());
		// Whatever lifecycle step saves the boxes has run before the preferences are read.
		c.pause().stop().destroy();
		SharedPreferences prefs = menu.getSharedPreferences(ActivityMain.LOCAL_PREFERENCES, 0);
		// The defaults passed here are true, so false proves a value was written.
		assertFalse(prefs.getBoolean(ActivityMain.PREFERENCE_SOUND, true));
		assertFalse(prefs.getBoolean(ActivityMain.PREFERENCE_VIBRATION, true));
		// Relaunching from the same intent shows the saved values, not the layout defaults.
		ActivitySettings again = TestSupport.launch(ActivitySettings.class, settingsIntent);
		assertFalse(((CheckBox) again.findViewById(R.id.settingsSound)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.settingsVibration)).isChecked());

		// Help shows help.html and leads to About
		TestSupport.click(menu, R.id.ButtonHelp);
		ActivityHelp help = TestSupport.launch(ActivityHelp.class, TestSupport.started(ActivityHelp.class));
		// Robolectric's WebView shadow records the last URL loaded.
		assertEquals("file:///android_asset/help.html", Shadows.shadowOf((WebView) help.findViewById(R.id.gameInfo)).getLastLoadedUrl());
		TestSupport.click(help, R.id.ButtonAbout);
		ActivityAbout about = TestSupport.launch(ActivityAbout.class, TestSupport.started(ActivityAbout.class));
		assertEquals("Version " + about.getString(R.string.app_version), ((TextView) about.findViewById(R.id.version_info)).getText().toString());

		String market = about.getString(R.string.marketURL);
		TestSupport.click(about, R.id.ButtonRateComment);
		Intent rate = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(market, rate.getDataString());
		TestSupport.click(about, R.id.ButtonInviteFriend);
		// The started intent is a chooser, and the send intent it offers travels as its
		// EXTRA_INTENT.
		Intent invite = TestSupport.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals(about.getString(R.string.inviteFriendSubject), invite.getStringExtra(Intent.EXTRA_SUBJECT));
		// The invite text carries the same market URL as the rate button.
		assertTrue(invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(market));
		TestSupport.click(about, R.id.app_url);
		assertEquals(about.getString(R.string.facebookPageURL), TestSupport.nextStarted().getDataString());

		// The stars button of the user bar opens the ranks list
		TestSupport.click(menu, R.id.starsView);
		Activity ranks = TestSupport.launch(ActivityRanksList.class, TestSupport.started(ActivityRanksList.class));
		assertEquals(ranks.getString(R.string.ranksTitle), ((TextView) ranks.findViewById(R.id.title)).getText().toString());
		TestSupport.click(ranks, R.id.ButtonClose);
		// Close finishes the ranks list rather than starting another screen.
		assertTrue(ranks.isFinishing());
	}
}
