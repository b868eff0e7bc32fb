import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the shop's backend server (not the app): the shop's state, loaded from
 * seed.json and kept in memory, and the logic of every endpoint. Each method answers either a
 * String (sent as plain text) or a Map/List (sent as JSON). Callers hold the lock (synchronized).
 */
@SuppressWarnings("unchecked")
public class Shop {

	static final int PAGE_SIZE = 10;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final ZoneId ZONE = ZoneId.of("Asia/Taipei");
	static final String QR_BASE = "https://api.coupon.example/qrcode/";

	final List<Map<String, Object>> places, accounts, favourites, visits, comments, scores, blogs, news, deals,
			orders, ads;
	final Map<String, Object> tagNames;
	final Map<String, Map<String, Object>> devices = new HashMap<String, Map<String, Object>>();
	int lastCommentId, lastOrderId;

	Shop(Map<String, Object> seed) {
		places = list(seed, "places");
		accounts = list(seed, "accounts");
		favourites = list(seed, "favourites");
		visits = list(seed, "visits");
		comments = list(seed, "comments");
		scores = list(seed, "scores");
		blogs = list(seed, "blogs");
		news = list(seed, "news");
		deals = list(seed, "deals");
		orders = list(seed, "orders");
		ads = list(seed, "ads");
		tagNames = (Map<String, Object>) seed.get("tags");
		for (Map<String, Object> c : comments)
			lastCommentId = Math.max(lastCommentId, num(c, "id"));
		for (Map<String, Object> o : orders)
			lastOrderId = Math.max(lastOrderId, num(o, "id"));
	}

	// ---- small helpers

