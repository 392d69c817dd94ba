package com.belralor.XAppFramework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherLoadsThePageWithTheBridge() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("file:///android_asset/index.html", shadowOf(activity.mSensorWebView).getLastLoadedUrl());
		assertTrue(shadowOf(activity.mSensorWebView).getJavascriptInterface("AdWebView")
				instanceof RaonSensorActivity.SensorWebViewJavaScriptBridge);
		assertEquals("file:///android_asset", activity.mAppPath);
	}
}
