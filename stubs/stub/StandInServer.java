/*
 * Stand-in for the game store's API server and download host, not the real service. It answers
 * the calls of shared/protocol.md (/init, /UpgradeTemplates, /Upgrade, /SoftUpdate, /ClientLog and
 * file GETs with Range) from its own data: a catalogue of games, a newer release of the client and
 * a newer page template built from the app's page sources. Run it on its own from the project
 * folder with
 *     java stubs/stub/StandInServer.java [port]
 * or start it in-process, as the tests do, with new StandInServer(port).start().
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers every call from fixed in-memory data through one handler: paths under /files/ and /img/
 * skip the common-parameter check, while every other path needs platform=android plus version,
 * uuid and ch, or gets 400. Download bodies are pseudo-random bytes seeded by the path's hash, the
 * same on every request, and icons are one-colour 16x16 PNGs. Only an open-ended "bytes=N-" Range
 * is honoured; any other Range form gets the whole file with 200. Each request, registration and
 * client log is kept in the public lists so tests can inspect them.
 */
public class StandInServer {
	public static final int PORT = 18080;

	public record Game(String pkg, int gameId, String name, int versionCode, String versionName, int size,
			int gameType, String category, String description) {
	}

	/** The games the store offers, each at its newest version. */
	public static final List<Game> CATALOGUE = List.of(
			new Game("com.fendedex.demo.blocks", 1001, "方块消除", 3, "1.2", 180000, 1, "休闲益智",
					"经典的方块消除游戏，新增限时模式。"),
			new Game("com.fendedex.demo.racer", 1002, "极速赛车", 5, "2.0", 260000, 2, "赛车竞速",
					"全新赛道与车辆，支持重力感应。"),
			new Game("com.fendedex.demo.quest", 1003, "勇者传说", 2, "1.1", 220000, 3, "角色扮演",
					"修复了存档问题，平衡了职业数值。"));
	public static final int CLIENT_VERSION_CODE = 2;
	public static final String CLIENT_DESCRIPTION = "新版本1.1: 下载更稳定，支持断点续传。";

	private final HttpServer server;
	private final String base;
	private final int templateVersion;
	private final byte[] template;
	/** Every request, as "METHOD /path?query" and its Range header if it has one. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The device data of each accepted /init. */
	public final List<String> registrations = new CopyOnWriteArrayList<String>();
	/** The reports received on /ClientLog. */
	public final List<String> clientLogs = new CopyOnWriteArrayList<String>();
	/** Bytes a second for file bodies; 0 sends them at once. */
	public volatile int bytesPerSecond;

	public StandInServer(int port) throws IOException {
		base = "http://127.0.0.1:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		File pages = new File("src/main/pages");
		File version = new File(pages, "version");
		templateVersion = version.exists() ? Integer.parseInt(Files.readString(version.toPath()).trim()) + 1 : 0;
		template = templateVersion > 0 ? zipTemplate(pages, templateVersion) : null;
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	public String base() {
		return base;
	}

	public int templateVersion() {
		return templateVersion;
	}

	public static Game game(String pkg) {
		for (Game game : CATALOGUE)
			if (game.pkg().equals(pkg))
				return game;
		return null;
	}

	public String apkUrl(Game game) {
		return base + "/files/" + game.pkg() + "-" + game.versionCode() + ".apk";
	}

	public String iconUrl(Game game) {
		return base + "/files/" + game.pkg() + ".png";
	}

	/** The bytes served at a path, or null when there is no such file. */
	public byte[] file(String path) {
		Matcher m = Pattern.compile("/files/(.+)-(\\d+)\\.apk").matcher(path);
		if (m.matches()) {
			int versionCode = Integer.parseInt(m.group(2));
			if (m.group(1).equals("client"))
				return versionCode == CLIENT_VERSION_CODE ? bytes(path, 150000) : null;
			Game game = game(m.group(1));
			return game != null && game.versionCode() == versionCode ? bytes(path, game.size()) : null;
		}
		if (path.equals("/files/template-" + templateVersion + ".zip"))
			return template;
		if (path.matches("/(files|img)/[\\w.-]+\\.png"))
			return png(path.hashCode());
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
				+ (range == null ? "" : " Range: " + range));
		try {
			if (path.startsWith("/files/") || path.startsWith("/img/")) {
				sendFile(exchange, file(path));
				return;
			}
			Map<String, String> params = params(query);
			if (!"android".equals(params.get("platform")) || params.get("version") == null
					|| params.get("uuid") == null || params.get("ch") == null) {
				send(exchange, 400, "missing the common parameters");
				return;
			}
			switch (path) {
			case "/init": {
				String body = gunzipBody(exchange);
				if (!body.startsWith("data=imei=")) {
					send(exchange, 400, "no device data");
					return;
				}
				registrations.add(body.substring(5));
				send(exchange, 200, "");
				return;
			}
			case "/UpgradeTemplates": {
				int localVersion = Integer.parseInt(params.get("tv"));
				send(exchange, 200, templateVersion > localVersion
						? "{\"upgrade\":true,\"url\":\"" + base + "/files/template-" + templateVersion + ".zip\"}" : "{}");
				return;
			}
			case "/Upgrade": {
				int versionCode = Integer.parseInt(params.get("vc"));
				send(exchange, 200, CLIENT_VERSION_CODE > versionCode ? "{\"description\":" + quote(CLIENT_DESCRIPTION)
						+ ",\"appUrl\":\"" + base + "/files/client-" + CLIENT_VERSION_CODE + ".apk\"}" : "{}");
				return;
			}
			case "/SoftUpdate":
				send(exchange, 200, softUpdate(gunzipBody(exchange)));
				return;
			case "/ClientLog": {
				String body = gunzipBody(exchange);
				if (!body.startsWith("msg=")) {
					send(exchange, 400, "no message");
					return;
				}
				clientLogs.add(URLDecoder.decode(URLDecoder.decode(body.substring(4), "utf-8"), "utf-8"));
				send(exchange, 200, "");
				return;
			}
			default:
				send(exchange, 404, "");
			}
		} catch (RuntimeException e) {
			send(exchange, 400, String.valueOf(e));
		}
	}

