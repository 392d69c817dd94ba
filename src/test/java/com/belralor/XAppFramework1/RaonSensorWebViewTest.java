/*
 * Tests RaonSensorWebView as a control embedded in a plain Host activity, which creates it, starts
 * it on resume and stops it on pause. Each test builds the host with start() and takes the
 * JavaScript bridge the view registers as SensorWebView. It calls that bridge and reads the
 * outcome through js(), which runs 20 ms of main-looper time and returns the last URL the view
 * loaded. Sensor events and GPS fixes come from Robolectric's SensorManager and LocationManager
 * shadows, and audio comes from a local FileServer.
 */
package com.belralor.XAppFramework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.belralor.media.FileServer;
import com.belralor.media.IntroVideoActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RaonSensorWebViewTest {
	/**
	 * Robolectric's WebView only records this URL, and pageFinished stands in for the load ending.
	 */
	static final String PAGE = "http://127.0.0.1:1/game.html";
	/**
	 * Static because Robolectric constructs Host itself; a test sets it before start(), and
	 * device() resets it to false.
	 */
	static boolean popup;

	/** An activity that embeds the control the way the README shows. */
	public static class Host extends Activity {
		RaonSensorWebView web;

		@Override
		protected void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			web = new RaonSensorWebView(this);
			// In the link test, 300 comes back as the popup's height and 500 as the milliseconds
			// of looper time before the popup loads its URL.
			web.setShouldLinkUrlPopup(popup, 300, 500);
			web.setLoadUrl(PAGE);
			setContentView(web);
		}

		@Override
		protected void onResume() {
			super.onResume();
			web.start();
		}

		@Override
		protected void onPause() {
			// stop() runs before super.onPause, so the view's sensor listeners are gone once the
			// pause is done, as sensorsReachThePage checks.
			web.stop();
			super.onPause();
		}
	}

	/**
	 * The application's SensorManager, whose shadow both holds the view's listeners and delivers
	 * the test's events.
	 */
	private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	private ActivityController<Host> controller;
	private RaonSensorWebView web;
	private RaonSensorWebView.AdWebViewJavaScriptBridge bridge;

	@Before
	public void device() {
		// Only these three sensors exist, so listener counts below are out of three.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION, Sensor.TYPE_MAGNETIC_FIELD }) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		// Grants fine location for the GPS steps.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		popup = false;
	}

	private void start() {
		controller = Robolectric.buildActivity(Host.class).setup();
		web = controller.get().web;
		bridge = (RaonSensorWebView.AdWebViewJavaScriptBridge) shadowOf(web).getJavascriptInterface("SensorWebView");
	}

	private String js() {
		// idleFor moves the paused main looper's clock 20 ms forward and runs whatever fell due,
		// so work the bridge posted has run before the URL is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return shadowOf(web).getLastLoadedUrl();
	}

	private void pageFinished() {
		// Robolectric never finishes a load by itself, so the test calls the client's
		// onPageFinished directly.
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
	}

	private void send(int type, float x, float y, float z) {
		// Waits 3 ms of real time before each event, keeping samples apart on the wall clock.
		WebPage.sleep(3);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void thePageShowsWhenLoaded() {
		// The view stays INVISIBLE after setLoadUrl until onPageFinished makes it VISIBLE.
		start();
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, web.getVisibility());
		pageFinished();
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void sensorsReachThePage() {
		start();
		pageFinished();
		// Type 1 with delay 0 passes raw accelerometer values; enabling reports
		// notify_enable(10,1), the 1 because the sensor exists.
		bridge.SetAccelerometerSensorType(1);
		bridge.SetAccelerometerSensorDelay(0);
		bridge.EnableNotifyAccelerometer();
		assertEquals("javascript:notify_enable(10,1)", js());
		send(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
		assertEquals("javascript:accelerometer(1.0,2.0,3.0)", js());

		bridge.SetOrientationSensorType(0);
		bridge.SetOrientationSensorDelay(0);
		bridge.EnableNotifyOrientation();
		assertEquals("javascript:notify_enable(20,1)", js());
		// Orientation type 0 turns a third value of 20 into band flag 1, while type 3 passes the
		// raw values.
		send(Sensor.TYPE_ORIENTATION, 0f, 0f, 20f);
		assertEquals("javascript:gravity_single_way(1)", js());
		bridge.SetOrientationSensorType(3);
		js();
		send(Sensor.TYPE_ORIENTATION, 4f, 5f, 6f);
		assertEquals("javascript:orientation(4.0,5.0,6.0)", js());

		bridge.SetMagneticSensorType(0);
		bridge.SetMagneticSensorDelay(0);
		bridge.EnableNotifyMagnetic();
		assertEquals("javascript:notify_enable(30,1)", js());
		send(Sensor.TYPE_MAGNETIC_FIELD, 7f, 8f, 9f);
		assertEquals("javascript:magnetic(7.0,8.0,9.0)", js());

		// Accelerometer type 0 reports only shakes, and z jumping from 3 to 30 since the last
		// sample is one.
		bridge.SetAccelerometerSensorType(0);
		js();
		send(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 30f);
		assertEquals("javascript:shake()", js());

		// GPS type 2 adds the fix time after the position, so this fix gives 0:1.5,2.5 and then
		// 2:77.
		bridge.SetGpsLocationSensorType(2);
		bridge.SetGpsLocationSensorDelay(0);
		bridge.EnableNotifyGpsLocation();
		assertEquals("javascript:notify_enable(40,1)", js());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.5);
		fix.setLongitude(2.5);
		fix.setTime(77L);
		shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertEquals("javascript:gps('1|0:1.5,2.5|2:77')", js());

		// Pausing the host stops the view and unregisters every sensor listener; resuming
		// registers the three again, GPS not being a SensorManager listener.
		controller.pause();
		assertTrue("stop() with the activity", shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertEquals(3, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void backgroundAudioIsCachedOncePlayedAndControlled() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every media source reports 60 s so preparing succeeds, and each new MediaPlayer is
		// collected so the latest can be picked out.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		try (FileServer server = new FileServer(new byte[] { 1, 2, 3 })) {
			start();
			// The apostrophe in the file name checks escaping: the cache path is quoted in
			// JavaScript with each ' turned into \'.
			String url = server.url("bgm/it's.mp3");
			bridge.SetPreLoadAudio(url, 1);
			String told = js();
			String cached = web.mMediaDown.getCacheSavePath(web.getContext(), url, "it's.mp3");
			assertEquals("javascript:preload_audio('" + cached.replace("'", "\\'") + "', 1)", told);
			// A second preload of the same URL must not fetch again, as the unchanged request
			// count shows.
			int requests = server.requests.get();
			bridge.SetPreLoadAudio(url, 1);
			js();
			assertEquals("downloaded once", requests, server.requests.get());

			// Playing a cached URL uses the local file and, with 1, loops it.
			bridge.SetPlayAudio(url, 1);
			js();
			MediaPlayer cachedPlayer = players.get(players.size() - 1);
			assertEquals(DataSource.toDataSource(web.getContext(), Uri.parse(cached)), shadowOf(cachedPlayer).getDataSource());
			assertTrue(cachedPlayer.isPlaying() && cachedPlayer.isLooping());
			bridge.PausePlayAudio();
			js();
			assertFalse(cachedPlayer.isPlaying());
			bridge.ResumePlayAudio();
			js();
			assertTrue(cachedPlayer.isPlaying());
			bridge.StopPlayAudio();
			js();
			assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(cachedPlayer).getState());

			// An uncached URL with 0 streams from the server; the loop waits up to 200 rounds of
			// looper time and sleep for the newest player to be playing.
			String stream = server.url("bgm/live.mp3");
			bridge.SetPlayAudio(stream, 0);
			MediaPlayer streamed = null;
			for (int i = 0; i < 200 && (streamed == null || !streamed.isPlaying()); i++) {
				js();
				WebPage.sleep(10);
				streamed = players.get(players.size() - 1);
			}
			assertTrue(streamed.isPlaying());
			assertEquals(DataSource.toDataSource(web.getContext(), Uri.parse(stream)), shadowOf(streamed).getDataSource());
			assertEquals("the next sound releases the last player", ShadowMediaPlayer.State.END, shadowOf(cachedPlayer).getState());
		} finally {
			// The create listener is static, so it is cleared even when an assertion fails.
			ShadowMediaPlayer.setCreateListener(null);
		}
	}

	@Test
	public void linksOpenThePopupAnOutsideAppOrTheVideoPlayer() {
		start();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// With popup off, an http link goes to an outside app and an rtsp link to
		// IntroVideoActivity.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/next.html"));
		assertEquals("http://example.com/next.html", shadowOf(controller.get()).getNextStartedActivity().getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web, "rtsp://example.com/live"));
		assertEquals(IntroVideoActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

		// checkActivities(true) makes unmatched starts throw ActivityNotFoundException; the call
		// must still return true, and the check is turned off again before the popup intent is
		// read.
		shadowOf(controller.get().getApplication()).checkActivities(true);
		assertTrue("no app for it: nothing opens", client.shouldOverrideUrlLoading(web, "unknown:thing"));
		shadowOf(controller.get().getApplication()).checkActivities(false);

		// With popup on, the link starts RaonTransSensorActivity with type 0 and the height 300
		// given to setShouldLinkUrlPopup.
		web.setShouldLinkUrlPopup(true, 300, 500);
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/popup.html"));
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(RaonTransSensorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("type", -1));
		assertEquals(300, intent.getIntExtra("height", 0));

		ActivityController<RaonTransSensorActivity> popupController = Robolectric.buildActivity(RaonTransSensorActivity.class, intent).setup();
		RaonSensorWebView popupWeb = popupController.get().mSensorWebView;
		assertEquals(300, popupWeb.getLayoutParams().height);
		// The popup's view loads nothing until 500 ms of looper time have passed.
		assertNull("loads after the delay", shadowOf(popupWeb).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("http://example.com/popup.html", shadowOf(popupWeb).getLastLoadedUrl());

		RaonSensorWebView.AdWebViewJavaScriptBridge popupBridge =
				(RaonSensorWebView.AdWebViewJavaScriptBridge) shadowOf(popupWeb).getJavascriptInterface("SensorWebView");
		// The host is paused first so its view has stopped; the one magnetic listener then belongs
		// to the popup's own view and follows only the popup's pause and resume.
		controller.pause();
		popupBridge.EnableNotifyMagnetic();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		popupController.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		popupController.resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}
}
