package com.belralor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the SoundTouchProcess library, through the natives AudioReader declares. */
@RunWith(RobolectricTestRunner.class)
public class SoundTouchProcessTest {
	private final AudioReader reader = new AudioReader(RuntimeEnvironment.getApplication(),
			new Handler(Looper.getMainLooper()), 5000, 500, false, false);

	private static byte[] samples(int... values) {
		byte[] bytes = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			bytes[2 * i] = (byte) values[i];
			bytes[2 * i + 1] = (byte) (values[i] >> 8);
		}
		return bytes;
	}

	private static byte[] sine(int count, double hz, int amplitude) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = (int) (amplitude * Math.sin(2 * Math.PI * hz * i / 16000));
		}
		return samples(values);
	}

	private static int peak(byte[] bytes) {
		int peak = 0;
		for (int i = 0; i < bytes.length / 2; i++) {
			peak = Math.max(peak, Math.abs((short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8))));
		}
		return peak;
	}

	private static int crossings(byte[] bytes) {
		int count = 0;
		for (int i = 1; i < bytes.length / 2; i++) {
			short a = (short) ((bytes[2 * i - 2] & 0xff) | (bytes[2 * i - 1] << 8));
			short b = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
			if ((a < 0) != (b < 0)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void aBufferIsSilentWhenNoSampleGoesOverTheLimit() {
		assertTrue(reader.processFilterSilenceSamples(samples(0, 100, -100, 1500), 1500));
		assertFalse(reader.processFilterSilenceSamples(samples(0, 100, -1501, 0), 1500));
	}

	@Test
	public void putRecordsTheMagnitudesAndReceiveScalesAndClips() {
		reader.setSourceSampleRate(16000);
		assertTrue(reader.processPutSamples(samples(100, -300, 200, -400)));
		assertEquals(400, reader.getSoundMaxSample());
		assertEquals(100, reader.getSoundMinSample());
		assertEquals(250, reader.getSoundAvgSample());

		reader.setSourceSampleRate(16000);
		reader.processPutSamples(sine(16000, 440, 1000));
		byte[] unit = reader.processReceiveSamples(true);
		assertTrue(unit.length > 0);
		assertTrue(Math.abs(peak(unit) - 1000) < 100);

		reader.setSourceSampleRate(16000);
		reader.setSettingVolume(3.0f);
		reader.processPutSamples(sine(16000, 440, 1000));
		assertTrue(Math.abs(peak(reader.processReceiveSamples(true)) - 3000) < 300);

		reader.setSourceSampleRate(16000);
		reader.setSettingVolume(100.0f);
		reader.processPutSamples(sine(16000, 440, 1000));
		byte[] loud = reader.processReceiveSamples(true);
		int railed = 0;
		for (int i = 0; i < loud.length / 2; i++) {
			short s = (short) ((loud[2 * i] & 0xff) | (loud[2 * i + 1] << 8));
			railed += (s == 32767 || s == -32768) ? 1 : 0;
		}
		assertTrue("clipped to 16 bits", railed > loud.length / 2 * 0.5);
		assertEquals("nothing left", 0, reader.processReceiveSamples(false).length);
	}

	@Test
	public void aPitchChangeChangesTheOutput() {
		reader.setSourceSampleRate(16000);
		reader.processPutSamples(sine(16000, 440, 8000));
		int plain = crossings(reader.processReceiveSamples(true));

		reader.setSourceSampleRate(16000);
		reader.setSettingPitchSemiTones(12);
		reader.processPutSamples(sine(16000, 440, 8000));
		byte[] octave = reader.processReceiveSamples(true);
		double ratio = crossings(octave) / (double) plain;
		assertTrue("an octave up doubles the frequency: " + ratio, ratio > 1.8 && ratio < 2.2);
	}
}