	static List<Map<String, Object>> list(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) v;
	}

	static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	static int num(Map<String, Object> m, String k) {
		return toInt(str(m, k), 0);
	}

	static int toInt(String s, int dflt) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static Double toDouble(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static String now() {
		return LocalDateTime.now(ZONE).format(TIME);
	}

	/** URL-decodes form style (+ is a space); a value that still holds %XX was encoded twice. */
	static String decode(String s) {
		try {
			String d = URLDecoder.decode(s, StandardCharsets.UTF_8);
			return d.matches("(?s).*%[0-9A-Fa-f]{2}.*") ? URLDecoder.decode(d, StandardCharsets.UTF_8) : d;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
		for (Map<String, Object> r : rows)
			if (!value.isEmpty() && str(r, key).equals(value))
				return r;
		return null;
	}

	Map<String, Object> user(String token) {
		return token == null ? null : find(accounts, "app_token", token);
	}

	Map<String, Object> place(String id) {
		return find(places, "id", id == null ? "" : id);
	}

	static Map<String, Object> paged(List<?> rows, String page) {
		int last = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		int p = Math.max(1, toInt(page, 1));
		int from = Math.min(rows.size(), (p - 1) * PAGE_SIZE);
		List<Object> data = new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
		return obj("page_information", obj("paginator_last_page", last, "current_page", p, "total", rows.size()),
				"data", data);
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static Double distance(Map<String, Object> p, Double lat, Double lng) {
		Double placeLat = toDouble(str(p, "map_lat")), placeLng = toDouble(str(p, "map_lng"));
		if (lat == null || lng == null || placeLat == null || placeLng == null)
			return null;
		return Math.round(km(lat, lng, placeLat, placeLng) * 100) / 100.0;
	}

	// ---- places

	int count(List<Map<String, Object>> rows, String key, Object value) {
		int n = 0;
		for (Map<String, Object> r : rows)
			if (str(r, key).equals(String.valueOf(value)))
				n++;
		return n;
	}

	boolean has(List<Map<String, Object>> rows, Map<String, Object> user, Object placeId) {
		if (user == null)
			return false;
		for (Map<String, Object> r : rows)
			if (str(r, "user").equals(str(user, "id")) && str(r, "place").equals(String.valueOf(placeId)))
				return true;
		return false;
	}

	/** Average stars ×20 (0–100), or null while the place has no score. */
	Object score(Object placeId) {
		double sum = 0;
		int n = 0;
		for (Map<String, Object> s : scores)
			if (str(s, "place").equals(String.valueOf(placeId))) {
				sum += toDouble(str(s, "stars"));
				n++;
			}
		return n == 0 ? null : Long.valueOf(Math.round(sum / n * 20));
	}

	String lastCommentTime(Object placeId) {
		String t = "";
		for (Map<String, Object> c : comments)
			if (str(c, "place").equals(String.valueOf(placeId)) && str(c, "createtime").compareTo(t) > 0)
				t = str(c, "createtime");
		return t;
	}

	Map<String, Object> summary(Map<String, Object> p, Map<String, Object> user) {
		Object id = p.get("id");
		return obj("id", str(p, "id"), "title", str(p, "title"), "area_name", str(p, "area_name"), "area_id",
				str(p, "area"), "address", str(p, "address"), "tel", str(p, "tel"), "website", str(p, "website"),
				"fb_likes", (long) num(p, "fb_likes"), "fb_likes_old", (long) num(p, "fb_likes_old"),
				"comments_count", String.valueOf(count(comments, "place", id)), "map_lat", str(p, "map_lat"),
				"map_lng", str(p, "map_lng"), "score", score(id), "imgUrl", str(p, "imgUrl"), "imgOriUrl",
				str(p, "imgUrl"), "createtime", str(p, "createtime"), "count", String.valueOf(num(p, "count")),
				"have_been", String.valueOf(count(visits, "place", id)), "is_like",
				has(favourites, user, id) ? "yes" : "no");
	}

	/** /api/search: by area, tags, text, sorted, paged. */
	Map<String, Object> search(Map<String, String> a) {
		String area = a.get("area"), q = decode(a.get("q")).toLowerCase(), filter = decode(a.get("filter")).toLowerCase();
		List<String> tags = a.get("tag").isEmpty() ? null : Arrays.asList(a.get("tag").split(","));
		final Map<String, Object> user = user(a.get("token"));
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : places) {
			if (!area.isEmpty() && !area.equals("0") && !str(p, "area").equals(area))
				continue;
			if (tags != null) {
				boolean any = false;
				for (Object t : (List<Object>) p.get("tags"))
					any |= tags.contains(String.valueOf(t));
				if (!any)
					continue;
			}
			String text = (str(p, "title") + "\n" + str(p, "address") + "\n" + str(p, "description")).toLowerCase();
			if (!text.contains(q) || !text.contains(filter))
				continue;
			hits.add(p);
		}
		sort(hits, a.get("sort"), toDouble(a.get("lat")), toDouble(a.get("lng")));
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> p : hits)
			rows.add(summary(p, user));
		return paged(rows, a.get("page"));
	}

	/** Sorts in place, highest first (distance: nearest first); ties keep id order. */
	void sort(List<Map<String, Object>> hits, String sort, final Double lat, final Double lng) {
		Comparator<Map<String, Object>> c;
		switch (sort) {
		case "distance":
			if (lat == null || lng == null)
				return;
			c = Comparator.comparing(p -> { Double d = distance(p, lat, lng); return d == null ? Double.MAX_VALUE : d; });
			break;
		case "p.updateComments":
			c = Comparator.comparing((Map<String, Object> p) -> lastCommentTime(p.get("id"))).reversed();
			break;
		case "p.comments_count":
			c = Comparator.comparingInt((Map<String, Object> p) -> count(comments, "place", p.get("id"))).reversed();
			break;
		case "p.createtime":
			c = Comparator.comparing((Map<String, Object> p) -> str(p, "createtime")).reversed();
			break;
		case "p.count":
			c = Comparator.comparingInt((Map<String, Object> p) -> num(p, "count")).reversed();
			break;
		case "like_count":
			c = Comparator.comparingInt((Map<String, Object> p) -> num(p, "fb_likes") + num(p, "fb_likes_old")).reversed();
			break;
		case "have_been":
			c = Comparator.comparingInt((Map<String, Object> p) -> count(visits, "place", p.get("id"))).reversed();
			break;
		default:
			return;
		}
		hits.sort(c);
	}

	/** Places with coordinates nearest first from lat/lng, each with distance in km; skip = a place id to leave out. */
	Map<String, Object> nearby(Double lat, Double lng, String skip, String token, String page) {
		Map<String, Object> user = user(token);
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : places)
			if (!str(p, "id").equals(skip) && (lat == null || lng == null || distance(p, lat, lng) != null))
				hits.add(p);
		sort(hits, "distance", lat, lng);
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> p : hits) {
			Map<String, Object> s = summary(p, user);
			Double d = distance(p, lat, lng);
			s.put("distance", d == null ? "" : d);
			rows.add(s);
		}
		return paged(rows, page);
	}

	/** /api/location */
	Map<String, Object> location(Map<String, String> a) {
		return nearby(toDouble(a.get("lat")), toDouble(a.get("lng")), null, a.get("token"), a.get("page"));
	}

	/** /api/getNearbyPlaces */
	Map<String, Object> nearbyOf(Map<String, String> a) {
		Map<String, Object> p = place(a.get("id"));
		if (p == null)
			return paged(new ArrayList<Object>(), a.get("page"));
		return nearby(toDouble(str(p, "map_lat")), toDouble(str(p, "map_lng")), str(p, "id"), a.get("token"), a.get("page"));
	}

	/** /api/place: the place with description, tags and is_like; each view counts. */
	Map<String, Object> detail(Map<String, String> a) {
		Map<String, Object> p = place(a.get("id"));
		if (p == null)
			return obj();
		p.put("count", (long) num(p, "count") + 1);
		Map<String, Object> d = summary(p, user(a.get("token")));
		List<Object> tags = new ArrayList<Object>();
		for (Object t : (List<Object>) p.get("tags"))
			tags.add(obj("id", String.valueOf(t), "name", str(tagNames, String.valueOf(t))));
		d.put("tags", tags);
		for (String k : new String[] { "description", "business_time", "parking" })
			d.put(k, str(p, k));
		return d;
	}

	/** Featured places of the home carousel. */
	Map<String, Object> featured(Map<String, String> a) {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> p : places)
			if (Boolean.TRUE.equals(p.get("featured")))
				rows.add(summary(p, user(a.get("token"))));
		return paged(rows, a.get("page"));
	}

	// ---- per user: favourites, visits, comments, scores

	static final String OK = "Success", NO_USER = "User_Not_Found", DUPLICATE = "DB_Duplicate_Data",
			NO_PLACE = "Place_Not_Found";

	/** /api/getFavorites */
	Object favouriteList(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token"));
		if (u == null)
			return NO_USER;
		List<Object> rows = new ArrayList<Object>();
		for (int k = favourites.size() - 1; k >= 0; k--)
			if (str(favourites.get(k), "user").equals(str(u, "id")) && place(str(favourites.get(k), "place")) != null)
				rows.add(summary(place(str(favourites.get(k), "place")), u));
		return paged(rows, a.get("page"));
	}

	/** /api/addFavorite */
	String addFavourite(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token")), p = place(a.get("id"));
		if (u == null)
			return NO_USER;
		if (p == null)
			return NO_PLACE;
		if (has(favourites, u, p.get("id")))
			return DUPLICATE;
		favourites.add(obj("user", str(u, "id"), "place", str(p, "id"), "createtime", now()));
		return OK;
	}

	/** /api/removeFavorite: removing a place that is not a favourite leaves the wanted state, so it succeeds too. */
	String removeFavourite(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token"));
		if (u == null)
			return NO_USER;
		favourites.removeIf(f -> str(f, "user").equals(str(u, "id")) && str(f, "place").equals(a.get("id")));
		return OK;
	}

	/** /api/addPlaceBeen: one visit per user and place; the date Y-M-D is stored zero-padded. */
	String addVisit(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token")), p = place(a.get("id"));
		if (u == null)
			return NO_USER;
		if (p == null)
			return NO_PLACE;
		String[] ymd = a.get("date").split("-");
		String date;
		try {
			date = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2])).toString();
		} catch (RuntimeException e) {
			return "Invalid_Date";
		}
		if (has(visits, u, p.get("id")))
			return DUPLICATE;
		visits.add(obj("user", str(u, "id"), "place", str(p, "id"), "date", date));
		return OK;
	}

	/** /api/haveBeenPlaceList: newest date first. */
	Map<String, Object> visitList(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token"));
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> v : visits)
			if (u != null && str(v, "user").equals(str(u, "id")) && place(str(v, "place")) != null)
				mine.add(v);
		mine.sort(Comparator.comparing((Map<String, Object> v) -> str(v, "date")).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> v : mine) {
			Map<String, Object> s = summary(place(str(v, "place")), u);
			s.put("date", str(v, "date"));
			rows.add(s);
		}
		return paged(rows, a.get("page"));
	}

	/** /api/addComment */
	String addComment(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token")), p = place(a.get("id"));
		String text = decode(a.get("comment")).trim();
		if (u == null)
			return NO_USER;
		if (p == null)
			return NO_PLACE;
		if (text.isEmpty())
			return "Empty_Comment";
		comments.add(obj("id", (long) ++lastCommentId, "place", str(p, "id"), "user", str(u, "id"), "message", text,
				"createtime", now()));
		return OK;
	}

	/** /api/addScore: one score per user and place (a new one replaces the old); stars 0.5–5. */
	String addScore(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token")), p = place(a.get("id"));
		Double stars = toDouble(a.get("score"));
		if (u == null)
			return NO_USER;
		if (p == null)
			return NO_PLACE;
		if (stars == null || stars <= 0 || stars > 5)
			return "Invalid_Score";
		scores.removeIf(s -> str(s, "user").equals(str(u, "id")) && str(s, "place").equals(str(p, "id")));
		scores.add(obj("user", str(u, "id"), "place", str(p, "id"), "stars", stars));
		return OK;
	}

	/** /api/getCommentsByPlace (placeId given) and /api/getComments (null): comments newest first. */
	Map<String, Object> commentList(String placeId, String page) {
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : comments)
			if ((placeId == null || str(c, "place").equals(placeId)) && place(str(c, "place")) != null)
				hits.add(c);
		hits.sort(Comparator.comparing((Map<String, Object> c) -> str(c, "createtime"))
				.thenComparingInt(c -> num(c, "id")).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> c : hits) {
			Map<String, Object> u = find(accounts, "id", str(c, "user"));
			rows.add(obj("id", str(c, "id"), "post_id", str(c, "place"), "title", str(place(str(c, "place")), "title"),
					"name", u != null ? str(u, "name") : str(c, "name"), "fb_id", u != null ? str(u, "fb_id") : str(c, "fb_id"),
					"message", str(c, "message"), "createtime", str(c, "createtime")));
		}
		return paged(rows, page);
	}

	/** /api/getBlogs: blog links of a place, a top-level array. */
	List<Object> blogList(String placeId) {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> b : blogs)
			if (str(b, "place").equals(placeId))
				rows.add(obj("id", (long) num(b, "id"), "title", str(b, "title"), "link", str(b, "link"), "imgUrl",
						str(b, "imgUrl"), "click_count", (long) num(b, "clicks")));
		return rows;
	}

	/** /api/addPlaceLinkClickCount */
	Map<String, Object> blogClick(String id) {
		Map<String, Object> b = find(blogs, "id", id == null ? "" : id);
		if (b == null)
			return obj("status", "error", "message", "Not Found");
		b.put("clicks", (long) num(b, "clicks") + 1);
		return obj("status", "success", "click_count", b.get("clicks"));
	}

	// ---- account and devices

	/** /auth/fb/token: the app token for a Facebook token; the error texts are what the app tells apart. */
	String login(String fbToken) {
		Map<String, Object> u = find(accounts, "fb_token", fbToken);
		if (u == null)
			return "Invalid FB token";
		if (str(u, "email").isEmpty())
			return "Error: FB Email Is Empty";
		return str(u, "app_token");
	}

	/** /api/profile */
	Map<String, Object> profile(String token) {
		Map<String, Object> u = user(token);
		if (u == null)
			return obj("status", "error", "message", NO_USER);
		return obj("id", str(u, "id"), "fb_id", str(u, "fb_id"), "name", str(u, "name"), "email", str(u, "email"),
				"avatar", "https://graph.facebook.com/" + str(u, "fb_id") + "/picture?type=large", "mobile_phone",
				str(u, "mobile_phone"));
	}

	/** Graph /me of the Facebook stand-in. */
	Map<String, Object> graphMe(String fbToken) {
		// Facebook's Graph API gives only id and name for /me unless the fields parameter asks for
		// more, and email only with the user's email permission; this stub ignores any fields
		// parameter and always adds email.
		Map<String, Object> u = find(accounts, "fb_token", fbToken == null ? "" : fbToken);
		if (u == null)
			return obj("error", obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190));
		return obj("id", str(u, "fb_id"), "name", str(u, "name"), "email", str(u, "email"));
	}

	/** registerDevice, bindDevice (with access_token), unBindDevice: devices by registration token. */
	Map<String, Object> device(String action, Map<String, String> form) {
		String rt = form.getOrDefault("registration_token", "");
		if (rt.isEmpty())
			return obj("status", "error", "message", "Missing registration_token");
		Map<String, Object> d = devices.computeIfAbsent(rt, k -> obj("registration_token", k));
		if (action.equals("registerDevice")) {
			d.putAll(form);
		} else if (action.equals("bindDevice")) {
			Map<String, Object> u = user(form.get("access_token"));
			if (u == null)
				return obj("status", "error", "message", NO_USER);
			d.put("user", str(u, "id"));
		} else {
			d.remove("user");
		}
		return obj("status", "success");
	}

	// ---- ads, news, deals, orders

	/** /api/getLinks */
	Map<String, Object> links() {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> ad : ads)
			rows.add(new LinkedHashMap<String, Object>(ad));
		return obj("data", rows);
	}

	Map<String, Object> newsItem(Map<String, Object> n) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(n);
		Object linked = m.remove("place");
		Map<String, Object> p = linked == null ? null : place(linked.toString());
		if (p != null) {
			Map<String, Object> posts = summary(p, null);
			posts.put("Area", obj("id", str(p, "area"), "name", str(p, "area_name")));
			m.put("Posts", posts);
		}
		return m;
	}

	/** /api/newsView */
	Map<String, Object> newsView(String id) {
		Map<String, Object> n = find(news, "id", id == null ? "" : id);
		return n == null ? obj("status", "error", "message", "Not Found") : newsItem(n);
	}

	/** News list, newest first. */
	Map<String, Object> newsList(String page) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(news);
		all.sort(Comparator.comparing((Map<String, Object> n) -> str(n, "createtime")).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> n : all)
			rows.add(newsItem(n));
		return paged(rows, page);
	}

	boolean ended(Map<String, Object> deal) {
		return str(deal, "event_end_time").compareTo(now()) < 0;
	}

	int sold(Map<String, Object> deal) {
		int n = 0;
		for (Map<String, Object> o : orders)
			if (str(o, "events_id").equals(str(deal, "id")) && !str(o, "status").equals("canceled"))
				n++;
		return n;
	}

	Map<String, Object> ticket(Map<String, Object> deal) {
		Map<String, Object> t = new LinkedHashMap<String, Object>(deal);
		t.remove("add_ons");
		t.remove("stock");
		return t;
	}

	/** /api/eventView */
	Map<String, Object> eventView(String id) {
		Map<String, Object> d = find(deals, "id", id == null ? "" : id);
		if (d == null)
			return obj("status", "error", "message", "Not Found");
		return obj("data", obj("sold_out", sold(d) >= num(d, "stock") ? "yes" : "no", "expiry", ended(d) ? "yes" : "no",
				"ticket", ticket(d), "add_ons", d.get("add_ons")));
	}

	/** Deals list (every deal; /api/eventView tells sold-out and ended ones). */
	Map<String, Object> eventList(String page) {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> d : deals)
			rows.add(ticket(d));
		return paged(rows, page);
	}

	/**
	 * /api/eventTicketLimit carries no event id, so the limit is per user over all open deals: the account's
	 * ticket_limit minus the coupons the user holds unused (not_exchanged) on deals not yet ended.
	 */
	int available(Map<String, Object> u) {
		int held = 0;
		for (Map<String, Object> o : orders) {
			Map<String, Object> d = find(deals, "id", str(o, "events_id"));
			if (str(o, "user").equals(str(u, "id")) && str(o, "status").equals("not_exchanged") && d != null && !ended(d))
				held++;
		}
		return Math.max(0, num(u, "ticket_limit") - held);
	}

	/** /api/eventTicketLimit */
	Map<String, Object> ticketLimit(String token) {
		Map<String, Object> u = user(token);
		if (u == null)
			return obj("status", "error", "message", NO_USER);
		return obj("status", "success", "data", obj("available_quantity", available(u)));
	}

	static Map<String, Object> error(String message) {
		return obj("status", "error", "message", message);
	}

	/** /api/eventBuy: qty groups of one ticket plus the path's add-ons; each group is one coupon (order). */
	Map<String, Object> buy(Map<String, String> form, Map<String, String> addons) {
		Map<String, Object> u = user(form.get("token"));
		Map<String, Object> d = find(deals, "id", form.getOrDefault("id", ""));
		int qty = toInt(form.getOrDefault("qty", ""), 0);
		if (u == null)
			return error(NO_USER);
		if (d == null)
			return error("Event Not Found");
		if (ended(d))
			return error("Event Ended");
		if (qty < 1)
			return error("Invalid Quantity");
		int amount = num(d, "price");
		List<Object> chosen = new ArrayList<Object>();
		for (Map.Entry<String, String> e : addons.entrySet()) {
			Map<String, Object> add = find(list(d, "add_ons"), "id", e.getKey().substring("addon_".length()));
			int n = toInt(e.getValue(), 0);
			if (add == null || n < 1 || n > num(add, "max_quantity"))
				return error("Invalid Add-on");
			amount += n * num(add, "price");
			chosen.add(obj("id", str(add, "id"), "quantity", (long) n));
		}
		if (sold(d) + qty > num(d, "stock"))
			return error("Sold Out");
		if (qty > available(u))
			return error("Exceed Limit");
		if (!form.getOrDefault("mobile_phone", "").isEmpty())
			u.put("mobile_phone", form.get("mobile_phone"));
		for (int k = 0; k < qty; k++) {
			int id = ++lastOrderId;
			orders.add(obj("id", (long) id, "code", "TK" + (100000 + id), "user", str(u, "id"), "events_id", str(d, "id"),
					"status", "not_exchanged", "amount", (long) amount, "mobile_phone", form.getOrDefault("mobile_phone", ""),
					"create_time", now(), "update_time", now(), "add_ons", chosen));
		}
		return obj("status", "success");
	}

	/** The type an order shows under: an unused coupon of an ended deal is expired. */
	String type(Map<String, Object> o, Map<String, Object> d) {
		String s = str(o, "status");
		return s.equals("not_exchanged") && ended(d) ? "expired" : s;
	}

	/** /api/eventOrder */
	Map<String, Object> orderList(Map<String, String> a) {
		Map<String, Object> u = user(a.get("token"));
		List<Object> rows = new ArrayList<Object>();
		for (int k = orders.size() - 1; k >= 0 && u != null; k--) {
			Map<String, Object> o = orders.get(k);
			Map<String, Object> d = find(deals, "id", str(o, "events_id"));
			if (d == null || !str(o, "user").equals(str(u, "id")) || !type(o, d).equals(a.get("type")))
				continue;
			List<Object> adds = new ArrayList<Object>();
			for (Map<String, Object> c : list(o, "add_ons")) {
				Map<String, Object> add = find(list(d, "add_ons"), "id", str(c, "id"));
				adds.add(obj("quantity", (long) num(c, "quantity"), "AddOn",
						obj("id", str(add, "id"), "name", str(add, "name"), "price", (long) num(add, "price"))));
			}
			rows.add(obj("id", str(o, "id"), "events_id", str(d, "id"), "code", str(o, "code"), "amount",
					String.valueOf(num(o, "amount")), "create_time", str(o, "create_time"), "update_time",
					type(o, d).equals("expired") ? str(d, "event_end_time") : str(o, "update_time"), "qrcode",
					QR_BASE + str(o, "code") + ".png", "Events",
					obj("id", str(d, "id"), "name", str(d, "name"), "title", str(d, "title"), "image", str(d, "image"),
							"event_start_time", str(d, "start_time"), "event_end_time", str(d, "event_end_time")),
					"TicketAddOns", adds));
		}
		return obj("data", obj("data", rows));
	}

	/** /api/cancelTicket: an unused coupon of an open deal, owned by the token's user, becomes canceled. */
	Map<String, Object> cancel(Map<String, String> form) {
		Map<String, Object> u = user(form.get("token"));
		Map<String, Object> o = find(orders, "code", form.getOrDefault("code", ""));
		if (u == null)
			return error(NO_USER);
		if (o == null || !str(o, "user").equals(str(u, "id")))
			return error("Order Not Found");
		if (!type(o, find(deals, "id", str(o, "events_id"))).equals("not_exchanged"))
			return error("Order Not Cancelable");
		o.put("status", "canceled");
		o.put("update_time", now());
		return obj("status", "success");
	}
}
