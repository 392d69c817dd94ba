/*
 * Tests sharing from the page. SetTwitterMessage opens ConnectTwitter, which signs in over OAuth
 * against a local TwitterServer stub and posts the message, while SetFacebookMessage opens a feed
 * dialog in the browser. Network work runs off the main thread and posts back, so await alternates
 * looper time with real sleeps until a condition holds. The server's gate latch holds its answers,
 * which lets a test check that the screen returns within 2 s before releasing it. The browser's
 * redirect is played by fetching the authorization URL without following redirects and handing the
 * Location back through newIntent.
 */
package com.belralor.linkthirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belralor.XAppFramework1.MainActivity;
import com.belralor.XAppFramework1.RaonSensorActivity;
import com.belralor.XAppFramework1.WebPage;
import com.belralor.stubs.TwitterServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	/**
	 * Set by page(); tests read the activities it started from it.
	 */
	private MainActivity main;

	/**
	 * Each call builds a fresh MainActivity and replaces main.
	 */
	private RaonSensorActivity.SensorWebViewJavaScriptBridge page() {
		WebPage page = new WebPage();
		main = page.activity;
		return page.bridge;
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper until the network thread's answer has come back. */
	private static void await(BooleanSupplier done) {
		// Up to 500 rounds of 50 ms looper time plus 10 ms real sleep, ending early once done
		// holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			settle();
			WebPage.sleep(10);
		}
		assertTrue("the answer came back", done.getAsBoolean());
	}

	private static WebView web(ConnectTwitter activity) {
		// Reaches the WebView as the first child of the first child of the content view.
		return (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup)
				activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** Starts the ConnectTwitter that the page's SetTwitterMessage opens and lets it load the sign-in page. */
	private ActivityController<ConnectTwitter> tweet(String msg) {
		page().SetTwitterMessage(msg);
		settle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ConnectTwitter.class.getName(), intent.getComponent().getClassName());
		// Built with the started intent, so ConnectTwitter sees the message the page passed.
		ActivityController<ConnectTwitter> controller = Robolectric.buildActivity(ConnectTwitter.class, intent).setup();
		settle();
		// Returns only once the WebView exists and has been given a URL, the sign-in page.
		await(() -> web(controller.get()) != null && shadowOf(web(controller.get())).getLastLoadedUrl() != null);
		return controller;
	}

	/** The browser's part: opens the authorization page and gives back where it redirects. */
	private static String authorize(ConnectTwitter activity) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web(activity)).getLastLoadedUrl()).openConnection();
		// With redirects off, the 302 and its Location header are visible instead of being
		// followed.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	@Test
	public void twitterSignsInAndPostsTheMessage() throws Exception {
		try (TwitterServer server = new TwitterServer(TwitterServer.PORT)) {
			// Closed until countDown, so the server holds its answer while the test times the
			// setup.
			server.gate = new CountDownLatch(1);
			long start = System.currentTimeMillis();
			page().SetTwitterMessage("Hello from the app");
			settle();
			ActivityController<ConnectTwitter> controller = Robolectric.buildActivity(ConnectTwitter.class,
					shadowOf(main).getNextStartedActivity()).setup();
			settle();
			// Setup returned within 2 s while the server was still holding its answer.
			assertTrue("the screen is not held by the sign-in request", System.currentTimeMillis() - start < 2000);
			// The WebView is set not to save passwords.
			assertFalse("no password is kept", web(controller.get()).getSettings().getSavePassword());
			server.gate.countDown();
			await(() -> shadowOf(web(controller.get())).getLastLoadedUrl() != null);
			String location = authorize(controller.get());
			// The callback comes back on the app's own scheme, carrying oauth_token in the query.
			assertTrue(location, location.startsWith("chickapplecatch://connecttwitter?oauth_token="));
			// A fresh latch, because the first one has already been released.
			server.gate = new CountDownLatch(1);
			start = System.currentTimeMillis();
			// newIntent delivers the callback the way the browser would after the redirect.
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
			assertTrue("nor by the post", System.currentTimeMillis() - start < 2000);
			server.gate.countDown();
			await(() -> controller.get().isFinishing());
			assertEquals("Update Successful", ShadowToast.getTextOfLatestToast());
			// Exactly one status was posted, and it is the page's message.
			assertEquals(1, server.statuses().size());
			assertEquals("Hello from the app", server.statuses().get(0));
		}
	}

	@Test
	public void aWrongVerifierOrNoServerFails() throws Exception {
		try (TwitterServer server = new TwitterServer(TwitterServer.PORT)) {
			ActivityController<ConnectTwitter> controller = tweet("x");
			// Replaces the verifier's word-character value with "wrong" and keeps the rest of the
			// callback URL.
			String location = authorize(controller.get()).replaceAll("oauth_verifier=\\w+", "oauth_verifier=wrong");
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
			await(() -> controller.get().isFinishing());
			assertEquals("Fail to Tweet. Please retry later...", ShadowToast.getTextOfLatestToast());
			assertTrue(server.statuses().isEmpty());
		}
		// The server is closed by now, so this run has nothing to connect to; the failure toast
		// appears and the activity is already finishing.
		ActivityController<ConnectTwitter> controller = tweet("y");
		assertEquals("Fail to Tweet. Please retry later...", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void facebookOpensTheShareDialogAndClosingSignsOut() {
		RaonSensorActivity.SensorWebViewJavaScriptBridge bridge = page();
		// A cookie is set first, so that clearing it on finish can be seen.
		CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=1");
		// The link contains a space, to check how it is encoded.
		bridge.SetFacebookMessage("my thought", "http://raon.example/a b");
		settle();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		Uri uri = share.getData();
		// Compares the dialog address without its query.
		assertEquals("https://www.facebook.com/dialog/feed", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
		assertEquals("", uri.getQueryParameter("app_id"));
		assertEquals("my thought", uri.getQueryParameter("message"));
		assertEquals("http://raon.example/a b", uri.getQueryParameter("description"));
		// The space only appears once decoded; the raw data string carries it encoded.
		assertFalse(share.getDataString().contains(" "));

		// Finishing MainActivity removes every cookie, including the one set above.
		main.finish();
		assertFalse(CookieManager.getInstance().hasCookies());
	}
}
