/*
 * Runs MainActivity's voice recording through the bridge against a scripted microphone and a
 * listening speaker. speak, or a source set inline, feeds ShadowAudioRecord, every AudioTrack
 * write is appended to played, and JsLog lets tests wait for page notifications in order. Each
 * test starts recording and waits for sound or notifications. stopListening ends any reader thread
 * and removes the listener and source so the next test starts clean.
 */
package com.belralor.XAppFramework1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.belralor.media.FileServer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class RecordingJobsTest {
	/** 16 chunks of a 500 Hz tone at 16 kHz, as AudioReader reads them. */
	static final byte[] TONE = tone(16 * 2048);

	static byte[] tone(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length / 2; i++) {
			// Writes 16-bit little-endian samples of amplitude 12000; a 500 Hz period at 16 kHz is
			// 32 samples, so sample 8 is the peak 12000, stored as bytes -32 and 46.
			short s = (short) (12000 * Math.sin(2 * Math.PI * 500 * i / 16000.0));
			bytes[2 * i] = (byte) s;
			bytes[2 * i + 1] = (byte) (s >> 8);
		}
		return bytes;
	}

	/** The microphone: the tone, then silence; again for every take when repeat is true. */
	static void speak(final boolean repeat) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int at;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Fills past the tone with zeros; with repeat, once at reaches the tone plus 64
				// chunks of silence (32768 + 131072 bytes) the next read starts the tone again,
				// the check running only after a whole read.
				for (int i = 0; i < size; i++) {
					buffer[offset + i] = at < TONE.length ? TONE[at] : 0;
					at++;
				}
				if (repeat && at >= TONE.length + 64 * 2048) {
					at = 0;
				}
				return size;
			}
		});
	}

	/**
	 * played is written by whichever thread writes the track and read by the test, so every access
	 * locks it.
	 */
	final ByteArrayOutputStream played = new ByteArrayOutputStream();
	final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (AudioTrack track, byte[] bytes, android.media.AudioFormat format) -> {
		synchronized (played) {
			played.write(bytes, 0, bytes.length);
		}
	};

	@Before
	public void listen() {
		JsLog.urls.clear();
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	private WebPage page;

	private WebPage start() {
		page = new WebPage();
		return page;
	}

	/** Ends this test's recording before the next test listens to the speaker. */
	@After
	public void stopListening() throws Exception {
		// stopRecording(false) and a join of up to 10 s keep one test's reader thread from writing
		// into the next test's played.
		if (page != null && page.activity.mAudioReaderThread != null) {
			page.activity.stopRecording(false);
			page.activity.mAudioReaderThread.join(10000);
		}
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
	}

	private byte[] playedWhenDone(WebPage page) {
		// Polls every 300 ms for up to 20 s and returns once something has played, the size held
		// still across a poll and the reader thread has ended; last starts at -1, so at least two
		// polls are needed.
		int last = -1;
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			WebPage.settle();
			WebPage.sleep(300);
			synchronized (played) {
				if (played.size() > 0 && played.size() == last && !page.activity.mAudioReaderThread.isAlive()) {
					return played.toByteArray();
				}
				last = played.size();
			}
		}
		throw new AssertionError("nothing played");
	}

	@Test
	public void toneZeroPlaysEveryTakeBackAsRecorded() {
		WebPage page = start();
		for (int take = 1; take <= 3; take++) {
			// Each take gets a fresh source, its position back at 0, and an empty played.
			speak(false);
			synchronized (played) {
				played.reset();
			}
			// With tone 0 and a last argument of 0, the speaker must get exactly the 32768 tone
			// bytes, no more and no less.
			page.bridge.EnableRecording(0, 5000, 500, 0);
			assertArrayEquals("take " + take, TONE, playedWhenDone(page));
		}
	}

	@Test
	public void toneEffectsPlayTheTakeThroughSoundTouch() {
		speak(false);
		WebPage page = start();
		page.bridge.EnableRecording(1, 5000, 500, 0);
		byte[] pitched = playedWhenDone(page);
		// Tone 1 changes the sound: it must be longer than half the tone, 16384 bytes, and its
		// first 32768 bytes, zero-padded by copyOf when shorter, must differ from the tone.
		assertTrue(pitched.length > TONE.length / 2);
		assertFalse(Arrays.equals(TONE, Arrays.copyOf(pitched, TONE.length)));
	}

	@Test
	public void repeatReportsEveryStateAndRecordsAgain() {
		speak(true);
		WebPage page = start();
		// Pitch and tempo are set before recording; tone 999 with a last argument of 1 must still
		// give the awaited notifications in this order, the sequence starting over with the second
		// take.
		page.bridge.SetRecordingEffectPitch(-5);
		page.bridge.SetRecordingEffectTempo(20);
		page.bridge.EnableRecording(999, 5000, 500, 1);
		JsLog.await("notify_voice_recording(0, 0)", "notify_voice_recording(2, 0)", "notify_voice_recording(3, 0)",
				"notify_voice_recording(4, 0)", "notify_voice_recording(5, 0)", "notify_voice_recording(0, 0)");
		page.bridge.DisableRecording();
	}

	@Test
	public void pauseResumeAndTheActivityLifeCycle() {
		final AtomicInteger reads = new AtomicInteger();
		// This source counts reads, leaves the buffer as it is and takes 5 ms per read, so reads
		// stops growing once the reader rests.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				WebPage.sleep(5);
				return size;
			}
		});
		WebPage page = start();
		page.bridge.EnableRecording(0, 5000, 500, 1);
		JsLog.await("notify_voice_recording(8, 1)", "notify_voice_recording(0, 0)");

		// PauseRecording adds (8, 0) after the earlier (8, 1) and (0, 0), and the reader stops
		// running.
		page.bridge.PauseRecording();
		JsLog.await("notify_voice_recording(8, 1)", "notify_voice_recording(0, 0)", "notify_voice_recording(8, 0)");
		assertFalse(page.activity.mAudioReader.isRunning());
		untilTheMicrophoneRests(reads);
		page.bridge.ResumeRecording();
		JsLog.await("notify_voice_recording(8, 0)", "notify_voice_recording(8, 1)", "notify_voice_recording(0, 0)");

		// After cancelling, the log is cleared so only later notifications count; the activity is
		// paused and resumed before ResumeRecording, which then reports (8, 1).
		page.bridge.CancelRecording();
		JsLog.urls.clear();
		JsLog.await("notify_voice_recording(8, 0)");
		page.controller.pause();
		page.controller.resume();
		page.bridge.ResumeRecording();
		JsLog.await("notify_voice_recording(8, 1)");

		JsLog.urls.clear();
		// Pausing the activity pauses the recording as PauseRecording does, and resuming it sets
		// the reader running again.
		page.controller.pause();
		JsLog.await("notify_voice_recording(8, 0)");
		assertFalse(page.activity.mAudioReader.isRunning());
		untilTheMicrophoneRests(reads);
		page.controller.resume();
		JsLog.await("notify_voice_recording(8, 1)", "notify_voice_recording(0, 0)");
		assertTrue(page.activity.mAudioReader.isRunning());

		page.bridge.DisableRecording();
		WebPage.settle();
		// Disabling must let the reader thread end within 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (page.activity.mAudioReaderThread.isAlive() && System.currentTimeMillis() < end) {
			WebPage.sleep(20);
		}
		assertFalse("disabling ends the recording", page.activity.mAudioReaderThread.isAlive());
	}

	/**
	 * Waits until the paused reader has left its take. It tells the page of the pause just before
	 * it looks at the flag again, so a resume that came in between would carry on the same take.
	 */
	private static void untilTheMicrophoneRests(AtomicInteger reads) {
		int last;
		do {
			last = reads.get();
			WebPage.sleep(100);
		} while (reads.get() != last);
	}

	@Test
	public void pcmFilesPlayBeforeTheNextTakeAndAnswerAfterATake() {
		speak(true);
		WebPage page = start();
		// With a click file set at index 1 and a custom file queued, each file reports a pair of
		// notifications naming it once recording runs.
		page.bridge.SetAutoTalkingPCM("audio/click1.wav", 1);
		page.bridge.SetAutoTalkingPCMIndex(1);
		page.bridge.PlayCustomPCM("audio/beep.ogg");
		page.bridge.EnableRecording(0, 5000, 500, 1);
		JsLog.await("notify_pcm_playing(0, 0, 'audio/beep.ogg')", "notify_pcm_playing(0, 1, 'audio/beep.ogg')");
		JsLog.await("notify_pcm_playing(1, 0, 'audio/click1.wav')", "notify_pcm_playing(1, 1, 'audio/click1.wav')");
		page.bridge.DisableRecording();
	}

	@Test
	public void cancellingDropsTheVoiceMessagesNotYetPlayed() throws Exception {
		// The server returns 6000 zero bytes for any path; three messages are queued, and
		// cancelling as soon as the first request arrives must leave the other two unfetched.
		try (FileServer server = new FileServer(new byte[6000])) {
			speak(true);
			WebPage page = start();
			for (int i = 1; i <= 3; i++) {
				page.bridge.PlayCustomPCM(server.url("m" + i + ".pcm"));
			}
			page.bridge.EnableRecording(0, 5000, 500, 1);
			// Waits up to 1000 rounds, at least 5 s, for the first fetch.
			for (int i = 0; i < 1000 && server.requests.get() == 0; i++) {
				WebPage.settle();
				WebPage.sleep(5);
			}
			page.bridge.CancelRecording();
			WebPage.settle();
			assertEquals("only the message playing when cancelled was fetched", 1, server.requests.get());
		}
	}

	@Test
	public void anHttpVoiceMessageSoundsEachTimeAndTheSecondFromTheCache() throws Exception {
		byte[] clip = new byte[6000];
		// Fills the clip with 7i+3 modulo 256, as in 3, 10, 17; 7 is odd, so each 256-byte run
		// holds every byte value once and silence can never match it.
		for (int i = 0; i < clip.length; i++) {
			clip[i] = (byte) (7 * i + 3);
		}
		try (FileServer server = new FileServer(clip)) {
			String url = server.url("hello.pcm");
			String stop = "notify_pcm_playing(0, 1, '" + url + "')";
			speak(true);
			WebPage page = start();
			page.bridge.PlayCustomPCM(url);
			page.bridge.EnableRecording(0, 5000, 500, 1);
			JsLog.await(stop, stop);
			// The request count after the first play must hold after the second, so the second
			// sound comes from the cache.
			int requests = server.requests.get();
			page.bridge.PlayCustomPCM(url);
			JsLog.await(stop, stop, stop);
			page.bridge.DisableRecording();
			assertEquals(requests, server.requests.get());
			byte[] sound;
			synchronized (played) {
				sound = played.toByteArray();
			}
			int times = 0;
			// Counts each offset where the whole clip appears in what the speaker got; exactly two
			// means each play sounded once.
			for (int at = 0; at + clip.length <= sound.length; at++) {
				if (sound[at] == clip[0] && Arrays.equals(clip, Arrays.copyOfRange(sound, at, at + clip.length))) {
					times++;
				}
			}
			assertEquals(2, times);
		}
	}
}
