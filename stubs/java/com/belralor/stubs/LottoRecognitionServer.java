package com.belralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the lotto recognition server that RecognizerHandler posts to
 * (http://devzone.example:88/net/pattern.aspx, reached through stubs/hosts). It recognizes
 * nothing: it reads the multipart form, answers 0x0006 when the attachFile part is missing or
 * empty, and otherwise answers "counter|A……|B……|C……|D……|E……", five games of six numbers from 01 to
 * 45 computed from the uploaded bytes, the counter being the number of uploads it has served.
 */
public final class LottoRecognitionServer implements AutoCloseable {
	public static final int PORT = 88;

	private final HttpServer server;
	private final AtomicInteger uploads = new AtomicInteger();

	public LottoRecognitionServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/net/pattern.aspx", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] file = type == null ? null : attachFile(body, type);
		String answer = file == null || file.length == 0 ? "0x0006" : uploads.incrementAndGet() + games(file);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The bytes of the form's attachFile part, or null when there is none. */
	static byte[] attachFile(byte[] body, String contentType) {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + contentType.substring(at + "boundary=".length()).trim();
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"attachFile\"")) {
				continue;
			}
			String content = part.substring(headersEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			return content.getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	/** Five games, each six different numbers from 01 to 45 in order, drawn from a digest of the bytes. */
	static String games(byte[] file) {
		StringBuilder answer = new StringBuilder();
		byte[] digest = sha256(file);
		int next = 0;
		for (char game = 'A'; game <= 'E'; game++) {
			int[] numbers = new int[6];
			for (int n = 0; n < 6; ) {
				if (next == digest.length) {
					digest = sha256(digest);
					next = 0;
				}
				int number = (digest[next++] & 0xff) % 45 + 1;
				boolean seen = false;
				for (int k = 0; k < n; k++) {
					seen |= numbers[k] == number;
				}
				if (!seen) {
					numbers[n++] = number;
				}
			}
			Arrays.sort(numbers);
			answer.append('|').append(game);
			for (int number : numbers) {
				answer.append(String.format("%02d", number));
			}
		}
		return answer.toString();
	}

	private static byte[] sha256(byte[] bytes) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public int uploads() {
		return uploads.get();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new LottoRecognitionServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Lotto recognition stand-in on port " + (args.length > 0 ? args[0] : PORT));
	}
}
