// Stands in for all of the app's servers: login (www.reader-service.example), catalogue sync, purchase
// check, update check and upgrade download (www.reader-host.example) and new-word pages (www.reader.example),
// over https on 127.0.0.1:443; book downloads (www.books.example), icons (books.example) and the usage
// log (www.logs.example), over http on 127.0.0.1:80. Data: <dir>/catalogue.tsv and <dir>/files/.
package com.selvafen.stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final Pattern PAIR = Pattern.compile("\"?(\\w+)\"?\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))");
	private static final Pattern APK = Pattern.compile("reader_(\\d+)\\.apk");
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();
	private static final Set<String> paid = ConcurrentHashMap.newKeySet();
	private static final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
	private static volatile File dir;
	private static HttpServer http;
	private static HttpsServer https;
	private static ServerSocket front;
	private static ExecutorService pool;

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs/server"));
	}

	/** Serves dataDir (catalogue.tsv, files/); when already running, only switches to dataDir. */
	public static synchronized void start(File dataDir) throws Exception {
		dir = dataDir;
		if (https != null) {
			return;
		}
		try {
			String store = System.getProperty("javax.net.ssl.trustStore");
			char[] pw = "changeit".toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(store != null ? new File(store) : new File(dataDir, "server.jks"), pw), pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", StubServer::handle);
				s.setExecutor(pool);
				s.start();
			}
			ServerSocket ss = front = new ServerSocket();
			ss.bind(new InetSocketAddress("127.0.0.1", 80));
			int port = http.getAddress().getPort();
			pool.execute(() -> accept(ss, port));
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	public static synchronized void stop() {
		try {
			if (front != null) {
				front.close();
			}
		} catch (IOException e) {
		}
		for (HttpServer s : new HttpServer[] { http, https }) {
			if (s != null) {
				s.stop(0);
			}
		}
		if (pool != null) {
			pool.shutdownNow();
		}
		front = null;
		http = https = null;
		pool = null;
	}

	/** Makes volidate answer "ok" for this book file name (e.g. "english3a.hpd"). */
	public static void setPaid(String bookName) {
		paid.add(bookName);
	}

	/** The usage log entries received so far, each the decoded query parameters. */
	public static List<Map<String, String>> logs() {
		return new ArrayList<>(logs);
	}

	// Port 80 relays to the http server, escaping what java.net.URI refuses in request targets
	// (DownloadService sends &id="…"), which the JDK server would answer with 400.
	private static void accept(ServerSocket ss, int port) {
		try {
			while (true) {
				Socket c = ss.accept();
				pool.execute(() -> relay(c, port));
			}
		} catch (Exception e) {
		}
	}

	private static void relay(Socket c, int port) {
		try (c; Socket b = new Socket("127.0.0.1", port)) {
			Thread back = new Thread(() -> {
				try (c) {
					b.getInputStream().transferTo(c.getOutputStream());
				} catch (IOException e) {
				}
			});
			back.setDaemon(true);
			back.start();
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = b.getOutputStream();
			for (String line; (line = readLine(in)) != null;) {
				if (line.isEmpty()) {
					continue;
				}
				StringBuilder head = new StringBuilder();
				int a = line.indexOf(' '), z = line.lastIndexOf(' ');
				for (int i = 0; i < line.length(); i++) {
					char ch = line.charAt(i);
					boolean bad = ch <= ' ' || ch > '~' || "\"<>\\^`{|}".indexOf(ch) >= 0;
					head.append(i > a && i < z && bad ? String.format("%%%02X", (int) ch) : String.valueOf(ch));
				}
				head.append("\r\n");
				int len = 0;
				for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
					if (h.regionMatches(true, 0, "Content-Length:", 0, 15)) {
						len = Integer.parseInt(h.substring(15).trim());
					}
					head.append(h).append("\r\n");
				}
				out.write(head.append("\r\n").toString().getBytes(ISO_8859_1));
				out.write(in.readNBytes(len));
				out.flush();
			}
			b.shutdownOutput();
			back.join();
		} catch (Exception e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				return b.size() == 0 ? null : b.toString(ISO_8859_1);
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(ISO_8859_1);
	}

	private static void handle(HttpExchange x) {
		try (x) {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = URLDecoder.decode(x.getRequestURI().getRawPath(), UTF_8);
			Map<String, String> q = new LinkedHashMap<>();
			String raw = x.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				int i = kv.indexOf('=');
				String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8);
				boolean quoted = v.length() > 1 && v.startsWith("\"") && v.endsWith("\"");
				q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), quoted ? v.substring(1, v.length() - 1) : v);
			}
			Map<String, String> p = new LinkedHashMap<>();
			Matcher m = PAIR.matcher(q.getOrDefault("param", ""));
			while (m.find()) {
				p.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
			}
			File files = new File(dir, "files");
			String route = host + path;
			boolean api = path.contains("/app/"), login = route.equals("www.reader-service.example/reader/account/app/login");
			String token = q.get("token");
			if (api || token != null || q.containsKey("nonc") || q.containsKey("signature")) {
				String user = login ? token : tokens.get(String.valueOf(token));
				if (user == null || !md5(new ByteArrayInputStream((token + q.get("nonc")).getBytes(UTF_8))).equals(q.get("signature"))) {
					reply(x, api ? 200 : 401, obj("errorCode", 401, "errorMsg", "invalid token or signature"));
					return;
				}
				if (login) {
					String t = UUID.randomUUID().toString().replace("-", "");
					tokens.put(t, user);
					reply(x, 200, obj("errorCode", 200, "ret", obj("token", t)));
					return;
				}
			}
			if (route.equals("www.reader-host.example/reader/textbook/app/getNewestTextBookSyncKey")) {
				long max = 0;
				for (Map<String, Object> r : catalogue()) {
					max = Math.max(max, (Long) r.get("syncKey"));
				}
				reply(x, 200, obj("errorCode", 200, "ret", obj("syncKey", max)));
			} else if (route.equals("www.reader-host.example/reader/textbook/app/getUpdatedTextBooks")) {
				long since = Long.parseLong(p.getOrDefault("syncKey", "0"));
				List<Map<String, Object>> rows = catalogue().stream().filter(r -> (Long) r.get("syncKey") > since).collect(Collectors.toList());
				reply(x, 200, obj("errorCode", 200, "ret", obj("textBooks", rows)));
			} else if (route.equals("www.reader-host.example/reader/order/app/volidate")) {
				String name = p.get("name"), title = name;
				for (Map<String, Object> r : catalogue()) {
					if (((String) r.get("path")).endsWith("/" + name)) {
						title = (String) r.get("name");
					}
				}
				Object order = obj("orderId", UUID.randomUUID().toString().replace("-", ""), "name", title, "file", name, "user", p.get("user"));
				reply(x, 200, obj("errorCode", 200, "ret", paid.contains(name) ? obj("volidate", "ok") : obj("volidate", "overtime", "orderInfo", order)));
			} else if (route.equals("www.reader-host.example/reader/upgrade/app/application")) {
				int newest = 0;
				String[] names = new File(files, "upgrade").list();
				for (String n : names == null ? new String[0] : names) {
					Matcher a = APK.matcher(n);
					newest = a.matches() ? Math.max(newest, Integer.parseInt(a.group(1))) : newest;
				}
				Map<String, Object> ret = obj("versionCode", newest);
				if (newest > 0) {
					ret.put("path", "/reader/upgrade/file/reader_" + newest + ".apk");
				}
				reply(x, 200, obj("errorCode", 200, "ret", ret));
			} else if (route.startsWith("www.reader-host.example/reader/upgrade/file/")) {
				send(x, new File(files, "upgrade/" + path.substring(21)), true, "application/vnd.android.package-archive");
			} else if (route.startsWith("www.books.example/download/")) {
				send(x, new File(files, path), true, "application/octet-stream");
			} else if (route.startsWith("books.example/image/")) {
				send(x, new File(files, path), false, "image/png");
			} else if (route.startsWith("www.reader.example/words/")) {
				send(x, new File(files, path), false, "text/html; charset=UTF-8");
			} else if (route.equals("www.logs.example/reader/log")) {
				logs.add(q);
				reply(x, 200, obj("errorCode", 200, "ret", obj()));
			} else {
				x.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			try {
				reply(x, 500, obj("errorCode", 500, "errorMsg", String.valueOf(e)));
			} catch (Exception ex) {
			}
		}
	}

	// Rows of catalogue.tsv, read on each request; grade, syncKey and deleted as numbers.
	private static List<Map<String, Object>> catalogue() throws IOException {
		List<String> lines = Files.readAllLines(new File(dir, "catalogue.tsv").toPath(), UTF_8);
		String[] cols = lines.get(0).split("\t");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) {
				continue;
			}
			String[] v = line.split("\t", -1);
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < cols.length; i++) {
				row.put(cols[i], cols[i].matches("grade|syncKey|deleted") ? (Object) Long.valueOf(v[i].trim()) : v[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	// A file, or with range its part from "Range: bytes=N-" as 206 with Content-Range and the whole file's md5.
	private static void send(HttpExchange x, File f, boolean range, String type) throws Exception {
		if (!f.isFile()) {
			x.sendResponseHeaders(404, -1);
			return;
		}
		long len = f.length(), from = 0;
		String r = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Content-Type", type);
		if (range) {
			from = r == null ? 0 : Long.parseLong(r.replaceFirst("bytes=(\\d+)-.*", "$1"));
			if (from >= len) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + len);
				x.sendResponseHeaders(416, -1);
				return;
			}
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
			x.getResponseHeaders().set("md5", md5(new FileInputStream(f)));
		}
		x.sendResponseHeaders(range ? 206 : 200, len == from ? -1 : len - from);
		try (InputStream in = new FileInputStream(f)) {
			in.skipNBytes(from);
			in.transferTo(x.getResponseBody());
		}
	}

	private static String md5(InputStream in) throws Exception {
		MessageDigest d = MessageDigest.getInstance("MD5");
		try (InputStream s = new DigestInputStream(in, d)) {
			s.transferTo(OutputStream.nullOutputStream());
		}
		return String.format("%032x", new BigInteger(1, d.digest()));
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String json(Object o) {
		if (o instanceof Map) {
			return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		}
		if (o instanceof List) {
			return ((List<?>) o).stream().map(StubServer::json).collect(Collectors.joining(",", "[", "]"));
		}
		if (!(o instanceof String)) {
			return String.valueOf(o);
		}
		StringBuilder s = new StringBuilder("\"");
		for (char c : ((String) o).toCharArray()) {
			s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return s.append('"').toString();
	}

	private static void reply(HttpExchange x, int status, Object body) throws IOException {
		byte[] b = json(body).getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
	}
}
