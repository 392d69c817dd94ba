/*
 * A WebView that loads a page, keeps it hidden until loading finishes, and then relays device
 * sensor readings, GPS fixes, audio preload results and enable acknowledgements to page functions
 * by running javascript: URLs. Sensor listeners call the On*Event methods, which post to
 * mJavascriptHandler and from there queue a Message on CustomToJavascriptHandler; its
 * handleMessage dispatches by message code to the OnHandler* methods that build each script call.
 * The page talks back through the bridge registered as "SensorWebView", whose methods post their
 * work to mJavascriptHandler, so sensor settings, enable flags and audio calls all run on that
 * handler's thread. Link clicks go to a video activity, a popup activity or an external viewer
 * instead of loading in place. setLoadUrl must be called after construction, since it installs the
 * clients, settings and bridge.
 */
package com.belralor.XAppFramework1;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belralor.media.IntroAudioBGMPlayer;
import com.belralor.media.IntroMediaDownload;
import com.belralor.media.IntroVideoActivity;
import com.belralor.sensor.RaonSensor;
import com.belralor.sensor.SensorAccelerometerListener;
import com.belralor.sensor.SensorGpsLocationListener;
import com.belralor.sensor.SensorMagneticListener;
import com.belralor.sensor.SensorOrientationListener;

import java.io.File;

//RaonSensorWebView.java
public class RaonSensorWebView extends WebView implements RaonSensor{
	
	private final String TAG = RaonSensorWebView.class.getSimpleName();
	/**
	 * Created in initialize, which the constructor runs, with this view passed as the receiver of
	 * their events.
	 */
	private SensorAccelerometerListener mSensorAccel = null;	
	private SensorOrientationListener mSensorOrien = null;	
	private SensorMagneticListener mSensorMagnetic = null;
	private SensorGpsLocationListener mSensorGps = null;
	
	/**
	 * Whether the page has enabled each sensor; each is set from the listener's isStart() after an
	 * enable request, so a listener that failed to start leaves it false and start() skips it.
	 */
	private Boolean mEnableSensorAccel = false;
	private Boolean mEnableSensorOrien = false;
	private Boolean mEnableSensorMagnetic = false;
	private Boolean mEnableSensorGps = false;
	
	/**
	 * Type and delay values last sent by the page, kept so the Enable* bridge calls can apply them
	 * before starting; the GPS type is never passed to its listener and instead selects the extra
	 * fields in the gps() string.
	 */
	private int mSensorAccelType = 0;
	private int mSensorOrienType = 0;
	private int mSensorMagneticType = 0;
	private int mSensorGpsType = 0;
	
	private int mSensorAccelDelay = 0;
	private int mSensorOrienDelay = 0;
	private int mSensorMagneticDelay = 0;
	private int mSensorGpsDelay = 0;
	
	/**
	 * Read by AppWebViewClient when a non-video link is clicked; when mIsPopup is true the height
	 * and delay travel in the Intent extras.
	 */
	private Boolean mIsPopup = false;
	private int mPopupHeight = 0;
	private int mPopupDelay = 0;

	/**
	 * Created in initialize and must exist before any On*Event runnable runs, because each sends
	 * its Message here.
	 */
	private CustomToJavascriptHandler mToJavascriptHandler = null;
	/**
	 * Shared download helper; the audio player built in playAudio is given this same instance.
	 */
	protected IntroMediaDownload mMediaDown = new IntroMediaDownload();	
	protected IntroAudioBGMPlayer mAudioPlayer;
	
