/*
 * Stand-in for the order server, which can't be had here: a small working replacement, not the
 * real server. It takes POST /order with a Basic Authorization header and a form of "ref" and one
 * "barcode" per ordered unit, checks the barcodes against stubs/catalogue.txt and answers plain
 * text: "OK", the unknown barcodes joined by ';', or "error;<message>".
 *
 * Start from the project's root: java stubs/OrderServer.java <port> <username> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderServer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String expected = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		Set<String> catalogue = new LinkedHashSet<>();
		for (String line : Files.readAllLines(Path.of("stubs", "catalogue.txt"))) {
			if (!line.isBlank()) {
				catalogue.add(line.trim().split("\\s+")[0]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/order", exchange -> {
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer(exchange, 401, "error;Wrong username or password");
				return;
			}
			String ref = "";
			List<String> barcodes = new ArrayList<>();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				if (pair.startsWith("ref=")) {
					ref = value;
				}
				else if (pair.startsWith("barcode=")) {
					barcodes.add(value);
				}
			}
			if (barcodes.isEmpty()) {
				answer(exchange, 200, "error;The order has no products");
				return;
			}
			Set<String> unknown = new LinkedHashSet<>(barcodes);
			unknown.removeAll(catalogue);
			if (!unknown.isEmpty()) {
				answer(exchange, 200, String.join(";", unknown));
				return;
			}
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (String barcode : barcodes) {
				counts.merge(barcode, 1, Integer::sum);
			}
			System.out.println("Order " + ref + ": " + counts);
			answer(exchange, 200, "OK");
		});
		server.start();
		System.out.println("Order server on 127.0.0.1:" + port);
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
