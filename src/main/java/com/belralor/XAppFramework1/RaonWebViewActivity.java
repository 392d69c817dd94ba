/*
 * Hosts one embedded web view that shows either a remote URL or an inline HTML page, with an
 * optional splash image drawn over it until the page finishes, a 35 s timer fires, or a preload
 * notice arrives. Sensor, GPS, camera, audio and upload results from the parent activity are
 * passed into the page by loading "javascript:" URLs that call named page functions, and a bridge
 * object is exposed to page scripts. A main-thread Handler collects results from the upload thread
 * and the audio classes, and also runs the delayed splash removal and the deferred finish.
 * Recording runs on its own thread through AudioReader and is cancelled in onPause and resumed in
 * onResume. Closing takes two finish() calls: the first tears down and schedules the second, which
 * really finishes.
 */
package com.belralor.XAppFramework1;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belralor.media.AudioDevice;
import com.belralor.media.AudioReader;
import com.belralor.media.IntroVideoActivity;

public class RaonWebViewActivity extends RaonSensorActivity {
	private final String TAG = RaonWebViewActivity.class.getSimpleName();
	final private int ID_WEB_VIEW = 0x100;
	/**
	 * Milliseconds after onCreate at which the splash is removed, whether or not the page has
	 * finished loading.
	 */
	final private int TIMEOUT_SPLASH = 35000;
	/**
	 * Delay in milliseconds between the teardown pass of finish() and the IDI_FINISH message that
	 * calls finish() again to close the activity.
	 */
	final private int TIMEOUT_FINISH = 1000;
	final private int TIMEOUT_FREEMEMORY = 5000;
	/**
	 * Used for inline page loads; the encoding is also set as the web view's default text
	 * encoding.
	 */
	final String mimeType = "text/html";
	final String encoding = "euc-kr";

	/**
	 * setWebUrl sets this and clears mWebPage, and setWebPage does the reverse; addWebView uses
	 * mWebPage whenever it is non-null. The host of this URL decides which links stay inside the
	 * view.
	 */
	protected String mUrl;
	protected String mWebPage;
	/**
	 * Replaced with a new instance on every setWebUrl or setWebPage call. Relay handlers that use
	 * it without a null check still catch the resulting exception and only log it.
	 */
	protected ScrollWebView mSensorWebView;
	/**
	 * True from the first finish() teardown until the real finish; addWebView sets it back to
	 * false.
	 */
	protected Boolean mClosing = false;

	/**
	 * mBackgroundLayout is the content view and holds mLayout, which holds the web view with the
	 * splash image view above it as the later child.
	 */
	protected RelativeLayout mBackgroundLayout;
	protected RelativeLayout mLayout;
	protected Bitmap mBackgroundImage;
	protected ImageView mBackgroundImageView;

	/**
	 * Applied through setDefaultZoom each time addWebView builds a view, so a change only takes
	 * effect on the next view.
	 */
	protected WebSettings.ZoomDensity mZoomDensity = WebSettings.ZoomDensity.FAR;

	protected AudioReader mAudioReader = null;
	protected AudioDevice mAudioDevice = null;
	protected Thread mAudioDeviceThread = null;
	protected Thread mAudioReaderThread = null;
	/**
	 * Set by onPause when it cancels a running recording, so that onResume knows to restart it.
	 */
	protected boolean mActivityPauseAudio = false;
	protected int mMyPid = android.os.Process.myPid();

	// fileUploader
	protected FileUploaderThread mUploadThread;
	////////////////////////////////////////////////////////////////////////////////
	// Handler, WebViewClient, WebChromeClient

