/*
 * Tests the page bridge's sound functions with SoundPool replaced by a recording shadow, which
 * appends one text line to a shared list for each load, play, stop, pause, resume, loop or volume
 * call. Each test builds a WebPage, calls bridge methods, and runs the main looper with
 * WebPage.settle so that posted work runs. It then checks the tail of the recorded list, the
 * activity's mSounds and mSoundStreams maps, or the last javascript: URL. The list is static, so
 * clear() empties it before each test.
 */
package com.belralor.XAppFramework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.belralor.media.FileServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundJobsTest.RecordingSoundPool.class)
public class SoundJobsTest {
	/** The device's sound pool: what was loaded under which id, and what was done to streams. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Shared by every shadow instance and emptied in clear(); entries read like "play 100 loop
		 * 0 volume 1.0 stream 1", so tests compare whole strings or prefixes.
		 */
		static final List<String> calls = new ArrayList<String>();
		/**
		 * Asset loads number their ids from 100 for each pool, so the first asset loaded into a
		 * fresh pool gets 100; theClickEffectPlaysTheClickSound depends on that.
		 */
		private int nextId = 100;

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// Records the descriptor's length rather than a name, so tests compare it against
			// assetLength of the asset they expect. The id comes from this shadow, not from super.
			calls.add("load asset " + afd.getLength());
			return nextId++;
		}

		@Override
		@Implementation
		protected int load(String path, int priority) {
			calls.add("load " + path);
			// Path loads go through ShadowSoundPool, so wasPathPlayed can later match the path.
			return super.load(path, priority);
		}

		@Override
		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int effectId) {
			// Super picks the stream id first, so the recorded line can carry it; only the left
			// volume is recorded.
			int stream = super._play(soundId, left, right, priority, loop, rate, effectId);
			calls.add("play " + soundId + " loop " + loop + " volume " + left + " stream " + stream);
			return stream;
		}

		@Implementation
		protected void stop(int stream) { calls.add("stop " + stream); }

		@Implementation
		protected void pause(int stream) { calls.add("pause " + stream); }

		@Implementation
		protected void resume(int stream) { calls.add("resume " + stream); }

		@Implementation
		protected void setLoop(int stream, int loop) { calls.add("loop " + stream + " " + loop); }

		@Implementation
		protected void setVolume(int stream, float left, float right) { calls.add("volume " + stream + " " + left); }
	}

	@Before
	public void clear() {
		// Without this, lines from an earlier test in the same run would shift the indexes and
		// tails that the assertions read.
		RecordingSoundPool.calls.clear();
	}

	private static String last() {
		// Throws if nothing has been recorded yet.
		return RecordingSoundPool.calls.get(RecordingSoundPool.calls.size() - 1);
	}

	private long assetLength(WebPage page, String name) throws Exception {
		// Opens the asset through the activity's AssetManager, giving the same length that
		// load(AssetFileDescriptor) records for that asset.
		return page.activity.getAssets().openFd(name).getLength();
	}

	@Test
	public void anAssetSoundIsPreloadedPlayedAndControlled() throws Exception {
		WebPage page = new WebPage();
		page.bridge.SetPreLoadAudio("audio/beep.ogg", 1);
		WebPage.settle();
		assertEquals("load asset " + assetLength(page, "audio/beep.ogg"), last());
		// The preload_audio callback is only expected after 150 ms of looper time, longer than
		// settle's 20 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
		// The trailing 1 reports success; a failed download is reported with 0 further down.
		assertEquals("javascript:preload_audio('audio/beep.ogg', 1)", page.js());
		// mSounds maps the sound's name to the pool id that load returned.
		int key = page.activity.mSounds.get("audio/beep.ogg");

		page.bridge.SetPlayAudio("audio/beep.ogg", 1, 0.5f);
		WebPage.settle();
		// A loop flag of 1 on the bridge reaches the pool as loop -1, SoundPool's value for
		// repeating forever, and 0.5 is passed as the left volume.
		assertTrue(last(), last().startsWith("play " + key + " loop -1 volume 0.5 stream "));
		// mSoundStreams maps the name to the stream id that play returned; later controls address
		// that stream.
		int stream = page.activity.mSoundStreams.get("audio/beep.ogg");

		page.bridge.SetPlayAudioLoop("audio/beep.ogg", 0);
		page.bridge.SetPlayAudioVolume("audio/beep.ogg", 0.25f);
		page.bridge.PausePlayAudio("audio/beep.ogg");
		page.bridge.ResumePlayAudio("audio/beep.ogg");
		page.bridge.PauseTotalPlayAudio();
		page.bridge.ResumeTotalPlayAudio();
		page.bridge.StopPlayAudio("audio/beep.ogg");
		WebPage.settle();
		List<String> calls = RecordingSoundPool.calls;
		// Exactly seven records, in call order. The total pause and resume also land on this
		// stream because it is the only one playing.
		assertEquals(List.of("loop " + stream + " 0", "volume " + stream + " 0.25", "pause " + stream, "resume " + stream,
				"pause " + stream, "resume " + stream, "stop " + stream), calls.subList(calls.size() - 7, calls.size()));

		page.bridge.SetPlayAudio("audio/none.ogg", 0, 1f);
		WebPage.settle();
		// The bridge is asked to play an asset that can't be opened, and the test expects no pool
		// id to be stored for it.
		assertFalse("a sound that can't be opened plays nothing", page.activity.mSounds.containsKey("audio/none.ogg"));
		page.bridge.SetPlayAudio("audio/beep.ogg", 0, 1f);
		page.bridge.SetPlayAudio("audio/click1.wav", 0, 1f);
		WebPage.settle();
		page.bridge.StopTotalPlayAudio();
		WebPage.settle();
		// With two streams playing, StopTotalPlayAudio stops both, so the last two records are
		// stops and the stream map ends up empty.
		assertTrue(calls.get(calls.size() - 1).startsWith("stop ") && calls.get(calls.size() - 2).startsWith("stop "));
		assertTrue(page.activity.mSoundStreams.isEmpty());
	}

	@Test
	public void theClickEffectPlaysTheClickSound() throws Exception {
		WebPage page = new WebPage();
		// Building the activity loads click1.wav first, so it is record 0 and, by the id counter,
		// pool id 100.
		assertEquals("load asset " + assetLength(page, "audio/click1.wav"), RecordingSoundPool.calls.get(0));
		page.bridge.SetPlaySoundEffect(0);
		WebPage.settle();
		// Effect 0 plays id 100 once (loop 0) at full volume 1.0.
		assertTrue(last(), last().startsWith("play 100 loop 0 volume 1.0"));
	}

	@Test
	public void aFolderAppPathLoadsRelativeAndAbsoluteFiles() throws Exception {
		WebPage page = new WebPage();
		File folder = new File(page.activity.getFilesDir(), "app");
		// From here on, relative sound names are resolved against this folder.
		page.activity.setAppPath(folder.getPath());
		page.bridge.SetPreLoadAudio("./a.ogg", 1);
		page.bridge.SetPreLoadAudio("b.ogg", 1);
		page.bridge.SetPlayAudio("/data/c.ogg", 0, 1f);
		WebPage.settle();
		List<String> calls = RecordingSoundPool.calls;
		// Index 0 is the click asset loaded at startup, so the three loads here are records 1 to
		// 3. "./a.ogg" and "b.ogg" both end up under the folder, and the absolute path is kept as
		// given.
		assertEquals("load " + folder.getPath() + "/a.ogg", calls.get(1));
		assertEquals("load " + folder.getPath() + "/b.ogg", calls.get(2));
		assertEquals("load /data/c.ogg", calls.get(3));
		// Playing a sound that was not preloaded still loads it by path and plays it.
		assertTrue(shadowOf(page.activity.mSoundPool).wasPathPlayed("/data/c.ogg"));
	}

	@Test
	public void anHttpSoundIsDownloadedOnceIntoTheCache() throws Exception {
		try (FileServer server = new FileServer(new byte[] { 1, 2, 3, 4 })) {
			WebPage page = new WebPage();
			String url = server.url("sounds/hit.ogg");
			page.bridge.SetPreLoadAudio(url, 1);
			WebPage.settle();
			// The expected file is the cache path mMediaDown derives from the URL and the file
			// name.
			String cached = page.activity.mMediaDown.getCacheSavePath(page.activity, url, "hit.ogg");
			assertEquals("load " + cached, last());
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
			assertEquals("javascript:preload_audio('" + url + "', 1)", page.js());

			// Taking the request count before repeating the preload shows that the second preload
			// is answered from the cache without reaching the server.
			int requests = server.requests.get();
			page.bridge.SetPreLoadAudio(url, 1);
			assertEquals("javascript:preload_audio('" + url + "', 1)", page.js());
			assertEquals(requests, server.requests.get());

			page.bridge.SetPreLoadAudio(server.url("missing/no.ogg"), 1);
			// A download that fails is reported to the page with 0 instead of 1.
			assertEquals("javascript:preload_audio('" + server.url("missing/no.ogg") + "', 0)", page.js());

			String other = server.url("sounds/other.ogg");
			page.bridge.SetPlayAudio(other, 0, 1f);
			WebPage.settle();
			// Playing an HTTP sound that was never preloaded downloads it and plays it from its
			// cache path.
			assertTrue(shadowOf(page.activity.mSoundPool).wasPathPlayed(
					page.activity.mMediaDown.getCacheSavePath(page.activity, other, "other.ogg")));
		}
	}

	@Test
	public void soundVolumeIsAShareOfTheMaximumAndIsRestored() {
		WebPage page = new WebPage();
		AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A known starting level, so that RestoreSoundVolume can be checked against it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		page.bridge.SetSoundVolume(50);
		WebPage.settle();
		// 50 is a percentage of the maximum, truncated by integer division: a maximum of 15 would
		// give 7.
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		page.bridge.SetSoundVolume(100);
		page.bridge.RestoreSoundVolume();
		WebPage.settle();
		// After two changes, restoring gives the level from before the first change (3), not from
		// before the second.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
