import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the shop's backend server (not the app; its own program on the plain JDK): one
 * HTTPS server for every API, image and web host the app calls. State lives in memory, fresh from
 * seed.json at each start. Usage: java Server <server.p12> <seed.json> [port, default 443].
 */
public class Server {

	static final List<String> IMAGE_HOSTS = Arrays.asList("images.example", "www-image-cdn.kidtrip.example",
			"image-cdn.example", "images.app.example", "image-cdn.travel-guide.example", "images.travelguide.example",
			"www-image-cdn.familyfun.example");

	static final Object PNG = new Object(), GIF = new Object();
	static Shop shop;
	static byte[] png, gif;
	static Thread pictures;

	/**
	 * Path pairs: the last non-empty value of each key, "null" counting as empty; absent keys read as "".
	 * Area 0 (all areas) narrows nothing, so it never replaces an area that the same path names.
	 */
	static class Pairs extends HashMap<String, String> {
		final Map<String, String> addons = new LinkedHashMap<String, String>();

		Pairs(String rest) {
			String[] seg = rest.split("/", -1);
			for (int k = 0; k < seg.length; k += 2) {
				String v = k + 1 < seg.length && !seg[k + 1].equals("null") ? seg[k + 1] : "";
				if (seg[k].startsWith("addon_"))
					addons.put(seg[k], v);
				else if (!v.isEmpty() && !(seg[k].equals("area") && v.equals("0")) || !containsKey(seg[k]))
					put(seg[k], v);
			}
		}

		@Override
		public String get(Object key) {
			String v = super.get(key);
			return v == null ? "" : v;
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The pictures are drawn after the start (fast start); the first image request waits for them.
		pictures = new Thread(() -> {
			try {
				png = image("png");
				gif = image("gif");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		@SuppressWarnings("unchecked")
		Map<String, Object> seed = (Map<String, Object>) Json.parse(
				new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		shop = new Shop(seed);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", Server::handle);
		server.start();
		System.out.println("listening " + port);
		System.out.flush();
		pictures.start();
	}

	/** The one placeholder picture: a plain grey frame. */
	static byte[] image(String format) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xDDDDDD));
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(0xAAAAAA));
		g.drawRect(8, 8, 303, 223);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** A coupon's QR picture: a PNG of a QR code that encodes its code. */
	static byte[] qr(String code) throws IOException {
		BitMatrix m;
		try {
			m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
		} catch (WriterException e) {
			throw new IOException(e);
		}
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Form fields of the query and the url-encoded UTF-8 body (the body wins). */
	static Map<String, String> form(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return into;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				into.put(k, v);
			}
		}
		return into;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getRawPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> form = form(new String(body, StandardCharsets.UTF_8),
					form(ex.getRequestURI().getRawQuery(), new HashMap<String, String>()));
			Object answer;
			synchronized (shop) {
				answer = route(host, path, form);
			}
			System.err.println(ex.getRequestMethod() + " " + host + path + " -> "
					+ (answer == PNG || answer == GIF || answer instanceof byte[] ? "image" : answer instanceof String && ((String) answer).length() < 40 ? answer : "text/json"));
			if (answer == PNG || answer == GIF)
				pictures.join();
			if (answer == GIF)
				send(ex, 200, "image/gif", gif);
			else if (answer == PNG)
				send(ex, 200, "image/png", png);
			else if (answer instanceof byte[])
				send(ex, 200, "image/png", (byte[]) answer);
			else if (answer == null)
				send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
			else if (answer instanceof String && ((String) answer).startsWith("<html>"))
				send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
			else if (answer instanceof String)
				send(ex, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | InterruptedException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** Picks the answer: an image (PNG/GIF or a PNG's bytes), a text, a JSON value, or null for not found. */
	static Object route(String host, String path, Map<String, String> form) throws IOException {
		String lower = path.toLowerCase();
		if (host.equals("api.coupon.example") && path.matches("/qrcode/[^/]+\\.png")) {
			String code = URLDecoder.decode(path.substring(8, path.length() - 4), StandardCharsets.UTF_8);
			return Shop.find(shop.orders, "code", code) == null ? null : qr(code);
		}
		if (lower.endsWith(".gif"))
			return GIF;
		// Facebook's Graph API answers a user's /picture request with a redirect to that user's
		// photo, unlike this stub, which sends the same grey placeholder PNG that every image host
		// gets.
		if (IMAGE_HOSTS.contains(host) || lower.matches(".*\\.(png|jpe?g)") || host.equals("graph.facebook.com") && lower.endsWith("/picture"))
			return PNG;
		// Facebook's Graph API also takes a version prefix such as /v3.0/me and an access token in
		// the Authorization header; this stub answers only the bare path /me with the token from
		// the query or body, so any other path gets the unknown-path error.
		if (host.equals("graph.facebook.com"))
			return path.equals("/me") ? shop.graphMe(form.get("access_token"))
					: Shop.obj("error", Shop.obj("message", "Unknown path", "type", "GraphMethodException", "code", 100));
		if (path.startsWith("/auth/fb/token/"))
			return shop.login(path.substring("/auth/fb/token/".length()).replaceFirst("/$", ""));
		if (host.startsWith("www."))
			return "<html><head><meta charset=\"utf-8\"><title>" + host + "</title></head><body><p>" + host + path
					+ "</p></body></html>";
		if (!path.startsWith("/api/"))
			return null;
		String rest = path.substring(5);
		String name = rest.split("/")[0];
		Pairs a = new Pairs(rest.substring(name.length()).replaceFirst("^/", ""));
		switch (name) {
		case "registerDevice":
		case "bindDevice":
		case "unBindDevice":
			return shop.device(name, form);
		case "profile":
			return shop.profile(form.get("access_token"));
		case "getLinks":
			return shop.links();
		case "newsView":
			return shop.newsView(a.get("id"));
		case "getNews":
			return shop.newsList(a.get("page"));
		case "eventView":
			return shop.eventView(a.get("id"));
		case "getEvents":
			return shop.eventList(a.get("page"));
		case "eventTicketLimit":
			return shop.ticketLimit(a.get("token"));
		case "eventBuy":
			return shop.buy(form, a.addons);
		case "eventOrder":
			return shop.orderList(a);
		case "cancelTicket":
			return shop.cancel(form);
		case "search":
			return shop.search(a);
		case "location":
			return shop.location(a);
		case "getFeaturedPlaces":
			return shop.featured(a);
		case "getFavorites":
			return shop.favouriteList(a);
		case "place":
			return shop.detail(a);
		case "addFavorite":
			return shop.addFavourite(a);
		case "removeFavorite":
			return shop.removeFavourite(a);
		case "addPlaceBeen":
			return shop.addVisit(a);
		case "addComment":
			return shop.addComment(a);
		case "addScore":
			return shop.addScore(a);
		case "getCommentsByPlace":
			return shop.commentList(a.get("id"), a.get("page"));
		case "getComments":
			return shop.commentList(null, a.get("page"));
		case "getBlogs":
			return shop.blogList(a.get("id"));
		case "addPlaceLinkClickCount":
			return shop.blogClick(form.get("id"));
		case "getNearbyPlaces":
			return shop.nearbyOf(a);
		case "haveBeenPlaceList":
			return shop.visitList(a);
		default:
			return null;
		}
	}
}
