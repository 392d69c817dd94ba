package com.belralor.XAppFramework1;

import android.os.Bundle;

/**
 * The launcher: the web app in assets/index.html, with sound names taken as asset names.
 */
public class MainActivity extends RaonWebViewActivity {
	@Override
	public void onCreate(Bundle icicle) {
		// The page and the asset root are set before super.onCreate, so they are in place when it
		// runs.
		mUrl = "file:///android_asset/index.html";
		setAppPath("file:///android_asset");
		mTwitterConsumerKey = getString(R.string.twitter_consumer_key);
		mTwitterConsumerSecret = getString(R.string.twitter_consumer_secret);
		mFacebookConsumerKey = getString(R.string.facebook_app_id);

		super.onCreate(icicle);
	}
}