	protected class AppWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Returning true means the WebView leaves the dialog to this code, and the page script
			// waits until result.confirm() runs. The dialog cannot be cancelled, so OK is the only
			// exit and the JsResult is always answered.
			new AlertDialog.Builder(RaonWebViewActivity.this)
					.setTitle(getAppName())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		};

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Yes confirms; No or dismissing with back cancels. Every path answers the JsResult,
			// so the page script never stays blocked.
			new AlertDialog.Builder(RaonWebViewActivity.this)
					.setTitle(getAppName())
					.setMessage(message)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					}).create().show();
			return true;
		}

		// Asks the user before an origin gets the location; the answer is not remembered
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			new AlertDialog.Builder(RaonWebViewActivity.this)
					.setTitle(getAppName())
					.setMessage("Allow " + origin + " to use your location?")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									callback.invoke(origin, true, false);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									callback.invoke(origin, false, false);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Dismissing the prompt counts as a refusal, so the page always gets
							// an answer.
							callback.invoke(origin, false, false);
						}
					}).create().show();
		}
	}

	protected class AppWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Video URLs open in IntroVideoActivity and return true. Same-host http/https links
			// call reset() and return false, so the WebView loads them itself. Everything else
			// goes to an external app and returns true, so the view does not navigate. A link to
			// the app's host over https instead of http still stays in the view, because only the
			// host is compared.
			boolean bFlag = false;
			if (isVideo(url)) {
				bFlag = forwordToVideoPlayer(view, url);
			} else if (isWebLink(url) && isAppHost(url)) {
				reset();
			} else {
				bFlag = forwordDefaultApplication(view, url);
			}
			return bFlag;
		}

		/**
		 * The scheme is the text before the first colon and is compared without case. "HTTPS:..."
		 * is a link, "mailto:x" is not, and a string that starts with a colon or has none is not.
		 */
		private boolean isWebLink(String url) {
			if (url != null) {
				int nIndex = url.indexOf(":");
				if (nIndex > 0) {
					String sPrefix = url.substring(0, nIndex);
					if (sPrefix.equalsIgnoreCase("http")
							|| sPrefix.equalsIgnoreCase("https")) {
						return true;
					}
				}
			}
			return false;
		}

		// Only the app's own host gets the bridge; other sites open in the browser
		private boolean isAppHost(String url) {
			// While an inline page is shown, mUrl is null, so no link counts as the app host and
			// every web link is sent to an external app. A URL with no host also fails, because
			// equalsIgnoreCase(null) returns false.
			String host = mUrl == null ? null : Uri.parse(mUrl).getHost();
			return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
		}

		/**
		 * The query string is cut off before the suffix is checked, but a '?' at index 0 is kept.
		 * For example, "clip.MP4?t=3" becomes "clip.MP4", whose last four characters match ".mp4"
		 * ignoring case. The "rtsp" prefix is matched case-sensitively, a '#' fragment is not
		 * stripped, and a URL of four characters or fewer never counts as video.
		 */
		private boolean isVideo(String urlRaw) {
			if (urlRaw != null) {
				String url = urlRaw;
				int queryStartIndex = urlRaw.indexOf("?");
				if (queryStartIndex > 0) {
					url = urlRaw.substring(0, queryStartIndex);
				}

				if (url.length() > 4) {
					String prefix = url.substring(0, 4);
					String subfix = url.substring(url.length() - 4);

					if (prefix.equals("rtsp")
							|| subfix.equalsIgnoreCase(".mp4")
							|| subfix.equalsIgnoreCase(".avi")
							|| subfix.equalsIgnoreCase(".3gp")
							|| subfix.equalsIgnoreCase(".skm")
							|| subfix.equalsIgnoreCase(".asf")
							|| subfix.equalsIgnoreCase(".wmv")
					) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Always returns true, even when no app can handle the URL, so the WebView never loads
		 * such a URL itself and the failure is only logged. NEW_TASK is required because the view
		 * was built with the application context, which is not an activity.
		 */
		private boolean forwordDefaultApplication(WebView view, String url) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				view.getContext().startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "No application for " + url);
			}
			return true;
		}

		/**
		 * Sends the URL as the intent data to IntroVideoActivity. Nothing here catches a failure
		 * to start it, and the method always returns true.
		 */
		private boolean forwordToVideoPlayer(WebView view, String url) {
			boolean bFlag = false;
			Uri uri = Uri.parse(url);
			Context context = view.getContext();
			Intent intent = new Intent(null, uri, context,
					IntroVideoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Log.d(TAG, "shouldOverrideUrlLoading Url : " + url);
			context.startActivity(intent);
			bFlag = true;
			return bFlag;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
		}

		// WebView 종료
		@Override
		public void onPageFinished(WebView view, String url) {
			// The splash is removed once the page finishes. The parent check covers a splash that
			// was already removed by the timeout or the preload notice.
			view.freeMemory();
			if (mBackgroundImageView != null
					&& mBackgroundImageView.getParent() != null)
				mLayout.removeView(mBackgroundImageView);
			mWebLoaded = true;
		}
	}

	/**
	 * Created while the activity is built on the main thread, so every case runs on the UI thread
	 * even when the message comes from the upload or audio threads that were given this handler.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IDI_UPLOADER_SUCCEEDED: {
				// upload result
				String result = (String) msg.obj;
				OnUploadFileEvent(result);
				break;
			}
			case IDI_VOICE_RECORDING: {
				// voice recording notify
				final int validRes = msg.arg1;
				int volRes = msg.arg2;
				OnVoiceRecordingNotifyEvent(validRes, volRes);
				// The page is told about the error first, and then the onVoiceRecordingError hook
				// runs; that hook does nothing in this class.
				if (validRes == AudioReader.TYPE_VOICE_RECORD_ERROR)
					onVoiceRecordingError();
				break;
			}
			case IDI_PCM_PLAYING: {
				// PCM playing notify
				final int notify = msg.arg1;
				int id = msg.arg2;
				String url = (String) msg.obj;
				OnPCMPlayingNotifyEvent(notify, id, url);
				break;
			}
			case IDI_UPLOADER_ERROR_NOT_FOUND_LOCAL_FILE: {
				// Upload failures reach the page as these fixed result-code strings instead of a
				// server result.
				OnUploadFileEvent("0x1003");
				break;
			}
			case IDI_UPLOADER_FAILED: {
				OnUploadFileEvent("0x1004");
				break;
			}
			case IDI_SPLASH_TIMEOUT:
				// splash timeout
				if (mBackgroundImageView != null
						&& mBackgroundImageView.getParent() != null)
					mLayout.removeView(mBackgroundImageView);
				break;
			case IDI_FINISH:
				// Second finish() call; mClosing is now true, so this call reaches super.finish().
				finish();
				break;
			default:
				break;
			}
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Rotate Screen and Open Close

	@Override
	public void onCreate(Bundle icicle) {
		// Order matters. The upload thread starts before any upload can be requested. The web view
		// is added before drawImageView, so the splash becomes the later child and is drawn above
		// the page.
		super.onCreate(icicle);

		RelativeLayout.LayoutParams vparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		// fileUploader 시작
		mUploadThread = new FileUploaderThread(this);
		mUploadThread.start();

		// Main layout:
		mBackgroundLayout = new RelativeLayout(this);
		mBackgroundLayout.setLayoutParams(vparams);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		mLayout = new RelativeLayout(this);
		mLayout.setLayoutParams(params);
		mLayout.setLayoutParams(params);

		mBackgroundLayout.addView(mLayout);
	
		// A web view is created here only if a URL or page was set before this runs; otherwise
		// setWebUrl or setWebPage creates one later.
		if ((mUrl != null) || (mWebPage != null)) {
			addWebView();
		}
		drawImageView();
		mHandler.sendEmptyMessageDelayed(IDI_SPLASH_TIMEOUT, TIMEOUT_SPLASH);

		setContentView(mBackgroundLayout);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts only a recording that onPause stopped, and only if the reader is not already
		// running; the flag is cleared so this happens once.
		if(mActivityPauseAudio && mAudioReader != null && !mAudioReader.isRunning()){
			mActivityPauseAudio = false;
			resumeRecording(false);
		}
	}
	
	@Override
	protected void onPause() {
		// Cancels without waiting (synch false), so pausing the activity is not held up by the
		// audio thread.
		if(mAudioReader != null && mAudioReader.isRunning()){
			mActivityPauseAudio = true;
			cancelRecording(false);
		}
		super.onPause();
	}
	
	@Override
	public void finish() {
		// First call with a web view: logs out the SNS object, stops the refresh interval, stops
		// recording and waits for the reader to stop, stops and clears sound, frees web memory,
		// then posts IDI_FINISH after 1000 ms. That message calls finish() again with mClosing
		// true, and the else branch closes the activity.
		if (!mClosing && mSensorWebView != null) {
			if (mCallSNS != null) {
				mCallSNS.logout();
			}
			stopMainRefreshInterval(true);
			stopRecording(true);
			stop();
			clearSound();

			mSensorWebView.freeMemory();
			System.gc();
			mClosing = true;

			mHandler.sendEmptyMessageDelayed(IDI_FINISH, TIMEOUT_FINISH);
		} else {
			if (mSensorWebView != null) {
				mSensorWebView.freeMemory();
			}
			super.finish();
			return;
		}
	}

	@SuppressWarnings("deprecation")
	protected boolean getLandscape() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Compares the raw display size, so a square display reports false.
		return display.getWidth() > display.getHeight();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		@SuppressWarnings("unused")
		DisplayMetrics metrics = getResources().getDisplayMetrics();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercept window calls that close this activity and handle them
		// ourself.

		if ((keyCode == KeyEvent.KEYCODE_BACK) && goBack(false)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Boolean goBack(Boolean script) {
		Boolean res = false;
		if (mEnableCanWebBackKey && !script) {
			OnBackKeyEvent();
			res = true;
		} else if (mSensorWebView.canGoBack()) {
			reset();
			mSensorWebView.goBack();
			res = true;
		} else if (script) {
			finish();
			res = true;
		}
		return res;
	}

	@SuppressWarnings("deprecation")
	public void setWebUrl(String url) {
		mUrl = url;
		// Clearing mWebPage makes addWebView take the loadUrl branch.
		mWebPage = null;
		mWebLoaded = false;
		// Main layout:
		// for refresh
		if (mSensorWebView != null && mSensorWebView.getParent() != null)
			mLayout.removeView(mSensorWebView);
		reset();
		addWebView();

		// Removing and re-adding the splash makes it the last child, so it sits above the newly
		// added web view until the page finishes.
		if (mBackgroundImageView != null
				&& mBackgroundImageView.getParent() != null) {
			mLayout.removeView(mBackgroundImageView);
		}
		if (mBackgroundImageView != null
				&& mBackgroundImageView.getParent() == null) {
			mLayout.addView(mBackgroundImageView);
		}
	}

	@SuppressWarnings("deprecation")
	public void setWebPage(String page) {
		// With mUrl null, isAppHost matches nothing, so every web link from this page opens
		// outside the view.
		mUrl = null;
		mWebPage = page;
		mWebLoaded = false;
		// Main layout:
		// for refresh
		if (mSensorWebView != null && mSensorWebView.getParent() != null)
			mLayout.removeView(mSensorWebView);
		reset();
		addWebView();

		if (mBackgroundImageView != null
				&& mBackgroundImageView.getParent() != null) {
			mLayout.removeView(mBackgroundImageView);
		}
		if (mBackgroundImageView != null
				&& mBackgroundImageView.getParent() == null) {
			mLayout.addView(mBackgroundImageView);
		}
	}

	protected void drawImageView() {
		// Only runs if mBackgroundImage was set before onCreate; FIT_XY stretches the bitmap to
		// the layout without keeping its aspect ratio.
		if (mBackgroundImage != null) {
			mBackgroundImageView = new ImageView(this);
			mBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mBackgroundImageView.setImageBitmap(mBackgroundImage);
			mLayout.addView(mBackgroundImageView);
		}
	}

	protected void addWebView() {

		@SuppressWarnings("unused")
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Content Browser:
		mSensorWebView = new ScrollWebView(getApplicationContext());
		mSensorWebView.setSoundEffectsEnabled(false);
		mSensorWebView.setHorizontalScrollBarEnabled(false);
		mSensorWebView.setVerticalScrollBarEnabled(false);
		mSensorWebView.enableScroll(mScrolling);
		mSensorWebView.setScrollContainer(mScrolling);

		mSensorWebView.getSettings().setJavaScriptEnabled(true);
		mSensorWebView.getSettings().setDomStorageEnabled(true);
		mSensorWebView.getSettings().setDatabaseEnabled(true);
		// LOCAL_STORAGE_FILE_PATH
		mSensorWebView.getSettings().setDatabasePath(mMediaDown.getXAppCacheDirectory(this));
		mSensorWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		mSensorWebView.getSettings().setGeolocationEnabled(true);
		new GeolocationPermissions();
		
		AppWebViewClient client = new AppWebViewClient();
		AppWebChromeClient chrome = new AppWebChromeClient();
		mSensorWebView.setWebViewClient(client);
		mSensorWebView.setWebChromeClient(chrome);
		mSensorWebView.getSettings().setBuiltInZoomControls(false);
		mSensorWebView.getSettings().setUseWideViewPort(true);
		mSensorWebView.getSettings().setDefaultZoom(mZoomDensity);
		mSensorWebView.getSettings().setSupportZoom(false);
		mSensorWebView.getSettings().setDefaultTextEncodingName(encoding);
		mSensorWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		mSensorWebView.getSettings().setLoadsImagesAutomatically(true);
		mSensorWebView.getSettings().setAllowFileAccess(true);
		mSensorWebView.getSettings().setAppCacheEnabled(true);
		// 2 * 1024 * 1024 = 2,097,152 bytes of application cache.
		mSensorWebView.getSettings().setAppCacheMaxSize(2 * 1024 * 1024);

		// Set up a WebViewJavaScriptBridge
		SensorWebViewJavaScriptBridge bridge = new SensorWebViewJavaScriptBridge();
		// Page scripts reach the bridge's exposed methods through the global name "AdWebView".
		mSensorWebView.addJavascriptInterface(bridge, "AdWebView");
		
		// for api lv 2.1
		if (Build.VERSION.RELEASE.startsWith("2.1")) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mSensorWebView.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mSensorWebView.setLayoutParams(params);
		}
		
		mSensorWebView.freeMemory();
		System.gc();
		
		// If both fields are set, the inline page takes priority over mUrl.
		if (mWebPage != null) {
			Log.d(TAG, "mWebPage:" + mWebPage);
			mSensorWebView.loadDataWithBaseURL(null, mWebPage, mimeType, encoding, null);
		} else {
			Log.d(TAG, "mWebPage:" + mUrl);
			// else load regular url
			mSensorWebView.loadUrl(mUrl);
		}

		// Reset so that a later finish() runs the teardown pass again for this new view.
		mClosing = false;
		mLayout.addView(mSensorWebView);
	}

	@Override
	public void enableScrolling(Boolean scrolling) {
		// The parent call updates mScrolling, and the value is then applied to the current view,
		// so a web view must already exist.
		super.enableScrolling(scrolling);
		mSensorWebView.enableScroll(mScrolling);
		mSensorWebView.setScrollContainer(mScrolling);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setMainPreLoadNotify() {
		super.setMainPreLoadNotify();
		// A preload notice removes the splash early instead of waiting for onPageFinished or the
		// timeout.
		if (mBackgroundImageView != null
				&& mBackgroundImageView.getParent() != null) {
			mLayout.removeView(mBackgroundImageView);
		}
	}

	@Override
	public void freeWebMemory() {
		if (mSensorWebView != null) {
			mSensorWebView.freeMemory();
		}
	}

	@Override
	public void runUploadFile(String url, String filePath) {
		// The message goes to the upload thread's handler with the bundle keys "url" and
		// "filePath". The result comes back to mHandler as a success, missing-file or failure
		// message.
		Message message = Message.obtain(mUploadThread.getHandler(), IDI_UPLOADER);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("filePath", filePath);
		message.setData(bundle);
		message.sendToTarget();
	}

	@Override
	public boolean isRecording() {
		boolean res = false;
		if (mAudioReader != null) {
			try{
				int nCount = 0;
				while(mAudioReader.isRunning() && nCount++ <100){
					Thread.sleep(10);
				}
			}catch(Exception e){ }
			res = mAudioReader.isRunning() ? true : false;
		}
		return res;
	}

	private void audioDeviceInit() {
		// Creates one AudioDevice lazily, shared by recording and PCM playback, and initialises it
		// only once.
		if (mAudioDevice == null) {
			mAudioDevice = new AudioDevice(this, mHandler);
			mAudioDevice.audioInit();
		}
	}

	public void onVoiceRecordingError() {
	}

	@Override
	public void runRecording(int toneType, int limitMSecs, int freqLimitMSecs,
			boolean repeat, int toneSetPitch, int toneSetTempo,
			int toneSetRate, int toneSetBpm, int toneSetQuick,
			int toneSetAntiAlias, int toneSetSpeech) {
		// Each call builds a new reader on a new thread. All tone settings are applied before the
		// thread starts, so the reader never runs with partial settings.
		audioDeviceInit();
		mAudioReader = new AudioReader(this, mHandler, limitMSecs,
				freqLimitMSecs, repeat, false);
		mAudioReader.setAudioDevice(mAudioDevice);
		mAudioReader.SetToneType(toneType);
		mAudioReader.SetTonePitch(toneSetPitch);
		mAudioReader.SetToneTempo(toneSetTempo);
		mAudioReader.SetToneRate(toneSetRate);
		mAudioReader.SetToneBpm(toneSetBpm);
		mAudioReader.SetToneQuick(toneSetQuick);
		mAudioReader.SetToneAntiAlias(toneSetAntiAlias);
		mAudioReader.SetToneSpeech(toneSetSpeech);
		mAudioReaderThread = new Thread(mAudioReader);
		mAudioReaderThread.start();
	}

	@Override
	public void runRecording(int toneType, int limitMSecs, int freqLimitMSecs,
			boolean repeat) {
		// Only the tone type is set; every other tone setting keeps the reader's own default.
		audioDeviceInit();
		mAudioReader = new AudioReader(this, mHandler, limitMSecs,
				freqLimitMSecs, repeat, false);
		mAudioReader.setAudioDevice(mAudioDevice);
		mAudioReader.SetToneType(toneType);
		mAudioReaderThread = new Thread(mAudioReader);
		mAudioReaderThread.start();
	}

	@Override
	public void pauseRecording(boolean synch) {
		if (mAudioReader != null) {
			mAudioReader.pauseRunning();
			// With synch, the call busy-waits in 10 ms steps with no upper limit until the reader
			// stops. Any exception, such as an interrupt, ends the wait silently.
			if(synch){
				try {
					while(mAudioReader.isRunning()){
						Thread.sleep(10);
					}
					Log.d(TAG, "pauseRecording : wait"); 
				}catch(Exception e) { }
			}
		}
	}

	@Override
	public void cancelRecording(boolean synch) {
		if (mAudioReader != null) {
			mAudioReader.cancelRunning();
			// Same waiting rule as pauseRecording: the wait is unbounded, and an exception ends it
			// silently.
			if(synch){
				try {
					while(mAudioReader.isRunning()){
						Thread.sleep(10);
					}
					Log.d(TAG, "cancelRecording : wait");
				}catch(Exception e) { }
			}
		}
	}

	@Override
	public void resumeRecording(boolean synch) {
		if (mAudioReader != null) {
			mAudioReader.resumeRunning();
			// Waits the other way, until the reader reports running again.
			if(synch){
				try {
					while(!mAudioReader.isRunning()){
						Thread.sleep(10);
					}
					Log.d(TAG, "resumeRecording : wait");
				}catch(Exception e) { }
			}
		}
	}
	
	@Override
	public void stopRecording(boolean synch) {
		if (mAudioReader != null) {
			mAudioReader.stopRunning();
			if(synch){
				try {
					while(mAudioReader.isRunning()){
						Thread.sleep(10);
					}
				}catch(Exception e) { }
				// The reference is cleared only after a synchronous stop; after an asynchronous
				// stop, isRecording and the other calls still see this reader.
				mAudioReader = null;
			}
		}
	}

	@Override
	public void setAutoTalkingPCM(String url, int autoTalking) {
		audioDeviceInit();
		// Queues the PCM file on the shared device together with its auto-talking value.
		mAudioDevice.addPCMFile(url, autoTalking);
	}

	@Override
	public void setAutoTalkingPlayIndex(int autoTalkingIndex) {
		audioDeviceInit();
		mAudioDevice.setAutoTalkingPlayIndex(autoTalkingIndex);
	}

	@Override
	public void playCustomPCM(String url) {
		audioDeviceInit();
		// Same queue as setAutoTalkingPCM, with 0 passed as the auto-talking value.
		mAudioDevice.addPCMFile(url, 0);
	}

	public static int scaleFromDensity(int size, int sdensity, int tdensity) {
		// A source density of 0 or equal densities return the size unchanged, which also avoids
		// dividing by zero.
		if (sdensity == 0 || sdensity == tdensity) {
			return size;
		}
		// Adding half the source density before the integer divide rounds to the nearest value.
		// For example, size 10 from 240 to 160 gives (1600 + 120) / 240 = 7, where 6.67 would
		// truncate to 6.
		return (size * tdensity + (sdensity >> 1)) / sdensity;
	}

	@Override
	public void OnHandlerDeviceInfoNotifyEvent(String result) {
		try {
			if (mSensorWebView != null) {
				// The result is inserted as a raw JavaScript expression, without quotes or
				// escaping, so it must already be a valid literal such as a JSON object. This is
				// the only relay here that checks the view for null.
				mSensorWebView.loadUrl("javascript:device_info(" + result + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript Device Info", e);
		}
	}

	@Override
	public void OnHandlerEnableNotifyEvent(int index, int enable) {
		try {
			// Not limited to a visible view, so the page receives this even while hidden.
			mSensorWebView.loadUrl("javascript:notify_enable(" + index + ","
					+ enable + ")");
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript shake", e);
		}
	}

	@Override
	public void OnHandlerShakeEvent() {
		try {
			// Calls gated on visibility drop the event while the view is hidden; nothing is queued
			// for later.
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:shake()");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript shake", e);
		}
	}

	@Override
	public void OnHandlerGravitySingleWayEvent(int direction) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:gravity_single_way("
						+ direction + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript gravity_single", e);
		}
	}

	@Override
	public void OnHandlerAccelerometerEvent(float v1, float v2, float v3) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				// Floats are joined with Java's string conversion; a value such as 1.0E-5 is still
				// a valid JavaScript number.
				mSensorWebView.loadUrl("javascript:accelerometer(" + v1 + ","
						+ v2 + "," + v3 + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript accelerometer", e);
		}
	}

	@Override
	public void OnHandlerOrientationEvent(float v1, float v2, float v3) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:orientation(" + v1 + ","
						+ v2 + "," + v3 + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript orientation", e);
		}
	}

	@Override
	public void OnHandlerMagneticEvent(float v1, float v2, float v3) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:magnetic(" + v1 + "," + v2
						+ "," + v3 + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript magnetic", e);
		}
	}

	@Override
	public void OnHandlerLocationChanged(int what) {
		Location l = mSensorGps.getLastLocation();
		if (l != null) {

			// Builds a '|'-separated list that starts with the event code and "0:lat,lng", then
			// adds fields for each set bit of mSensorGpsType in the fixed order 1, 2, 4, 8. For
			// example, type 5 gives "what|0:lat,lng|1:address|4:speed". Nothing is sent when there
			// is no last location.
			String sValue = Integer.toString(what);
			// 0: location 위경도
			sValue += "|";
			sValue += "0:";
			sValue += (l.getLatitude() + "," + l.getLongitude());
			if ((mSensorGpsType & 1) > 0) {
				// 1: Location Address
				sValue += "|";
				sValue += "1:";
				sValue += mSensorGps.getLastLocationAddress();
			}
			if ((mSensorGpsType & 2) > 0) {
				// 2: 현재 시간( Unit msec )
				sValue += "|";
				sValue += "2:";
				sValue += l.getTime();
			}
			if ((mSensorGpsType & 4) > 0) {
				// 4: 이동 속도
				sValue += "|";
				sValue += "4:";
				sValue += l.getSpeed();
			}
			if ((mSensorGpsType & 8) > 0) {
				// 8: 바라보는 방향
				sValue += "|";
				sValue += "8:";
				sValue += l.getBearing();
			}

			try {
				if (mSensorWebView.getVisibility() == View.VISIBLE) {
					// The whole string is escaped and passed as one quoted argument, so an address
					// containing quotes cannot end the string early.
					mSensorWebView.loadUrl("javascript:gps('" + RaonSensorWebView.escapeJsString(sValue) + "')");
				}
			} catch (Exception e) {
				Log.d(TAG, "Error Call Javascript magnetic", e);
			}
		}
	}

	@Override
	public void OnHandlerCameraNormalEvent(String filePath) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				// String results are passed through escapeJsString inside single quotes; numeric
				// values are concatenated directly.
				mSensorWebView.loadUrl("javascript:capture_image('" + RaonSensorWebView.escapeJsString(filePath)
						+ "')");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript Camera Capture", e);
		}
	}

	@Override
	public void OnHandlerCameraLottoEvent(String resultLotto) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:recognize_lotto('"
						+ RaonSensorWebView.escapeJsString(resultLotto) + "')");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript Camera Recognize Lotto", e);
		}
	}

	@Override
	public void OnHandlerPreLoadAudioEvent(String filePath, int result) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:preload_audio('" + RaonSensorWebView.escapeJsString(filePath)
						+ "', " + result + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript preload audio", e);
		}
	}

	@Override
	public void OnHandlerBackKeyEvent() {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:back_key()");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript back key", e);
		}
	}

	@Override
	public void OnHandlerSelectPictureEvent(String filePath) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:select_picture('" + RaonSensorWebView.escapeJsString(filePath)
						+ "')");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript browser picture", e);
		}
	}

	@Override
	public void OnHandlerUploadFileEvent(String resultCode) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:result_upload_file('"
						+ RaonSensorWebView.escapeJsString(resultCode) + "')");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript upload file", e);
		}
	}

	@Override
	public void OnHandlerVoiceRecordingNotifyEvent(int validRes, int volRes) {
		try {
			// Not limited to a visible view, so recording progress reaches the page even while
			// hidden.
			mSensorWebView.loadUrl("javascript:notify_voice_recording("
					+ validRes + ", " + volRes + ")");
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript VoiceRecording", e);
		}
	}

	@Override
	public void OnHandlerPCMPlayingNotifyEvent(int notify, int id, String url) {
		try {
			// Notice, id and the escaped URL are passed in that order; not limited to a visible
			// view.
			mSensorWebView.loadUrl("javascript:notify_pcm_playing(" + notify
					+ ", " + id + ", '" + RaonSensorWebView.escapeJsString(url) + "')");
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript PCMPlaying", e);
		}
	}

	@Override
	public void OnHandlerVoiceRecognitionEvent(String message) {
		try {
			if (mSensorWebView.getVisibility() == View.VISIBLE) {
				mSensorWebView.loadUrl("javascript:result_voice_recognition('"
						+ RaonSensorWebView.escapeJsString(message) + "')");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript void recognition", e);
		}
	}

	@Override
	public void OnHandlerActivityPlayingNotifyEvent(int type) {
		try {
			mSensorWebView.loadUrl("javascript:notify_activity_playing(" + type
					+ ")");
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript PCMPlaying", e);
		}
	}

	@Override
	public void OnHandlerTimerIntervalNotifyEvent(String refresh) {
		try {
			// The text is used as a function name and called with no arguments, without escaping,
			// so it must be a plain JavaScript identifier.
			mSensorWebView.loadUrl("javascript:" + refresh + "()");
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript TimerInterval", e);
		}
	}

	@Override
	public void SetLog(String msg) {
		
		// Log lines from collaborators appear under this activity's tag at debug level.
		Log.d(TAG, msg);
	}
}
