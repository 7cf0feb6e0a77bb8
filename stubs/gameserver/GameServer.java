package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Stand-in for the game's server (it can't be had here). It listens on 127.0.0.1 only, on a free
 * port, under the app's base path (Settings.getBaseUrlPath(), e.g. /amw/naboo/), and serves:
 * <ul>
 * <li>api/init/check: the asset XML that Asset_Read_Xml_Task parses, computed from the files it
 * serves (key, date, size; must is 0 for swf/, which the game loads later) and from the request's
 * app version v (need_versionup when {@link #latestAppVersion} is newer);</li>
 * <li>the asset files under its own folder (img/, swf/, local/) with their Content-Type;</li>
 * <li>api/login/login (new=1 creates a user id and token, new=0 checks them; both open a session),
 * api/shop/accept_signature (records the receipt), api/shop/post_product (records the price list),
 * api/svn/get_web_ver (the web version: the newest asset's time);</li>
 * <li>the game's pages under its pages/ folder (a path's page is path + ".html").</li>
 * </ul>
 * {@link #failing} makes every request answer 503, for the retry paths; {@link #hanging} leaves
 * them unanswered until it is cleared. Each request is printed, and each price list and receipt
 * it records.
 */
public class GameServer {
	/** Every request answers 503 while set. */
	public volatile boolean failing = false;
	/** Requests wait unanswered while set (a server that does not answer). */
	public volatile boolean hanging = false;
	/** The newest app version on the store; null: the version each request names. */
	public volatile String latestAppVersion = null;
	/** When set (ms), the files it serves count as changed then if they are older: an asset update. */
	public volatile long updated = 0;
	/** The ad switches the app reads from the asset XML. */
	public volatile String adEnable = "adx=1,fox=1,app=1";

	/** Receipts posted to accept_signature and price lists posted to post_product, in order. */
	public final List<Map<String, String>> receipts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> products = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final File root;
	private final String basePath;
	private final HttpServer http;
	private final Map<String, String[]> users = new HashMap<String, String[]>(); // id -> { token, initial currency }
	private final Map<String, String> sessions = new HashMap<String, String>(); // session id -> user id
	private final SecureRandom random = new SecureRandom();

	private GameServer(File root, String basePath) throws IOException {
		this.root = root;
		this.basePath = basePath;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext(basePath, this::handle);
	}

	/** Starts serving the files under root (img/, swf/, local/) at http://127.0.0.1:port + basePath. */
	public static GameServer start(File root, String basePath) throws IOException {
		GameServer server = new GameServer(root, basePath);
		server.http.start();
		return server;
	}

	/** The server's URL, with no trailing slash, as Settings.setServerUrl takes it. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		hanging = false;
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(basePath.length());
		Map<String, String> params = params(ex);
		int status = 200;
		String type = "application/json";
		byte[] body;
		File asset = asset(path);
		try {
			while (hanging) {
				Thread.sleep(100);
			}
			if (failing) {
				status = 503;
				body = "Service Unavailable".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else if (path.equals("api/init/check")) {
				body = assetXml(params).getBytes(StandardCharsets.UTF_8);
				type = "text/xml; charset=UTF-8";
			} else if (path.startsWith("api/")) {
				JSONObject answer = api(path, params);
				status = answer.optString("result").equals("ok") ? 200 : answer.optInt("status", 400);
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else if (asset != null) {
				body = Files.readAllBytes(asset.toPath());
				type = contentType(path);
			} else if (page(path) != null) {
				body = Files.readAllBytes(page(path).toPath());
				type = "text/html";
			} else {
				status = 404;
				body = "Not Found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		System.out.println("> server " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Query and form parameters together. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		in.transferTo(form);
		for (String part : new String[] { query, form.toString(StandardCharsets.UTF_8) }) {
			if (part == null || part.isEmpty()) {
				continue;
			}
			for (String pair : part.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	/** The files it serves, by path under root, in path order. */
	private List<String> assetPaths() {
		List<String> paths = new ArrayList<String>();
		for (String dir : new String[] { "img", "local", "swf" }) {
			String[] names = new File(root, dir).list();
			if (names != null) {
				for (String name : names) {
					if (new File(root, dir + "/" + name).isFile()) {
						paths.add(dir + "/" + name);
					}
				}
			}
		}
		Collections.sort(paths);
		return paths;
	}

	private File asset(String path) {
		return assetPaths().contains(path) ? new File(root, path) : null;
	}

	/** The game's page at path: pages/path.html beside the files' folder, or null. */
	private File page(String path) {
		File page = new File(root.getParentFile(), "pages/" + path + ".html");
		return !path.contains("..") && page.isFile() ? page : null;
	}

	/** The asset version: the newest file's time in seconds. */
	private int assetVersion() {
		long newest = 0;
		for (String path : assetPaths()) {
			newest = Math.max(newest, fileTime(new File(root, path)));
		}
		return (int) (newest / 1000);
	}

	/** A file's time: when it changed, or the update's time if that is later. */
	private long fileTime(File file) {
		return Math.max(updated, file.lastModified());
	}

	private String assetXml(Map<String, String> params) {
		String appVersion = params.containsKey("v") ? params.get("v") : "";
		String latest = latestAppVersion != null ? latestAppVersion : appVersion;
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		String base = url() + basePath;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
		xml.append("<version>").append(assetVersion()).append("</version>\n");
		xml.append("<need_versionup>").append(compareVersions(appVersion, latest) < 0).append("</need_versionup>\n");
		xml.append("<apkversion>").append(escape(latest)).append("</apkversion>\n");
		xml.append("<apkurl>").append(escape("market://details?id=jp.obririx.swfc")).append("</apkurl>\n");
		xml.append("<ssl_base_url>").append(escape(base)).append("</ssl_base_url>\n");
		xml.append("<maintenance>").append(escape(base + "maintenance")).append("</maintenance>\n");
		xml.append("<error_count>30</error_count>\n");
		xml.append("<ad_enable>").append(escape(adEnable)).append("</ad_enable>\n");
		xml.append("<useTweenC>1</useTweenC>\n<useNewMenu>1</useNewMenu>\n<assets>\n");
		for (String path : assetPaths()) {
			File file = new File(root, path);
			xml.append("<asset><key>").append(escape(basePath.substring(1) + path)).append("</key>");
			xml.append("<date>").append(date.format(new Date(fileTime(file)))).append("</date>");
			xml.append("<must>").append(path.startsWith("swf/") ? 0 : 1).append("</must>");
			xml.append("<size>").append(file.length()).append("</size></asset>\n");
		}
		return xml.append("</assets>\n</response>\n").toString();
	}

	/** Negative when version a is older than b ("1.2.0" < "1.10.0"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String s) {
		String digits = s.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private synchronized JSONObject api(String path, Map<String, String> p) throws Exception {
		JSONObject answer = new JSONObject();
		String user = user(p);
		if (path.equals("api/login/login")) {
			if ("1".equals(p.get("new"))) {
				user = String.valueOf(100000001 + users.size());
				users.put(user, new String[] { token(), p.containsKey("currency") ? p.get("currency") : "" });
			}
			if (user == null) {
				return answer.put("result", "ng").put("status", 403).put("error", "unknown user");
			}
			String session = token();
			sessions.put(session, user);
			answer.put("user_id", user).put("token", users.get(user)[0]).put("session_id", session);
			answer.put("initial_currency", users.get(user)[1]);
		} else if (path.equals("api/shop/accept_signature")) {
			if (user == null) {
				return answer.put("result", "ng").put("status", 403).put("error", "unknown user");
			}
			// The receipt names the product it was signed for.
			String data = new String(Base64.getDecoder().decode(p.get("signature_data")), StandardCharsets.UTF_8);
			if (!new JSONObject(data).optString("productId").equals(p.get("product_id"))) {
				return answer.put("result", "ng").put("error", "receipt does not match product_id");
			}
			p.put("user_id", user);
			receipts.add(p);
			System.out.println("> server receipt " + p.get("product_id") + " article " + p.get("article_id") + " price " + p.get("price"));
			answer.put("receipts", receipts.size());
		} else if (path.equals("api/shop/post_product")) {
			products.add(p);
			System.out.println("> server products " + p.get("products"));
			answer.put("products", new JSONObject(p.get("products")).length());
		} else if (path.equals("api/svn/get_web_ver")) {
			answer.put("web_ver", String.valueOf(assetVersion()));
		} else {
			return answer.put("result", "ng").put("status", 404).put("error", "no such api");
		}
		return answer.put("result", "ok");
	}

	/** The user a request is from: its session, or its user id with the matching token. */
	private String user(Map<String, String> p) {
		String user = sessions.get(p.get("PHPSESSID"));
		if (user == null && users.containsKey(p.get("user_id")) && users.get(p.get("user_id"))[0].equals(p.get("token"))) {
			user = p.get("user_id");
		}
		return user;
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		switch (ext) {
		case "png": return "image/png";
		case "jpg": return "image/jpeg";
		case "css": return "text/css";
		case "js": return "application/javascript";
		case "json": return "application/json";
		case "html": return "text/html";
		case "swf": return "application/x-shockwave-flash";
		default: return "application/octet-stream";
		}
	}
}
