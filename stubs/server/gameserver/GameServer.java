// A plain in-memory stand-in for the game's server, speaking the app's protocol (shared/SERVER.md).
// Run alone: java stubs/server/gameserver/GameServer.java PORT; tests call GameServer.start(port).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.GZIPOutputStream;

public class GameServer {
	private static final Map<Integer, GameServer> running = new HashMap<>();
	private static final long ONLINE_MS = 10000;

	private final HttpServer http;
	private final int port;
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final List<Invite> invites = new ArrayList<>();
	private final List<Game> games = new ArrayList<>();
	private final List<Chat> chat = new ArrayList<>();
	private long lastChat;
	private int minimumVersionCode, discount;
	private String discountText = "";

	private static class Player {
		String name, password, hash, email, fb, iso = "", registered = LocalDate.now().toString(), updated = registered;
		int stars, won, lost, fbRank, gameStars, gameRules = 4;
		long seen, chatTs;
		final Set<Player> favourites = new HashSet<>();
	}

	private static class Invite {
		Player from, to;
		int stars, rules, state; // state: 0 pending, 1 accepted, 2 denied
	}

	private static class Game {
		final Player[] p;
		final List<List<String>> moves = List.of(new ArrayList<>(), new ArrayList<>()); // each player's moves in order
		final long[] last = {-1, -1};
		final List<Chat> chat = new ArrayList<>();

		Game(Player inviter, Player invitee) {
			p = new Player[] {inviter, invitee};
		}
	}

	private static class Chat {
		final Player p;
		final String message;
		final long server, android;

		Chat(Player p, String message, long server, long android) {
			this.p = p;
			this.message = message;
			this.server = server;
			this.android = android;
		}
	}

