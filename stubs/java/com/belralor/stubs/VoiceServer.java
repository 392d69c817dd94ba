package com.belralor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the voice server that AudioReader's server mode talks to. It reads the frames
 * AudioSender writes (a 4-byte little-endian length, then the PCM); when a take ends (no frame for
 * a short while) it sends that take's PCM back as it came; a zero length ends the connection.
 */
public final class VoiceServer implements AutoCloseable {
	private static final int TAKE_END_MS = 300;

	private final ServerSocket server;
	private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());

	public VoiceServer(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException closed) {
				// the server was closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Every take sent back, in order. */
	public List<byte[]> sent() {
		return sent;
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream take = new ByteArrayOutputStream();
			socket.setSoTimeout(TAKE_END_MS);
			while (true) {
				int length;
				try {
					length = Integer.reverseBytes(in.readInt());
				} catch (SocketTimeoutException quiet) {
					if (take.size() > 0) {
						sent.add(take.toByteArray());
						out.write(take.toByteArray());
						out.flush();
						take.reset();
					}
					continue;
				}
				if (length <= 0) {
					return;
				}
				byte[] frame = new byte[length];
				in.readFully(frame);
				take.write(frame);
			}
		} catch (IOException gone) {
			// the client went away
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		VoiceServer voice = new VoiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Voice stand-in on port " + voice.port());
	}
}
