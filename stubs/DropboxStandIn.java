// Stands in for Dropbox's API v1 (api.dropbox.com, api-content.dropbox.com and www.dropbox.com),
// answering the calls that the Dropbox Core SDK 1.5.3 makes for DropboxFileSystem, in its formats.
// It keeps one account's files as real files and folders under ROOT, issues and checks its own
// OAuth 1 (PLAINTEXT) tokens, and serves HTTPS on 127.0.0.1:443 with the key in stubs/standin.p12
// (stubs/with-dropbox makes it). The sign-in page approves the token it is given and asks nothing.
// Run: java [-Dname=DISPLAY_NAME] [-Dquota=BYTES] stubs/DropboxStandIn.java ROOT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DropboxStandIn {
	static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);
	static final String NAME = System.getProperty("name", "Stand-in User");
	static final long QUOTA = Long.getLong("quota", 2L << 30);
	static final long UID = 1;
	static final Map<String, String> requestTokens = new ConcurrentHashMap<>(), accessTokens = new ConcurrentHashMap<>();
	static final Set<String> approved = ConcurrentHashMap.newKeySet();
	static final SecureRandom random = new SecureRandom();
	static final String NOT_FOUND = "Path not found", EXISTS = "A file or folder already exists at that path";
	static Path root;

	public static void main(String[] args) throws Exception {
		root = Paths.get(args[0]).toAbsolutePath().normalize();
		Files.createDirectories(root);
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/standin.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", DropboxStandIn::handle);
		server.start();
		System.out.println("Dropbox stand-in on https://127.0.0.1:443, files under " + root);
	}

	static void handle(HttpExchange x) throws IOException {
		try {
			String p = x.getRequestURI().getPath();
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			if ("POST".equals(x.getRequestMethod()))
				q.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String token = header(auth, "oauth_token"), signature = header(auth, "oauth_signature");
			if (p.equals("/1/oauth/request_token")) {
				String key = newToken(), secret = newToken();
				requestTokens.put(key, secret);
				send(x, 200, "oauth_token_secret=" + secret + "&oauth_token=" + key);
			} else if (p.equals("/1/oauth/authorize")) {
				if (!requestTokens.containsKey(q.get("oauth_token")))
					error(x, 404, "Unknown request token");
				else {
					approved.add(q.get("oauth_token"));
					send(x, 200, "<html><body>Access approved.</body></html>");
				}
			} else if (p.equals("/1/oauth/access_token")) {
				if (!approved.contains(token) || !signed(signature, requestTokens.get(token)))
					error(x, 401, "Request token not approved");
				else {
					approved.remove(token);
					requestTokens.remove(token);
					String key = newToken(), secret = newToken();
					accessTokens.put(key, secret);
					send(x, 200, "oauth_token_secret=" + secret + "&oauth_token=" + key + "&uid=" + UID);
				}
			} else if (token == null || !signed(signature, accessTokens.get(token)))
				error(x, 401, "Invalid or missing access token");
			else
				serve(x, p, q);
		} catch (Exception e) {
			error(x, 500, e.toString());
		}
	}

	static void serve(HttpExchange x, String p, Map<String, String> q) throws IOException {
		if (p.equals("/1/account/info")) {
			long normal;
			try (Stream<Path> all = Files.walk(root)) {
				normal = all.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
			}
			// Only display_name, uid and quota_info are returned, with shared always 0; Dropbox
			// also returns fields such as email, country and referral_link, and a real shared
			// figure.
			send(x, 200, "{\"display_name\":" + string(NAME) + ",\"uid\":" + UID + ",\"quota_info\":{\"quota\":" + QUOTA
					+ ",\"normal\":" + normal + ",\"shared\":0}}");
		} else if (p.startsWith("/1/metadata/dropbox/")) {
			Path f = file(p.substring("/1/metadata/dropbox".length()));
			// Only list is read: hash, file_limit and rev are ignored, so this never answers 304
			// Not Modified as Dropbox does for an unchanged folder hash.
			if (Files.exists(f))
				send(x, 200, entry(f, "true".equals(q.get("list"))));
			else
				error(x, 404, NOT_FOUND);
		} else if (p.startsWith("/1/files/dropbox/")) {
			Path f = file(p.substring("/1/files/dropbox".length()));
			if (!Files.isRegularFile(f)) {
				error(x, 404, NOT_FOUND);
				return;
			}
			x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			x.getResponseHeaders().set("x-dropbox-metadata", entry(f, false));
			// The Range header is ignored and the whole file is sent with 200, unlike Dropbox,
			// which serves just the requested bytes.
			x.sendResponseHeaders(200, Files.size(f));
			try (OutputStream out = x.getResponseBody()) {
				Files.copy(f, out);
			}
		} else if (p.startsWith("/1/files_put/dropbox/")) {
			Path f = file(p.substring("/1/files_put/dropbox".length()));
			Files.createDirectories(f.getParent());
			try (InputStream in = x.getRequestBody()) {
				// overwrite and parent_rev are ignored and the file is always replaced; Dropbox
				// renames instead when overwrite is false.
				Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
			}
			send(x, 200, entry(f, false));
		} else if (p.equals("/1/fileops/create_folder")) {
			Path f = file(q.get("path"));
			if (Files.exists(f))
				error(x, 403, EXISTS);
			else {
				Files.createDirectories(f);
				send(x, 200, entry(f, false));
			}
		} else if (p.equals("/1/fileops/delete")) {
			Path f = file(q.get("path"));
			if (!Files.exists(f))
				error(x, 404, NOT_FOUND);
			else {
				String answer = entry(f, false);
				for (Path s : walk(f, true))
					Files.delete(s);
				send(x, 200, answer);
			}
		} else if (p.equals("/1/fileops/copy") || p.equals("/1/fileops/move")) {
			Path from = file(q.get("from_path")), to = file(q.get("to_path"));
			if (!Files.exists(from))
				error(x, 404, NOT_FOUND);
			else if (Files.exists(to))
				error(x, 403, EXISTS);
			else {
				Files.createDirectories(to.getParent());
				if (p.endsWith("/move"))
					Files.move(from, to);
				else
					for (Path s : walk(from, false))
						Files.copy(s, to.resolve(from.relativize(s).toString()));
				send(x, 200, entry(to, false));
			}
		} else
			error(x, 404, "Unknown call " + p);
	}

	static Path file(String path) {
		return root.resolve(path.replaceFirst("^/+", "")).normalize();
	}

	static List<Path> walk(Path from, boolean deepestFirst) throws IOException {
		try (Stream<Path> all = Files.walk(from)) {
			return all.sorted(deepestFirst ? Comparator.reverseOrder() : Comparator.naturalOrder()).collect(Collectors.toList());
		}
	}

	static String entry(Path f, boolean list) throws IOException {
		boolean dir = Files.isDirectory(f);
		long bytes = dir ? 0 : Files.size(f);
		// No rev, icon, thumb_exists or mime_type field, and no hash for a listed folder, all of
		// which Dropbox metadata carries.
		StringBuilder b = new StringBuilder("{\"path\":" + string("/" + root.relativize(f).toString().replace(File.separatorChar, '/'))
				+ ",\"is_dir\":" + dir + ",\"bytes\":" + bytes + ",\"size\":\"" + bytes + " bytes\",\"root\":\"dropbox\",\"modified\":\""
				+ MODIFIED.format(Files.getLastModifiedTime(f).toInstant()) + "\"");
		if (dir && list) {
			String sep = "";
			b.append(",\"contents\":[");
			for (File child : f.toFile().listFiles()) {
				b.append(sep).append(entry(child.toPath(), false));
				sep = ",";
			}
			b.append("]");
		}
		return b.append("}").toString();
	}

	static String string(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static Map<String, String> form(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					map.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		return map;
	}

	static String header(String auth, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
		return m.find() ? URLDecoder.decode(m.group(1), UTF_8) : null;
	}

	// PLAINTEXT: the signature is the app secret and the token secret, joined by '&'.
	static boolean signed(String signature, String secret) {
		// The app secret half is not checked, nor the app key anywhere, while Dropbox verifies
		// both.
		return signature != null && secret != null && signature.endsWith("&" + secret);
	}

	static String newToken() {
		byte[] b = new byte[8];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static void send(HttpExchange x, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		x.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void error(HttpExchange x, int code, String message) throws IOException {
		send(x, code, "{\"error\":" + string(message) + "}");
	}
}