	private GameServer(int port) throws IOException {
		this.port = port;
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static synchronized GameServer start(int port) throws IOException {
		GameServer s = running.get(port);
		if (s == null) {
			s = new GameServer(port);
			running.put(port, s);
		}
		return s;
	}

	public void stop() {
		synchronized (GameServer.class) {
			running.remove(port);
		}
		http.stop(0);
	}

	public synchronized void reset() {
		players.clear();
		invites.clear();
		games.clear();
		chat.clear();
		minimumVersionCode = discount = 0;
		discountText = "";
	}

	public synchronized void setMinimumVersionCode(int code) {
		minimumVersionCode = code;
	}

	public synchronized void setDiscount(int percents, String text) {
		discount = percents;
		discountText = text;
	}

	private void handle(HttpExchange x) throws IOException {
		Map<String, String> f = new HashMap<>();
		for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) f.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? null : decode(kv.substring(i + 1)));
		}
		String a = answer(x.getRequestURI().getPath().substring(1), f);
		if (a == null) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		byte[] b = a.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", (a.startsWith("[") || a.startsWith("{") ? "application/json" : "text/plain") + "; charset=UTF-8");
		String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (GZIPOutputStream g = new GZIPOutputStream(z)) {
				g.write(b);
			}
			b = z.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		x.sendResponseHeaders(200, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	// Form values: UTF-8, or ISO-8859-1 (what the app's UrlEncodedFormEntity sends) when not valid UTF-8
	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else b.write(c == '+' ? ' ' : c);
		}
		byte[] a = b.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(a)).toString();
		} catch (CharacterCodingException e) {
			return new String(a, StandardCharsets.ISO_8859_1);
		}
	}

	private synchronized String answer(String call, Map<String, String> f) {
		Player me = players.get(f.get("username"));
		if (me != null) me.updated = LocalDate.now().toString();
		switch (call) {
		case "user_register": {
			String u = f.get("username");
			if (players.containsKey(u)) return "username_taken";
			for (Player p : players.values()) if (p.email != null && p.email.equalsIgnoreCase(f.get("email"))) return "email_taken";
			Player p = add(u, f);
			p.password = f.get("password");
			p.email = f.get("email");
			p.iso = g(f, "country_iso");
			return "registration_ok";
		}
		case "user_login": {
			String uid = f.get("facebook_uid");
			if (uid == null || uid.isEmpty()) {
				if (me == null) return "wrong_username";
				if (me.password == null || !me.password.equals(f.get("password"))) return "wrong_password";
				return login(me, false);
			}
			Player p = me, owner = null;
			for (Player q : players.values()) if (uid.equals(q.fb)) owner = q;
			if (f.get("username") != null) {
				if (p == null) return "wrong_username";
				if (owner != null && owner != p) return "another_account_connected";
			} else if (owner != null) p = owner;
			else {
				String n = g(f, "facebook_firstname"), u = n;
				for (int i = 2; players.containsKey(u); i++) u = n + i;
				p = add(u, f);
				p.iso = g(f, "country_iso");
			}
			boolean isNew = p.fb == null;
			p.fb = uid;
			return login(p, isNew);
		}
		case "user_logout":
			if (me != null) stats(me, f);
			return "logout_ok";
		case "change_username": {
			Player p = players.get(f.get("old_username"));
			String n = f.get("new_username");
			if (p == null) return "player_not_found";
			if (players.containsKey(n)) return "username_taken";
			players.remove(p.name);
			players.put(n, p);
			p.name = n;
			p.hash = f.get("new_hash");
			return "username_ok";
		}
		case "user_password_remind":
			for (Player p : players.values()) {
				if (p.email != null && p.email.equalsIgnoreCase(f.get("email"))) {
					System.out.println("Password reminder to " + p.email + ": username " + p.name + ", password (Base64) " + p.password.trim());
					return "password_sent";
				}
			}
			return "email_not_found";
		case "submit_score": {
			if (me == null) return "player_not_found";
			stats(me, f);
			me.iso = g(f, "country_iso");
			List<Player> r = ranking();
			List<Object> l = new ArrayList<>();
			l.add(obj("USERNAME", me.name, "STARS_COUNT", "" + me.stars, "POSITION", "" + (r.indexOf(me) + 1), "TOTAL", "" + r.size()));
			l.addAll(scores(r, 0, 30));
			return js(l);
		}
		case "load_more_scores":
			return js(scores(ranking(), (int) num(f.get("limit_from"), 0), (int) num(f.get("quantity"), 30)));
		case "get_scores_player_info":
		case "get_player_info": {
			Player p = players.get(f.get("to_username"));
			if (p == null) return "[]";
			return "[" + js(put(base(p), "POSITION", "" + (ranking().indexOf(p) + 1), "WON", "" + p.won, "LOST", "" + p.lost,
				"COUNTRY_ISO", p.iso, "REGISTRATION_DATE", p.registered, "LAST_UPDATE", p.updated, "GAME_STARS", "" + p.gameStars,
				"GAME_RULES", "" + p.gameRules, "ACCEPTED", playing(p) ? "1" : "0", "FAVORITE", me != null && me.favourites.contains(p) ? "1" : "0")) + "]";
		}
		case "favorite": {
			Player p = players.get(f.get("favorite_username"));
			if (me != null && p != null) {
				if ("add".equals(f.get("action"))) me.favourites.add(p);
				else me.favourites.remove(p);
			}
			return "ok";
		}
		case "check_version":
			if (me == null) return "player_not_found";
			if (num(f.get("version_code"), 0) < minimumVersionCode) return "update_required";
			stats(me, f);
			bet(me, f);
			me.seen = System.currentTimeMillis();
			endGames(me);
			return "ok";
		case "confirm_bet":
			if (me != null) bet(me, f);
			return "ok";
		case "get_online_players": {
			if (me == null) return "player_not_found";
			me.seen = System.currentTimeMillis();
			me.lost = (int) num(f.get("lost"), me.lost);
			me.gameStars = (int) num(f.get("game_stars"), me.gameStars);
			if ("1".equals(f.get("deleteInvite"))) invites.removeIf(i -> i.from == me);
			for (Map<String, Object> m : list(f.get("my_chat"))) {
				long t = num(m.get("ANDROID_TIMESTAMP"), 0);
				if (t > me.chatTs) {
					me.chatTs = t;
					lastChat = Math.max(System.currentTimeMillis(), lastChat + 1);
					chat.add(new Chat(me, g(m, "MESSAGE"), lastChat, t));
				}
			}
			List<Object> pl = new ArrayList<>(), inv = new ArrayList<>(), ch = new ArrayList<>();
			for (Player p : players.values()) {
				if (p != me && online(p)) pl.add(put(base(p), "GAME_STARS", "" + p.gameStars, "GAME_RULES", "" + p.gameRules,
					"ACCEPTED", playing(p) ? "1" : "0", "FAVORITE", me.favourites.contains(p) ? "1" : "0"));
			}
			for (Invite i : invites) {
				if (i.to == me && i.state == 0 && online(i.from)) inv.add(put(base(i.from), "COUNTRY_ISO", i.from.iso,
					"GAME_STARS", "" + i.stars, "GAME_RULES", "" + i.rules));
			}
			long since = num(f.get("last_chat_message"), 0);
			for (int k = chat.size() - 1; k >= Math.max(0, chat.size() - 50) && chat.get(k).server > since; k--) {
				Chat c = chat.get(k);
				ch.add(obj("USERNAME", c.p.name, "MESSAGE", c.message, "SERVER_TIMESTAMP", "" + c.server, "ANDROID_TIMESTAMP", "" + c.android));
			}
			return js(obj("PLAYERS", nul(pl), "PLAYERS_COUNT", "" + pl.size(), "INVITES", nul(inv), "CHAT", nul(ch), "BLOCK_CHAT", "0"));
		}
		case "invite_to_play": {
			Player from = players.get(f.get("from_username")), to = players.get(f.get("to_username"));
			if (from != null) from.seen = System.currentTimeMillis();
			Invite i = find(from, to);
			if (!"1".equals(f.get("invite_sent"))) {
				if (from == null || to == null || !online(to)) return "player_offline";
				if (playing(to)) return "already_playing";
				invite(from, to, (int) num(f.get("game_stars"), 0), (int) num(f.get("game_rules"), 0)).state = 0;
				return "ok";
			}
			if (i != null && i.state == 0) return "waiting";
			invites.remove(i);
			return i != null && i.state == 1 ? "accepted" : "denied";
		}
		case "accept_deny_invite": {
			Player to = players.get(f.get("to_username"));
			if (to != null) to.seen = System.currentTimeMillis();
			if ("1".equals(f.get("reject_all"))) {
				for (Invite i : invites) if (i.to == to && i.state == 0) i.state = 2;
				return "ok";
			}
			Invite i = find(players.get(f.get("from_username")), to);
			if (i == null || i.state != 0) return "invite_refused";
			startGame(i);
			return "ok";
		}
		case "invite_all": {
			if (me == null) return "player_not_found";
			if ("1".equals(f.get("deleteInvites"))) {
				invites.removeIf(i -> i.from == me);
				return "deleted";
			}
			me.seen = System.currentTimeMillis();
			me.stars = (int) num(f.get("stars"), me.stars);
			bet(me, f);
			for (Invite i : invites) {
				if (i.from == me && i.state == 1) {
					invites.remove(i);
					return js(obj("INVITE", put(base(i.to), "GAME_STARS", "" + i.stars, "GAME_RULES", "" + i.rules)));
				}
			}
			for (Invite i : invites) {
				if (i.to == me && i.state == 0 && online(i.from) && match(me.gameStars, i.stars, -1) && match(me.gameRules, i.rules, 4)) {
					startGame(i);
					return js(obj("INVITE", put(base(i.from), "GAME_STARS", "" + i.stars, "GAME_RULES", "" + i.rules, "INVITE_FOUND", "1")));
				}
			}
			int n = 0;
			for (Player p : players.values()) {
				int stars = pick(me.gameStars, p.gameStars, -1);
				if (p != me && online(p) && !playing(p) && match(me.gameStars, p.gameStars, -1) && match(me.gameRules, p.gameRules, 4)
					&& stars <= me.stars && stars <= p.stars) {
					invite(me, p, stars, pick(me.gameRules, p.gameRules, 4));
					n++;
				}
			}
			return js(obj("INVITE", "false", "COUNT", "" + n));
		}
		case "gameplay": {
			Player a = players.get(f.get("from")), b = players.get(f.get("to"));
			Game gm = null;
			for (Game g : games) if (g.p[0] == a && g.p[1] == b) gm = g;
			if (gm == null) return "not_found";
			int m = "1".equals(f.get("inviter")) ? 0 : 1;
			gm.p[m].seen = System.currentTimeMillis();
			List<String> mine = gm.moves.get(m), theirs = gm.moves.get(1 - m);
			String move = f.get("move");
			if (move != null && !move.isEmpty() && index(mine, move) < 0) mine.add(move);
			for (Map<String, Object> c : list(f.get("chat"))) {
				long t = num(c.get("TIMESTAMP"), 0);
				if (t > gm.last[m]) {
					gm.last[m] = t;
					gm.chat.add(new Chat(gm.p[m], g(c, "MESSAGE"), 0, t));
				}
			}
			long since = num(f.get("last_opponent_message_timestamp"), 0);
			List<Object> oc = new ArrayList<>();
			for (Chat c : gm.chat) if (c.p != gm.p[m] && c.android > since) oc.add(obj("TIMESTAMP", "" + c.android, "MESSAGE", c.message));
			String next = theirs.isEmpty() ? "" : theirs.get(Math.min(index(theirs, f.get("last_opponent_move")) + 1, theirs.size() - 1));
			return js(obj("LAST_OPPONENT_MOVE", next, "LAST_PLAYER_MOVE", mine.isEmpty() ? "" : mine.get(mine.size() - 1),
				"LAST_PLAYER_MESSAGE_TIMESTAMP", "" + gm.last[m],
				"OPPONENT_CHAT", nul(oc)));
		}
		case "multiplayer_exit":
			endGames(me);
			return "ok";
		case "check_discount":
			return "[" + js(obj("PERCENTS", "" + discount, "TEXT", discountText)) + "]";
		default:
			return null;
		}
	}

	private Player add(String name, Map<String, String> f) {
		Player p = new Player();
		p.name = name;
		p.hash = f.get("hash");
		players.put(name, p);
		return p;
	}

	private String login(Player p, boolean newFacebookUser) {
		return "[" + js(obj("USERNAME", p.name, "FACEBOOK_UID", p.fb, "NEW_FACEBOOK_USER", newFacebookUser ? "1" : "0", "STARS_COUNT", "" + p.stars,
			"WON", "" + p.won, "LOST", "" + p.lost, "FACEBOOK_POSTED_RANK", "" + p.fbRank, "GAME_STARS", "" + p.gameStars,
			"GAME_RULES", "" + p.gameRules, "POSITION", "" + (ranking().indexOf(p) + 1), "ADS_REMOVED", "0")) + "]";
	}

	private static void stats(Player p, Map<String, String> f) {
		p.stars = (int) num(f.get("stars_count"), p.stars);
		p.won = (int) num(f.get("won"), p.won);
		p.lost = (int) num(f.get("lost"), p.lost);
		p.fbRank = (int) num(f.get("facebook_posted_rank"), p.fbRank);
	}

	private static void bet(Player p, Map<String, String> f) {
		p.gameStars = (int) num(f.get("game_stars"), p.gameStars);
		p.gameRules = (int) num(f.get("game_rules"), p.gameRules);
	}

	private List<Player> ranking() {
		List<Player> r = new ArrayList<>(players.values());
		r.sort((x, y) -> y.stars - x.stars);
		return r;
	}

	private static List<Object> scores(List<Player> r, int from, int n) {
		List<Object> l = new ArrayList<>();
		for (int i = Math.max(0, from); i < Math.min(r.size(), from + n); i++) {
			Player p = r.get(i);
			l.add(obj("USERNAME", p.name, "STARS_COUNT", "" + p.stars, "COUNTRY_ISO", p.iso));
		}
		return l;
	}

	private static Map<String, Object> base(Player p) {
		Map<String, Object> m = obj("USERNAME", p.name);
		if (p.fb != null) m.put("FACEBOOK_UID", p.fb);
		return put(m, "STARS_COUNT", "" + p.stars, "COUNTRY", p.iso.isEmpty() ? null : new Locale("", p.iso).getDisplayCountry(Locale.ENGLISH));
	}

	private static boolean online(Player p) {
		return System.currentTimeMillis() - p.seen < ONLINE_MS;
	}

	private boolean playing(Player p) {
		for (Game g : games) if (g.p[0] == p || g.p[1] == p) return true;
		return false;
	}

	private void endGames(Player p) {
		games.removeIf(g -> g.p[0] == p || g.p[1] == p);
	}

	private Invite find(Player from, Player to) {
		for (Invite i : invites) if (i.from == from && i.to == to) return i;
		return null;
	}

	private Invite invite(Player from, Player to, int stars, int rules) {
		Invite i = find(from, to);
		if (i == null) {
			i = new Invite();
			i.from = from;
			i.to = to;
			invites.add(i);
		}
		i.stars = stars;
		i.rules = rules;
		return i;
	}

	// The accepted invite stays for the inviter to read; the two players' other invites go (sent) or are denied (received)
	private void startGame(Invite inv) {
		Player a = inv.from, b = inv.to;
		endGames(a);
		endGames(b);
		inv.state = 1;
		invites.removeIf(i -> i != inv && (i.from == a || i.from == b));
		for (Invite i : invites) if (i != inv && (i.to == a || i.to == b)) i.state = 2;
		games.add(new Game(a, b));
	}

	// Where a move {"x","y","type"} stands in these moves, compared by x, y and type; -1 when absent
	private static int index(List<String> moves, String move) {
		String k = key(move);
		for (int i = 0; i < moves.size(); i++) if (key(moves.get(i)).equals(k)) return i;
		return -1;
	}

	private static String key(String move) {
		if (move == null || move.isEmpty()) return "";
		Map<?, ?> m = (Map<?, ?>) new Json(move).read();
		return m.get("x") + " " + m.get("y") + " " + m.get("type");
	}

	private static boolean match(int a, int b, int any) {
		return a == any || b == any || a == b;
	}

	private static int pick(int a, int b, int any) {
		return a != any ? a : b != any ? b : 0;
	}

	private static long num(Object s, long def) {
		try {
			return Long.parseLong(String.valueOf(s).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String g(Map<String, ?> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	private static Object nul(List<Object> l) {
		return l.isEmpty() ? null : l;
	}

	private static Map<String, Object> obj(Object... kv) {
		return put(new LinkedHashMap<>(), kv);
	}

	private static Map<String, Object> put(Map<String, Object> m, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String js(Object o) {
		if (o == null) return "null";
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(js(e.getKey()) + ":" + js(e.getValue()));
			return j.toString();
		}
		if (o instanceof List) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object e : (List<?>) o) j.add(js(e));
			return j.toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(String s) {
		return s == null || s.isEmpty() ? List.of() : (List<Map<String, Object>>) new Json(s).read();
	}

	// Reads the JSON the app sends (chat arrays); numbers and literals come back as text, null as null
	private static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object read() {
			skip();
			char c = s.charAt(i++);
			if (c == '[' || c == '{') {
				List<Object> l = new ArrayList<>();
				Map<String, Object> m = new HashMap<>();
				skip();
				if (s.charAt(i) == (c == '[' ? ']' : '}')) i++;
				else do {
					Object v = read();
					if (c == '{') {
						skip();
						i++;
						m.put((String) v, read());
					} else l.add(v);
					skip();
				} while (s.charAt(i++) == ',');
				return c == '[' ? l : m;
			}
			if (c != '"') {
				int j = i - 1;
				while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
				String t = s.substring(j, i);
				return t.equals("null") ? null : t;
			}
			StringBuilder b = new StringBuilder();
			while ((c = s.charAt(i++)) != '"') {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
				b.append(c);
			}
			return b.toString();
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
