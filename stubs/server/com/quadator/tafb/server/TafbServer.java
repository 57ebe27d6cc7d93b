// Replacement of the app's server, written from the app's calls: JSON endpoints and images over the store.
package com.quadator.tafb.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves base + name for each QuadatorConstant URL: an endpoint answers from the store in the shape
 * that its caller reads; image prefixes serve files from stubs/server/images.
 */
public class TafbServer {
	/** An endpoint answers one request from the store (called while holding the store's lock). */
	interface Endpoint {
		JsonObject answer(Req req, Store store);
	}

	static final File DIR = new File(System.getProperty("user.dir"), "stubs/server");
	/** Image prefixes: the rest of the path names the file; photo (?uid=) and getMemberPic (+uid) name a user's avatar. */
	private static final String[] IMAGE_PREFIXES = {"img", "photo", "faceurl", "shopGetPic", "getPic", "getMemberPic", "groupUrl", "bbsUrl"};
	private static final Map<String, Endpoint> ROUTES = new HashMap<>();
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static Store store;
	private static String base;

	static {
		NewsApi.register(ROUTES);
		UserApi.register(ROUTES);
		CommonApi.register(ROUTES);
		PersonalApi.register(ROUTES);
		BbsApi.register(ROUTES);
		PcApi.register(ROUTES);
		ShopApi.register(ROUTES);
		SlideApi.register(ROUTES);
	}

	/** Starts the server once per JVM on a free port, sets "tafb.server" and returns the base URL. */
	public static synchronized String start() {
		return start(0);
	}

	static synchronized String start(int port) {
		if (base != null)
			return base;
		try {
			store = Store.load(DIR);
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", TafbServer::handle);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "tafb-server");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes the daemon state of the thread that starts it: a daemon
			// thread here, so that the server never keeps the JVM alive.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("tafb.server", base);
		return base;
	}

	public static Store store() {
		return store;
	}

	/** Runs the server alone: optional argument = port. */
	public static void main(String[] args) throws InterruptedException {
		System.out.println("tafb server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
		new CountDownLatch(1).await();
	}

	static JsonObject ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("result", "successful");
		o.add("data", data);
		return o;
	}

	static JsonObject ok(String data) {
		return ok(GSON.toJsonTree(data));
	}

	static JsonObject failed(String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("result", "failed");
		o.addProperty("data", reason);
		return o;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Req req = new Req(path, ex.getRequestURI().getRawQuery(), new String(ex.getRequestBody().readAllBytes(), UTF_8));
			Endpoint endpoint = ROUTES.get(path);
			if (endpoint != null) {
				JsonObject answer;
				synchronized (store) {
					answer = endpoint.answer(req, store);
				}
				send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
				return;
			}
			// photo?uid= serves the user's avatar, which changeImg may have set to an upload
			JsonObject owner = path.equals("photo") ? store.find("users", "dzuserid", req.str("uid")) : null;
			byte[] upload = CommonApi.UPLOADS.get(owner != null ? String.valueOf(Store.str(owner, "avatar")) : path.substring(path.lastIndexOf('/') + 1));
			if (upload != null) {
				send(ex, 200, "image/jpeg", upload);
				return;
			}
			File image = image(req);
			if (image != null)
				send(ex, 200, URLConnection.guessContentTypeFromName(image.getName()), Files.readAllBytes(image.toPath()));
			else
				send(ex, 404, "text/plain; charset=utf-8", ("no such path: " + path).getBytes(UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The image file that an image path names, or null. */
	private static File image(Req req) {
		for (String prefix : IMAGE_PREFIXES) {
			if (!req.path.startsWith(prefix))
				continue;
			String name = req.path.substring(prefix.length());
			name = name.substring(name.lastIndexOf('/') + 1);
			if (prefix.equals("photo") || prefix.equals("getMemberPic")) {
				JsonObject user = store.find("users", "dzuserid", prefix.equals("photo") ? req.str("uid") : name);
				name = user == null ? null : Store.str(user, "avatar");
			}
			File file = name == null || name.isEmpty() ? null : new File(DIR, "images/" + name);
			return file != null && file.isFile() ? file : null;
		}
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
