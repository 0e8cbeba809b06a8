/*
 * Tests the account flows of ActivityUser. Registration is tried with eight bad inputs, each shown
 * by its error toast, before it succeeds and carries the offline stars over to the new user. The
 * username is then changed and the user logs out, with the server queried over HTTP to confirm
 * each step. Login is tried with four bad inputs and the password reminder with four emails before
 * a good login loads the server's stars and counts. Facebook sign-in goes through
 * FacebookSignInActivity, whose answer depends on system properties the test sets and tearDown
 * clears.
 */
package com.pellavel.smartdots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.FacebookSignInActivity;
import com.pellavel.smartdots.libraries.EncryptedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Job 6: accounts (ActivityUser): register, change username, log out, log in, password reminder, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

	/**
	 * Set by the first account() call in a test, then reused.
	 */
	private ActivityMenu menu;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@After
	public void tearDown() {
		// Without these properties the sign-in answers as cancelled, so clearing them stops a
		// login from leaking into the next test.
		System.clearProperty("facebook.uid");
		System.clearProperty("facebook.first_name");
	}

	/** The menu, then its user bar's rank button: the account screen. */
	private ActivityUser account() {
		// The menu is launched once per test, so the intent it starts on opening is discarded only
		// once.
		if (menu == null) {
			menu = TestSupport.launch(ActivityMenu.class);
			TestSupport.nextStarted(); // help popup
		}
		TestSupport.click(menu, R.id.rankbutton);
		// open() fails unless the rank button started ActivityUser.
		return TestSupport.open(ActivityUser.class);
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void toast(int id) {
		// Waits, up to waitFor's limit, until the latest toast is exactly the given string.
		TestSupport.waitFor(() -> s(id).equals(TestSupport.lastToast()));
	}

	private static String stars() {
		// The stars count shown in the shared user bar.
		return ((TextView) ActivityMain.userBar.findViewById(R.id.starsView)).getText().toString();
	}

	private static void fill(Activity a, int[] ids, String... values) {
		// Values go to the ids in order, so there must be at least as many values as ids.
		for (int i = 0; i < ids.length; i++) TestSupport.type(a, ids[i], values[i]);
	}

	@Test
	public void registerChangeUsernameAndLogOut() throws Exception {
		EncryptedPreferences offline = new EncryptedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences(ActivityMain.LOCAL_PREFERENCES, 0), ActivityMain.PREFERENCE_USERNAME);
		offline.setKeyValue(ActivityMain.offline_key);
		// 60 stars are saved as offline stars before any account exists.
		offline.putInt(ActivityMain.PREFERENCE_STARS, 60);
		// Registers "taken" on the server so the last check row meets a name already in use.
		TestSupport.post("user_register", "username", "taken", "email", "t@example.com");

		TestSupport.click(account(), R.id.ButtonNewPlayer);
		ActivityUserRegistration reg = TestSupport.open(ActivityUserRegistration.class);
		int[] fields = {R.id.username, R.id.password, R.id.repeatPassword, R.id.email};
		// Each row is username, password, repeat, email and the expected error; only one field
		// breaks a rule per row, e.g. the 16-letter name abcdefghijklmnop is too long.
		Object[][] checks = {
			{"", "pw", "pw", "a@example.com", R.string.errorUsernameEmpty},
			{"a b", "pw", "pw", "a@example.com", R.string.errorIncorrectUsername},
			{"abcdefghijklmnop", "pw", "pw", "a@example.com", R.string.errorUsernameTooLong},
			{"ann", "", "", "a@example.com", R.string.errorPasswordEmpty},
			{"ann", "pw", "px", "a@example.com", R.string.errorPasswordDontMatch},
			{"ann", "pw", "pw", "", R.string.errorEmailEmpty},
			{"ann", "pw", "pw", "ann@", R.string.errorIncorrectEmail},
			{"taken", "pw", "pw", "a@example.com", R.string.errorUsernameTaken}};
		for (Object[] c : checks) {
			fill(reg, fields, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			TestSupport.click(reg, R.id.ButtonRegisterOK);
			toast((Integer) c[4]);
		}
		// No failed try logged anyone in.
		assertEquals("", ActivityMain.MY_USERNAME);
		fill(reg, fields, "ann", "pw", "pw", "ann@example.com");
		TestSupport.click(reg, R.id.ButtonRegisterOK);
		toast(R.string.registrationSuccessful);
		assertTrue(reg.isFinishing());
		assertEquals("ann", ActivityMain.MY_USERNAME);
		assertEquals(60, ActivityMain.encrypted_preferences.getInt(ActivityMain.PREFERENCE_STARS, 0)); // the offline stars, now under ann's key
		assertEquals("60", stars());

		// change the username from the profile
		ActivityUser profile = account();
		// A space makes the name invalid, so the save is refused.
		TestSupport.type(profile, R.id.playerUsername, "bad name");
		TestSupport.click(profile, R.id.ButtonSave);
		toast(R.string.errorIncorrectUsername);
		TestSupport.type(profile, R.id.playerUsername, "ann2");
		TestSupport.click(profile, R.id.ButtonSave);
		toast(R.string.changeUsernameSuccessful);
		assertEquals("ann2", ActivityMain.MY_USERNAME);
		assertEquals(60, ActivityMain.encrypted_preferences.getInt(ActivityMain.PREFERENCE_STARS, 0));
		String pw = Base64.encodeToString("pw".getBytes(), 0);
		// The server accepts the Base64 password under the new name, showing the rename reached
		// it.
		assertTrue(TestSupport.post("user_login", "username", "ann2", "password", pw).contains("\"USERNAME\":\"ann2\""));

		// log out
		TestSupport.click(profile, R.id.ButtonLogout);
		toast(R.string.logoutSuccessful);
		assertTrue(profile.isFinishing());
		assertEquals("", ActivityMain.MY_USERNAME);
		// Logged out, the bar shows 0 while the server still holds ann2's 60 stars.
		assertEquals("0", stars());
		assertTrue(TestSupport.post("user_login", "username", "ann2", "password", pw).contains("\"STARS_COUNT\":\"60\""));
	}

	@Test
	public void logInAndPasswordReminder() throws Exception {
		// bob gets 160 stars, 7 wins and 3 losses, which a successful login must copy into local
		// preferences.
		TestSupport.post("user_register", "username", "bob", "password", Base64.encodeToString("pw1".getBytes(), 0), "email", "bob@example.com");
		TestSupport.post("submit_score", "username", "bob", "stars_count", "160", "won", "7", "lost", "3");

		TestSupport.click(account(), R.id.ButtonExistingPlayer);
		ActivityUserLogin login = TestSupport.open(ActivityUserLogin.class);
		int[] fields = {R.id.username, R.id.password};
		// Rows are username, password and expected error.
		Object[][] checks = {
			{"", "pw1", R.string.errorUsernameEmpty},
			{"bob", "", R.string.errorPasswordEmpty},
			{"nobody", "pw1", R.string.errorWrongUsername},
			{"bob", "pw2", R.string.errorWrongPassword}};
		for (Object[] c : checks) {
			fill(login, fields, (String) c[0], (String) c[1]);
			TestSupport.click(login, R.id.ButtonLoginOK);
			toast((Integer) c[2]);
		}
		assertEquals("", ActivityMain.MY_USERNAME);

		// forgotten password
		TestSupport.click(login, R.id.forgotPassword);
		ActivityUserPassword remind = TestSupport.open(ActivityUserPassword.class);
		// Rows are email and expected toast; only the known address sends the password.
		Object[][] emails = {{"", R.string.errorEmailEmpty}, {"bob@", R.string.errorIncorrectEmail},
			{"eve@example.com", R.string.errorEmailNotFound}, {"bob@example.com", R.string.passwordSent}};
		for (Object[] e : emails) {
			TestSupport.type(remind, R.id.email, (String) e[0]);
			TestSupport.click(remind, R.id.ButtonPasswordOK);
			toast((Integer) e[1]);
		}
		// A sent reminder finishes that screen, leaving the login screen open for the next try.
		assertTrue(remind.isFinishing());

		fill(login, fields, "bob", "pw1");
		TestSupport.click(login, R.id.ButtonLoginOK);
		toast(R.string.loginSuccessful);
		assertTrue(login.isFinishing());
		assertEquals("bob", ActivityMain.MY_USERNAME);
		EncryptedPreferences ep = ActivityMain.encrypted_preferences;
		assertEquals(160, ep.getInt(ActivityMain.PREFERENCE_STARS, 0));
		assertEquals(7, ep.getInt(ActivityMain.PREFERENCE_WON, 0));
		assertEquals(3, ep.getInt(ActivityMain.PREFERENCE_LOST, 0));
		assertEquals("bob", ep.getString(ActivityMain.PREFERENCE_USERNAME, null));
		assertEquals("160", stars());
	}

	/** Clicks the Facebook button and hands the sign-in stand-in's answer back to the account screen. */
	private static void facebook(ActivityUser user) {
		// The Facebook button starts the sign-in activity for a result.
		TestSupport.click(user, R.id.FacebookButton);
		Intent request = TestSupport.nextStarted();
		ShadowActivity signIn = Shadows.shadowOf(TestSupport.launch(FacebookSignInActivity.class, request));
		// Robolectric does not return results on its own, so the sign-in's result code and data
		// are given to the account screen.
		Shadows.shadowOf(user).receiveResult(request, signIn.getResultCode(), signIn.getResultIntent());
	}

	@Test
	public void facebookConnect() throws Exception {
		ActivityUser user = account();
		facebook(user);
		// With no properties set the sign-in answers as cancelled and nobody logs in.
		toast(R.string.errorLoginCanceled);
		assertEquals("", ActivityMain.MY_USERNAME);

		System.setProperty("facebook.uid", "777");
		System.setProperty("facebook.first_name", "Zed");
		facebook(user);
		toast(R.string.loginSuccessful);
		assertEquals("Zed", ActivityMain.MY_USERNAME);
		assertEquals("777", ActivityMain.encrypted_preferences.getString(ActivityMain.PREFERENCE_FACEBOOK_UID, null));
		// Logging in again with uid 777 under another first name still returns Zed, so the account
		// is found by uid.
		assertTrue(TestSupport.post("user_login", "facebook_uid", "777", "facebook_firstname", "Other").contains("\"USERNAME\":\"Zed\""));
		// A manager built on the account screen reads whether a Facebook session is saved.
		FBLoginManager session = new FBLoginManager(user, R.layout.black, ActivityMain.APP_ID, null);
		assertTrue(session.existsSavedFacebook());

		// a broken sign-in answer leaves no saved session behind
		Shadows.shadowOf(user).receiveResult(new Intent(user, FacebookSignInActivity.class), Activity.RESULT_OK, null);
		assertFalse(session.existsSavedFacebook());
	}
}
