package com.belralor.XAppFramework1;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of RaonWebViewActivity; the page can be kept from scrolling.
 */
public class ScrollWebView extends WebView {
	private Boolean mScrollEnabled = true;

	public ScrollWebView(Context context) {
		super(context);
	}

	public void enableScroll(Boolean scroll) {
		mScrollEnabled = scroll;
	}

	@Override
	public void scrollTo(int x, int y) {
		// While scrolling is disabled, every scrollTo is dropped and the page keeps its offset.
		if (mScrollEnabled) {
			super.scrollTo(x, y);
		}
	}
}
