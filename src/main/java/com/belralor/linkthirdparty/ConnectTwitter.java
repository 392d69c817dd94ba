/*
 * Posts a status message to Twitter through OAuth and shows the authorization page in an embedded
 * WebView. onCreate reads the consumer key, secret, optional callback and message from intent
 * extras, then shows a progress dialog. Building that dialog queues a load message and a 15-second
 * timeout on mHandler. The load builds the WebView, fetches a request token on a worker thread and
 * opens the authorization URL. An intent that later reaches onNewIntent with the callback's scheme
 * carries the verifier, which is traded for an access token before the message is posted; mTwitter
 * and mReqeustToken carry state between those two phases.
 */
package com.belralor.linkthirdparty;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.RequestToken;

public class ConnectTwitter extends Activity {
	private String mConsumerKey       = "";
	private String mConsumerSecret    = "";
	private String mConsumerCallbackUrl    = "";
	private String mTWMessage = "";
	/**
	 * Default callback. A "callback" extra replaces it in onCreate, and onNewIntent compares only
	 * its scheme.
	 */
	private Uri mCallBackUrl = Uri.parse("chickapplecatch://connecttwitter");

	private Twitter mTwitter = null;
	/**
	 * Written by the token thread in InitLoadUrl and read in onNewIntent; it stays null if the
	 * token request fails.
	 */
	private RequestToken mReqeustToken = null;

	ProgressDialog mProgressDlg;
	private LinearLayout mLinearLayout;
	private WebView mWebView;
	private AppWebViewClient mAppWebClient;
	/**
	 * Dialog ids for showDialog and message ids for mHandler are separate spaces, so DIALOG2_KEY
	 * and IDI_LOAD_URL can share the value 1 without clashing.
	 */
	private static final int DIALOG1_KEY = 0;
	private static final int DIALOG2_KEY = 1;
	private static final int IDI_LOAD_URL   = 1;
	private static final int IDI_TIME_OUT   = 2;
	/**
	 * In milliseconds, as sendEmptyMessageDelayed expects: 1000 * 15 = 15000.
	 */
	private static final int TIME_OUT_SEC   = 1000 * 15;	// 15 sec

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView below, because Android rejects window features requested
		// after content is set.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);


		Intent intent = getIntent();
		mConsumerKey = intent.getStringExtra("key");
		mConsumerSecret = intent.getStringExtra("secret");
		mConsumerCallbackUrl = intent.getStringExtra("callback");
		// getStringExtra gives null for a missing extra, so without "callback" the default scheme
		// stays in use.
		if (mConsumerCallbackUrl != null) {
			mCallBackUrl = Uri.parse(mConsumerCallbackUrl);
		}
		mTWMessage = intent.getStringExtra("msg");

		mLinearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mLinearLayout.setLayoutParams(params);
		setContentView(mLinearLayout);
		
