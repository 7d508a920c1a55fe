/*
 * Stand-in of the recommendation server of the embedded SDK (com.quararex.recommend): an ad
 * service that lists apps to recommend, takes the SDK's statistics uploads and serves the apps'
 * APK files and images. The real service cannot be had; this plays it on the stand-in server's
 * port (StandInServer calls register). JDK only. State is in memory and every reply is built
 * from it and the request.
 *
 * Paths (the SDK's tasks add them to Const.URL.BASE_ERVER_URL; image paths go on BASE_IMAGE_URL):
 *   GET  /rmd/applist        the apps: <rsp code="0"><app><id/><appreco/><pkg/><versioncode/>
 *                            <version/><name/><author/><desc/><icon/><shot/>...<downloads/><size/>
 *                            <language/><date/><url/></app>...</rsp>; apps whose package is in
 *                            "paknames" (installed on the phone) come last
 *   GET  /rmd/appnames       the apps' package names: <rsp code="0"><pkg/>...</rsp>
 *   GET  /rmd/notify         <rsp code="0"> with <notify><timestamp/><title/><content/></notify>
 *                            when the notify is newer than the "timestamp" parameter
 *   POST /rmd/uploadlog      body: the action log, gzipped text; reply <rsp code="0"><receipt/>
 *   POST /rmd/uploadappinfo  body: the apps' install state, gzipped text; reply as above
 *   GET  /rmd/apk/<id>.apk   the APK, with Range (206 + Content-Range; 416 past the end)
 *   GET  /rmd/img/icon_<id>.png, /rmd/img/shot_<id>_<n>.png   small PNGs
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class RecommendServer {

	/** An app to recommend. */
	static final class App {
		final String id;
		final String pkg;
		final int versionCode;
		final String versionName;
		final String name;
		final String author;
		final String description;
		final String language;
		final String date;
		final int shots;
		/** Colour of its icon and screenshots, 0xRRGGBB. */
		final int color;
		final byte[] apk;
		int downloads;

		App(String id, String pkg, int versionCode, String versionName, String name, String author,
				String description, String language, String date, int shots, int color,
				int downloads, int apkSize) {
			this.id = id;
			this.pkg = pkg;
			this.versionCode = versionCode;
			this.versionName = versionName;
			this.name = name;
			this.author = author;
			this.description = description;
			this.language = language;
			this.date = date;
			this.shots = shots;
			this.color = color;
			this.downloads = downloads;
			this.apk = makeApk(pkg, versionName, apkSize);
		}
	}

	/** What an upload left: its kind, the app id it names, its size and number of lines. */
	static final class Receipt {
		final int id;
		final String kind;
		final String appId;
		final int bytes;
		final int lines;

		Receipt(int id, String kind, String appId, int bytes, int lines) {
			this.id = id;
			this.kind = kind;
			this.appId = appId;
			this.bytes = bytes;
			this.lines = lines;
		}
	}

	private static final List<App> APPS = new ArrayList<>();
	private static final List<Receipt> RECEIPTS = new ArrayList<>();
	private static final Map<String, byte[]> IMAGES = new HashMap<>();

	/** The notify: shown by phones that last saw an older timestamp. */
	private static final long NOTIFY_TIMESTAMP = System.currentTimeMillis();
	private static final String NOTIFY_TITLE = "精品应用推荐";
	private static final String NOTIFY_CONTENT = "本周新上架了几款好用的小工具，快来看看吧";

	/** Bytes a write of an APK body, and the pause after each, so a download takes a while. */
	private static final int APK_CHUNK = 4096;
	private static final long APK_CHUNK_PAUSE_MS = 20;

	private static final Pattern APK_PATH = Pattern.compile("/rmd/apk/([^/]+)\\.apk");
	private static final Pattern ICON_PATH = Pattern.compile("/rmd/img/icon_([^/_]+)\\.png");
	private static final Pattern SHOT_PATH = Pattern.compile("/rmd/img/shot_([^/_]+)_(\\d+)\\.png");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	static {
		APPS.add(new App("1001", "com.example.rmd.notes", 3, "1.2", "随手记事", "Quill Studio",
				"轻便的记事本：记下想法、清单和提醒，支持分类与搜索。", "中文", "2012-03-15", 2,
				0x3b8ed0, 1520, 36 * 1024));
		APPS.add(new App("1002", "com.example.rmd.weather", 7, "2.0.1", "天气早知道", "Cloudline",
				"未来五天的天气预报，早晚提醒带伞添衣。", "中文", "2012-04-02", 3,
				0xf0a030, 8734, 44 * 1024));
		APPS.add(new App("1003", "com.example.rmd.torch", 2, "1.1", "手电筒", "Bright Tools",
				"一键点亮的手电筒，另有屏幕补光。", "中文", "2012-02-20", 1,
				0x606060, 20311, 28 * 1024));
		APPS.add(new App("1004", "com.example.rmd.sudoku", 12, "3.4", "Sudoku Daily", "Grid Games",
				"A new sudoku every day, four levels, hints and notes.", "English", "2012-05-08", 2,
				0x50a050, 3302, 52 * 1024));
	}

	private RecommendServer() {
	}

	/** Adds the recommendation server's paths to the stand-in server. */
	public static void register(HttpServer server) {
		server.createContext("/rmd/applist", RecommendServer::appList);
		server.createContext("/rmd/appnames", RecommendServer::appNames);
		server.createContext("/rmd/notify", RecommendServer::notifyInfo);
		server.createContext("/rmd/uploadlog", exchange -> upload(exchange, "actionlog"));
		server.createContext("/rmd/uploadappinfo", exchange -> upload(exchange, "appinfo"));
		server.createContext("/rmd/apk/", RecommendServer::apk);
		server.createContext("/rmd/img/", RecommendServer::image);
	}

	private static void appList(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		List<String> installed = new ArrayList<>();
		String pakNames = query.get("paknames");
		if (pakNames != null) {
			installed.addAll(Arrays.asList(pakNames.split(",")));
		}
		StringBuilder sb = new StringBuilder();
		synchronized (RecommendServer.class) {
			List<App> ordered = new ArrayList<>();
			for (App app : APPS) {
				if (!installed.contains(app.pkg)) {
					ordered.add(app);
				}
			}
			for (App app : APPS) {
				if (installed.contains(app.pkg)) {
					ordered.add(app);
				}
			}
			for (App app : ordered) {
				sb.append("<app>");
				element(sb, "id", app.id);
				element(sb, "appreco", "reco" + app.id);
				element(sb, "pkg", app.pkg);
				element(sb, "versioncode", String.valueOf(app.versionCode));
				element(sb, "version", app.versionName);
				element(sb, "name", app.name);
				element(sb, "author", app.author);
				element(sb, "desc", app.description);
				element(sb, "icon", "/rmd/img/icon_" + app.id + ".png");
				for (int i = 1; i <= app.shots; i++) {
					element(sb, "shot", "/rmd/img/shot_" + app.id + "_" + i + ".png");
				}
				element(sb, "downloads", String.valueOf(app.downloads));
				element(sb, "size", String.format("%.1fKB", app.apk.length / 1024.0));
				element(sb, "language", app.language);
				element(sb, "date", app.date);
				element(sb, "url", "rmd/apk/" + app.id + ".apk");
				sb.append("</app>\n");
			}
		}
		sendXml(exchange, 200, sb.toString());
	}

	private static void appNames(HttpExchange exchange) throws IOException {
		StringBuilder sb = new StringBuilder();
		synchronized (RecommendServer.class) {
			for (App app : APPS) {
				element(sb, "pkg", app.pkg);
				sb.append('\n');
			}
		}
		sendXml(exchange, 200, sb.toString());
	}

	private static void notifyInfo(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		long seen = 0;
		try {
			seen = Long.parseLong(query.getOrDefault("timestamp", "0").trim());
		} catch (NumberFormatException e) {
			// Not a number: as if nothing had been seen.
		}
		StringBuilder sb = new StringBuilder();
		if (NOTIFY_TIMESTAMP > seen) {
			sb.append("<notify>");
			element(sb, "timestamp", String.valueOf(NOTIFY_TIMESTAMP));
			element(sb, "title", NOTIFY_TITLE);
			element(sb, "content", NOTIFY_CONTENT);
			sb.append("</notify>");
		}
		sendXml(exchange, 200, sb.toString());
	}

	private static void upload(HttpExchange exchange, String kind) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			sendXml(exchange, 405, null);
			return;
		}
		byte[] body = readAll(exchange.getRequestBody());
		String text;
		try {
			byte[] data = body;
			if (body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
				data = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			}
			text = new String(data, StandardCharsets.UTF_8);
		} catch (IOException e) {
			sendXml(exchange, 400, null);
			return;
		}
		String appId = null;
		int lines = 0;
		for (String line : text.split("\n")) {
			if (line.startsWith("appid=")) {
				appId = line.substring("appid=".length());
			} else if (!line.isEmpty()) {
				lines++;
			}
		}
		Receipt receipt;
		synchronized (RecommendServer.class) {
			receipt = new Receipt(RECEIPTS.size() + 1, kind, appId, body.length, lines);
			RECEIPTS.add(receipt);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<receipt id=\"").append(receipt.id).append("\" kind=\"").append(kind)
				.append("\" lines=\"").append(receipt.lines).append("\"/>");
		sendXml(exchange, 200, sb.toString());
	}

	private static void apk(HttpExchange exchange) throws IOException {
		Matcher m = APK_PATH.matcher(exchange.getRequestURI().getPath());
		App app = m.matches() ? findApp(m.group(1)) : null;
		if (app == null) {
			sendEmpty(exchange, 404);
			return;
		}
		byte[] apk = app.apk;
		int start = 0;
		int end = apk.length - 1;
		boolean partial = false;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null) {
			Matcher r = RANGE.matcher(range.trim());
			if (r.matches()) {
				start = Integer.parseInt(r.group(1));
				if (!r.group(2).isEmpty()) {
					end = Math.min(end, Integer.parseInt(r.group(2)));
				}
				partial = true;
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (start >= apk.length || start > end) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
			sendEmpty(exchange, 416);
			return;
		}
		if (start == 0) {
			synchronized (RecommendServer.class) {
				app.downloads++;
			}
		}
		int length = end - start + 1;
		if (partial) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + end + "/" + apk.length);
		}
		exchange.sendResponseHeaders(partial ? 206 : 200, length);
		try (OutputStream os = exchange.getResponseBody()) {
			for (int pos = start; pos <= end; pos += APK_CHUNK) {
				os.write(apk, pos, Math.min(APK_CHUNK, end + 1 - pos));
				os.flush();
				Thread.sleep(APK_CHUNK_PAUSE_MS);
			}
		} catch (IOException e) {
			// The phone stopped reading (a paused download).
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	private static void image(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] png;
		synchronized (IMAGES) {
			png = IMAGES.get(path);
			if (png == null) {
				Matcher icon = ICON_PATH.matcher(path);
				Matcher shot = SHOT_PATH.matcher(path);
				App app = null;
				if (icon.matches() && (app = findApp(icon.group(1))) != null) {
					png = makePng(app.color, 48, 48);
				} else if (shot.matches() && (app = findApp(shot.group(1))) != null
						&& Integer.parseInt(shot.group(2)) >= 1
						&& Integer.parseInt(shot.group(2)) <= app.shots) {
					int n = Integer.parseInt(shot.group(2));
					png = makePng(n == 1 ? app.color : (app.color >> 1) & 0x7f7f7f, 120, 200);
				}
				if (png != null) {
					IMAGES.put(path, png);
				}
			}
		}
		if (png == null) {
			sendEmpty(exchange, 404);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(png);
		}
	}

	private static synchronized App findApp(String id) {
		for (App app : APPS) {
			if (app.id.equals(id)) {
				return app;
			}
		}
		return null;
	}

	private static void sendXml(HttpExchange exchange, int status, String inner) throws IOException {
		if (inner == null) {
			sendEmpty(exchange, status);
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rsp code=\"0\">\n" + inner
				+ "</rsp>\n";
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static void sendEmpty(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static void element(StringBuilder sb, String name, String text) {
		sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name)
				.append('>');
	}

	/** XML text; line breaks as character references, since the SDK reads replies line by line. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\r", "&#13;").replace("\n", "&#10;");
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return query;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** A ZIP of about size bytes: a manifest naming the package and some seeded random data. */
	private static byte[] makeApk(String pkg, String versionName, int size) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bos)) {
				zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
				zip.write(("Manifest-Version: 1.0\nPackage: " + pkg + "\nVersion: " + versionName
						+ "\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
				zip.putNextEntry(new ZipEntry("assets/data.bin"));
				byte[] data = new byte[size];
				new Random(pkg.hashCode()).nextBytes(data);
				zip.write(data);
				zip.closeEntry();
			}
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A PNG (RGB, 8 bits) of the given size: the colour inside a white frame. */
	private static byte[] makePng(int color, int width, int height) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < height; y++) {
				raw.write(0);
				for (int x = 0; x < width; x++) {
					boolean frame = x == 2 || y == 2 || x == width - 3 || y == height - 3;
					int c = frame ? 0xffffff : color;
					raw.write(c >> 16 & 0xff);
					raw.write(c >> 8 & 0xff);
					raw.write(c & 0xff);
				}
			}
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream dos = new DeflaterOutputStream(idat)) {
				dos.write(raw.toByteArray());
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteBuffer header = ByteBuffer.allocate(13);
			header.putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0)
					.put((byte) 0).put((byte) 0);
			pngChunk(png, "IHDR", header.array());
			pngChunk(png, "IDAT", idat.toByteArray());
			pngChunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data)
			throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(typeBytes);
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
