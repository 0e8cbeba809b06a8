/*
 * Checks the high scores screen in two cases. Offline, stars written under the offline key place
 * "You" into a built-in list of seven rows. Logged in, users and scores are seeded over HTTP and
 * the test logs in through the account screens. It then checks that the server's ranking fills the
 * list 30 rows at a time, that scrolling to the end loads the rest, and that an empty page stops
 * further requests. Last, a row opens the player info screen with favourite and picture zoom.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.libraries.EncryptedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 5: high scores offline and logged in. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/**
	 * Reads the text of a TextView on the given screen as a String.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void offlineDefaultListPlacesYou() {
		// These preferences, keyed by PREFERENCE_USERNAME and set to offline_key, hold the stars
		// the scores screen reads when nobody is logged in.
		EncryptedPreferences ep = new EncryptedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences(ActivityMain.LOCAL_PREFERENCES, 0), ActivityMain.PREFERENCE_USERNAME);
		ep.setKeyValue(ActivityMain.offline_key);
		ep.putInt(ActivityMain.PREFERENCE_STARS, 200);
		ActivityMenu menu = TestSupport.launch(ActivityMenu.class);
		TestSupport.nextStarted();
		TestSupport.click(menu, R.id.ButtonScores);
		ActivityScores scores = TestSupport.open(ActivityScores.class);
		// after ranks 5..3 (2500, 1000, 400 stars), before rank 2 (150)
		assertEquals("4", text(scores, R.id.userScorePosition));
		// The user's row is inserted into the built-in list: 7 rows, with "You" at index 3, right
		// before rank2.
		assertEquals(7, ActivityMain.arrayScores.size());
		assertEquals(scores.getString(R.string.you), ActivityMain.arrayScores.get(3).USERNAME);
		assertEquals(scores.getString(R.string.rank2), ActivityMain.arrayScores.get(4).USERNAME);
	}

	@Test
	public void loggedInListFromServerMoreRowsAndPlayerInfo() throws Exception {
		// The account is registered with the Base64 form of "secret", and the login screen below
		// is typed the plain word.
		String pw = Base64.encodeToString("secret".getBytes(), 0);
		TestSupport.post("user_register", "username", "me", "password", pw, "email", "me@example.com");
		// A Facebook login creates the user Fb with uid 4242, which later comes back as the zoom
		// screen's fbUID extra.
		TestSupport.post("user_login", "facebook_uid", "4242", "facebook_firstname", "Fb"); // a player with a picture
		TestSupport.post("submit_score", "username", "Fb", "stars_count", "3000");
		// These 33 users plus me and Fb make the 35 players counted in "1 of 35".
		for (int i = 0; i < 33; i++) TestSupport.post("user_register", "username", "p" + i, "email", "p" + i + "@example.com");

		ActivityMenu menu = TestSupport.launch(ActivityMenu.class);
		TestSupport.nextStarted();
		TestSupport.click(menu, R.id.rankbutton);
		TestSupport.click(TestSupport.open(ActivityUser.class), R.id.ButtonExistingPlayer);
		ActivityUserLogin login = TestSupport.open(ActivityUserLogin.class);
		TestSupport.type(login, R.id.username, "me");
		TestSupport.type(login, R.id.password, "secret");
		TestSupport.click(login, R.id.ButtonLoginOK);
		// Login finishes asynchronously; the high scores entry appearing in preferences marks that
		// it is done.
		TestSupport.waitFor(() -> ActivityMain.preferences.contains(ActivityMain.PREFERENCE_HIGHSCORES));

		// stars won since are submitted when the scores open; the server's ranking fills the list (first page: 30 rows)
		ActivityMain.encrypted_preferences.putInt(ActivityMain.PREFERENCE_STARS, 5000);
		TestSupport.click(menu, R.id.ButtonScores);
		ActivityScores scores = TestSupport.open(ActivityScores.class);
		// 5000 stars beat Fb's 3000, so the user ranks first and Fb fills row index 1.
		TestSupport.waitFor(() -> text(scores, R.id.userScorePosition).equals("1 of 35"));
		assertEquals(30, ActivityMain.arrayScores.size());
		assertEquals("Fb", ActivityMain.arrayScores.get(1).USERNAME);

		// scrolling to the end loads the rest
		ListView list = scores.findViewById(R.id.ScoresList);
		// The selection is moved to the last row on every round, because the list grows while
		// loading; the 30 first rows plus 5 more make 35.
		TestSupport.waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return ActivityMain.arrayScores.size() == 35;
		});
		// The last registered user, p32, ends the full list.
		assertEquals("p32", ActivityMain.arrayScores.get(34).USERNAME);
		// the empty page after the last row ends the paging: staying at the end asks no more
		TestSupport.waitFor(() -> !scores.loadingMore);
		// Over 20 rounds of 250 ms the looper clock moves 5 s on, with short real sleeps for
		// background work; the task field must still hold the same object, so no new page was
		// asked for.
		Object last = scores.loadMoreScoresTask;
		for (int i = 0; i < 20; i++) {
			TestSupport.advance(250);
			Thread.sleep(20);
		}
		assertSame(last, scores.loadMoreScoresTask);

		// a row opens the player's info: favourite and picture zoom
		list.setSelection(0);
		// The list must be back at the top before row 1, Fb's row, can be clicked.
		TestSupport.waitFor(() -> list.getFirstVisiblePosition() == 0);
		Shadows.shadowOf(list).performItemClick(1);
		// The info screen is started only after the click's work completes, so the test waits for
		// its intent.
		TestSupport.waitFor(() -> Shadows.shadowOf(scores.getApplication()).peekNextStartedActivity() != null);
		ActivityScoresPlayerInfo info = TestSupport.open(ActivityScoresPlayerInfo.class);
		assertEquals("Fb", text(info, R.id.playerUsername));
		ImageView heart = info.findViewById(R.id.favorite);
		TestSupport.click(info, R.id.favorite);
		// The heart's tag turns "on" at once, while the toast follows the server's answer.
		assertEquals("on", heart.getTag());
		TestSupport.waitFor(() -> ("Fb " + info.getString(R.string.favoriteAdded)).equals(TestSupport.lastToast()));
		// The server, asked directly, confirms the favourite was stored for me and Fb.
		assertTrue(TestSupport.post("get_scores_player_info", "username", "me", "to_username", "Fb").contains("\"FAVORITE\":\"1\""));
		TestSupport.click(info, R.id.playerPicture);
		Intent zoom = TestSupport.nextStarted();
		assertEquals(ActivityZoomPicture.class.getName(), zoom.getComponent().getClassName());
		// The zoom screen receives Fb's Facebook uid from the seeded login.
		assertEquals("4242", zoom.getStringExtra("fbUID"));
	}
}
