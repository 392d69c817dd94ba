package com.belralor.XAppFramework1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the page's part: starts MainActivity, calls its "AdWebView" bridge and reads the
 * javascript: URLs the activity loads.
 */
public final class WebPage {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final RaonSensorActivity.SensorWebViewJavaScriptBridge bridge;

	public WebPage() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The same object the page's script reaches under the name "AdWebView".
		bridge = (RaonSensorActivity.SensorWebViewJavaScriptBridge) shadowOf(activity.mSensorWebView)
				.getJavascriptInterface("AdWebView");
	}

	public static void settle() {
		// Runs only tasks due within 20 ms of looper time; longer delays need idleFor() directly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The last URL loaded into the page after the main looper has run. */
	public String js() {
		settle();
		return shadowOf(activity.mSensorWebView).getLastLoadedUrl();
	}

	/** Marks the page so that a later js() shows whether anything was loaded since. */
	void mark() {
		// A fixed URL lets js() tell fresh loads apart; a later load of about:blank itself would
		// not show.
		activity.mSensorWebView.loadUrl("about:blank");
	}

	/** Waits for work on other threads until the page is told something that starts with prefix. */
	String await(String prefix) {
		// Ten seconds of wall time; each round also runs the main looper through js().
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String js = js();
			if (js != null && js.startsWith(prefix)) {
				return js;
			}
			sleep(10);
		}
		fail("the page was not told " + prefix + ", last: " + js());
		return null;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
