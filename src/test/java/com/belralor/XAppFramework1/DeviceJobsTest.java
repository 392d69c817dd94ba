/*
 * Robolectric tests that drive the device jobs through the page's bridge and check what the page
 * is told back. Each test builds a WebPage, calls a bridge method and runs the main looper with
 * WebPage.settle. It then inspects the started activity through its shadow, feeds it a result with
 * receiveResult and compares the javascript: URL the page receives. The upload test runs a local
 * HTTP server and waits with page.await instead, because the upload finishes on another thread.
 */
package com.belralor.XAppFramework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/** The device's media provider: every picture is the file named by the last path segment. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores projection and selection and returns one row whose DATA is /sdcard/DCIM/ plus
		 * the URI's last segment, so .../media/cat.jpg gives /sdcard/DCIM/cat.jpg.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() });
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void voiceRecognitionStartsWhenInstalledAndGivesTheMatches() {
		WebPage page = new WebPage();
		page.bridge.EnableNotifyVoiceRecognition();
		WebPage.settle();
		// The first request must start nothing, because no activity resolves
		// ACTION_RECOGNIZE_SPEECH yet.
		assertNull("no recognizer installed", shadowOf(page.activity).getNextStartedActivity());

		Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.speech";
		info.activityInfo.name = "Recognizer";
		shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(recognize, info);
		page.bridge.EnableNotifyVoiceRecognition();
		WebPage.settle();
		Intent started = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());

		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("what's the weather", "second")));
		shadowOf(page.activity).receiveResult(started, Activity.RESULT_OK, data);
		// The matches are joined with |, and the apostrophe is escaped with a backslash so the
		// quoted JS string stays whole; the Java literal doubles that backslash.
		assertEquals("javascript:result_voice_recognition('what\\'s the weather|second')", page.js());
	}

	@Test
	public void cameraPictureIsSavedAsJpegUnderSdcard() {
		WebPage page = new WebPage();
		page.bridge.SetCameraSensorType(0);
		page.bridge.EnableNotifyCamera();
		WebPage.settle();
		Intent started = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());

		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// The picture is passed in the "data" extra, as the capture intent returns a thumbnail
		// when no output URI is given.
		shadowOf(page.activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		String js = page.js();
		assertTrue(js, js.matches("javascript:capture_image\\('/sdcard/XAppFramework/lotto_\\d+\\.jpg'\\)"));
		// The file name holds varying digits, so the path is cut from between the quotes: the
		// prefix is dropped, along with the trailing "')".
		File saved = new File(js.substring("javascript:capture_image('".length(), js.length() - 2));
		assertTrue(saved.length() > 0);
		saved.delete();
	}

	@Test
	public void selectPictureGivesTheChosenFilePath() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		WebPage page = new WebPage();
		page.bridge.EnableNotifySelectPicture();
		WebPage.settle();
		Intent chooser = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", target.getType());

		shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/cat.jpg")));
		assertEquals("javascript:select_picture('/sdcard/DCIM/cat.jpg')", page.js());
	}

	@Test
	public void uploadPostsTheFileAndGivesTheAnswerOrAnErrorCode() throws Exception {
		final StringBuilder received = new StringBuilder();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.createContext("/broken", exchange -> {
			// A length of -1 means no response body; the 500 status makes the uploader report a
			// failure.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The non-ASCII name with a space checks that the part's filename is written as UTF-8
			// and survives when the body is decoded as UTF-8.
			File file = File.createTempFile("제주 메모", ".txt");
			FileOutputStream out = new FileOutputStream(file);
			out.write("file body".getBytes(StandardCharsets.UTF_8));
			out.close();

			WebPage page = new WebPage();
			page.bridge.EnableNotifyUploadFile(base + "/up", file.getPath());
			// Runs the main looper until the callback arrives, because the result crosses from the
			// uploader thread as a message.
			page.await("javascript:result_upload_file('stored')");
			assertTrue(received.toString(), received.toString().contains("filename=\"" + file.getName() + "\"")
					&& received.toString().contains("file body"));

			// A path with no file behind it must give 0x1003 before any connection is made; the
			// 500 answer must give 0x1004.
			page.bridge.EnableNotifyUploadFile(base + "/up", file.getPath() + ".missing");
			page.await("javascript:result_upload_file('0x1003')");
			page.bridge.EnableNotifyUploadFile(base + "/broken", file.getPath());
			page.await("javascript:result_upload_file('0x1004')");
			file.delete();
		} finally {
			// In finally, so the server stops even when an assertion fails.
			server.stop(0);
		}
	}
}
