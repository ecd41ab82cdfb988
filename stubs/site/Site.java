/*
 * Stand-in for the site that the app talks to (m.media.example and s1.media.example), which cannot be had
 * here. It answers the app's own calls only, on 127.0.0.1:
 *   POST /index.php/uploader, form field image (a base64 data URL): stores the image, answers its name and size;
 *   GET /index.php/subject_palyhistory/create?uid=...&tid=...&nid=...: records the play, answers the record.
 * Alone: java stubs/site/Site.java [folder to store in] (port 80, as root); stubs/hosts maps the names here.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Site {

	public static final String DATA_URL = "data:image/";

	public static HttpServer start(int port, File store) throws IOException {
		store.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/index.php/uploader", exchange -> upload(exchange, store));
		server.createContext("/index.php/subject_palyhistory/create", exchange -> history(exchange, store));
		server.start();
		return server;
	}

	private static void upload(HttpExchange exchange, File store) throws IOException {
		String image = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("image");
		int data = image == null ? -1 : image.indexOf(";base64,");
		if (!"POST".equals(exchange.getRequestMethod()) || data < 0 || !image.startsWith(DATA_URL)) {
			answer(exchange, 400, "{\"error\":\"no image\"}");
			return;
		}
		byte[] bytes = Base64.getMimeDecoder().decode(image.substring(data + 8));
		String name = UUID.randomUUID() + "." + image.substring(DATA_URL.length(), data);
		Files.write(new File(store, name).toPath(), bytes);
		answer(exchange, 200, "{\"name\":\"" + name + "\",\"size\":" + bytes.length + "}");
	}

	private static void history(HttpExchange exchange, File store) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String record = "{\"uid\":\"" + query.get("uid") + "\",\"tid\":\"" + query.get("tid") + "\",\"nid\":\""
				+ query.get("nid") + "\"}";
		Files.write(new File(store, "palyhistory.log").toPath(), (record + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		answer(exchange, 200, record);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] field = pair.split("=", 2);
			fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(80, new File(args.length > 0 ? args[0] : "site-store"));
		System.out.println("site stand-in on 127.0.0.1:80");
	}
}
