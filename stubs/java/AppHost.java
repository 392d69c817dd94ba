package com.belralor.XAppFramework1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone: starts the app's launcher in Robolectric, the host this project runs
 * in, with the stand-in servers of stubs/ on this machine, and shows the page it loaded and what
 * the page is told. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		new com.belralor.stubs.LottoRecognitionServer(com.belralor.stubs.LottoRecognitionServer.PORT);
		new com.belralor.stubs.TwitterServer(com.belralor.stubs.TwitterServer.PORT);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowWebView web = shadowOf(activity.mSensorWebView);
		String url = web.getLastLoadedUrl();
		System.out.println("Started " + activity.getClass().getName() + ", page " + url);
		InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()));
		System.out.println(new String(page.readAllBytes(), StandardCharsets.UTF_8));
		page.close();

		((RaonSensorActivity.SensorWebViewJavaScriptBridge) web.getJavascriptInterface("AdWebView")).GetDeviceInfoNotify();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.out.println("The page is told: " + web.getLastLoadedUrl());
	}
}
