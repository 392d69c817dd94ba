package com.belralor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.belralor.stubs.VoiceServer;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderServerTest {
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (AudioTrack track, byte[] bytes, android.media.AudioFormat format) -> {
		synchronized (played) {
			played.write(bytes, 0, bytes.length);
		}
	};

	@Before
	public void microphone() {
		final byte[] voice = new byte[8 * 2048];
		for (int i = 0; i < voice.length / 2; i++) {
			short s = (short) (12000 * Math.sin(2 * Math.PI * 300 * i / 16000.0));
			voice[2 * i] = (byte) s;
			voice[2 * i + 1] = (byte) (s >> 8);
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int at = -4 * 2048;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, at++) {
					buffer[offset + i] = at >= 0 && at < voice.length ? voice[at] : 0;
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void quiet() {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
	}

	private Thread run(int port) {
		AudioReader reader = new AudioReader(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
				5000, 500, false, "127.0.0.1", port);
		Thread thread = new Thread(reader);
		thread.start();
		return thread;
	}

	@Test
	public void theTakeGoesToTheServerAndItsAnswerIsPlayed() throws Exception {
		try (VoiceServer server = new VoiceServer(0)) {
			Thread thread = run(server.port());
			thread.join(20000);
			assertFalse(thread.isAlive());
			assertEquals(1, server.sent().size());
			assertEquals("the voice and the silence after it, up to the limit", 15 * 2048, server.sent().get(0).length);
			assertArrayEquals(server.sent().get(0), played.toByteArray());
		}
	}

	@Test
	public void noServerEndsTheRunWithoutPlaying() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Thread thread = run(port);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(0, played.size());
	}
}
