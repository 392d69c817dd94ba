package com.belralor.media;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server that serves the same bytes at every path, or their remainder for a
 * "Range: bytes=N-" request, and counts the requests.
 */
public final class FileServer implements AutoCloseable {
	public final AtomicInteger requests = new AtomicInteger();
	private final HttpServer server;

	public FileServer(final byte[] body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			if (exchange.getRequestURI().getPath().startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String range = exchange.getRequestHeaders().getFirst("Range");
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
				exchange.getResponseBody().write(body, from, body.length - from);
			}
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
