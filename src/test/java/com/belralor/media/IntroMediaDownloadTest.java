package com.belralor.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroMediaDownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] body = "0123456789".getBytes();

	@Test
	public void downloadsOnceThenAnswersFromTheCache() throws Exception {
		try (FileServer server = new FileServer(body)) {
			IntroMediaDownload down = new IntroMediaDownload();
			assertEquals(2, down.startDownload(app, server.url("a/song.mp3"), "song.mp3", false));
			File cached = new File(down.getCacheFile());
			assertEquals(10, cached.length());
			assertEquals(10, down.getCacheFileSize());
			int requests = server.requests.get();

			assertEquals(1, new IntroMediaDownload().startDownload(app, server.url("a/song.mp3"), "song.mp3", false));
			assertEquals("a complete cached file needs no request", requests, server.requests.get());

			cached.delete();
			assertEquals("the same instance does not ask again", -1, down.startDownload(app, server.url("a/song.mp3"), "song.mp3", false));
			assertEquals(requests, server.requests.get());
		}
	}

	@Test
	public void aCachedFileOfAnotherSizeIsDroppedAndFetchedAgain() throws Exception {
		try (FileServer server = new FileServer(body)) {
			IntroMediaDownload down = new IntroMediaDownload();
			down.startDownload(app, server.url("b.mp3"), "b.mp3", false);
			FileOutputStream grow = new FileOutputStream(down.getCacheFile(), true);
			grow.write(1);
			grow.close();
			assertEquals(null, down.getCacheSavePath(app, server.url("b.mp3"), "b.mp3"));
			int requests = server.requests.get();
			assertEquals(2, new IntroMediaDownload().startDownload(app, server.url("b.mp3"), "b.mp3", false));
			assertTrue(server.requests.get() > requests);
			assertEquals(10, new File(down.getCacheSavePath(app, server.url("b.mp3"), "b.mp3")).length());
		}
	}

	@Test
	public void aPartlyDownloadedFileIsCompletedFromWhereItStopped() throws Exception {
		try (FileServer server = new FileServer(body)) {
			File dir = new File(new IntroMediaDownload().getCacheDirectory(app));
			for (String name : new String[] { "part.mp3", "part.pcm" }) {
				FileOutputStream part = new FileOutputStream(new File(dir, name));
				part.write(body, 0, 4);
				part.close();
			}
			assertEquals(2, new IntroMediaDownload().startDownload(app, server.url("part.mp3"), "part.mp3", false));
			assertArrayEquals(body, Files.readAllBytes(new File(dir, "part.mp3").toPath()));
			assertEquals(1, new IntroMediaDownload().startDownload(app, server.url("part.mp3"), "part.mp3", false));
			assertEquals("the streamed voice download too", 2,
					new IntroMediaDownload().startDownloadAudioDevice(app, server.url("part.pcm"), "part.pcm", null, 0));
			assertArrayEquals(body, Files.readAllBytes(new File(dir, "part.pcm").toPath()));
		}
	}

	@Test
	public void twoDownloadsInTheBackgroundEachSaveTheirOwnFile() throws Exception {
		try (FileServer server = new FileServer(body)) {
			IntroMediaDownload down = new IntroMediaDownload();
			assertEquals(0, down.startDownload(app, server.url("t1.mp3"), "t1.mp3", true));
			assertEquals(0, down.startDownload(app, server.url("t2.mp3"), "t2.mp3", true));
			for (int i = 0; i < 500 && (down.getCacheSavePath(app, server.url("t1.mp3"), "t1.mp3") == null
					|| down.getCacheSavePath(app, server.url("t2.mp3"), "t2.mp3") == null); i++) {
				Thread.sleep(10);
			}
			assertEquals(10, new File(down.getCacheSavePath(app, server.url("t1.mp3"), "t1.mp3")).length());
			assertEquals(10, new File(down.getCacheSavePath(app, server.url("t2.mp3"), "t2.mp3")).length());
		}
	}

	@Test
	public void aFailedDownloadOrANameOutsideTheCacheIsRefused() throws Exception {
		try (FileServer server = new FileServer(body)) {
			IntroMediaDownload down = new IntroMediaDownload();
			assertEquals(-1, down.startDownload(app, server.url("missing/c.mp3"), "c.mp3", false));
			assertEquals(-1, down.startDownload(app, server.url("x"), "../x", false));
			assertFalse(new File(down.getCacheDirectory(app), "../x").exists());
		}
	}

	@Test
	public void theTableKeepsTheMostRecentFirstAndAtMost300() throws Exception {
		IntroMediaDownload down = new IntroMediaDownload();
		File dir = new File(down.getCacheDirectory(app));
		File oldest = new File(dir, "f0");
		assertTrue(oldest.createNewFile());
		down.mContext = app;
		for (int i = 0; i <= 300; i++) {
			down.saveMediaInfoLocalStorage(new File(dir, "f" + i).getPath(), 1);
		}
		SharedPreferences prefs = IntroMediaDownload.getPrivatePreferences(app);
		assertEquals(300, prefs.getInt("IntroMediaCount", 0));
		assertEquals(new File(dir, "f300").getPath(), prefs.getString("IntroMediaFilePath1", ""));
		assertEquals(new File(dir, "f1").getPath(), prefs.getString("IntroMediaFilePath300", ""));
		assertFalse("the entry pushed out loses its file", oldest.exists());
	}

	@Test
	public void clearCacheDirectoryEmptiesTheFolder() throws Exception {
		IntroMediaDownload down = new IntroMediaDownload();
		File file = new File(down.getCacheDirectory(app), "old.mp3");
		assertTrue(file.createNewFile());
		down.clearCacheDirectory(app);
		assertFalse(file.exists());
		assertTrue(new File(down.getCacheDirectory(app)).isDirectory());

		File noStorage = File.createTempFile("sdcard", null);
		ShadowEnvironment.setExternalStorageDirectory(noStorage.toPath());
		assertFalse("no storage: nothing to clear", down.clearCacheDirectory(app));
	}
}
