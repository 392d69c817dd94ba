/*
 * Launches sharing for an activity. linkTwitter hands the keys, callback and message to
 * ConnectTwitter as intent extras. linkFacebook opens the feed dialog in whatever handles
 * ACTION_VIEW, with the app id and both messages as query parameters. logout clears every cookie
 * that CookieManager holds.
 */
package com.belralor.linkthirdparty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

/**
 * Starts the sharing services for an activity: Twitter through ConnectTwitter, Facebook through
 * its share dialog page in the browser.
 */
public class CallThirdParty {
	private static final String FACEBOOK_FEED_DIALOG = "https://www.facebook.com/dialog/feed";
	private static final String FACEBOOK_REDIRECT = "https://www.facebook.com/connect/login_success.html";

	private final Activity mActivity;

	public CallThirdParty(Activity activity) {
		mActivity = activity;
	}

	public void linkTwitter(String consumerKey, String consumerSecret, String callbackUrl, String msg) {
		Intent intent = new Intent(mActivity, ConnectTwitter.class);
		intent.putExtra("key", consumerKey);
		intent.putExtra("secret", consumerSecret);
		intent.putExtra("callback", callbackUrl);
		intent.putExtra("msg", msg);
		mActivity.startActivity(intent);
	}

	public void linkFacebook(String appId, String myMsg, String raonMsg) {
		// appendQueryParameter encodes each value, so message text with spaces, & or non-ASCII
		// characters does not break the query.
		Uri uri = Uri.parse(FACEBOOK_FEED_DIALOG).buildUpon()
				.appendQueryParameter("app_id", appId)
				.appendQueryParameter("message", myMsg)
				.appendQueryParameter("description", raonMsg)
				.appendQueryParameter("redirect_uri", FACEBOOK_REDIRECT)
				.build();
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Clears the cookies that the sign-in pages left.
	 */
	public void logout() {
		CookieManager.getInstance().removeAllCookie();
	}
}
