// Stand-in for the cinema booking server, which cannot be had here. It answers every call the app
// makes, over plain HTTP on the loopback, from the seed data in seed/ and its own state in memory:
// theaters, movies, events, daily showtimes, ticket types, seat maps with holds per transaction,
// bookings with serials and prices, records, cancelling, login, ratings and ranking, the push
// text, the geofence list, solid-colour PNG images and the theme zip (<theme name>.zip). Runs send
// outside hosts to it as their HTTP proxy, so it also stands in for the static-map service
// (/maps/api/staticmap) and the video site's thumbnails (/vi/<video id>/0.jpg).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaServer implements HttpHandler {

	/** Seats of one session: owner null is free, "sold" taken from the seed, else a trans id. */
	private static class Show {
		String id;
		JSONObject showing, theater, hall;
		long time;
		String[] labels;
		int[] rowIds, areas;
		int[][] grid;
		String[][] owner;
	}

	/** A booking transaction from step 1; with a txnid it is a booking. */
	private static class Trans {
		String id, member, phone, txnid, orderDate;
		Show show;
		int count, cents;
		boolean seatsChosen, cancelled;
		final ArrayList<int[]> seats = new ArrayList<int[]>();
	}

	private final HttpServer http;
	/** app.json: theme_version, app_version, ads, ibeacon, push... Tests may change these. */
	public final JSONObject settings;
	private final JSONObject layouts;
	private final JSONArray theaters, movies, showings, members, events, geofences;
	private final HashMap<String, Show> shows = new HashMap<String, Show>();
	private final LinkedHashMap<String, Trans> trans = new LinkedHashMap<String, Trans>();
	private final HashMap<String, HashMap<String, Integer>> ratings = new HashMap<String, HashMap<String, Integer>>();
	private int transCount, serialCount;

	private CinemaServer(File seed, int port) throws IOException, JSONException {
		settings = new JSONObject(read(seed, "app.json"));
		JSONObject th = new JSONObject(read(seed, "theaters.json"));
		layouts = th.getJSONObject("layouts");
		theaters = th.getJSONArray("theaters");
		movies = new JSONArray(read(seed, "movies.json"));
		showings = new JSONArray(read(seed, "showings.json"));
		members = new JSONArray(read(seed, "members.json"));
		events = new JSONArray(read(seed, "events.json"));
		geofences = new JSONArray(read(seed, "geofences.json"));
		for (int i = 0; i < movies.length(); i++) {
			JSONObject m = movies.getJSONObject(i);
			HashMap<String, Integer> r = new HashMap<String, Integer>();
			JSONObject given = m.getJSONObject("ratings");
			for (Iterator<String> it = given.keys(); it.hasNext();) {
				String k = it.next();
				r.put(k, given.getInt(k));
			}
			ratings.put(m.getString("GroupNameC"), r);
		}
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			JSONArray bs = m.getJSONArray("bookings");
			for (int j = 0; j < bs.length(); j++) {
				JSONObject b = bs.getJSONObject(j);
				Trans t = open(show(b.getString("showing") + "-" + day(b.getInt("day")) + "-" + b.getString("time")),
						m.getString("id"));
				JSONObject tickets = b.getJSONObject("tickets");
				for (Iterator<String> it = tickets.keys(); it.hasNext();) {
					String type = it.next();
					addTickets(t, type, tickets.getInt(type));
				}
				JSONArray seats = b.getJSONArray("seats");
				for (int k = 0; k < seats.length(); k++) {
					hold(t, seat(t.show, seats.getString(k)));
				}
				t.seatsChosen = true;
				confirm(t, m.getString("id"), m.getString("phone"));
				t.orderDate = day(Math.min(0, b.getInt("day")));
			}
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
	}

	/** Starts a server with fresh state from the seed (system property stubserver.seed). */
	public static CinemaServer start(int port) throws IOException, JSONException {
		CinemaServer s = new CinemaServer(new File(System.getProperty("stubserver.seed",
				"stubs/stubserver/seed")), port);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start(18080);
		Thread.currentThread().join();
	}

	private static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/";
		Object out;
		try {
			HashMap<String, String> p = new HashMap<String, String>();
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"),
						URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
			synchronized (this) {
				out = route(path, p, base);
			}
		} catch (Exception e) {
			out = "{\"error\":9,\"message\":\"" + e.toString().replace('"', '\'') + "\"}";
		}
		byte[] data = out instanceof byte[] ? (byte[]) out : out == null ? null : out.toString().getBytes("UTF-8");
		String type = path.startsWith("/img/") || path.startsWith("/vi/") || path.equals("/maps/api/staticmap") ? "image/png" : path.endsWith(".zip") ? "application/zip"
				: path.startsWith("/page/") ? "text/html" : path.endsWith(".txt") ? "text/plain" : "application/json";
		if (data == null) {
			data = "not found".getBytes("UTF-8");
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=utf-8" : ""));
		ex.sendResponseHeaders(out == null ? 404 : 200, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	private Object route(String path, Map<String, String> p, String base) throws Exception {
		switch (path) {
		case "/theaters": return theaterData(base);
		case "/primary": return primaryData(base);
		case "/events": return eventData(base);
		case "/showtimes": return showtimes(p.get("cinema_id"), p.get("date"));
		case "/booking": return booking(p);
		case "/records": return records(p.get("memberid"));
		case "/login": return login(p.get("id"), p.get("password"));
		case "/rating": return rating(p.get("member_id"), p.get("name"), null);
		case "/rate": return rating(p.get("member_id"), p.get("name"), p.get("rating"));
		case "/ranking": return ranking(p.get("type"));
		case "/push.txt": return settings.optString("push");
		case "/gps_push.txt": return geofenceList(base);
		// Any size is drawn here; the static-map service limits each side, to 640 pixels for
		// standard use.
		case "/maps/api/staticmap": String[] size = p.get("size").split("x");
			return png("map" + p.get("center"), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		}
		String name = path.substring(path.indexOf('/', 1) + 1);
		if (path.startsWith("/tickets/")) {
			JSONObject t = find(theaters, "booking_id", name);
			return t == null ? new JSONArray() : t.getJSONArray("tickets");
		}
		if (path.startsWith("/img/")) return png(name, name.startsWith("poster") ? 240 : 320,
				name.startsWith("poster") ? 340 : name.startsWith("ad") ? 480 : 200);
		// A 480 by 360 PNG is sent as image/png despite the .jpg path, where the video site sends
		// a JPEG.
		if (path.startsWith("/vi/") && path.endsWith("/0.jpg")) return png(path, 480, 360);
		if (path.endsWith(".zip")) return themeZip(path.substring(1, path.length() - 4));
		if (path.startsWith("/page/")) return page(name, p.get("id"));
		return null;
	}

	// ---- browsing data

	private JSONArray theaterData(String base) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < theaters.length(); i++) {
			JSONObject o = new JSONObject(theaters.getJSONObject(i).toString());
			StringBuilder prices = new StringBuilder();
			JSONArray tickets = (JSONArray) o.remove("tickets");
			for (int j = 0; j < tickets.length(); j++) {
				JSONArray tt = tickets.getJSONArray(j);
				if (tt.length() < 7) prices.append(prices.length() == 0 ? "" : "\n").append(tt.getString(2)).append(' ')
						.append(tt.getString(1)).append(": ").append(tt.getInt(4) / 100).append("元");
			}
			o.remove("halls");
			o.put("ticket", prices.toString());
			o.put("poster", base + "img/" + o.getString("poster"));
			JSONArray imgs = o.getJSONArray("imgs");
			for (int j = 0; j < imgs.length(); j++) {
				imgs.put(j, base + "img/" + imgs.getString(j));
			}
			out.put(o);
		}
		return out;
	}

	private JSONObject primaryData(String base) throws JSONException {
		JSONObject out = new JSONObject();
		out.put("theme_version", settings.getString("theme_version"));
		out.put("app_version", settings.getJSONArray("app_version"));
		String ad = settings.optString("ads");
		out.put("ads", ad.length() == 0 ? "" : base + "img/" + ad);
		out.put("ibeacon", settings.optBoolean("ibeacon"));
		JSONArray list = new JSONArray();
		for (int i = 0; i < theaters.length(); i++) {
			String theaterId = theaters.getJSONObject(i).getString("id");
			JSONArray ms = new JSONArray();
			for (int j = 0; j < movies.length(); j++) {
				JSONObject m = new JSONObject(movies.getJSONObject(j).toString());
				StringBuilder times = new StringBuilder();
				for (int k = 0; k < showings.length(); k++) {
					JSONObject s = showings.getJSONObject(k);
					if (s.getString("theater").equals(theaterId) && s.getString("movie").equals(m.getString("GroupNameC"))) {
						JSONArray ts = s.getJSONArray("times");
						for (int l = 0; l < ts.length(); l++) {
							times.append(times.length() == 0 ? "" : ",").append(ts.getString(l).substring(0, 2))
									.append(':').append(ts.getString(l).substring(2));
						}
					}
				}
				if (m.getInt("showclass") == 1 && times.length() == 0) continue;
				m.remove("ratings");
				m.remove("release");
				m.put("showtime", times.toString());
				m.put("pubDate", new SimpleDateFormat("yyyy/MM/dd").format(midnight(movies.getJSONObject(j).getInt("release"))));
				m.put("FilmPosterH", base + "img/" + m.remove("poster"));
				String trailer = (String) m.remove("trailer");
				// If this embed path is fetched through this server, it matches no route and gets
				// 404, where the video site serves its player.
				m.put("movieurl", trailer.length() == 0 ? "" : "<iframe width=\"560\" height=\"315\" "
						+ "src=\"http://www.youtube.com/embed/" + trailer + "\" frameborder=\"0\"></iframe>");
				JSONArray stills = (JSONArray) m.remove("stills");
				StringBuilder sb = new StringBuilder();
				for (int k = 0; k < stills.length(); k++) {
					sb.append(k == 0 ? "" : ",").append(base).append("img/").append(stills.getString(k));
				}
				m.put("MovieStill", sb.toString());
				m.put("title", m.getString("GroupNameC"));
				m.put("ename", m.getString("GroupNameE"));
				ms.put(m);
			}
			list.put(new JSONObject().put("cinema_id", theaterId).put("movies", ms));
		}
		out.put("movielist", list);
		return out;
	}

	private JSONObject eventData(String base) throws JSONException {
		JSONArray out = new JSONArray();
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		for (int i = 0; i < events.length(); i++) {
			JSONObject e = new JSONObject(events.getJSONObject(i).toString());
			if (e.getInt("to") < 0) continue;
			String img = (String) e.remove("image");
			e.put("ActionImg", img.length() == 0 ? "" : base + "img/" + img);
			e.put("ActionDateS", df.format(midnight(e.getInt("from"))));
			e.put("ActionDateE", df.format(midnight(e.getInt("to"))));
			e.remove("from");
			e.remove("to");
			e.put("ActionUrl", base + e.getString("ActionUrl"));
			out.put(e);
		}
		return new JSONObject().put("actions", out);
	}

	private JSONArray geofenceList(String base) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < geofences.length(); i++) {
			JSONObject g = geofences.getJSONObject(i);
			JSONObject t = find(theaters, "id", g.getString("theater"));
			String url = g.getString("url");
			out.put(new JSONObject().put("x", t.getDouble("latitude")).put("y", t.getDouble("longitude"))
					.put("r", g.getInt("r")).put("c", Integer.parseInt(t.getString("booking_id")))
					.put("ts", day(g.getInt("from")) + "0000").put("te", day(g.getInt("to")) + "2359")
					.put("dd", day(g.getInt("dd"))).put("title", g.getString("title")).put("m", g.getString("m"))
					.put("keyword", g.getString("keyword")).put("url", url.length() == 0 ? "" : base + url)
					.put("rep", g.getInt("rep")));
		}
		return out;
	}

	private JSONArray showtimes(String cinema, String date) throws JSONException {
		JSONArray out = new JSONArray();
		JSONObject t = find(theaters, "booking_id", cinema);
		LinkedHashMap<String, JSONArray> perMovie = new LinkedHashMap<String, JSONArray>();
		for (int i = 0; t != null && i < showings.length(); i++) {
			JSONObject s = showings.getJSONObject(i);
			if (!s.getString("theater").equals(t.getString("id"))) continue;
			JSONArray sessions = perMovie.get(s.getString("movie"));
			if (sessions == null) perMovie.put(s.getString("movie"), sessions = new JSONArray());
			JSONArray ts = s.getJSONArray("times");
			for (int j = 0; j < ts.length(); j++) {
				Show sh = show(s.getString("id") + "-" + date + "-" + ts.getString(j));
				if (sh == null) return out;
				sessions.put(new JSONObject().put("Session_ID", sh.id).put("Time", ts.getString(j) + "00")
						.put("Seats_Available", free(sh)).put("Price_group_code", s.getString("price_group")));
			}
		}
		for (Map.Entry<String, JSONArray> e : perMovie.entrySet()) {
			JSONObject m = find(movies, "GroupNameC", e.getKey());
			out.put(new JSONObject().put("Movie_ID", m.getString("FilmID")).put("Movie_Name", m.getString("GroupNameE"))
					.put("Movie_Name_2", m.getString("GroupNameC")).put("Rating", m.getString("movieclass"))
					.put("Movie_HOCode", m.getString("FilmHoCode")).put("Sessions", e.getValue()));
		}
		return out;
	}

	// ---- members, ratings

	private JSONObject login(String id, String password) throws JSONException {
		JSONObject m = find(members, "id", id);
		boolean ok = m != null && m.getString("password").equals(password);
		return new JSONObject().put("MemberType", ok ? m.getInt("type") : 0).put("MemberEnabled", ok ? m.getInt("enabled") : 0);
	}

	private JSONObject rating(String member, String name, String rating) throws JSONException {
		HashMap<String, Integer> r = ratings.get(name);
		if (r == null) return new JSONObject().put("error", "查無此電影");
		if (rating != null) {
			int v = Integer.parseInt(rating);
			if (v < 1 || v > 5) return new JSONObject().put("error", "評分須為1到5顆星");
			r.put(member, v);
		}
		Integer my = r.get(member);
		return new JSONObject().put("error", "").put("count", r.size()).put("avg", average(name))
				.put("my", my == null ? 0 : my);
	}

	private double average(String name) {
		int sum = 0;
		HashMap<String, Integer> r = ratings.get(name);
		for (int v : r.values()) {
			sum += v;
		}
		return r.isEmpty() ? 0 : Math.round(sum * 10.0 / r.size()) / 10.0;
	}

	/** type "0" ranks the showing movies, "1" the upcoming ones, best average first. */
	private JSONArray ranking(String type) throws JSONException {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < movies.length(); i++) {
			JSONObject m = movies.getJSONObject(i);
			if (m.getInt("showclass") == ("1".equals(type) ? 2 : 1)) names.add(m.getString("GroupNameC"));
		}
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Double.compare(average(b), average(a));
			}
		});
		JSONArray out = new JSONArray();
		for (String n : names) {
			out.put(new JSONObject().put("name", n).put("rating", String.format(Locale.US, "%.1f", average(n))));
		}
		return out;
	}

	// ---- booking

	private JSONObject booking(Map<String, String> p) throws JSONException {
		Trans t = trans.get(p.get("transid"));
		boolean live = t != null && t.txnid == null;
		switch (p.get("step")) {
		case "1":
			Show sh = show(p.get("session_id"));
			if (sh == null || sh.time < System.currentTimeMillis()) return error(1, "場次不存在或已開演");
			if (free(sh) == 0) return error(3, "本場次已售完");
			t = open(sh, p.get("member_id"));
			return new JSONObject().put("seats", free(sh)).put("transid", t.id);
		case "2":
			if (!live) return error(1, "交易不存在");
			release(t);
			t.count = t.cents = 0;
			t.seatsChosen = false;
			String[] f = p.get("orderdata").split("\\|");
			for (int i = 0; i < Integer.parseInt(f[1]); i++) {
				if (!addTickets(t, f[2 + i * 3], Integer.parseInt(f[3 + i * 3]))) return error(2, "票種不存在");
			}
			if (t.count < 1 || t.count > 6) return error(2, "張數須為1到6張");
			if (free(t.show) < t.count) return new JSONObject().put("result", "NOTENOUGHSEATS");
			assignSeats(t);
			return new JSONObject().put("result", seatMap(t));
		case "21":
			return live ? new JSONObject().put("result", seatMap(t)) : error(1, "交易不存在");
		case "3":
			if (!live || t.count == 0) return error(1, "交易不存在");
			f = p.get("orderdata").split("\\|");
			if (Integer.parseInt(f[1]) != t.count) return error(2, "座位數與張數不符");
			ArrayList<int[]> chosen = new ArrayList<int[]>();
			for (int i = 0; i < t.count; i++) {
				int[] s = seat(t.show, Integer.parseInt(f[4 + i * 4]), Integer.parseInt(f[5 + i * 4]));
				String owner = s == null ? "" : t.show.owner[s[0]][s[1]];
				for (int[] c : chosen) {
					if (s != null && c[0] == s[0] && c[1] == s[1]) owner = "";
				}
				if (owner != null && !owner.equals(t.id)) return error(3, "座位已被預訂");
				chosen.add(s);
			}
			release(t);
			for (int[] s : chosen) {
				hold(t, s);
			}
			t.seatsChosen = true;
			return new JSONObject().put("result", seatLabels(t));
		case "4":
			if (!live || !t.seatsChosen) return error(1, "交易未完成選位");
			confirm(t, p.get("member_id"), p.get("phone"));
			return new JSONObject().put("price", price(t)).put("txnid", t.txnid);
		case "99":
			if (live) {
				release(t);
				trans.remove(t.id);
			}
			return new JSONObject().put("result", "success");
		case "100":
			for (Trans b : trans.values()) {
				if (b.txnid == null || b.cancelled || !b.txnid.equals(p.get("txnid"))) continue;
				if (!b.member.equals(p.get("member_id"))) return error(2, "非本人的訂單");
				if (b.show.time < System.currentTimeMillis()) return error(3, "已開演的場次無法取消");
				release(b);
				b.cancelled = true;
				return new JSONObject().put("result", "success");
			}
			return error(1, "查無此訂單");
		}
		return error(1, "不明的步驟");
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error", code).put("message", message);
	}

	private Trans open(Show sh, String member) {
		Trans t = new Trans();
		t.id = String.format("TR%06d", ++transCount);
		t.show = sh;
		t.member = member == null ? "" : member;
		trans.put(t.id, t);
		return t;
	}

	/** Adds tickets of a type of the session's price group; a voucher costs its surcharge. */
	private boolean addTickets(Trans t, String type, int count) throws JSONException {
		JSONArray types = t.show.theater.getJSONArray("tickets");
		for (int i = 0; i < types.length(); i++) {
			JSONArray tt = types.getJSONArray(i);
			if (tt.getString(0).equals(type) && tt.getString(3).equals(t.show.showing.getString("price_group"))) {
				boolean voucher = tt.length() > 6 && tt.getString(6).equals("Y") && tt.getInt(8) > 0;
				t.count += count;
				t.cents += count * (voucher ? tt.getInt(8) : tt.getInt(4));
				return count > 0;
			}
		}
		return false;
	}

	private void confirm(Trans t, String member, String phone) throws JSONException {
		if (member != null && member.length() > 0) t.member = member;
		t.phone = phone;
		t.txnid = t.show.theater.getString("booking_id") + String.format("%06d", ++serialCount);
		t.orderDate = day(0);
	}

	private String price(Trans t) {
		int fee = settings.optInt("service_fee") * t.count;
		return "PRICE|" + t.count + "|" + t.show.id + "|" + (t.cents + fee) + "|" + t.cents + "|0|" + fee;
	}

	private JSONArray records(String member) throws JSONException {
		JSONArray out = new JSONArray();
		SimpleDateFormat time = new SimpleDateFormat("HHmm");
		for (Trans t : trans.values()) {
			if (t.txnid == null || t.cancelled || !t.member.equals(member)) continue;
			out.put(new JSONObject().put("TransIdTemp", t.id).put("TransactionRef", t.txnid)
					.put("cinema_name", t.show.theater.getString("name_zh"))
					.put("movie_name", t.show.showing.getString("movie")).put("order_date", t.orderDate)
					.put("movie_date", new SimpleDateFormat("yyyyMMdd").format(t.show.time))
					.put("movie_time", time.format(t.show.time) + "00")
					.put("tickets", t.count + "<<" + t.show.theater.getString("id") + ">>")
					.put("prices", price(t)).put("seats", seatLabels(t)));
		}
		return out;
	}

	// ---- sessions and seats

	/** The session "showing-yyyyMMdd-HHmm", made on first use with the seed's sold seats taken. */
	private Show show(String id) throws JSONException {
		Show sh = shows.get(id);
		if (sh != null || id == null) return sh;
		String[] f = id.split("-");
		JSONObject s = find(showings, "id", f[0]);
		if (f.length != 3 || s == null || !s.getJSONArray("times").toString().contains("\"" + f[2] + "\"")) return null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		df.setLenient(false);
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(df.parse(f[1] + f[2]));
		} catch (ParseException e) {
			return null;
		}
		if (c.get(Calendar.HOUR_OF_DAY) <= 6) c.add(Calendar.DATE, 1);
		sh = new Show();
		sh.id = id;
		sh.time = c.getTimeInMillis();
		sh.showing = s;
		sh.theater = find(theaters, "id", s.getString("theater"));
		sh.hall = find(sh.theater.getJSONArray("halls"), "id", s.getString("hall"));
		JSONArray rows = layouts.getJSONArray(sh.hall.getString("layout"));
		sh.labels = new String[rows.length()];
		sh.rowIds = new int[rows.length()];
		sh.areas = new int[rows.length()];
		sh.grid = new int[rows.length()][];
		sh.owner = new String[rows.length()][];
		int sold = s.optInt("sold");
		for (int r = 0; r < rows.length(); r++) {
			String row = rows.getString(r);
			sh.labels[r] = String.valueOf((char) ('A' + r));
			sh.rowIds[r] = rows.length() - r;
			sh.areas[r] = row.indexOf('x') < 0 ? 1 : 2;
			sh.grid[r] = new int[row.replace("_", "").length()];
			sh.owner[r] = new String[sh.grid[r].length];
			for (int g = 0, n = 0; g < row.length(); g++) {
				if (row.charAt(g) != '_') sh.grid[r][n++] = g + 1;
			}
			for (int n = 0; n < sh.owner[r].length && sold > 0; n++, sold--) {
				sh.owner[r][n] = "sold";
			}
		}
		shows.put(id, sh);
		return sh;
	}

	private static int free(Show sh) {
		int n = 0;
		for (String[] row : sh.owner) {
			for (String o : row) {
				if (o == null) n++;
			}
		}
		return n;
	}

	/** {row, seat} by row id and grid number, or null. */
	private static int[] seat(Show sh, int rowId, int grid) {
		for (int r = 0; r < sh.rowIds.length; r++) {
			for (int s = 0; s < sh.grid[r].length; s++) {
				if (sh.rowIds[r] == rowId && sh.grid[r][s] == grid) return new int[] { r, s };
			}
		}
		return null;
	}

	/** {row, seat} by label such as "E7". */
	private static int[] seat(Show sh, String label) {
		return new int[] { label.charAt(0) - 'A', Integer.parseInt(label.substring(1)) - 1 };
	}

	private static void hold(Trans t, int[] s) {
		t.show.owner[s[0]][s[1]] = t.id;
		t.seats.add(s);
	}

	private static void release(Trans t) {
		for (int[] s : t.seats) {
			t.show.owner[s[0]][s[1]] = null;
		}
		t.seats.clear();
	}

	private static boolean taken(Show sh, int r, int s) {
		return s >= 0 && s < sh.owner[r].length && sh.owner[r][s] != null;
	}

	/**
	 * Holds the best free block of adjacent seats for the tickets, rows a little behind the middle
	 * and seats near the centre first, leaving no single free seat beside it; none if no block.
	 */
	private static void assignSeats(Trans t) {
		Show sh = t.show;
		int n = t.count, bestRow = -1, bestSeat = -1;
		double best = Double.MAX_VALUE;
		for (int r = 0; r < sh.grid.length; r++) {
			int[] g = sh.grid[r];
			for (int s = 0; s + n <= g.length; s++) {
				boolean ok = g[s + n - 1] - g[s] == n - 1;
				for (int i = s; i < s + n; i++) {
					ok &= !taken(sh, r, i);
				}
				if (!ok || !taken(sh, r, s - 1) && taken(sh, r, s - 2) && g[s] - g[s - 2] == 2
						|| !taken(sh, r, s + n) && taken(sh, r, s + n + 1) && g[s + n + 1] - g[s + n - 1] == 2) continue;
				double score = Math.abs(r - sh.grid.length * 0.6) * 100 + Math.abs(s + (n - 1) / 2.0 - (g.length - 1) / 2.0);
				if (score < best) {
					best = score;
					bestRow = r;
					bestSeat = s;
				}
			}
		}
		for (int i = 0; bestRow >= 0 && i < n; i++) {
			hold(t, new int[] { bestRow, bestSeat + i });
		}
	}

	/** The seat map as the app parses it, area by area: 0 free, 5 held by this transaction, 1 taken. */
	private static String seatMap(Trans t) throws JSONException {
		Show sh = t.show;
		String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		int columns = 0, areas = 1;
		for (int r = 0; r < sh.grid.length; r++) {
			columns = Math.max(columns, sh.grid[r][sh.grid[r].length - 1]);
			areas = Math.max(areas, sh.areas[r]);
		}
		StringBuilder sb = new StringBuilder("GETSESSIONSEATDATA|").append(sh.id).append('|').append(t.id).append('|')
				.append(sh.theater.getString("booking_id")).append('|').append(sh.hall.getString("id")).append('|')
				.append(sh.grid.length).append('|').append(columns).append('|').append(areas).append('|');
		for (int a = 1; a <= areas; a++) {
			int rows = 0;
			for (int area : sh.areas) {
				if (area == a) rows++;
			}
			sb.append(a).append('|').append(areaCategory(sh)).append("|1|1|Y|").append(sh.hall.getString("name"))
					.append('|').append(rows).append('|');
			for (int r = 0; r < sh.grid.length; r++) {
				if (sh.areas[r] != a) continue;
				sb.append(sh.rowIds[r]).append('|').append(sh.labels[r]).append('|');
				for (int s = 0; s < sh.grid[r].length; s++) {
					String o = sh.owner[r][s];
					sb.append(s == 0 ? "" : " ").append(s + 1).append(digits.charAt(sh.grid[r][s] / 62))
							.append(digits.charAt(sh.grid[r][s] % 62)).append("0000")
							.append(o == null ? 0 : o.equals(t.id) ? 5 : 1);
				}
				sb.append('|');
			}
		}
		return sb.toString();
	}

	/** The seats of a transaction as the step-3 reply and records carry them, e.g. ...|E|7|. */
	private static String seatLabels(Trans t) throws JSONException {
		StringBuilder sb = new StringBuilder("SEATS|").append(t.seats.size()).append('|').append(t.id).append('|');
		for (int[] s : t.seats) {
			sb.append(areaCategory(t.show)).append('|').append(t.show.areas[s[0]]).append('|').append(t.show.rowIds[s[0]]).append('|')
					.append(t.show.labels[s[0]]).append('|').append(s[1] + 1).append('|');
		}
		return sb.toString();
	}

	private static String areaCategory(Show sh) throws JSONException {
		return sh.theater.getJSONArray("tickets").getJSONArray(0).getString(5);
	}

	// ---- images, theme, pages

	private static byte[] png(String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.7f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The zip of the theme the primary data names: one PNG per drawable name. */
	private byte[] themeZip(String name) throws IOException, JSONException {
		if (!name.equals(settings.getString("theme_version"))) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		JSONArray names = settings.getJSONArray("theme_images");
		for (int i = 0; i < names.length(); i++) {
			zip.putNextEntry(new ZipEntry(names.getString(i) + ".png"));
			zip.write(png(name + names.getString(i), 64, 64));
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	/** Help pages from the seed; "showtime" lists today's sessions, "event" one event. */
	private String page(String name, String id) throws JSONException {
		StringBuilder sb = new StringBuilder();
		if (name.equals("showtime")) {
			for (int i = 0; i < theaters.length(); i++) {
				JSONObject t = theaters.getJSONObject(i);
				sb.append("<h3>").append(t.getString("name_zh")).append("</h3>");
				JSONArray list = showtimes(t.getString("booking_id"), day(0));
				for (int j = 0; j < list.length(); j++) {
					JSONArray ss = list.getJSONObject(j).getJSONArray("Sessions");
					sb.append("<p>").append(list.getJSONObject(j).getString("Movie_Name_2"));
					for (int k = 0; k < ss.length(); k++) {
						String time = ss.getJSONObject(k).getString("Time");
						sb.append(' ').append(time, 0, 2).append(':').append(time, 2, 4);
					}
					sb.append("</p>");
				}
			}
		} else if (name.equals("event")) {
			JSONObject e = find(events, "ActionID", id);
			if (e == null) return null;
			sb.append("<h3>").append(e.getString("title")).append("</h3><p>").append(e.getString("ActionInfo"))
					.append("</p><p>").append(e.getString("ActionLocation")).append("</p>");
		} else if (settings.getJSONObject("pages").has(name)) {
			sb.append("<p>").append(settings.getJSONObject("pages").getString(name)).append("</p>");
		} else {
			return null;
		}
		return "<html><head><meta charset=\"utf-8\"></head><body>" + sb + "</body></html>";
	}

	// ---- helpers

	private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString(key).equals(value)) return a.getJSONObject(i);
		}
		return null;
	}

	/** Today's midnight plus the given days. */
	private static java.util.Date midnight(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	private static String day(int days) {
		return new SimpleDateFormat("yyyyMMdd").format(midnight(days));
	}
}
