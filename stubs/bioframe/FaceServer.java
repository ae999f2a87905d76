// Stand-in for the face-recognition server the module posts to (…/bioframe-api): JDK only, on
// 127.0.0.1, persons and their face pictures kept in memory. Matching stands in for face
// recognition: both images scaled to a small grey grid and compared by mean difference.
// Run alone: java -cp target/classes bioframe.FaceServer [port]
package bioframe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class FaceServer {
	private static final int GRID = 16;
	private static final double THRESHOLD = 20;

	private final HttpServer server;
	private final Map<String, Long> personsByCard = new HashMap<>();
	private final Map<Long, List<String>> faces = new HashMap<>();
	private long nextPersonId = 1000;

	public FaceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/bioframe-api/", this::handle);
	}

	/** Starts serving and returns the port. */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = new FaceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8326).start();
		System.out.println("serverAddr: http://127.0.0.1:" + port + "/bioframe-api");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = exchange.getRequestURI().getPath().substring("/bioframe-api".length());
			synchronized (this) {
				reply = sign(form).equals(form.get("apiSign")) ? answer(path, form) : reply(2001, "apiSign error", null);
			}
		} catch (Exception e) {
			reply = reply(5000, "bad request: " + e, null);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String path, Map<String, String> form) throws IOException {
		if (path.equals("/person/get_by_identifycard")) {
			Long id = personsByCard.get(form.get("identifyCard"));
			return reply(0, "success", id == null ? null : "{\"personId\":" + id + "}");
		}
		if (path.equals("/person/create")) {
			long id = nextPersonId++;
			personsByCard.put(form.get("identifyCard"), id);
			faces.put(id, new ArrayList<>());
			return reply(0, "success", "{\"personId\":" + id + "}");
		}
		List<String> pictures = faces.get(parseId(form.get("personId")));
		if (pictures == null) {
			return reply(1001, "person not found", null);
		}
		switch (path) {
		case "/person/empty":
			pictures.clear();
			return reply(0, "success", null);
		case "/feature/face/add":
			if (decode(form.get("base64Pics")) == null) {
				return reply(1003, "not an image", null);
			}
			pictures.add(form.get("base64Pics"));
			return reply(0, "success", null);
		case "/feature/face/get_list":
			StringBuilder list = new StringBuilder("[");
			for (String picture : pictures) {
				list.append(list.length() > 1 ? "," : "").append("{\"picdata\":").append(quote(picture)).append('}');
			}
			return reply(0, "success", list.append(']').toString());
		case "/recognition/face/verify":
			int[] probe = grid(form.get("base64Pic"));
			int result = 0;
			for (String picture : pictures) {
				if (probe != null && difference(probe, grid(picture)) < THRESHOLD) {
					result = 1;
				}
			}
			return reply(0, "success", "{\"recogresult\":" + result + "}");
		default:
			return reply(4004, "unknown api " + path, null);
		}
	}

	private static Long parseId(String id) {
		try {
			return Long.valueOf(id);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** The module's rule: fields in the order received, apiSign left out, name=value joined by &amp;. */
	private static String sign(Map<String, String> form) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (!field.getKey().equals("apiSign")) {
				text.append(text.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static BufferedImage decode(String base64) throws IOException {
		try {
			return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
	}

	private static int[] grid(String base64) throws IOException {
		BufferedImage image = decode(base64);
		if (image == null) {
			return null;
		}
		BufferedImage small = new BufferedImage(GRID, GRID, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, GRID, GRID, null);
		g.dispose();
		return small.getRaster().getPixels(0, 0, GRID, GRID, (int[]) null);
	}

	private static double difference(int[] a, int[] b) {
		long sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += Math.abs(a[i] - b[i]);
		}
		return (double) sum / a.length;
	}

	private static String reply(int resultCode, String message, String data) {
		return "{\"resultCode\":" + resultCode + ",\"message\":" + quote(message) + ",\"data\":" + data + "}";
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
	}
}
