package com.belralor.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiteZipTest {
	static {
		System.loadLibrary("LiteZip");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final LiteZip zip = new LiteZip();

	// An even second, as a zip entry's DOS date keeps it.
	private static final long FILE_TIME = 1304665690000L;

	private File makeArchive(String password) throws Exception {
		File file = tmp.newFile("plain.txt");
		Files.write(file.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
		file.setLastModified(FILE_TIME);
		File folder = tmp.newFolder("album");
		Files.write(new File(folder, "photo.jpg").toPath(), new byte[] { 1, 2, 3 });
		new File(folder, "empty").mkdir();
		folder.setLastModified(FILE_TIME);

		File archive = new File(tmp.getRoot(), "test.zip");
		assertTrue(zip.createZipFile(archive.getPath(), password));
		assertTrue(zip.isCreateZipFile() && zip.isOpenZipFile());
		assertTrue(zip.addZipBuffer("hello", "notes/a.txt", null));
		assertTrue(zip.addZipBuffer("ignored", "data.bin", new byte[] { 9, 8, 7 }));
		assertTrue(zip.addZipFile(file.getPath()));
		assertTrue(zip.addZipFile(file.getPath(), "docs"));
		assertTrue(zip.addZipFile(file.getPath(), "docs", "renamed.txt"));
		assertTrue(zip.addZipFolder(folder.getPath()));
		assertTrue(zip.closeZipFile());
		assertFalse(zip.isOpenZipFile());
		assertEquals(0, zip.getZipResultError());
		return archive;
	}

	@Test
	public void zipsEntriesUnderTheirNamesAndDates() throws Exception {
		File archive = makeArchive(null);
		try (ZipFile read = new ZipFile(archive)) {
			assertTrue(read.getEntry("plain.txt") != null && read.getEntry("docs/plain.txt") != null
					&& read.getEntry("docs/renamed.txt") != null && read.getEntry("album/photo.jpg") != null
					&& read.getEntry("album/empty/") != null);
			assertEquals(FILE_TIME, read.getEntry("docs/plain.txt").getTime());
			assertEquals(FILE_TIME, read.getEntry("album/").getTime());
			assertTrue(Math.abs(System.currentTimeMillis() - read.getEntry("data.bin").getTime()) < 60000);
		}

		assertTrue(zip.openUnZipFile(archive.getPath(), null));
		assertTrue(zip.findUnZipItem("data.bin"));
		assertArrayEquals(new byte[] { 9, 8, 7 }, zip.createMemoryUnZipItem());
		zip.closeUnZipFile();
	}

	@Test
	public void unzipsAPasswordArchiveIntoAFolder() throws Exception {
		File archive = makeArchive("secret");
		try (ZipFile read = new ZipFile(archive)) {
			throw new AssertionError("entries are encrypted");
		} catch (ZipException encrypted) {
			assertTrue(encrypted.getMessage(), encrypted.getMessage().contains("encrypted"));
		}
		assertTrue(zip.openUnZipFile(archive.getPath(), "secret"));
		assertTrue(zip.isOpenUnZipFile());
		assertEquals(8, zip.getUnZipItemCount());
		assertTrue(zip.setIndexUnZipItem(0));
		assertEquals("notes/a.txt", zip.getPathNameUnZipItem());
		assertEquals("a.txt", zip.getNameUnZipItem());
		assertEquals("hello", new String(zip.createMemoryUnZipItem(), StandardCharsets.UTF_8));
		assertTrue(zip.findUnZipItem("album/empty/"));
		assertTrue(zip.isUnZipItemFolder());
		assertEquals("empty", zip.getNameUnZipItem());

		File one = tmp.newFolder("one");
		zip.setUnzipBaseFolder(one.getPath());
		assertTrue(zip.findUnZipItem("docs/renamed.txt"));
		assertTrue(zip.createFileSystemUnZipItem());
		assertEquals("plain text", new String(Files.readAllBytes(new File(one, "docs/renamed.txt").toPath()), StandardCharsets.UTF_8));

		File all = tmp.newFolder("all");
		zip.setUnzipBaseFolder(all.getPath());
		assertTrue(zip.createFullUnZipItem());
		assertTrue(zip.closeUnZipFile());
		assertFalse(zip.isOpenUnZipFile());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(all, "album/photo.jpg").toPath()));
		assertTrue(new File(all, "album/empty").isDirectory());

		File once = tmp.newFolder("once");
		assertTrue(zip.openOnceAllUnZipFile(archive.getPath(), once.getPath(), "secret"));
		assertEquals("hello", new String(Files.readAllBytes(new File(once, "notes/a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals(0, zip.getUnZipResultError());
		assertEquals("", zip.getUnZipResultErrorMsg());
		assertFalse(zip.isOpenUnZipFile());
	}

	@Test
	public void errorsHaveTheirOwnCodesAndWords() throws Exception {
		File archive = makeArchive("secret");

		assertFalse(zip.openUnZipFile(new File(tmp.getRoot(), "none.zip").getPath(), null));
		int missing = zip.getUnZipResultError();
		assertNotEquals(0, missing);
		assertEquals("cannot open the archive", zip.getUnZipResultErrorMsg());

		assertTrue(zip.openUnZipFile(archive.getPath(), "wrong"));
		assertTrue(zip.findUnZipItem("notes/a.txt"));
		assertNull(zip.createMemoryUnZipItem());
		int wrong = zip.getUnZipResultError();
		assertNotEquals(0, wrong);
		assertNotEquals(missing, wrong);
		assertEquals("wrong password or damaged entry", zip.getUnZipResultErrorMsg());
		assertFalse(zip.openOnceAllUnZipFile(archive.getPath(), tmp.newFolder("x").getPath(), ""));
		assertEquals(wrong, zip.getUnZipResultError());

		assertTrue(zip.openUnZipFile(archive.getPath(), "secret"));
		assertFalse(zip.findUnZipItem("no/such.txt"));
		assertEquals("no such entry", zip.getUnZipResultErrorMsg());
		assertFalse(zip.setIndexUnZipItem(99));
		zip.closeUnZipFile();

		assertFalse(zip.addZipBuffer("x", "x.txt", null));
		assertEquals("no archive is open", zip.getZipResultErrorMsg());
		assertTrue(zip.createZipFile(new File(tmp.getRoot(), "b.zip").getPath(), null));
		assertFalse(zip.addZipFile(new File(tmp.getRoot(), "absent").getPath()));
		assertNotEquals(0, zip.getZipResultError());
		assertFalse(zip.addZipFolder(new File(tmp.getRoot(), "no-such-folder").getPath()));
		zip.closeZipFile();
		try (ZipFile read = new ZipFile(new File(tmp.getRoot(), "b.zip"))) {
			assertEquals(0, read.size());
		}
	}
}
