/*
 * Launches MainActivity under Robolectric and checks that it loads the bundled index page with its
 * JavaScript bridge, and that a screen turn reaches the same activity instance rather than a new
 * one.
 */
package com.belralor.XAppFramework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherLoadsThePageWithTheBridge() {
		// setup() runs create, start, post-create, resume and visible, so the page load made
		// during the lifecycle has already happened when the assertions read it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("file:///android_asset/index.html", shadowOf(activity.mSensorWebView).getLastLoadedUrl());
		assertTrue(shadowOf(activity.mSensorWebView).getJavascriptInterface("AdWebView")
				instanceof RaonSensorActivity.SensorWebViewJavaScriptBridge);
		assertEquals("file:///android_asset", activity.mAppPath);
	}

	@Test
	public void turningThePhoneKeepsTheActivityAndItsPage() {
		WebPage page = new WebPage();
		MainActivity activity = page.activity;
		// Copies the live configuration and swaps width and height so the change looks like a real
		// turn; Robolectric recreates the activity unless its manifest declares it handles such
		// changes, which assertSame rules out.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		page.controller.configurationChange(turned);
		assertSame(activity, page.controller.get());
		assertFalse(activity.isDestroyed());
	}
}
