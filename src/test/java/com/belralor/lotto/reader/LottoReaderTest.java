/*
 * Tests the lotto ticket scanner. LottoReaderActivity is started from the page's camera bridge and
 * fed synthetic NV21 preview frames through ShadowCamera; it shows the cropped ticket when it
 * finds one, sends it to a local LottoRecognitionServer stub on request, fills the number rows
 * from the answer and returns that answer to the page. Before each test a back camera is
 * registered and every MediaPlayer shadow created is collected, so beeped() can tell whether the
 * detection sound started. Views are found by fixed ids, and the camera is reached by reflection.
 * Detection and recognition run on worker threads, so settle mixes looper time with real sleeps.
 */
package com.belralor.lotto.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belralor.XAppFramework1.WebPage;
import com.belralor.stubs.LottoRecognitionServer;
import com.belralor.zxing.ResultPoint;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LottoReaderTest {
	/**
	 * Preview frame size: 320 by 240.
	 */
	static final int W = 320, H = 240;

	// The views LottoReaderActivity builds, by the ids it hands out from 0x1000 on.
	static final int SURFACE = 0x1000, RESULT = 0x1002, IMAGE = 0x1005, COUNTER = 0x1008, FIRST_ROW = 0x100b,
			RECOGNIZE = 0x1034, OK = 0x1035, STATUS = 0x1036;

	/** An NV21 frame: dark, with a bright rectangle from (left, top) to (right, bottom) inclusive. */
	static byte[] frame(int left, int top, int right, int bottom) {
		// NV21 needs W*H*3/2 = 115200 bytes; only the luminance plane (the first W*H bytes) is
		// written, and the chroma bytes stay 0.
		byte[] data = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean paper = x >= left && x <= right && y >= top && y <= bottom;
				// Paper varies from 200 to 239 with x+y, so it is not flat, while the background
				// stays at 40; values above 127 are stored as negative bytes.
				data[y * W + x] = (byte) (paper ? 200 + (x + y) % 40 : 40);
			}
		}
		return data;
	}

	/**
	 * The ticket covers x 60..259 and y 48..191, which is 200 by 144 pixels.
	 */
	static final byte[] TICKET = frame(60, 48, 259, 191);

	@Before
	public void device() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is a back-facing camera, so the activity has a camera to open.
		ShadowCamera.addCameraInfo(0, back);
		// Every media source reports a 150 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		// Collects each player's shadow as it is created; release() removes the listener so it
		// does not outlive the test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void release() {
		ShadowMediaPlayer.setCreateListener(null);
	}

	/**
	 * JUnit makes a new test instance for each test, so each test starts with an empty list.
	 */
	private final java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<ShadowMediaPlayer>();

	private boolean beeped() {
		for (ShadowMediaPlayer player : players) {
			// PLAYBACK_COMPLETED also counts, because the 150 ms sound may already have ended by
			// the time this is checked.
			if (player.getState() == ShadowMediaPlayer.State.STARTED || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
				return true;
			}
		}
		return false;
	}

	private ActivityController<LottoReaderActivity> controller;
	private LottoReaderActivity activity;

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(LottoReaderActivity.class, intent).setup();
		activity = controller.get();
		SurfaceView surface = activity.findViewById(SURFACE);
		// The test calls surfaceCreated on each registered callback itself, so code waiting for
		// the surface runs.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	/** The camera CameraManager opened. */
	private static Camera camera() throws Exception {
		// CameraManager keeps its Camera in a private field named camera; it is read from the
		// singleton.
		java.lang.reflect.Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(CameraManager.get());
	}

	/** Hands a preview frame to whoever asked for it and waits for the worker threads' answer. */
	private void preview(byte[] data) throws Exception {
		// Passes data to the preview callback the activity registered on this camera.
		shadowOf(camera()).invokePreviewCallback(data);
		settle();
	}

	private static void settle() {
		// 60 rounds, about 600 ms of looper time and roughly 600 ms of real time for the worker
		// threads.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void await(int id, String prefix) {
		// Up to 100 settle rounds, roughly a minute at worst, before the assertion reports the
		// last text.
		for (int i = 0; i < 100 && !text(id).startsWith(prefix); i++) {
			settle();
		}
		assertTrue(text(id), text(id).startsWith(prefix));
	}

	@Test
	public void scansRecognizesAndReturnsTheTicket() throws Exception {
		try (LottoRecognitionServer server = new LottoRecognitionServer(LottoRecognitionServer.PORT)) {
			WebPage page = new WebPage();
			page.bridge.SetCameraSensorType(1);
			page.bridge.EnableNotifyCamera();
			WebPage.settle();
			Intent scan = shadowOf(page.activity).getNextStartedActivity();
			assertEquals(LottoReaderActivity.class.getName(), scan.getComponent().getClassName());
			open(scan);

			// Since right is less than left, no pixel is bright: a uniformly dark frame, with no
			// ticket, no result view and no beep.
			preview(frame(0, 0, -1, -1));
			assertEquals(View.GONE, activity.findViewById(RESULT).getVisibility());
			assertFalse(beeped());
			preview(TICKET);
			assertEquals("a frame without a ticket asks for the next", View.VISIBLE, activity.findViewById(RESULT).getVisibility());
			assertTrue(beeped());
			Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(IMAGE)).getDrawable()).getBitmap();
			// 144 wide and 200 high: the 200 by 144 ticket area, turned.
			assertEquals(144, shown.getWidth());
			assertEquals(200, shown.getHeight());

			activity.findViewById(RECOGNIZE).performClick();
			await(STATUS, "인식 성공");
			assertEquals(1, server.uploads());
			assertEquals("1", text(COUNTER));
			String row = "A";
			// The six number cells sit at FIRST_ROW+2 to FIRST_ROW+7; each must be a two-digit
			// number from 01 to 45.
			for (int n = 0; n < 6; n++) {
				row += text(FIRST_ROW + 2 + n);
			}
			assertTrue(row, row.matches("A(0[1-9]|[1-3][0-9]|4[0-5]){6}"));

			activity.findViewById(OK).performClick();
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			String answer = shadowOf(activity).getResultIntent().getStringExtra("data");
			// The answer starts with the counter, then row A as shown on screen, then row B.
			assertTrue(answer, answer.startsWith("1|" + row + "|B"));
			// Hands the scanner's result back to MainActivity, which passes the answer to the
			// page's recognize_lotto.
			shadowOf(page.activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
			assertEquals("javascript:recognize_lotto('" + answer + "')", page.js());
		}
	}

	@Test
	public void backKeyRestartsThePreviewTurningKeepsItAndLeavingEndsTheWorkers() throws Exception {
		// Threads that already exist are ignored by the check at the end.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		open(new Intent());
		preview(TICKET);
		assertEquals(View.VISIBLE, activity.findViewById(RESULT).getVisibility());
		// Back is consumed (true) and hides the result view rather than closing the scan.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		settle();
		assertEquals(View.GONE, activity.findViewById(RESULT).getVisibility());
		preview(TICKET);
		assertEquals("the preview goes on", View.VISIBLE, activity.findViewById(RESULT).getVisibility());

		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		// Width and height swap when turning to portrait.
		turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(turned);
		// The same instance after the change means the activity was not recreated.
		assertSame("turning keeps the scan", activity, controller.get());
		assertEquals(View.VISIBLE, activity.findViewById(RESULT).getVisibility());

		controller.pause();
		// Threads that still appear in getAllStackTraces after pause must not include a new
		// DetectorThread or RecognizerThread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getClass().getName(), !before.contains(thread)
					&& (thread instanceof DetectorThread || thread instanceof RecognizerThread));
		}
	}

	@Test
	public void noServerIsAFailedRecognitionAndTheScanGoesOn() throws Exception {
		open(new Intent());
		preview(TICKET);
		activity.findViewById(RECOGNIZE).performClick();
		// Two rounds of settling, with no server to answer.
		settle();
		settle();
		assertEquals("인식중.....", text(STATUS));
		activity.findViewById(OK).performClick();
		// OK without a recognized answer cancels instead of returning data.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void aRecognizeRequestWithoutItsImageSendsNothing() throws Exception {
		try (LottoRecognitionServer server = new LottoRecognitionServer(LottoRecognitionServer.PORT)) {
			open(new Intent());
			// Calls the handler directly with the ticket bytes as the message object.
			new RecognizerHandler(activity).handleMessage(Message.obtain(null, R.id.lotto_recognizer_image, TICKET));
			assertEquals(0, server.uploads());
			// No upload is made, a message with what 16 is queued, and neither a success nor a
			// failure message is.
			assertTrue(activity.getHandler().hasMessages(16));
			assertFalse(activity.getHandler().hasMessages(R.id.rms_recognizer_failed)
					|| activity.getHandler().hasMessages(R.id.rms_recognizer_succeeded));
		}
	}

	@Test
	public void answersAreParsedIntoTheRowsOrShowTheirError() throws Exception {
		open(new Intent());
		preview(TICKET);
		// Counter 7, row A is 01 to 06 in FIRST_ROW+2 to FIRST_ROW+7, and row B starts 8 ids
		// later, so FIRST_ROW+15 holds its sixth number, 15.
		activity.handleRecognizer("7|A010203040506|B101112131415");
		assertEquals("7", text(COUNTER));
		assertEquals("06", text(FIRST_ROW + 7));
		assertEquals("15", text(FIRST_ROW + 8 + 7));
		// Malformed answers end the status with a code in parentheses: a lone count gives 0x007.2,
		// seven numbers give 0x007.3, and a hex answer is shown as it is.
		activity.handleRecognizer("17");
		assertTrue(text(STATUS), text(STATUS).endsWith("(0x007.2)."));
		activity.handleRecognizer("7|A01020304050607");
		assertTrue(text(STATUS), text(STATUS).endsWith("(0x007.3)."));
		activity.handleRecognizer("0x1003");
		assertTrue(text(STATUS), text(STATUS).endsWith("(0x1003)."));
		activity.handleRecognizer("0x006");
		assertTrue(text(STATUS), text(STATUS).endsWith("(0x006)."));
	}

	@Test
	public void theDetectorFindsTheEdgesInTheBandOnly() {
		// The large window is x 32..288 and y 24..216, the small one x 96..224 and y 72..168; each
		// edge is only looked for in the band between them.
		Rect large = new Rect(32, 24, 288, 216), small = new Rect(96, 72, 224, 168);
		PlanarYUVLuminanceSource found = new PlanarYUVLuminanceSource(TICKET, W, H, large, small);
		// corners[0] is the top-left and corners[1] the bottom-right, exactly on the ticket's
		// inclusive edges.
		ResultPoint[] corners = found.calculateRectangleDetector();
		assertEquals(60f, corners[0].getX(), 0f);
		assertEquals(48f, corners[0].getY(), 0f);
		assertEquals(259f, corners[1].getX(), 0f);
		assertEquals(191f, corners[1].getY(), 0f);
		byte[] matrix = found.getMatrixDetector();
		// 200 by 144 = 28800 bytes are copied row by row from the rectangle, so the first byte is
		// pixel (60, 48) and the last is (259, 191).
		assertEquals(200 * 144, matrix.length);
		assertEquals(TICKET[48 * W + 60], matrix[0]);
		assertEquals(TICKET[191 * W + 259], matrix[matrix.length - 1]);
		// Turned, the bitmap is 144 wide, and its pixel (0, 0) comes from the rectangle's
		// bottom-left, (60, 191); the low byte of that grey pixel equals the luminance.
		Bitmap turned = found.getGreyscaleBitmapDetector(true);
		assertEquals(144, turned.getWidth());
		assertEquals(TICKET[191 * W + 60] & 0xff, turned.getPixel(0, 0) & 0xff);

		byte[] even = new byte[W * H * 3 / 2];
		java.util.Arrays.fill(even, (byte) 128);
		// A uniform frame has no edges, so nothing is found.
		assertNull(new PlanarYUVLuminanceSource(even, W, H, large, small).calculateRectangleDetector());
		assertNull("left edge outside the large window",
				new PlanarYUVLuminanceSource(frame(10, 48, 259, 191), W, H, large, small).calculateRectangleDetector());
		// A left edge at 90 lies inside the band from 32 to 96, so the rectangle is found.
		assertNotNull(new PlanarYUVLuminanceSource(frame(90, 48, 259, 191), W, H, large, small).calculateRectangleDetector());
	}
}