	/**
	 * Compares the default display's current width and height; a square display counts as not
	 * landscape.
	 */
	protected boolean getLandscape()
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		return (w > h);
	}
	
	/**
	 * Only stores the values; they take effect on the next link click handled by AppWebViewClient.
	 */
	public void setShouldLinkUrlPopup(Boolean popup, int height, int delay) {
		this.mIsPopup = popup;
		this.mPopupHeight = height;
		this.mPopupDelay = delay;
	}

	/**
	 * Walks the tree depth-first, deleting files and recursing into subdirectories, which are
	 * themselves left in place. A null argument means the app cache directory. Any exception,
	 * including one from a directory whose listing comes back null, ends that directory's loop
	 * silently, leaving its remaining entries untouched.
	 */
	protected void clearApplicationCache(File dir) {
		if (dir == null) {
			dir = getContext().getCacheDir();
		}
		if (dir == null) {
			return;
		}
		File[] children = dir.listFiles();
		try {
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					clearApplicationCache(children[i]);
				} else {
					children[i].delete();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Starts the load, then configures the view and registers the bridge under the name
	 * "SensorWebView", which page scripts use to reach AdWebViewJavaScriptBridge.
	 */
	public void setLoadUrl(String strUrl) {
		this.loadUrl(strUrl);	
		this.setPadding(0, 0, 0, 0);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);

		this.getSettings().setJavaScriptEnabled(true);
		this.setWebViewClient(new AppWebViewClient());
		this.setWebChromeClient(new AppWebChromeClient());
		this.getSettings().setLoadsImagesAutomatically(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.getSettings().setBuiltInZoomControls(false);
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setDefaultTextEncodingName("utf-8");
		this.setInitialScale(100);
		this.addJavascriptInterface(new AdWebViewJavaScriptBridge(), "SensorWebView");

		// Hidden until onPageFinished; most OnHandler* methods call into the page only while
		// VISIBLE, so sensor data is not sent to a page that has not finished loading.
		this.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Called only from the constructor; mJavascriptHandler, being a field initializer, already
	 * exists by then.
	 */
	private void initialize() {
		// Both this handler and mJavascriptHandler use the Looper of the thread constructing the
		// view, so all queued work is handled on that thread.
		mToJavascriptHandler = new CustomToJavascriptHandler();
        mSensorAccel = new SensorAccelerometerListener(getContext(), this);
        mSensorOrien = new SensorOrientationListener(getContext(), this);                
        mSensorMagnetic = new SensorMagneticListener(getContext(), this);
        mSensorGps = new SensorGpsLocationListener(getContext(), this,false);
	}		
	
	public RaonSensorWebView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Rescales a pixel size from a source density to a target density, rounding to nearest by
	 * adding half the source density before the integer division. Example: size 10 from 240 to 160
	 * gives (1600 + 120) / 240 = 7, where plain division would give 6. A source density of 0 or
	 * equal densities return the size unchanged, which also avoids dividing by zero.
	 */
	public static int scaleFromDensity(int size, int sdensity, int tdensity) {
        if (sdensity == 0 || sdensity == tdensity) {
            return size;
        }
        return (size * tdensity + (sdensity >> 1)) / sdensity;
    }
	
	/**
	 * Resumes only sensors the page enabled that are not already running; stored types and delays
	 * are not reapplied here.
	 */
	@Override
	public void start() {
		if (mEnableSensorAccel && mSensorAccel != null && !mSensorAccel.isStart()) {
			mSensorAccel.start();
		}
		if (mEnableSensorOrien && mSensorOrien != null && !mSensorOrien.isStart()) {
			mSensorOrien.start();
		}
		if (mEnableSensorMagnetic && mSensorMagnetic != null && !mSensorMagnetic.isStart()) {
			mSensorMagnetic.start();
		}
		if (mEnableSensorGps && mSensorGps != null && !mSensorGps.isStart()) {
			mSensorGps.start();
		}
	}

	/**
	 * Stops every running listener but keeps the enable flags, so a later start() brings back the
	 * same set.
	 */
	@Override
	public void stop() {
		if (mSensorAccel != null && mSensorAccel.isStart()) {
			mSensorAccel.stop();
		}
		if (mSensorOrien != null && mSensorOrien.isStart()) {
			mSensorOrien.stop();
		}
		if (mSensorMagnetic != null && mSensorMagnetic.isStart()) {
			mSensorMagnetic.stop();
		}
		if (mSensorGps != null && mSensorGps.isStart()) {
			mSensorGps.stop();
		}
	}
	
	/**
	 * Stops the listeners first, then forgets every enable flag, type and delay; popup settings
	 * and the audio player are untouched, and a later start() starts nothing until the page
	 * enables sensors again.
	 */
	@Override
	public void reset() {
		this.stop();
		mEnableSensorAccel = false;
		mEnableSensorOrien = false;
		mEnableSensorMagnetic = false;
		mEnableSensorGps = false;
		
		mSensorAccelType = 0;
		mSensorOrienType = 0;
		mSensorMagneticType = 0;
		mSensorGpsType = 0;
		
		mSensorAccelDelay = 0;
		mSensorOrienDelay = 0;
		mSensorMagneticDelay = 0;		
		mSensorGpsDelay = 0;
	}
	
	@Override
	public void OnDeviceInfoNotifyEvent(String result) {		
	}
	
	/**
	 * Hops through mJavascriptHandler before queuing the message and turns the Boolean into arg2 1
	 * or 0 for notify_enable. Unlike the data events, pending messages are not removed, so every
	 * acknowledgement reaches the page.
	 */
	@Override
	public void OnEnableNotifyEvent(final int type, final Boolean enable) {		
		mJavascriptHandler.post(new Runnable() {			
			@Override
			public void run() {
				Message m = new Message();
				m.what = ST_NOTIFY_EVENT;
				m.arg1 = type;
				m.arg2 = 0;
				if (enable == true) {
					m.arg2 = 1;
				}
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});
	}
	
	/**
	 * removeMessages drops a shake still waiting in the queue, so a burst of shakes leaves at most
	 * one pending shake() call.
	 */
	@Override
	public void OnShakeEvent() {
		mJavascriptHandler.post(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = ST_ACCELEROMETER_SHAKE;
				mToJavascriptHandler.removeMessages(m.what);
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});
	}
	
	/**
	 * No removeMessages here, so every direction change is delivered in order.
	 */
	@Override
	public void OnGravitySingleWayEvent(final int type) {
		mJavascriptHandler.post(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = ST_ORIENTATION_WAY;
				m.arg1 = type;
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});
	}
	
	/**
	 * The three floats ride in a FloatXYZ in Message.obj; removing the pending message with the
	 * same code first means only the latest reading waits in the queue when the page falls behind.
	 */
	@Override
	public void OnAccelerometerEvent(final float x, final float y, final float z) {
		mJavascriptHandler.post(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = ST_ACCELEROMETER_NORMAL;
				m.obj = new FloatXYZ(x, y, z);
				mToJavascriptHandler.removeMessages(m.what);
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});
	}
	
	/**
	 * Same coalescing as OnAccelerometerEvent: a newer reading replaces one still queued.
	 */
	@Override
	public void OnOrientationEvent(final float x, final float y, final float z) {
		mJavascriptHandler.post(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = ST_ORIENTATION_NORMAL;
				m.obj = new FloatXYZ(x, y, z);
				mToJavascriptHandler.removeMessages(m.what);
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});		
	}
	
	/**
	 * Same pattern: a queued magnetic reading is replaced by the newest one.
	 */
	@Override
	public void OnMagneticEvent(final float x, final float y, final float z) {
		mJavascriptHandler.post(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();				
				m.what = ST_MAGNETICFIELD_NORMAL;
				m.obj = new FloatXYZ(x, y, z);
				mToJavascriptHandler.removeMessages(m.what);
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});		
	}
	
	/**
	 * Only the event code travels in the message; the coordinates are read later from the
	 * listener's last location in OnHandlerLocationChanged.
	 */
	@Override
	public void OnLocationChanged(final int what) {
		mJavascriptHandler.post(new Runnable() {
			@Override
			public void run() {
				mToJavascriptHandler.removeMessages(ST_GPSLOCATION_NORMAL);
				Message m = new Message();
				m.what = ST_GPSLOCATION_NORMAL;
				m.arg1 = what;				
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});
	}

	@Override
	public void OnCameraNormalEvent(String filePath) {
	}

	@Override
	public void OnCameraLottoEvent(String resultLotto) {
	}	
	
	/**
	 * The file path rides in Message.obj and the result in arg1; a newer preload result replaces
	 * one still queued.
	 */
	@Override
	public void OnPreLoadAudioEvent(final String filePath, final int result) {
		mJavascriptHandler.post(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = ST_PRELOADAUDIO_NORMAL;
				m.obj = filePath; // path
				m.arg1 = result;
				mToJavascriptHandler.removeMessages(m.what);
				mToJavascriptHandler.sendMessageDelayed(m, 1);
			}
		});
	}

	@Override
	public void OnBackKeyEvent() {
	}
	
	@Override
	public void OnSelectPictureEvent(String filePath) {
	}

	@Override
	public void OnUploadFileEvent(String resultCode) {
	}
	
	@Override
	public void OnVoiceRecordingNotifyEvent(int type, int status) {
	}
	
	@Override
	public void OnPCMPlayingNotifyEvent(int type, int status, String url) {
	}

	@Override
	public void OnVoiceRecognitionEvent(String message) {
	}	
	
	@Override
	public void OnActivityPlayingNotifyEvent(int type) {
	}
	
	@Override
	public void OnTimerIntervalNotifyEvent(String refresh) {
	}
	
	@Override
	public void OnHandlerDeviceInfoNotifyEvent(String result) {
	}
	
	/**
	 * Unlike the sensor handlers, this runs whether or not the view is visible, so
	 * acknowledgements reach a hidden page as notify_enable(code, 1 or 0).
	 */
	@Override
	public void OnHandlerEnableNotifyEvent(int type, int enable) {
		try {
			this.loadUrl("javascript:notify_enable(" + type + "," + enable + ")");
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript shake", e);
		}
	}

	/**
	 * Skipped while the view is hidden; a dropped shake is not retried.
	 */
	@Override
	public void OnHandlerShakeEvent() {
		try {
			if (this.getVisibility() == View.VISIBLE) {
				this.loadUrl("javascript:shake()");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript shake", e);
		}
	}	
	
	@Override
	public void OnHandlerGravitySingleWayEvent(int type) {		
		try {
			if (this.getVisibility() == View.VISIBLE) {
				this.loadUrl("javascript:gravity_single_way(" + type + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript gravity_single", e);
		}
	}
	
	/**
	 * Floats are concatenated with Java's default float formatting, for example
	 * accelerometer(0.5,9.81,-0.2).
	 */
	@Override
	public void OnHandlerAccelerometerEvent(float x, float y, float z) {		
		try {
			if (this.getVisibility() == View.VISIBLE) {
				this.loadUrl("javascript:accelerometer(" + x + "," + y + "," + z + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript accelerometer", e);
		}		
	}
	
	@Override
	public void OnHandlerOrientationEvent(float x, float y, float z) {
		try {
			if (this.getVisibility() == View.VISIBLE) {
				this.loadUrl("javascript:orientation(" + x + "," + y + "," + z + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript orientation", e);
		}
	}	
	
	@Override
	public void OnHandlerMagneticEvent(float x, float y, float z) {
		try {
			if (this.getVisibility() == View.VISIBLE) {
				this.loadUrl("javascript:magnetic(" + x + "," + y + "," + z + ")");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript magnetic", e);
		}
	}

	/**
	 * Nothing is sent if the GPS listener has no last location yet, or while the view is hidden.
	 */
	@Override
	public void OnHandlerLocationChanged(int what) {
		Location l = mSensorGps.getLastLocation();
		if (l == null)
			return;

		// Builds a pipe-separated string: the event code, then "0:" with latitude and longitude,
		// then optional parts chosen by bits of mSensorGpsType, where 1 adds "1:" and the address,
		// 2 adds "2:" and the fix time, 4 adds "4:" and speed, and 8 adds "8:" and bearing.
		// Example: what 3 with type 5 gives "3|0:lat,lng|1:address|4:speed".
		String disp = Integer.toString(what);
		disp += "|";
		disp += "0:";
		disp += l.getLatitude() + "," + l.getLongitude();
		// latitude,longitude; ex) "99.99999999999999,999.999999999999"

		if ((mSensorGpsType & 1) > 0) {
			disp += "|";
			disp += "1:";
			disp += mSensorGps.getLastLocationAddress();
		}
		if ((mSensorGpsType & 2) > 0) {
			disp += "|";
			disp += "2:";
			disp += l.getTime(); 
		}
		if ((mSensorGpsType & 4) > 0) {
			disp += "|";
			disp += "4:"; 
			disp += l.getSpeed();
		}
		if ((mSensorGpsType & 8) > 0) {
			disp += "|";
			disp += "8:";
			disp += l.getBearing();
		}

		try {
			if (this.getVisibility() == View.VISIBLE) {
				// The whole string is escaped and then wrapped in single quotes, so an address
				// containing a quote or line break stays inside one JavaScript string argument.
				this.loadUrl("javascript:gps('" + escapeJsString(disp) + "')");
			}
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript magnetic", e);
		}		
	}

	@Override
	public void OnHandlerCameraNormalEvent(String filePath) {
	}

	@Override
	public void OnHandlerCameraLottoEvent(String resultLotto) {
	}
	
	@Override
	public void OnHandlerPreLoadAudioEvent(String filePath, int result) {
		try {
			// Not gated on visibility; the path is escaped for the single-quoted literal, while
			// result goes in as a bare number.
			this.loadUrl("javascript:preload_audio('" + escapeJsString(filePath) + "', " + result + ")");
		} catch (Exception e) {
			Log.d(TAG, "Error Call Javascript shake", e);
		}
	}

	// Escapes a value placed inside a single-quoted JavaScript string literal.
	static String escapeJsString(String value) {
		// A null value comes back as null, and string concatenation in the callers then writes the
		// word null inside the quotes.
		if (value == null) {
			return value;
		}
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again. Example: it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public void OnHandlerBackKeyEvent() {
	}	
	
	@Override
	public void OnHandlerSelectPictureEvent(String filePath) {
	}

	@Override
	public void OnHandlerUploadFileEvent(String resultCode) {
	}
	
	@Override
	public void OnHandlerVoiceRecordingNotifyEvent(int type, int status) {
	}
	
	@Override
	public void OnHandlerVoiceRecognitionEvent(String message) {
	}
	
	@Override
	public void OnHandlerPCMPlayingNotifyEvent(int type, int status, String url) {
	}
	
	@Override
	public void OnHandlerActivityPlayingNotifyEvent(int type) {
	}	
	
	@Override
	public void OnHandlerTimerIntervalNotifyEvent(String refresh) {
	}
	
	@Override
	public void SetLog(String log)
	{
	}
	
	/**
	 * Created by the field initializer before the constructor body runs, on the constructing
	 * thread's Looper; every event callback and bridge method posts here first.
	 */
	public Handler mJavascriptHandler = new Handler();

	/**
	 * Turns queued Messages back into OnHandler* calls by message code; unknown codes are ignored.
	 */
	public class CustomToJavascriptHandler extends Handler
	{
		public void handleMessage(Message msg)
		{	
			switch(msg.what) {
			case ST_ACCELEROMETER_NORMAL: // OnAccelerometerEvent
				FloatXYZ fObj = (FloatXYZ)msg.obj;
				OnHandlerAccelerometerEvent(fObj.mX, fObj.mY, fObj.mZ);
				break;
			case ST_ACCELEROMETER_SHAKE: // OnShakeEvent
				OnHandlerShakeEvent();
				break;
			case ST_ORIENTATION_NORMAL: // OnOrientationEvent
				FloatXYZ fObj2 = (FloatXYZ)msg.obj;
				OnHandlerOrientationEvent(fObj2.mX, fObj2.mY, fObj2.mZ);
				break;
			case ST_ORIENTATION_WAY: // OnGravitySingleWayEvent
				OnHandlerGravitySingleWayEvent(msg.arg1);
				break;
			case ST_MAGNETICFIELD_NORMAL: // OnMagneticEvent
				FloatXYZ fObj3 = (FloatXYZ)msg.obj;
				OnHandlerMagneticEvent(fObj3.mX, fObj3.mY, fObj3.mZ);
				break;
			case ST_GPSLOCATION_NORMAL: // OnLocationChanged
				OnHandlerLocationChanged(msg.arg1);
				break;
			case ST_PRELOADAUDIO_NORMAL: // OnPreLoadAudioEvent
				OnHandlerPreLoadAudioEvent((String) msg.obj, msg.arg1);
				break;
			case ST_NOTIFY_EVENT: // OnEnableNotifyEvent
				OnHandlerEnableNotifyEvent(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}			
		}
	}	

	/**
	 * Carries one three-axis reading in Message.obj; a new instance is made per event, so a queued
	 * reading is never overwritten in place.
	 */
	public class FloatXYZ {
		public float mX = 0.0f;
		public float mY = 0.0f;
		public float mZ = 0.0f;
		
		public FloatXYZ(float x, float y, float z) {
			this.mX = x;
			this.mY = y;
			this.mZ = z;
		}
	}		
	
	/**
	 * Intercepts link navigation so that pages clicked from the loaded content open elsewhere.
	 */
	private class AppWebViewClient extends WebViewClient {

		/**
		 * Returns true on both branches (the video path always returns true, the other sets
		 * forward to true), so the WebView never loads the clicked URL itself. Video URLs go to
		 * IntroVideoActivity; other URLs open RaonTransSensorActivity with type 0, url, height and
		 * delay extras when popups are on, or an ACTION_VIEW intent otherwise.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			
			boolean forward = false;
			if (isVideo(url)) {
				forward = forwordToVideoPlayer(view, url);
			} else {
				if (mIsPopup) {
					Intent uri = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("type", 0);
					bundle.putString("url", url);
					bundle.putInt("height", mPopupHeight);
					bundle.putInt("delay", mPopupDelay);
					uri.putExtras(bundle);
					uri.setAction(Intent.ACTION_MAIN);
					uri.addCategory(Intent.CATEGORY_LAUNCHER);
					uri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
					uri.setClassName("com.belralor.XAppFramework1", "com.belralor.XAppFramework1.RaonTransSensorActivity");
					uri.setComponent(new ComponentName(view.getContext(), RaonTransSensorActivity.class));
					view.getContext().startActivity(uri);
				} else {
					Intent uri = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					uri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Only this external-viewer branch catches ActivityNotFoundException; the URL
					// is then just logged and still reported as handled.
					try {
						view.getContext().startActivity(uri);
					} catch (ActivityNotFoundException e) {
						Log.d(TAG, "No application for " + url);
					}
				}

				forward = true;
			}

			return forward;
		}

		/**
		 * Strips a query that starts after the first character, then matches an "rtsp" prefix
		 * (case-sensitive) or a four-character extension ignoring case. Example: "clip.MP4?t=1" is
		 * cut to "clip.MP4" and its ".MP4" matches; URLs of four characters or fewer are never
		 * video.
		 */
		private boolean isVideo(String urlRaw) {
			if (urlRaw == null) {
				return false;
			}

			String url = urlRaw;
			int queryStartIndex = url.indexOf("?");
			if (queryStartIndex > 0) {
				url = url.substring(0, queryStartIndex);
			}

			if (url.length() <= 4) {
				return false;
			}

			String prefix = url.substring(0, 4);
			String subfix = url.substring(url.length() - 4);

			if (prefix.equals("rtsp")) { // streaming.
				return true;
			}
			if (subfix.equalsIgnoreCase(".mp4") || subfix.equalsIgnoreCase(".avi") || subfix.equalsIgnoreCase(".3gp")
					|| subfix.equalsIgnoreCase(".skm") || subfix.equalsIgnoreCase(".asf")
					|| subfix.equalsIgnoreCase(".wmv")) {
				return true;
			}

			return false;
		}

		private boolean forwordToVideoPlayer(WebView view, String url) {
			// Video

			Uri uri = Uri.parse(url);
			Context context = view.getContext();
			// Explicit intent to IntroVideoActivity with the URL as data; no action is set and no
			// task flag is added.
			Intent intent = new Intent(null, uri, context, IntroVideoActivity.class);
			Log.d(TAG, "shouldOverrideUrlLoading Url : " + url);
			context.startActivity(intent);

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the WebView cache including disk files after every page load, then reveals
			// the view hidden by setLoadUrl, which lets the visibility-gated script calls through.
			view.clearCache(true);
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onScaleChanged (WebView view, float oldScale, float newScale) {
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	
	private class AppWebChromeClient extends WebChromeClient {

		/**
		 * Shows the page's alert in a non-cancelable dialog titled "Notice" and returns true so
		 * the WebView skips its own dialog; the script stays blocked until OK calls
		 * result.confirm().
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Notice").setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
			return true;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	
	public class AdWebViewJavaScriptBridge {
		/**
		 * The methods below are called from page JavaScript through the "SensorWebView" name; each
		 * posts its work to mJavascriptHandler so fields and listeners are touched only on that
		 * handler's thread.
		 */
		AdWebViewJavaScriptBridge() {
		}

		/**
		 * Stores the delay and pushes it to the listener at once; EnableNotifyAccelerometer
		 * applies it again before starting.
		 */
		public void SetAccelerometerSensorDelay(final int delay) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorAccelDelay = delay;
					if (mSensorAccel != null) {
						mSensorAccel.SetSensorDelay(mSensorAccelDelay);
					}
				}
			});
		}
		
		public void SetOrientationSensorDelay(final int delay) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorOrienDelay = delay;
					if (mSensorOrien != null) {
						mSensorOrien.SetSensorDelay(mSensorOrienDelay);
					}
				}
			});
		}
		
		public void SetMagneticSensorDelay(final int delay) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorMagneticDelay = delay;
					if (mSensorMagnetic != null) {
						mSensorMagnetic.SetSensorDelay(mSensorMagneticDelay);
					}
				}
			});
		}
			
		public void SetGpsLocationSensorDelay(final int delay) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorGpsDelay = delay;
					if (mSensorGps != null) {
						mSensorGps.SetSensorDelay(mSensorGpsDelay);
					}
				}
			});
		}
		
		/**
		 * Like the delay setters: stored, applied now, and reapplied when the sensor is enabled.
		 */
		public void SetAccelerometerSensorType(final int type) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorAccelType = type;
					if (mSensorAccel != null) {
						mSensorAccel.SetSensorType(mSensorAccelType);
					}
				}
			});				
		}
		
		public void SetOrientationSensorType(final int type) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorOrienType = type;
					if (mSensorOrien != null) {
						mSensorOrien.SetSensorType(mSensorOrienType);
					}
				}
			});		
		}
			
		public void SetMagneticSensorType(final int type) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorMagneticType = type;
					if (mSensorMagnetic != null) {
						mSensorMagnetic.SetSensorType(mSensorMagneticType);
					}
				}
			});			
		}
		
		/**
		 * Only stored; it is never passed to the GPS listener and instead chooses which optional
		 * fields OnHandlerLocationChanged appends.
		 */
		public void SetGpsLocationSensorType(final int type) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					mSensorGpsType = type;
				}
			});			
		}
		
		/**
		 * Any positive open value becomes true; SetPlayAudio converts looping the same way.
		 */
		public void SetPreLoadAudio(final String url, final int open) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					preloadAudio(url, (open > 0) ? true : false);
				}
			});
		}

		public void SetPlayAudio(final String url, final int looping) {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					playAudio(url, (looping > 0) ? true : false);
				}
			});
		}

		public void StopPlayAudio() {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					stopAudio();
				}
			});
		}

		public void PausePlayAudio() {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					pauseAudio();
				}
			});
		}

		public void ResumePlayAudio() {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					resumeAudio();
				}
			});
		}
		
		/**
		 * Applies the stored type and delay, starts the listener if idle, then records whether it
		 * is running and acknowledges through OnEnableNotifyEvent. A listener that fails to start
		 * leaves the flag false and the page receives 0.
		 */
		public void EnableNotifyAccelerometer() {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSensorAccel != null) {
						mSensorAccel.SetSensorType(mSensorAccelType);
						mSensorAccel.SetSensorDelay(mSensorAccelDelay);						
						if (!mSensorAccel.isStart()) {
							mSensorAccel.start();
						}	
						mEnableSensorAccel = mSensorAccel.isStart();
						RaonSensorWebView.this.OnEnableNotifyEvent(ST_ACCELEROMETER_NORMAL, mEnableSensorAccel);						
					}
				}
			});					
		}
		
		public void EnableNotifyOrientation()	{
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSensorOrien != null) {
						mSensorOrien.SetSensorType(mSensorOrienType);
						mSensorOrien.SetSensorDelay(mSensorOrienDelay);						
						if (!mSensorOrien.isStart()) {
							mSensorOrien.start();
						}		
						mEnableSensorOrien = mSensorOrien.isStart();
						RaonSensorWebView.this.OnEnableNotifyEvent(ST_ORIENTATION_NORMAL, mEnableSensorOrien);
					}
				}
			});						
		}		
		
		public void EnableNotifyMagnetic() {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSensorMagnetic != null) {
						mSensorMagnetic.SetSensorType(mSensorMagneticType);
						mSensorMagnetic.SetSensorDelay(mSensorMagneticDelay);						
						if (!mSensorMagnetic.isStart()) {
							mSensorMagnetic.start();
						}	
						mEnableSensorMagnetic = mSensorMagnetic.isStart();
						RaonSensorWebView.this.OnEnableNotifyEvent(ST_MAGNETICFIELD_NORMAL, mEnableSensorMagnetic);
					}

				}
			});						
		}		
		
		/**
		 * Unlike the other enable calls, no type or delay is applied before starting the GPS
		 * listener.
		 */
		public void EnableNotifyGpsLocation() {
			mJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSensorGps != null) {
						if (!mSensorGps.isStart()) {
							mSensorGps.start();
						}			
						mEnableSensorGps = mSensorGps.isStart();
						RaonSensorWebView.this.OnEnableNotifyEvent(ST_GPSLOCATION_NORMAL, mEnableSensorGps);
					}

				}
			});									
		}		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	private void preloadAudio(String url, Boolean open) {
		// Takes the text after the last '/' as the file name; a URL with no slash, or whose only
		// slash is at index 0, is ignored. When startDownload returns a positive value, the page
		// is told through OnPreLoadAudioEvent with the cache file path and result 1; otherwise
		// nothing is reported. Example: "media/track.mp3" downloads as "track.mp3".
		final String URL = url;
		int idxStart = URL.lastIndexOf('/');
		if (idxStart > 0) {
			String fileName = URL.substring(idxStart + 1);
			if (mMediaDown.startDownload(getContext(), URL, fileName, false) > 0) {
				this.OnPreLoadAudioEvent(mMediaDown.getCacheFile(), 1);
			}
		}		
	}
	
	/**
	 * The player is created on first play and shares mMediaDown with the preload path.
	 */
	private void playAudio(String url, Boolean looping) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new IntroAudioBGMPlayer(getContext(), mMediaDown);
		}
		mAudioPlayer.playAudio(url, looping);		
	}
	
	/**
	 * Stop, pause and resume do nothing until playAudio has created the player.
	 */
	private void stopAudio() {
		if (mAudioPlayer != null) {
			mAudioPlayer.stopAudio();
		}		
	}
	
	private void pauseAudio() {
		if (mAudioPlayer != null) {
			mAudioPlayer.pauseAudio();
		}		
	}
	
	private void resumeAudio() {
		if (mAudioPlayer != null) {
			mAudioPlayer.resumeAudio();
		}		
	}	

}
