package com.pellavel.smartdots.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellavel.smartdots.ActivityMain;
import com.pellavel.smartdots.ActivityMenu;
import com.pellavel.smartdots.ActivityUser;
import com.pellavel.smartdots.ActivityUserLogin;
import com.pellavel.smartdots.R;
import com.pellavel.smartdots.TestSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import gameserver.GameServer;

/** Job 7: the multiplayer lobby. Its helpers also serve BetTest and InviteTest. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	static final String ME = "ann";
	private static final List<String> others = new ArrayList<>();
	private static long pinged;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/** Registers ME (with these stars) on the server, then menu, Multiplayer, profile, login: the lobby's Intent. */
	static Intent login(int stars) throws Exception {
		opened.clear();
		others.clear();
		TestSupport.post("user_register", "username", ME, "password", Base64.encodeToString("pw".getBytes(), 0), "email", "ann@x.org");
		TestSupport.post("submit_score", "username", ME, "stars_count", "" + stars);
		ActivityMenu menu = TestSupport.launch(ActivityMenu.class);
		TestSupport.nextStarted(); // the help popup of the first run
		tap(menu, R.id.ButtonMultiplayer);
		ActivityUser user = open(ActivityUser.class);
		tap(user, R.id.ButtonExistingPlayer);
		ActivityUserLogin login = open(ActivityUserLogin.class);
		TestSupport.type(login, R.id.username, ME);
		TestSupport.type(login, R.id.password, "pw");
		tap(login, R.id.ButtonLoginOK);
		TestSupport.waitFor(login::isFinishing);
		result(login, user);
		return started(ActivityMultiplayer.class);
	}

	/** A second player, online with this bet. */
	static void player(String name, String stars, String rules) throws Exception {
		TestSupport.post("user_register", "username", name, "password", "x", "email", name + "@x.org");
		TestSupport.post("check_version", "username", name, "version_code", "1", "stars_count", "500", "game_stars", stars, "game_rules", rules);
		others.add(name);
	}

	/** The second players' phones poll too (every 2 s), so the server keeps them online however slow the host is. */
	private static void keepOnline() throws Exception {
		if (System.currentTimeMillis() - pinged < 2000) return;
		pinged = System.currentTimeMillis();
		for (String p : others) TestSupport.post("get_online_players", "tab", "lobby", "username", p);
	}

	/** The lobby with its list loaded. */
	static ActivityMultiplayer lobby(Intent intent, int rows) {
		ActivityMultiplayer lobby = TestSupport.launch(ActivityMultiplayer.class, intent);
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		poll(() -> list.getCount() == rows);
		return lobby;
	}

	/** The next Intent the app starts (waiting for it), of this type. */
	static Intent started(Class<?> type) {
		TestSupport.waitFor(() -> {
			keepOnline();
			return Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		Intent i = TestSupport.nextStarted();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	private static final Map<Activity, ActivityController<?>> opened = new HashMap<>();

	/** Launches the activity the app started next, of this type. */
	static <T extends Activity> T open(Class<T> type) {
		ActivityController<T> c = Robolectric.buildActivity(type, started(type)).setup();
		opened.put(c.get(), c);
		return c.get();
	}

	/** The finished child closes as on a device: paused, its result to the parent, then gone. */
	static void result(Activity child, Activity parent) {
		ActivityController<?> c = opened.remove(child).pause();
		ShadowActivity s = Shadows.shadowOf(child);
		Shadows.shadowOf(parent).receiveResult(child.getIntent(), s.getResultCode(), s.getResultIntent());
		c.stop().destroy();
	}

	/** A user's tap: only on an enabled view. */
	static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).isEnabled());
		TestSupport.click(a, id);
	}

	/** Runs the app's delayed polls until the condition holds. */
	static void poll(Callable<Boolean> condition) {
		TestSupport.waitFor(() -> {
			TestSupport.advance(100);
			keepOnline();
			return condition.call();
		});
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void lobbyVersionPlayersFavouriteChatInvitesButton() throws Exception {
		GameServer.start(TestSupport.port()).setMinimumVersionCode(2);
		Intent intent = login(0);
		ActivityMultiplayer outdated = TestSupport.launch(ActivityMultiplayer.class, intent);
		poll(() -> outdated.findViewById(R.id.ButtonUpdateNow).getVisibility() == View.VISIBLE);
		assertEquals(outdated.getString(R.string.updateRequired), text(outdated, R.id.errorField));

		GameServer.start(TestSupport.port()).setMinimumVersionCode(0);
		player("bob", "-1", "4");
		ActivityMultiplayer lobby = lobby(intent, 2);
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		assertEquals("Android", text(list.getChildAt(0), R.id.playerUsername));
		assertEquals("bob", text(list.getChildAt(1), R.id.playerUsername));

		// the heart on bob's row (issue 7)
		list.getChildAt(1).findViewById(R.id.favorite).performClick();
		TestSupport.waitFor(() -> ("bob " + lobby.getString(R.string.favoriteAdded)).equals(TestSupport.lastToast()));
		poll(() -> "1".equals(((ActivityMain.PlayerProfile) list.getItemAtPosition(1)).FAVORITE));

		tap(lobby, R.id.buttonInvitesNotification);
		assertEquals(lobby.getString(R.string.youHaventReceivedInvites), TestSupport.lastToast());

		tap(lobby, R.id.tabChat);
		poll(() -> lobby.findViewById(R.id.messageField).isEnabled());
		TestSupport.type(lobby, R.id.messageField, "hello all");
		tap(lobby, R.id.ButtonSend);
		poll(() -> TestSupport.post("get_online_players", "tab", "chat", "username", "bob").contains("\"MESSAGE\":\"hello all\""));
		TestSupport.post("get_online_players", "tab", "chat", "username", "bob", "my_chat", "[{\"ANDROID_TIMESTAMP\":\"5\",\"MESSAGE\":\"hi ann\"}]");
		ListView chat = lobby.findViewById(R.id.chatList);
		poll(() -> chat.getCount() == 2);
		assertEquals("bob: ", text(chat.getChildAt(0), R.id.username));
		assertEquals("hi ann", text(chat.getChildAt(0), R.id.message));
		assertEquals("hello all", text(chat.getChildAt(1), R.id.message));
	}

	@Test
	public void lobbyEmptiesWhenTheServerIsGone() throws Exception {
		ActivityMultiplayer lobby = lobby(login(0), 1); // Android alone: "no players online" shows already
		GameServer.start(TestSupport.port()).stop();
		String retrying = lobby.getString(R.string.errorUnableToConnectRetrying);
		TestSupport.poll(() -> text(lobby, R.id.errorField).equals(retrying));
		// a tap on the list lays it out, emptied, without an illegal state error
		ListView list = lobby.findViewById(R.id.OnlinePlayersList);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(0, list.getCount());
	}
}