		// The first showDialog call for this id runs onCreateDialog, which queues the page load
		// and the timeout.
		showDialog(DIALOG1_KEY);
	}

	/**
	 * Reached from the timeout, a failed token request, a finished post or a Twitter error; the
	 * null check covers a finish that happens before InitLoadUrl has built the WebView.
	 */
	public void finish()
	{
		if (mWebView != null)
		{
			mWebView.freeMemory();
			mWebView.loadUrl("about:blank();");
		}
		super.finish();
	}

	/**
	 * Ends the activity only while the progress dialog is still up. onPageFinished hides it and
	 * cancelling it also makes isShowing false, so after a loaded page or a cancelled dialog the
	 * timeout does nothing.
	 */
	private void LoadingTimeout()
	{
		if (mProgressDlg != null && mProgressDlg.isShowing())
		{
			Toast.makeText(this, "Timeout!!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Builds the WebView on the main thread through mHandler, then fetches an OAuth request token
	 * on its own thread and loads the authorization page back on the main thread.
	 */
	private void InitLoadUrl()
	{
		mAppWebClient = new AppWebViewClient(); 

		// Private app directory that the WebView uses as its database path below.
		File db_root = getDir("twitter", 0);
		mWebView = new WebView(this);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		webSettings.setSupportZoom(false);
		webSettings.setDomStorageEnabled(true);			
		
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(db_root.getAbsolutePath());
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		mWebView.setWebViewClient(mAppWebClient);
		mLinearLayout.addView(mWebView);
		
			

		// The consumer credentials must be set before the worker thread asks for a request token.
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
		
		new Thread(new Runnable() {
			public void run() {
				String strURL = "";
				boolean failed = false;
				try {
					mReqeustToken = mTwitter.getOAuthRequestToken(mCallBackUrl.toString());
					mReqeustToken.getToken();
					mReqeustToken.getTokenSecret();
					strURL = mReqeustToken.getAuthorizationURL();
				}
				catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
				final String url = strURL;
				final boolean fail = failed;
				// Toasts, finish and WebView calls belong on the main thread, so the result is
				// handed back there.
				runOnUiThread(new Runnable() {
					public void run() {
						if (fail) {
							Toast.makeText(getApplicationContext(), "Fail to Tweet. Please retry later...", Toast.LENGTH_LONG).show();
							finish();
						}
						// Also runs after a failed token request; url is then still "", so an empty
						// URL is loaded while the activity finishes.
						mWebView.loadUrl(url);
					}
				});
			}
		}).start();

	}
	
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DIALOG1_KEY: {
			mProgressDlg = new ProgressDialog(this);
			mProgressDlg.setMessage("Please wait while loading...");
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setCancelable(true);
			
			// Load the authorization page once the dialog is up
			mHandler.sendEmptyMessageDelayed(IDI_LOAD_URL, 1);
			// The 15 seconds count from dialog creation, so the token request and the page load
			// share them.
			mHandler.sendEmptyMessageDelayed(IDI_TIME_OUT, TIME_OUT_SEC);
			

			return mProgressDlg;
		}
			
		case DIALOG2_KEY: {
			mProgressDlg = new ProgressDialog(this);
			mProgressDlg.setMessage("Please wait while loading...");
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setCancelable(true);
			
			return mProgressDlg;
		}
		}
		return null;
	}
	
	protected class AppWebViewClient extends WebViewClient { 
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgressDlg != null)
			{
				mProgressDlg.hide();
			}
			// Dropping the client after the first finished page means the dialog is hidden once,
			// and later page events no longer reach this class.
			view.setWebViewClient(null);
		}

		/**
		 * Only warns: the dialog stays up, so the timeout can still end the activity.
		 */
		public void onReceivedError (WebView view, int errorCode, 
				String description, String failingUrl) {
			Toast.makeText(getApplicationContext(), "Fail to Tweet. Please retry later...", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created with the activity on the main thread, so InitLoadUrl runs there, as WebView
	 * construction needs.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case IDI_LOAD_URL:
				InitLoadUrl();
				break;
			case IDI_TIME_OUT:
				LoadingTimeout();
				break;
			default:
			}
		}
	};
	
	@Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent); 
        
        Uri uri = intent.getData();
        
        // Only the scheme is matched; the host and path of the returned URI are ignored, and a
        // missing oauth_verifier gives null.
        if ( uri != null && mCallBackUrl.getScheme().equals(uri.getScheme()) ) { 
        	final String verifier = uri.getQueryParameter("oauth_verifier");
        	// The token exchange and the post go to the network on their own thread.
        	new Thread(new Runnable() {
        		public void run() {
        			try {
        				// Relies on the request token that InitLoadUrl obtained through this same
        				// mTwitter instance.
        				mTwitter.getOAuthAccessToken(mReqeustToken, verifier);
        				mTwitter.updateStatus(mTWMessage);
        				runOnUiThread(new Runnable() {
        					public void run() {
        						Toast.makeText(ConnectTwitter.this, "Update Successful", Toast.LENGTH_LONG).show();
        						finish();
        					}
        				});
        			} catch (final TwitterException e) {
        				runOnUiThread(new Runnable() {
        					public void run() {
        						Toast.makeText(ConnectTwitter.this, e.getMessage(), Toast.LENGTH_LONG).show();
        						Toast.makeText(getApplicationContext(), "Fail to Tweet. Please retry later...", Toast.LENGTH_LONG).show();
        						finish();
        					}
        				});
        			}
        		}
        	}).start();
        }        
	}
}
