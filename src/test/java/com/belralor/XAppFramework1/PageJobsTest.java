/*
 * Drives MainActivity's JavaScript bridge through the WebPage helper and checks what reaches the
 * page and the device. It covers the refresh timer across pause and resume, the keep-screen-on
 * flag, scrolling, the back key, launching URLs and other apps, clearing caches, link routing in
 * the WebViewClient and the dialogs of the WebChromeClient. Most steps call a bridge method, let
 * the main looper run with WebPage.settle, then read the window, the view, the started intent or
 * the last JavaScript URL.
 */
package com.belralor.XAppFramework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.widget.VideoView;

import com.belralor.media.IntroVideoActivity;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	/**
	 * JsLog is installed as a shadow for this test only; its urls list and await are what the
	 * timer checks below read.
	 */
	@Test
	@Config(shadows = JsLog.class)
	public void refreshIntervalCallsThePageUntilStoppedAndFollowsPauseAndResume() {
		WebPage page = new WebPage();
		page.bridge.SetMainPreLoadNotify();
		// Starts a timer that calls tick() on the page, and await blocks until the first call is
		// seen, so the timer is known to run before the pause.
		page.bridge.StartMainRefreshInterval("tick", 20);
		page.await("javascript:tick()");

		page.controller.pause();
		// Pausing the activity is reported to the page as notify_activity_playing(1), and waiting
		// for it makes sure the pause has taken effect before any timing starts.
		JsLog.await("notify_activity_playing(1)");
		// The first 60 ms lets any tick queued before the pause land before the mark, so the
		// second window only sees ticks a paused timer would wrongly fire.
		WebPage.sleep(60);
		page.js();
		page.mark();
		WebPage.sleep(60);
		assertEquals("paused: no ticks", "about:blank", page.js());

		page.controller.resume();
		// Resuming reports 2 and restarts the ticks without the page asking again.
		assertEquals("javascript:notify_activity_playing(2)", page.js());
		page.await("javascript:tick()");

		// pause() returns the controller, so a pause and resume back to back check that restarting
		// does not stack a second timer.
		page.controller.pause().resume();
		page.js();
		JsLog.urls.clear();
		WebPage.sleep(400);
		page.js();
		// Taking the period of 20 in milliseconds, 400 ms holds about 20 ticks from one timer and
		// about 40 from two, so a bound of 22 tells them apart while allowing jitter.
		assertTrue("a quick pause and resume leaves one timer", Collections.frequency(JsLog.urls, "javascript:tick()") <= 22);

		// After StopMainRefreshInterval the same two-window check must see nothing, this time
		// while the activity is running.
		page.bridge.StopMainRefreshInterval();
		page.js();
		WebPage.sleep(60);
		page.js();
		page.mark();
		WebPage.sleep(60);
		assertEquals("stopped: no ticks", "about:blank", page.js());

		// Stopping the activity reports 3 and starting it again reports 0, each as the last
		// JavaScript URL.
		page.controller.pause().stop();
		assertEquals("javascript:notify_activity_playing(3)", page.js());
		page.controller.start();
		assertEquals("javascript:notify_activity_playing(0)", page.js());
	}

	@Test
	public void screenScrollingAndBackKey() {
		WebPage page = new WebPage();
		// SetKeepScreenOn takes 1 or 0 to set or clear FLAG_KEEP_SCREEN_ON on the activity window;
		// masking the flags keeps other window flags out of the comparison.
		page.bridge.SetKeepScreenOn(1);
		WebPage.settle();
		assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		page.bridge.SetKeepScreenOn(0);
		WebPage.settle();
		assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// With scrolling disabled scrollTo leaves scrollY at 0; once enabled, the same call
		// reaches 100.
		page.bridge.EnableScrolling(0);
		WebPage.settle();
		page.activity.mSensorWebView.scrollTo(0, 100);
		assertEquals(0, page.activity.mSensorWebView.getScrollY());
		page.bridge.EnableScrolling(1);
		WebPage.settle();
		page.activity.mSensorWebView.scrollTo(0, 100);
		assertEquals(100, page.activity.mSensorWebView.getScrollY());

		// With the back key enabled, onKeyDown returns true, consuming the key, and the page gets
		// back_key() instead of the activity closing.
		page.bridge.EnableCanBackKey(1);
		WebPage.settle();
		assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:back_key()", page.js());

		// When the WebView has history, GoBackFromMain calls goBack once and keeps the activity
		// open.
		shadowOf(page.activity.mSensorWebView).setCanGoBack(true);
		page.bridge.GoBackFromMain();
		WebPage.settle();
		assertEquals(1, shadowOf(page.activity.mSensorWebView).getGoBackInvocations());
		assertFalse(page.activity.isFinishing());

		// Without history the activity finishes, but only after one second of main-looper time,
		// which idleMainLooper then advances.
		shadowOf(page.activity.mSensorWebView).setCanGoBack(false);
		page.bridge.GoBackFromMain();
		WebPage.settle();
		assertFalse("closes after a second", page.activity.isFinishing());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(page.activity.isFinishing());
	}

	@Test
	public void selfPopupCloseClosesAfterASecond() {
		WebPage page = new WebPage();
		// SelfPopupClose also waits one second of looper time before finishing; idleFor moves the
		// paused looper's clock by exactly that.
		page.bridge.SelfPopupClose();
		WebPage.settle();
		assertFalse(page.activity.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(page.activity.isFinishing());
	}

	@Test
	public void goUrlAndRunApplicationOpenTheAppOrItsFreeEditionOrTheMarket() {
		WebPage page = new WebPage();
		// GoUrl sends an ACTION_VIEW intent carrying the URL as its data.
		page.bridge.GoUrl("http://example.com/x");
		WebPage.settle();
		Intent view = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/x", view.getDataString());

		// RunApplication chooses by what is installed: with nothing installed it opens the market
		// details for the package, with only com.gameFree it starts com.gameFree.Main, and once
		// com.game exists too, com.game.Main wins.
		page.bridge.RunApplication("com.game", "Main");
		WebPage.settle();
		assertEquals("market://details?id=com.game", shadowOf(page.activity).getNextStartedActivity().getDataString());

		PackageInfo free = new PackageInfo();
		free.packageName = "com.gameFree";
		shadowOf(page.activity.getPackageManager()).installPackage(free);
		page.bridge.RunApplication("com.game", "Main");
		WebPage.settle();
		assertEquals("com.gameFree.Main", shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());

		PackageInfo full = new PackageInfo();
		full.packageName = "com.game";
		shadowOf(page.activity.getPackageManager()).installPackage(full);
		page.bridge.RunApplication("com.game", "Main");
		WebPage.settle();
		assertEquals("com.game.Main", shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());

		// RunApplicationConfirm starts nothing until the dialog's positive button is clicked;
		// com.other is not installed, so the market link follows.
		page.bridge.RunApplicationConfirm("Get it?", "com.other", "Main");
		WebPage.settle();
		assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebPage.settle();
		assertEquals("market://details?id=com.other", shadowOf(page.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void clearCacheEmptiesTheCacheAndTheDownloadFolder() throws Exception {
		WebPage page = new WebPage();
		// One file in the activity cache and one in the media download folder; createNewFile
		// returning true shows both are new, so their removal below comes from
		// ClearWebApplicationCache.
		File cached = new File(page.activity.getCacheDir(), "page.dat");
		File downloaded = new File(page.activity.mMediaDown.getCacheDirectory(page.activity), "song.mp3");
		assertTrue(cached.createNewFile() && downloaded.createNewFile());
		page.bridge.ClearWebApplicationCache();
		WebPage.settle();
		assertFalse(cached.exists());
		assertFalse(downloaded.exists());
	}

	@Test
	public void linksGoToTheVideoPlayerInPlaceOrOutside() {
		WebPage page = new WebPage();
		android.webkit.WebViewClient client = shadowOf(page.activity.mSensorWebView).getWebViewClient();

		// The .mp4 link, query string included, is taken over and opened in IntroVideoActivity,
		// whose intent is read from the application's shadow.
		assertTrue(client.shouldOverrideUrlLoading(page.activity.mSensorWebView, "http://example.com/clip.mp4?x=1"));
		Intent video = shadowOf(page.activity.getApplication()).getNextStartedActivity();
		assertEquals(IntroVideoActivity.class.getName(), video.getComponent().getClassName());
		// Building the player from that intent shows the full URL reaches the VideoView, which
		// starts at once and finishes the player when playback completes.
		IntroVideoActivity player = Robolectric.buildActivity(IntroVideoActivity.class, video).setup().get();
		VideoView videoView = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://example.com/clip.mp4?x=1", shadowOf(videoView).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		page.bridge.SetKeepScreenOn(1);
		WebPage.settle();
		// With keep-screen-on set, a link to another site leaves the app and the flag stays on;
		// once mUrl is a page on the same host, the same link loads in the WebView (false) and
		// mKeepScreenOn is reset.
		assertTrue("another site opens outside", client.shouldOverrideUrlLoading(page.activity.mSensorWebView, "https://example.com/next"));
		assertEquals("https://example.com/next", shadowOf(page.activity.getApplication()).getNextStartedActivity().getDataString());
		assertTrue("with the sensors kept", page.activity.mKeepScreenOn);
		page.activity.mUrl = "https://example.com/app/index.html";
		assertFalse("a link of the app's site loads in place", client.shouldOverrideUrlLoading(page.activity.mSensorWebView, "https://example.com/next"));
		assertFalse("with the sensors reset", page.activity.mKeepScreenOn);

		// Other schemes such as mailto go to an outside app.
		assertTrue(client.shouldOverrideUrlLoading(page.activity.mSensorWebView, "mailto:a@example.com"));
		assertEquals("mailto:a@example.com", shadowOf(page.activity.getApplication()).getNextStartedActivity().getDataString());
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
		// matches, so this passes only if the call still returns true without letting the
		// exception out.
		shadowOf(page.activity.getApplication()).checkActivities(true);
		assertTrue("no app for it: nothing opens", client.shouldOverrideUrlLoading(page.activity.mSensorWebView, "unknown:thing"));
	}

	@Test
	public void alertConfirmAndLocationAskWithTheAppNameAndAnswerThePage() {
		WebPage page = new WebPage();
		android.webkit.WebChromeClient chrome = shadowOf(page.activity.mSensorWebView).getWebChromeClient();
		final boolean[] answer = new boolean[1];
		// The receiver copies the page's answer into answer[0] once the JsResult is confirmed or
		// cancelled.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				answer[0] = r.getResult();
			}
		});
		// onJsConfirm returns true to say it shows its own dialog, titled with the app label and
		// holding the page's message.
		assertTrue(chrome.onJsConfirm(page.activity.mSensorWebView, "file:///android_asset/index.html", "Sure?", result));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("XAppFramework1", shadowOf(dialog).getTitle().toString());
		assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebPage.settle();
		assertTrue(answer[0]);
		// Cancelling the dialog, as the back key does, must cancel the JsResult rather than leave
		// the page waiting.
		JsResult backed = new JsResult(r -> { });
		assertTrue(chrome.onJsConfirm(page.activity.mSensorWebView, "file:///android_asset/index.html", "Sure?", backed));
		ShadowAlertDialog.getLatestDialog().cancel();
		WebPage.settle();
		assertTrue("the back key answers no", shadowOf(backed).wasCancelled());

		final Boolean[] allowed = new Boolean[2];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
			allowed[0] = allow;
			allowed[1] = retain;
		};
		// The location prompt names the asking origin and calls back only once a button is
		// clicked; the negative button denies, and the positive one grants without keeping the
		// choice.
		chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
		assertNull("not before the user answers", allowed[0]);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("https://other.example"));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		WebPage.settle();
		assertEquals(Boolean.FALSE, allowed[0]);
		chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebPage.settle();
		assertEquals(Boolean.TRUE, allowed[0]);
		assertEquals("and not remembered", Boolean.FALSE, allowed[1]);

		// onJsAlert shows the same kind of dialog, with a positive button and the app label as its
		// title.
		assertTrue(chrome.onJsAlert(page.activity.mSensorWebView, "file:///android_asset/index.html", "Hi", result));
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("XAppFramework1", shadowOf(dialog).getTitle().toString());
	}
}
