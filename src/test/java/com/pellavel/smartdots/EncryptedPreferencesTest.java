/*
 * Writes a username and a star count through EncryptedPreferences, then switches the key. The
 * stars stay readable only with the key they were written under, while the username entry stays
 * readable with any key or with none.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.pellavel.smartdots.libraries.EncryptedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stars are readable only with their username's key; the username entry (salted) with any key. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

	@Test
	public void starsNeedTheirKeyUsernameDoesNot() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ActivityMain.LOCAL_PREFERENCES, 0);
		String user = ActivityMain.PREFERENCE_USERNAME, stars = ActivityMain.PREFERENCE_STARS;
		// The second argument names the entry that is encrypted with the salted scheme.
		EncryptedPreferences ep = new EncryptedPreferences(prefs, user);
		ep.setKeyValue("alice");
		ep.putString(user, "alice");
		ep.putInt(stars, 120);
		// The raw stored value is not the plain number.
		assertNotEquals("120", prefs.getString(stars, null));
		assertEquals(120, ep.getInt(stars, -1));

		ep.setKeyValue("bob");
		// Under another key the stars cannot be read, so the default comes back.
		assertEquals(-1, ep.getInt(stars, -1));
		// The username entry is still readable under the new key.
		assertEquals("alice", ep.getString(user, null));
		// at start-up no key is set yet
		assertEquals("alice", new EncryptedPreferences(prefs, user).getString(user, null));
	}
}