	/** One entry per installed package that the catalogue holds in a newer version. */
	private String softUpdate(String installed) {
		StringBuilder sb = new StringBuilder("{");
		Matcher entry = Pattern.compile("\\{[^}]*\\}").matcher(installed);
		while (entry.find()) {
			Matcher pkg = Pattern.compile("\"pkgName\":\"([^\"]+)\"").matcher(entry.group());
			Matcher vc = Pattern.compile("\"versionCode\":(\\d+)").matcher(entry.group());
			Game game = pkg.find() && vc.find() ? game(pkg.group(1)) : null;
			if (game == null || game.versionCode() <= Integer.parseInt(vc.group(1)))
				continue;
			if (sb.length() > 1)
				sb.append(',');
			sb.append(quote(game.pkg())).append(":{\"versionCode\":").append(game.versionCode())
					.append(",\"versionName\":").append(quote(game.versionName()))
					.append(",\"description\":").append(quote(URLEncoder.encode(game.description(), StandardCharsets.UTF_8)))
					.append(",\"gameId\":").append(game.gameId())
					.append(",\"appUrl\":").append(quote(apkUrl(game)))
					.append(",\"iconUrl\":").append(quote(iconUrl(game)))
					.append(",\"sig\":").append(quote(Integer.toHexString(game.pkg().hashCode())))
					.append(",\"size\":").append(game.size())
					.append(",\"gameType\":").append(game.gameType())
					.append(",\"category\":").append(quote(game.category())).append('}');
		}
		return sb.append('}').toString();
	}

	/** 200 with the whole file, 206 with what follows a "Range: bytes=N-" offset, 416 past the end. */
	private void sendFile(HttpExchange exchange, byte[] data) throws IOException {
		if (data == null) {
			send(exchange, 404, "");
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= data.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int pos = from; pos < data.length; pos += 8192) {
				int len = Math.min(8192, data.length - pos);
				out.write(data, pos, len);
				out.flush();
				int rate = bytesPerSecond;
				if (rate > 0)
					Thread.sleep(len * 1000L / rate);
			}
		} catch (InterruptedException | IOException e) {
			// the client went away or paused
		}
		exchange.close();
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The app gzips its bodies without saying so; a page's XMLHttpRequest sends them plain. */
	private static String gunzipBody(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length < 2 || body[0] != (byte) 0x1f || body[1] != (byte) 0x8b)
			return new String(body, StandardCharsets.UTF_8);
		try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Fixed bytes for a file: the same path always gives the same content. */
	private static byte[] bytes(String path, int size) {
		byte[] data = new byte[size];
		new Random(path.hashCode()).nextBytes(data);
		return data;
	}

	/** A 16x16 PNG of one colour. */
	private static byte[] png(int color) {
		byte[] raw = new byte[16 * (1 + 16 * 3)];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) (i % 49 == 0 ? 0 : color >> (8 * ((i % 49 - 1) % 3)));
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] compressed = new byte[1024];
		int len = deflater.deflate(compressed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 }, 13);
		chunk(out, "IDAT", compressed, len);
		chunk(out, "IEND", new byte[0], 0);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int len) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data, 0, len);
		out.writeBytes(new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
		out.writeBytes(typeBytes);
		out.write(data, 0, len);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** The app's page template with a higher version. */
	private static byte[] zipTemplate(File pages, int version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File page : pages.listFiles()) {
				zip.putNextEntry(new ZipEntry(page.getName()));
				zip.write(page.getName().equals("version") ? (version + "\n").getBytes(StandardCharsets.UTF_8)
						: Files.readAllBytes(page.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		StandInServer server = new StandInServer(port).start();
		System.out.println("Stand-in API server and download host on " + server.base());
	}
}
