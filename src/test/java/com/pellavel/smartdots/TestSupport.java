package com.pellavel.smartdots;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** Shared steps of the tests: the server stand-in, the app's static state, waiting, a second player. */
public final class TestSupport {

	private TestSupport() {}

	/** Starts (once) and empties the game server stand-in, and puts the app's statics back to a fresh start. */
	public static void freshApp() throws Exception {
		GameServer.start(port()).reset();
		ActivityMain.MY_USERNAME = ActivityMain.MY_HASH = "";
		ActivityMain.SINGLEPLAYER_ONLINE = ActivityMain.MULTIPLAYER = ActivityMain.INVITER = false;
		ActivityMain.gameStarted = ActivityMain.timeIsUp = ActivityMain.opponentExited = false;
		ActivityMain.receivedInvitesOpen = ActivityMain.inGameChatOpen = false;
		ActivityMain.goToMultiplayer = ActivityMain.goToPayments = false;
		ActivityMain.popupActivityUser = ActivityMain.updateHighScores = ActivityMain.updateScoresOnCreate = false;
		ActivityMain.arrayScores = null;
		ActivityMain.arrayInvites = null;
		ActivityMain.ADS = null;
	}

	public static int port() {
		return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
	}

	/** Runs the main looper (and the app's AsyncTasks, which post back to it) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			try {
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (Exception ignored) {
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits while the app's clock runs on, so its delayed polls and timers fall due. */
	public static void poll(Callable<Boolean> condition) {
		waitFor(() -> {
			advance(250);
			return condition.call();
		});
	}

	/** Moves the main looper's clock on, running what falls due (polls, timers, moves). */
	public static void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	public static Intent nextStarted() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next Intent the app started, which must be for this screen. */
	public static Intent started(Class<?> type) {
		Intent i = nextStarted();
		if (!type.getName().equals(i.getComponent().getClassName())) throw new AssertionError("started " + i.getComponent().getClassName());
		return i;
	}

	/** Launches the screen the app started next, which must be of this type. */
	public static <T extends Activity> T open(Class<T> type) {
		return launch(type, started(type));
	}

	/** Launches the activity that the app itself started with this intent. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T extends Activity> T launch(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		if (!v.performClick()) throw new AssertionError("nothing handled the click");
	}

	/** A plain HTTP call to the server stand-in, as a second player's phone would make. */
	public static String post(String call, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port() + "/" + call).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString("UTF-8");
		}
	}
}
