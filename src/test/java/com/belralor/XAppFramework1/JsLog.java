package com.belralor.XAppFramework1;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The web view as the page sees it: every URL loaded into it, in order. */
@Implements(WebView.class)
public class JsLog extends ShadowWebView {
	static final List<String> urls = new ArrayList<String>();

	@Override
	@Implementation
	protected void loadUrl(String url) {
		// Loads can come from other threads, so every access to urls locks it.
		synchronized (urls) {
			urls.add(url);
		}
		// Passed on, so the shadow keeps its own record as well.
		super.loadUrl(url);
	}

	/** Waits, running the main looper, until the page has been told every one of calls, in order. */
	static void await(String... calls) {
		// Gives up after 20 seconds with the URLs seen so far.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			WebPage.settle();
			if (told(calls)) {
				return;
			}
			WebPage.sleep(10);
		}
		throw new AssertionError("the page was not told " + String.join(", ", calls) + " in " + urls);
	}

	static boolean told(String... calls) {
		synchronized (urls) {
			int at = 0;
			for (String url : urls) {
				// An in-order match: other URLs may come between the expected calls, and each URL
				// counts for at most one call.
				if (at < calls.length && url.equals("javascript:" + calls[at])) {
					at++;
				}
			}
			return at == calls.length;
		}
	}
}
