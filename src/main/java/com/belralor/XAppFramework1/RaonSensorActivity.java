/*
 * Acts as a base Activity that links a page's script with device sensors, sound, camera, speech
 * and other apps. Script calls arrive through SensorWebViewJavaScriptBridge, which posts each one
 * to mJavascriptHandler so the work runs later on the activity's own thread. Results go back the
 * other way: listeners, activity results and the refresh thread call an On...Event method, which
 * posts a Message to CustomToJavascriptHandler, whose switch calls the matching OnHandler... hook,
 * and each hook is empty in this class. The lifecycle callbacks start and stop only the sensors
 * whose mEnable flag is set. Once setMainPreLoadNotify has marked the page loaded, they also send
 * playing codes 0 to 3 and pause or resume the refresh thread. Sounds live in one SoundPool;
 * mSounds maps each URL to a sample id and mSoundStreams maps it to the stream id of its latest
 * play.
 */
package com.belralor.XAppFramework1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.belralor.linkthirdparty.CallThirdParty;
import com.belralor.lotto.reader.LottoReaderActivity;
import com.belralor.media.AudioReader;
import com.belralor.media.IntroMediaDownload;
import com.belralor.sensor.RaonSensor;
import com.belralor.sensor.SensorAccelerometerListener;
import com.belralor.sensor.SensorGpsLocationListener;
import com.belralor.sensor.SensorMagneticListener;
import com.belralor.sensor.SensorOrientationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 센서 이벤트를 JavaScript 핸들러로 전달하는 기본 Activity
 */
public class RaonSensorActivity extends Activity implements RaonSensor
{
	/** 로그 확인용 태그 */
	private final String TAG = RaonSensorActivity.class.getSimpleName();

	/** 카메라 촬영 구분용 코드값 */
	private static final int CAMERA_CAPTURE = 0;

	/** 로또 분석용 카메라 촬영 구분용 */
	private static final int CAMERA_RECOGNIZER_LOTTO = 1;

	/** 이미지 선택 */
	private static final int SELECT_PICTURE = 2;
	
	/** 음성인식 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 3;

    /**
     * 센서 클래스 : 가속도 센서
     */
    protected SensorAccelerometerListener mSensorAccel = null;
    /**
     * 센서 클래스 : 방향 센서
     */
    protected SensorOrientationListener mSensorOrien = null;
    /**
     * 센서 클래스 : 지자기 센서
     */
    protected SensorMagneticListener mSensorMagnetic = null;
    /**
     * 센서 클래스 : GPS 위치 센서
     */
    protected SensorGpsLocationListener mSensorGps = null;

    /**
     * 〈ul>
     * 〈li>Enable Accelerometer Sensor event notification</li>
     * 〈li>For Initial 'false'</li>
     * <ul>
     */
    protected Boolean mEnableSensorAccel = false;
    /**
     * 〈ul>
     * 〈li>Enable Orientation Sensor event notification</li>
     * 〈li>For Initial 'false'</li>
     * <ul>
     */
    protected Boolean mEnableSensorOrien = false;
    /**
     * 〈ul>
     * 〈li>Enable Magnetic Sensor event notification</li>
     * 〈li>For Initial 'false'</li>
     * <ul>
     */
    protected Boolean mEnableSensorMagnetic = false;
    /**
     * 〈ul>
     * 〈li>Enable Gps Location Sensor event notification</li>
     * 〈li>For Initial 'false'</li>
     * <ul>
     */
    protected Boolean mEnableSensorGps = false;
    
    /**
     * 〈ul>
     * 〈li>Enable Camera Sensor event notification</li>
     * 〈li>For Initial 'false'</li>
     * <ul>
     */
    protected Boolean mEnableSensorCamera = false;
    
	/**
	 * 〈ul>
	 * 〈li>Keep Screen On</li>
	 * 〈li>For Initial 'false'</li>
	 * <ul>
	 */
    protected Boolean mKeepScreenOn = false;

	/**
	 * 〈ul>
	 * 〈li>Enable Web Back Key notification</li>
	 * 〈li>For Initial 'false'</li>
	 * <ul>
	 */
    protected Boolean mEnableCanWebBackKey = false;
    
	/**
	 * 〈ul>
	 * 〈li>Enable Sensor Type</li>
	 * 〈li>For Initial '0'</li>
	 * <ul>
	 */
    protected int mSensorAccelType = 0;
    /**
     * 〈ul>
     * 〈li>Enable Sensor Type</li>
     * 〈li>For Initial '0'</li>
     * <ul>
     */
    protected int mSensorOrienType = 0;
    /**
     * 〈ul>
     * 〈li>Enable Sensor Type</li>
     * 〈li>For Initial '0'</li>
     * <ul>
     */
    protected int mSensorMagneticType = 0;
    /**
     * 〈ul>
     * 〈li>Enable Sensor Type</li>
     * 〈li>For Initial '0'</li>
     * <ul>
     */
    protected int mSensorGpsType = 0;
    /**
     * 〈ul>
     * 〈li>Enable Sensor Type</li>
     * 〈li>For Initial '0'</li>
     * <ul>
     */
    protected int mSensorCameraType = 0;
    
	/**
	 * 〈ul>
	 * 〈li>Enable Sensor Delay Delta</li>
	 * 〈li>For Initial '0'</li>
	 * <ul>
	 */
    protected int mSensorAccelDelay = 0;
    /**
     * 〈ul>
     * 〈li>Enable Sensor Delay Delta</li>
     * 〈li>For Initial '0'</li>
     * <ul>
     */
    protected int mSensorOrienDelay = 0;
    /**
     * 〈ul>
     * 〈li>Enable Sensor Delay Delta</li>
     * 〈li>For Initial '0'</li>
     * <ul>
     */
    protected int mSensorMagneticDelay = 0;
    /**
     * 〈ul>
     * 〈li>Enable Sensor Delay Delta</li>
     * 〈li>For Initial '0'</li>
     * <ul>
     */
    protected int mSensorGpsDelay = 0;

    /**
     * Js Handler
     */
	protected CustomToJavascriptHandler mToJavascriptHandler = null;

    /**
     * 로컬 파일 경로
     */
	protected String mAppPath = "";

    /**
     * 다운로드 처리 클래스
     */
	protected IntroMediaDownload mMediaDown = null;

    /**
     * 〈ul>
     * 〈li>SoundPool Management Class</li>
     * <ul>
     */
	protected SoundPool mSoundPool = null;

    /**
     * 〈ul>
     * 〈li>preloaded sound</li>
     * <ul>
     */
	protected HashMap<String, Integer> mSounds = null;

    /**
     * 〈ul>
     * 〈li>current playing sound stream</li>
     * <ul>
     */
	protected HashMap<String, Integer> mSoundStreams = null;
	/**
	 * 〈ul>
	 * 〈li>Default Sound Click Resource ID</li>
	 * <ul>
	 */
	protected int mSoundEffectClick = -1;

	/** Main Activity 스크롤 활성화 되었는지 확인용 */
	protected Boolean mScrolling = false;

	/** WEB 로딩 여부 - WEB PRE LOAD NOTIFY */
	protected Boolean mWebLoaded = false;

	/**
	 * SNS 라이브러리 호출
	 */
	protected CallThirdParty mCallSNS = null;

	/**
	 * Twitter Consumer Key
	 */
	protected String mTwitterConsumerKey = null;
	/**
	 * Twitter Consumer Secret
	 */
	protected String mTwitterConsumerSecret = null;
	/**
	 * Twitter CallBackURL
	 */
	protected String mTwitterCallBackUrl = null;
	
	/**
	 * Facebook Consumer Key
	 */
	protected String mFacebookConsumerKey = null;

    /**
     * 앱 마켓 URL
     */
	private String mRunAppMarketUrl = null;
	/**
     * 앱 패키지 명칭
     */
	private String mRunAppPackageName = null;
	/**
	 * 앱 Activity 명칭
	 */
	private String mRunAppActivityName = null;

    /**
     * 주기적으로 JavaScript 함수 호출 이벤트를 발생시키는 Thread : onPause 동안 stop 상태가 됨.
     */
    class RefreshJavascriptRunnable implements Runnable
    {
        /**
         * Set by Stop or SetUserStop and read under this runnable's monitor. run() checks it only
         * before each sleep, so after a stop the thread finishes its current sleep and sends one
         * more notify before it exits.
         */
        private Boolean mStop = false;
        /**
         * Marks a stop asked for by the page rather than by onPause. resumeMainRefreshInterval
         * restarts the thread only while this is false, so a timer the page stopped stays stopped
         * across a pause and resume.
         */
        private Boolean mUserStop = false;
        /**
         * stopMainRefreshInterval polls this every 10 ms and returns only once it reads false,
         * which makes a stop wait for the thread to finish.
         */
        private boolean mRunning = true;	// until run() has returned
        /**
         * Passed unchanged as the obj of every ST_TIMER_INTERVAL_NORMAL message, so the hook
         * receives the same string on each tick.
         */
        private String mJavascriptFunc = null;
        /**
         * Sleep between ticks in milliseconds. The constructor replaces this default of 10 with
         * the caller's value; for example, 16 gives at most about 62 ticks a second, and fewer
         * once message handling time is added.
         */
        private Integer mMiliSeconds = 10;

        /**
         * Only stores the settings. A thread is started by the caller, and each Thread created
         * later runs this same object.
         */
        public RefreshJavascriptRunnable(String refreshFunc, Integer ms)
        {
			mJavascriptFunc = refreshFunc;
			mMiliSeconds = ms;
        }

		/**
		 * Rearms a stopped runnable so resumeMainRefreshInterval can hand it to a new Thread.
		 * mRunning goes back to true before that thread starts, so a later stop will wait on the
		 * new thread instead of seeing the old false.
		 */
		public void Init()
		{
			synchronized (this)
			{
				mStop = false;
				mRunning = true;
			}
			// Clearing the page-stop mark lets a later pause and resume restart this runnable
			// again.
			mUserStop = false;
		}

		/**
		 * Sets the page-stop mark before raising mStop, so resumeMainRefreshInterval sees both
		 * flags together after a page-requested stop.
		 */
		public void SetUserStop()
		{
			mUserStop = true;

			Stop();
		}

        /**
         * Only raises the flag and returns at once. The thread leaves its loop after its current
         * sleep, and callers that need it gone wait on isRunning.
         */
        public void Stop()
        {
            synchronized (this)
            {
                mStop = true;
            }
        }

        public synchronized boolean isRunning()
        {
            return mRunning;
        }

        public boolean isUserStop()
        {
            return mUserStop;
        }

        /**
         * Copies the boxed flag inside the lock so the refresh thread and the main thread read a
         * consistent value.
         */
        public boolean isStop()
        {
            boolean stop = false;

            synchronized (this)
            {
                stop = mStop.booleanValue();
            }

            return stop;
        }

        @Override
        public void run()
        {
            // Sleep comes before notify, so the first tick arrives one interval after the thread
            // starts.
            while (!isStop())
            {
            	try
            	{
                    // Any exception from sleep, such as an interrupt, only cuts the wait short;
                    // the loop still notifies and then rechecks the stop flag.
                    Thread.sleep(mMiliSeconds.intValue());
            	} catch(Exception e) {}
                
            	// Runs on the refresh thread, but it only posts to mNotifyHandler, so the timer
            	// hook is reached on the handler's thread and not here.
            	OnTimerIntervalNotifyEvent(mJavascriptFunc);
            }
            // Cleared under the lock only after the loop has ended; this is the signal
            // stopMainRefreshInterval's wait loop looks for.
            synchronized (this)
            {
                mRunning = false;
            }
        }
    };
    
    /**
     * 주기적 : Thread Object for Refresh Frame
     */
    protected RefreshJavascriptRunnable mRefreshJavascriptRunnable = null;

	/**
	 * <ul>Utility Handler</ul>
	 */
	public Handler mNotifyHandler = new Handler();

	/**
	 * JavaScript Execute Handler
	 */
	public Handler mJavascriptHandler = new Handler();

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        // super.onCreate must run first; the handler and listeners below are then built once and
        // reused for the activity's whole life.
        super.onCreate(icicle);

		/**
		 * JavaScript에 이벤트 전달을 위한 핸들러
		 */
		mToJavascriptHandler = new CustomToJavascriptHandler();
		
        /**
         * SENSOR 클래스 객체 생성
         */
        mSensorAccel = new SensorAccelerometerListener(this, this);
        // Each listener receives this activity in both constructor slots. The objects are only
        // created here, and start() and stop() later toggle them according to the mEnable flags.
        mSensorOrien = new SensorOrientationListener(this, this);
        mSensorMagnetic = new SensorMagneticListener(this, this);
        mSensorGps = new SensorGpsLocationListener(this, this, false);
        
        /**
         * 다운로드 처리 클래스 객체 생성
         */
		mMediaDown = new IntroMediaDownload();

		/**
		 * Sound Manager 객체 생성
		 */
        loadDefaultSound();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
    	// start() brings back only the sensors that script enabled earlier. The playing event with
    	// code 0 is sent only after setMainPreLoadNotify has set mWebLoaded.
    	super.onStart();
    	
    	start();
    	
		if (mWebLoaded)
		    OnActivityPlayingNotifyEvent(0); // start
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
	@Override
	protected void onResume()
	{
		// onResume calls start() again after onStart. The isStart checks inside start() make the
		// second call do nothing for sensors that are already running.
		super.onResume();

		start();
		
		if (mWebLoaded)
		{
    		// On a cold start after the page has loaded, script sees code 0 from onStart and then
    		// code 2 from here.
    		OnActivityPlayingNotifyEvent(2); // resume
    		
    		// Restarts the refresh thread only if onPause stopped it and the page did not stop it
    		// itself.
    		resumeMainRefreshInterval();
		}
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
	@Override
    protected void onPause()
    {
		// Sends pause code 1 and then stops the refresh thread with user=false so onResume may
		// restart it. That stop waits for the thread to exit before the sensors are stopped.
		if (mWebLoaded)
		{
			OnActivityPlayingNotifyEvent(1); // pause
			
    		stopMainRefreshInterval(false);
		}

    	// Sensors are stopped before super.onPause, while the listeners are still in a known
    	// running state.
    	stop();
    	
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
	@Override
    protected void onStop()
    {
		// Sends stop code 3. The following stop() is usually a second call after onPause, and its
		// isStart guards turn it into a no-op.
		if (mWebLoaded)
		    OnActivityPlayingNotifyEvent(3); // stop

    	stop();
    	
        super.onStop();
    }

	/**
	 * <ul>
	 * <li>SENSOR 시작</li>
	 * <li/>
	 * </ul>
	 */
	@Override
	public void start()
	{
        // A sensor starts only when its enable flag is set, its object exists and it is not
        // already running. As a result, repeated calls from onStart and onResume start each sensor
        // at most once.
        if (mEnableSensorAccel &&
        	mSensorAccel != null && !mSensorAccel.isStart())
        {
        	mSensorAccel.start();
        }
        
        if (mEnableSensorOrien &&
        	mSensorOrien != null && !mSensorOrien.isStart())
        {
        	mSensorOrien.start();
        }

        if (mEnableSensorMagnetic &&
        	mSensorMagnetic != null && !mSensorMagnetic.isStart())
        {
        	mSensorMagnetic.start();
        }

        if (mEnableSensorGps &&
        	mSensorGps != null && !mSensorGps.isStart())
        {
        	mSensorGps.start();
        }
			
		// The keep-screen-on window flag is added again on every start because stop() clears it on
		// each pause.
		if (mKeepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * <ul>
	 * <li>SENSOR 종료</li>
	 * <li/>
	 * </ul>
	 */
	@Override
	public void stop()
	{
        // Stops every running sensor whatever its enable flag says. The flags are left set, so the
        // next start() brings back the same set of sensors.
        if (mSensorAccel != null && mSensorAccel.isStart())
        {
        	mSensorAccel.stop();
        }
        
        if (mSensorOrien != null && mSensorOrien.isStart())
        {
        	mSensorOrien.stop();
        }

        if (mSensorMagnetic != null && mSensorMagnetic.isStart())
        {
        	mSensorMagnetic.stop();
        }

        if (mSensorGps != null && mSensorGps.isStart())
        {
        	mSensorGps.stop();
        }
			
		// The window flag is cleared only while mKeepScreenOn is true; keepScreenOn(false) clears
		// it directly instead.
		if (mKeepScreenOn)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 로딩된 사운드 및 재생 중인 스트림 정리
	 */
	protected void clearSound()
	{
		// Forgets the URL-to-sample mapping. The pool still holds the samples until the release
		// below.
		if (mSounds != null &&
			mSounds.size() > 0)
		{
			mSounds.clear();
		}

		if (mSoundStreams != null &&
			mSoundStreams.size() > 0)
		{
			// Running streams are stopped before the pool is released.
			stopTotalAudio();

			mSoundStreams.clear();
		}

		if (mSoundPool != null)
		{
			// After release the pool cannot play anything. The fields still point to it, so
			// loadDefaultSound would have to build a new pool before sounds are used again.
			mSoundPool.release();
		}
	}

	/**
	 * reset all
	 */
	@Override
	public void reset()
	{
		// stop() must run while mKeepScreenOn is still true, because it clears the screen flag
		// only in that case; resetting the flag first would leave the screen held on.
		stop();

        mEnableSensorAccel = false;
        mEnableSensorOrien = false;
        mEnableSensorMagnetic = false;
        mEnableSensorGps = false;
        mEnableSensorCamera = false;
        mKeepScreenOn = false;
        mEnableCanWebBackKey = false;

        // Types and delays go back to 0. The listeners keep their current settings until the next
        // EnableNotify call pushes these zeros to them.
        mSensorAccelType = 0;
        mSensorOrienType = 0;
        mSensorMagneticType = 0;
        mSensorGpsType = 0;
        mSensorCameraType = 0;

        mSensorAccelDelay = 0;
        mSensorOrienDelay = 0;
        mSensorMagneticDelay = 0;
        mSensorGpsDelay = 0;
	}

	/**
	 * sound load
	 */
    protected void loadDefaultSound()
    {
        // Creates a SoundPool that plays up to 50 streams at once on the music stream. The final 0
        // is the sample-rate converter quality argument.
        mSoundPool = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);

		/* Initialize Sound Pool */
        mSounds = new HashMap<String, Integer>();

		/* Initialize Currently Playing Audio List */
        mSoundStreams = new HashMap<String, Integer>();

        // The path is relative to the APK's assets folder because it is opened through
        // AssetManager.openFd.
        String url = "audio/click1.wav";

		/* Load Default Sound : Don't need any listener */
        try
        {
			// load the sound into the pool
        	mSoundEffectClick = mSoundPool.load(getAssets().openFd(url), 1);
        }
        catch(Exception e)
        {
        	// On failure mSoundEffectClick stays -1. playSoundEffect skips any key below 0, so the
        	// click then never plays and nothing else breaks.
        	Log.d(TAG, "loadDefaultSound : " + e);
        }
    }

    /**
     * 핸들러로 X/Y/Z 좌표를 하나의 Object 객체로 전달하기 위한 클래스
     */
	public class FloatXYZ
	{
		/**
		 * float형태의 X/Y/Z좌표
		 */
		public float mX = 0;
		/**
		 * float형태의 X/Y/Z좌표
		 */
		public float mY = 0;
		/**
		 * float형태의 X/Y/Z좌표
		 */
		public float mZ = 0;

		/**
		 * Sensor events build a new instance for each reading, so a queued message keeps its own
		 * values even when newer readings arrive.
		 */
		public FloatXYZ(float x, float y, float z)
		{
			mX = x;
			mY = y;
			mZ = z;
		}
	};

	/**
	 * <ul>
	 * <li>JAVASCRIPT CALL MESSAGE NOTIFY</li>
	 * <li/>
	 * </ul>
	 * 
	 */
	public class CustomToJavascriptHandler extends Handler
	{
		/**
		 * Runs on the thread that created this handler in onCreate. It unpacks each message the
		 * way its sender packed it: a FloatXYZ in obj for the three vector sensors, a String in
		 * obj for paths and results, and ints in arg1 and arg2 otherwise. Any what value not
		 * listed here is ignored.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
                case ST_DEVICE_INFO:
                {
                    OnHandlerDeviceInfoNotifyEvent((String)msg.obj);
                    break;
                }
                case ST_NOTIFY_EVENT:
                {
                    // arg2 is 1 or 0 because OnEnableNotifyEvent turns its Boolean into an int.
                    OnHandlerEnableNotifyEvent(msg.arg1, msg.arg2);
                    break;
                }
                case ST_ACCELEROMETER_NORMAL:
                {
                    // The cast relies on OnAccelerometerEvent having put a FloatXYZ in obj; the
                    // orientation and magnetic cases below rely on the same thing.
                    FloatXYZ fObj = (FloatXYZ)msg.obj;

                    OnHandlerAccelerometerEvent(fObj.mX, fObj.mY, fObj.mZ);
                    break;
                }
                case ST_ACCELEROMETER_SHAKE:
                {
                    OnHandlerShakeEvent();
                    break;
                }
                case ST_ORIENTATION_WAY:
                {
                	OnHandlerGravitySingleWayEvent(msg.arg1);
                	break;
                }
                case ST_ORIENTATION_NORMAL:
                {
                    FloatXYZ fObj = (FloatXYZ)msg.obj;

                    OnHandlerOrientationEvent(fObj.mX, fObj.mY, fObj.mZ);
                    break;
                }
                case ST_MAGNETICFIELD_NORMAL:
                {
                    FloatXYZ fObj = (FloatXYZ)msg.obj;

                    OnHandlerMagneticEvent(fObj.mX, fObj.mY, fObj.mZ);
                    break;
                }
                case ST_GPSLOCATION_NORMAL:
                {
                    OnHandlerLocationChanged(msg.arg1);
                    break;
                }
                case ST_CAMERA_NORMAL:
                {
                    OnHandlerCameraNormalEvent((String)msg.obj);
                    break;
                }
                case ST_CAMERA_LOTTO:
                {
                    OnHandlerCameraLottoEvent((String)msg.obj);
                    break;
                }
                case ST_PRELOADAUDIO_NORMAL:
                {
                	// arg1 is 1 when the sound was loaded or already present and 0 when loading or
                	// downloading failed.
                	OnHandlerPreLoadAudioEvent((String)msg.obj, msg.arg1);
                    break;
                }
                case ST_BACK_KEY:
                {
                    OnHandlerBackKeyEvent();
                    break;
                }
                case ST_SELECTPICTURE_NORMAL:
                {
                    OnHandlerSelectPictureEvent((String)msg.obj);
                    break;
                }
                case ST_UPLOADFILE_NORMAL:
                {
                    OnHandlerUploadFileEvent((String)msg.obj);
                    break;
                }
                case ST_VOICE_RECORDING_NORMAL:
                {
                    OnHandlerVoiceRecordingNotifyEvent(msg.arg1, msg.arg2);
                    break;
                }
                case ST_VOICE_RECOGNITION_NORMAL:
                {
                	OnHandlerVoiceRecognitionEvent((String)msg.obj);
                	break;
                }
                case ST_PCM_PLAYING_NORMAL:
                {
                	OnHandlerPCMPlayingNotifyEvent(msg.arg1, msg.arg2, (String)msg.obj);
                	break;
                }
                case ST_ACTIVITY_PLAYING_NORMAL:
                {
                	OnHandlerActivityPlayingNotifyEvent(msg.arg1);
                	break;
                }
                case ST_TIMER_INTERVAL_NORMAL:
                {
                	// This is the last case, so leaving the switch here ends the dispatch.
                	OnHandlerTimerIntervalNotifyEvent((String)msg.obj);
                }
			}

			return;
		}
	};

    /**
     * 디바이스 체크
     *
     * @param result : 예:{name:'MODEL',vendor:'Manufacture',osver:'VER.RELEASE',cpu:'BogoMIPS',locale:'en',network:'WIFI' or
     * 'WCDMA',carrier:'operator(MCC+MNC)',appname:'app name',imeimd5:'imei 값 MD5'}
     */
	@Override
	public void OnDeviceInfoNotifyEvent(final String result)
	{
		// Hops through mNotifyHandler and then sends with a 1 ms delay. Because both handlers were
		// created on the activity's thread, the hook always runs in a later loop pass than the
		// caller, even when the caller is already on that thread.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_DEVICE_INFO;
				msg.obj = result;

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * 센서 정보 발생 상황값 체크
     *
     * @param type : 센서 타입 값. 10~50
     * @param enable : 센서 활성화 여부
     */
	@Override
	public void OnEnableNotifyEvent(final int type, final Boolean enable)
	{
		// Message args are ints, so the Boolean becomes arg2 as 1 or 0. For example, a camera
		// launch that succeeded yields what=ST_NOTIFY_EVENT, arg1=ST_CAMERA_NORMAL and arg2=1.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_NOTIFY_EVENT;
				msg.arg1 = type;
				msg.arg2 = 0;

				if (enable)
					msg.arg2 = 1;

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Shake Event
     */
	@Override
	public void OnShakeEvent()
	{
		// Pending shake messages that have not been handled yet are removed before the new one is
		// queued. A burst of shakes within one loop pass therefore reaches the hook once.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_ACCELEROMETER_SHAKE;

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}
	
    /**
     * SingleWay Event
     * 지속적인 이벤트가 아니라 세워지거나 뉘여질때까지 한번에 한번씩만 해당 이벤트 발생됨
     */
	@Override
	public void OnGravitySingleWayEvent(final int type)
	{
		// Nothing is removed here, so every change of direction the listener reports is delivered
		// in order.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_ORIENTATION_WAY; //중력방향이 변경될때마다 발생하는 이벤트 사용
				msg.arg1 = type;

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Accelerometer Sensor Event
     */
	@Override
	public void OnAccelerometerEvent(final float x, final float y, final float z)
	{
		// Only the newest reading is kept. Any queued ST_ACCELEROMETER_NORMAL that has not been
		// handled is dropped before this one is added, so a slow hook sees the latest values
		// instead of a backlog.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_ACCELEROMETER_NORMAL;
				msg.obj = new FloatXYZ(x, y, z);

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Orientation Sensor Event
     */
	@Override
	public void OnOrientationEvent(final float x, final float y, final float z)
	{
		// Coalesced the same way as accelerometer readings, so only the newest queued orientation
		// reaches the hook.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_ORIENTATION_NORMAL;
				msg.obj = new FloatXYZ(x, y, z);

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}
	
    /**
     * Magnetic Sensor Event
     */
	@Override
	public void OnMagneticEvent(final float x, final float y, final float z)
	{
		// Coalesced like the other vector sensors, so only the newest queued reading is kept.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_MAGNETICFIELD_NORMAL;
				msg.obj = new FloatXYZ(x, y, z);

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}
	
    /**
     * GPS Location Sensor Event
     */
	@Override
	public void OnLocationChanged(final int what)
	{
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				// The older message is removed before the new one is built, with the same result
				// as the other coalescing senders: at most one location message waits at a time.
				mToJavascriptHandler.removeMessages(ST_GPSLOCATION_NORMAL);

				Message msg = new Message();
				msg.what = ST_GPSLOCATION_NORMAL;
				msg.arg1 = what;

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Normal Photo Event
     * 
     * @param filePath : 포토 파일 경로
     */
	@Override
	public void OnCameraNormalEvent(final String filePath)
	{
		// Coalesced, so if two captures finish before the hook runs, only the later file path is
		// delivered.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_CAMERA_NORMAL;
				msg.obj = filePath;

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Lotto Photo Event
     * 
     * @param resultLotto : 분석된 로또 결과
     */
	@Override
	public void OnCameraLottoEvent(final String resultLotto)
	{
		// Coalesced the same way; only the latest result string waits in the queue.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_CAMERA_LOTTO;
				msg.obj = resultLotto;

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

	/**
	 * Pre Loaded Audio Event
	 * @param filePath
	 * @param result
	 * @param delay
	 */
	public void OnPreLoadAudioEvent(final String filePath, final int result, final long delay)
	{
		// Uses the caller's delay instead of 1 ms. preloadAudio passes 100 right after starting a
		// SoundPool.load, which loads asynchronously; repeat and failure reports use the
		// two-argument form below.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_PRELOADAUDIO_NORMAL;
				msg.obj = filePath;
				msg.arg1 = result;

				mToJavascriptHandler.sendMessageDelayed(msg, delay);
			}
		});
	}

    /**
     * Pre Loaded Audio Event
     * 
     * @param filePath : 파일 경로
     * @param result : 파일 로딩 성공 유무
     */
	@Override
	public void OnPreLoadAudioEvent(final String filePath, final int result)
	{
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_PRELOADAUDIO_NORMAL;
				msg.obj = filePath;
				msg.arg1 = result;

				// Sent with no delay and nothing removed, so every preload report is delivered,
				// including duplicates for the same URL.
				mToJavascriptHandler.sendMessage(msg);
			}
		});
	}

    /**
     * Back Key Event
     */
	@Override
	public void OnBackKeyEvent()
	{
		// Coalesced, so several back presses within one loop pass produce a single hook call.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_BACK_KEY;

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Select Picture Event
     * 
     * @param filePath : 이미지 파일 경로
     */
	@Override
	public void OnSelectPictureEvent(final String filePath)
	{
		// Coalesced, so only the latest selected image path is delivered if several are pending.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_SELECTPICTURE_NORMAL;
				msg.obj = filePath;

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

	/**
	 * Upload File Event
	 * @param resultCode : 전송 결과 코드
	 */
	@Override
	public void OnUploadFileEvent(final String resultCode)
	{
		// Coalesced; only the most recent pending result code is kept.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_UPLOADFILE_NORMAL;
				msg.obj = resultCode;

				mToJavascriptHandler.removeMessages(msg.what);
				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Voice Recording Event
     * 
     * @param type : 녹음 이벤트 타입
     * @param status : 녹음 상태
     */
	@Override
	public void OnVoiceRecordingNotifyEvent(final int type, final int status)
	{
		// Not coalesced and logged with its type and status, so every recording state change
		// reaches the hook in order.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_VOICE_RECORDING_NORMAL;
				msg.arg1 = type;
				msg.arg2 = status;
				Log.d(TAG, "VoiceRecording:" + type + ", Status:" + status);

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * PCM Playing Event
     * 
     * @param type : 재생 이벤트 타입
     * @param status : 재생 상태
     * @param url : 재생 대상
     */
	@Override
	public void OnPCMPlayingNotifyEvent(final int type, final int status, final String url)
	{
		// Not coalesced; each playing state change, with its url in obj, is delivered in order.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_PCM_PLAYING_NORMAL;
				msg.arg1 = type;
				msg.arg2 = status;
				msg.obj = url;
				Log.d(TAG, "PCMPlaying:" + type);

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Voice Recognition Event
     * @param message : '|'로 분리된 여러 문장
     */
	@Override
	public void OnVoiceRecognitionEvent(final String message)
	{
		// message arrives already joined with '|' by onActivityResult.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_VOICE_RECOGNITION_NORMAL;
				msg.obj = message;

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * Activity Playing Notify Event
     */
	@Override
	public void OnActivityPlayingNotifyEvent(final int type)
	{
		// type is 0 for start, 1 for pause, 2 for resume and 3 for stop, as sent by the lifecycle
		// methods above.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_ACTIVITY_PLAYING_NORMAL;
				msg.arg1 = type;

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

    /**
     * 주기적으로 호출되는 이벤트 타이밍(startMainRefreshInterval() 이후부터
     * 발생됨, interval(ms) 값에 따라서 발생 간격이 조정됨
     */
	@Override
	public void OnTimerIntervalNotifyEvent(final String refresh)
	{
		// Called from the refresh thread on each tick. Unlike the sensor events nothing is
		// coalesced, so each tick yields one hook call even when ticks pile up faster than the
		// hook runs.
		mNotifyHandler.post(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				msg.what = ST_TIMER_INTERVAL_NORMAL;
				msg.obj = refresh;

				mToJavascriptHandler.sendMessageDelayed(msg, 1);
			}
		});
	}

	/**
	 * Empty in this class.
	 */
	@Override
	public void SetLog(String log)
	{
	}

	/**
	 * This and the OnHandler methods below are the delivery points CustomToJavascriptHandler calls
	 * on the handler's thread. Each is empty in this class, so an event reaches the page only
	 * where one is overridden.
	 */
	@Override
	public void OnHandlerDeviceInfoNotifyEvent(String result)
	{
	}

	/**
	 * enable is 1 or 0 as packed by OnEnableNotifyEvent; type is the ST_ code of the sensor
	 * concerned.
	 */
	@Override
	public void OnHandlerEnableNotifyEvent(int type, int enable)
	{
	}

	@Override
	public void OnHandlerShakeEvent()
	{
	}

	@Override
	public void OnHandlerGravitySingleWayEvent(int type)
	{
	}

	@Override
	public void OnHandlerAccelerometerEvent(float x, float y, float z)
	{
	}

	@Override
	public void OnHandlerOrientationEvent(float x, float y, float z)
	{
	}
	
	@Override
	public void OnHandlerMagneticEvent(float x, float y, float z)
	{
	}

	/**
	 * what is the int the GPS listener passed to OnLocationChanged, unchanged.
	 */
	@Override
	public void OnHandlerLocationChanged(int what)
	{
	}

	@Override
	public void OnHandlerCameraNormalEvent(String filePath)
	{
	}

	@Override
	public void OnHandlerCameraLottoEvent(String resultLotto)
	{
	}

	/**
	 * result is 1 for loaded or already loaded, 0 for failure.
	 */
	@Override
	public void OnHandlerPreLoadAudioEvent(String filePath, int result)
	{
	}

	@Override
	public void OnHandlerBackKeyEvent()
	{
	}

	@Override
	public void OnHandlerSelectPictureEvent(String filePath)
	{
	}

	@Override
	public void OnHandlerUploadFileEvent(String resultCode)
	{
	}

	@Override
	public void OnHandlerVoiceRecordingNotifyEvent(int type, int status)
	{
	}

	@Override
	public void OnHandlerPCMPlayingNotifyEvent(int type, int status, String url)
	{
	}

	/**
	 * Several candidates come in one string, separated by '|'.
	 */
	@Override
	public void OnHandlerVoiceRecognitionEvent(String message)
	{
	}

	@Override
	public void OnHandlerActivityPlayingNotifyEvent(int type)
	{
	}

	/**
	 * refresh is the string given to startMainRefreshInterval, repeated on every tick.
	 */
	@Override
	public void OnHandlerTimerIntervalNotifyEvent(String refresh)
	{
	}

	/********************************************************
	 * <ul>
	 * <li>THREAD PRIORITY SETTING FOR JAVASCRIPT CONTROL</li>
	 * <li>Change Thread Priority to MAX (argument is ignored)</li>
	 * </ul>
	 ********************************************************/
	private void setJavascriptPriority(int priority)
	{
		// Acts on whichever thread calls it, not on any particular script thread.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * 트위터 로그인
	 * @param id
	 * @param pw
     */
	public void setTwitterLogin(String id, String pw)
    {
	}
	/**
	 * 페이스북 로그인
	 * @param id
	 * @param pw
     */
	public void setFacebookLogin(String id, String pw)
    {
	}

	/**
	 * 오픈 피앤트 리더보드 설정과 동시에 보고
	 * @param highScore
     */
	public void setOpenFeintHighScore(String highScore)
    {
	}

	/**
	 * 트위터 메시지 설정과 동시에 전송
	 * @param msg
     */
	public void setTwitterMessage(String msg)
	{
		// Created on first use and then shared with setFacebookMessage. The consumer key, secret
		// and callback fields start as null in this class.
		if (mCallSNS == null)
			mCallSNS = new com.belralor.linkthirdparty.CallThirdParty(this);
		
		mCallSNS.linkTwitter(mTwitterConsumerKey, mTwitterConsumerSecret, mTwitterCallBackUrl, msg);
    }

	/**
	 * 페이스북 메시지 설정과 동시에 전송
	 * @param myMsg 내 생각
	 * @param raonMsg 라온의 생각 or 링크
	 */
	public void setFacebookMessage(String myMsg, String raonMsg)
	{
		// Reuses the CallThirdParty that setTwitterMessage may already have created.
		if (mCallSNS == null)
			mCallSNS = new com.belralor.linkthirdparty.CallThirdParty(this);
		
		mCallSNS.linkFacebook(mFacebookConsumerKey, myMsg, raonMsg);
    }

	/**
	 * 새로운 웹 페이지를 보여준다.
	 * @param url
     */
	public void goUrl(String url)
    {
        // The string is parsed as it is and handed to whatever activity handles ACTION_VIEW for
        // that URI.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
	}

	/**
	 * 광고 보여주기
     */
	public void showAd(int type)
	{
	}

	/**
	 * 광고 끄기
     */
	public void hideAd()
	{
	}

    /**
     * 시스템에 설치되어 있는지 확인한다.
     * @param uri 패키지 명칭
     * @return 설치 여부
     */
	public boolean isAppInstalled(String uri)
	{
		// Reports installed exactly when getPackageInfo returns without NameNotFoundException.
		// GET_ACTIVITIES only widens what is fetched and does not change the answer.
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * 애플리케이션 클래스를 실행시킨다.
	 * @param packageName
	 * @param activityName
     */
	protected boolean runActivity(String packageName, String activityName)
	{
		boolean isRun = false;

		if (isAppInstalled(packageName))
		{
			// The class name is package plus '.' plus activityName, so activityName must be
			// relative. For example, ("com.example.game", "MainActivity") targets
			// com.example.game.MainActivity.
			ComponentName compName = new ComponentName(packageName, packageName + "." + activityName);
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// With SINGLE_TOP, an instance already on top of its task receives the intent instead
			// of a new instance being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setComponent(compName);

			startActivity(intent);

			// true means startActivity returned, not that the other app confirmed anything.
			isRun = true;
		}

		return isRun;
	}

	/**
	 * 다른 애플리케이션 실행하기, Free Edition은 기본 실행되지만, 없으면 Market으로 연결한다.
	 * @param packageName
     */
	public void runApplication(String packageName, String activityName)
	{
		// Tries three targets in order. For ("com.example.game", "Main") it tries
		// com.example.game.Main, then com.example.gameFree.Main, and then opens the store page.
		boolean isRun = runActivity(packageName, activityName);
		if (!isRun)
		{
			String packageNameFree = packageName + "Free";
			isRun = runActivity(packageNameFree, activityName);
		}

		if (!isRun)
		{
            // The store page uses the base package name, never the Free variant.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
		}
	}

	/**
	 * 다른 애플리케이션 실행하기, Free Edition은 기본 실행되고 없으면 사용자에게 경고창을 보여주고 Market으로 이동한다.
	 * @param confirmMarketMsg
	 * @param packageName
     */
	public void runApplication(String confirmMarketMsg, String packageName, String activityName)
	{
		// Tries the base package and then the Free variant, like the two-argument form, but asks
		// the user before going to the store.
		boolean isRun = runActivity(packageName, activityName);
		if (!isRun)
		{
			String packageNameFree = packageName + "Free";
			isRun = runActivity(packageNameFree, activityName);
		}

		if (!isRun)
		{
			// The OK listener reads this field at the moment of the click, so it opens whatever
			// URL the most recent unresolved call stored.
			mRunAppMarketUrl = "market://details?id=" + packageName;

	        new AlertDialog.Builder(this)
				.setTitle("Market")
				.setMessage(confirmMarketMsg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{						
					public void onClick(DialogInterface dialog, int which)
					{
			            Uri uri = Uri.parse(mRunAppMarketUrl);
			            Intent it = new Intent(Intent.ACTION_VIEW, uri);
			            startActivity(it);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{						
					// Cancel only lets the dialog close; nothing is launched.
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.create().show();
		}
	}

	/**
	 * Application Cache 파일을 정리한다
	 * @param dir null이면 캐시 디렉토리 전체
	 */
	public void clearApplicationCache(File dir)
	{
		// null means the whole cache: the download helper's cache is cleared first, and then the
		// app's cache directory is walked.
		if (dir==null)
		{
			mMediaDown.clearCacheDirectory(this);
			
			dir = getCacheDir();
		}
		if (dir!=null)
		{
			// Files are deleted while directories are recursed into and kept. For example,
			// cache/a/b.txt loses b.txt but the folder a remains. If listFiles returns null, the
			// loop's exception lands in the catch and that directory is skipped.
			File[] children = dir.listFiles();
			try
			{
				for (int i=0; i<children.length; i++)
				{
					if (children[i].isDirectory())
					{
						clearApplicationCache(children[i]);
					}
					else
					{
						Log.d(TAG, "clear : "+children[i].getAbsolutePath());

						children[i].delete();
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return;
	}

	/**
	 * 스크롤링 가능
	 * @param scrolling
     */
    public void enableScrolling(Boolean scrolling)
    {
    	// Only stores the flag; nothing in this class reads it back.
    	mScrolling = scrolling;
	}

    public String getAppName()
    {
    	// Reads the label from the application info, the same name the launcher shows.
    	final PackageManager pm = getPackageManager();
    	final CharSequence appName = pm.getApplicationLabel(getApplicationInfo());
    	
    	return appName.toString();
    }    
    
    public void getDeviceInfoNotify()
	{
		// Builds an object-literal string with single-quoted values, not strict JSON. A typical
		// result reads
		// {name:'M',vendor:'V',osver:'X',locale:'English',network:'WIFI',appname:'A'}, with cpu,
		// carrier and imeimd5 inserted only when available.
		String result = "{name:";
		result += "'"+Build.MODEL+"'";
		result += ",";
		result += "vendor:";
		result += "'"+Build.MANUFACTURER+"'";
		result += ",";
		result += "osver:";
		result += "'"+Build.VERSION.RELEASE+"'";
		
		String cpuFreq = GetCpuFrequency();
		// cpu is added only when a bogomips line was found; an empty string leaves the field out.
		if (cpuFreq.length()>0)
		{
			result += ",";
			result += "cpu:";
			result += "'"+cpuFreq+"'";
		}
		
		result += ",";
		result += "locale:";
		// getDisplayLanguage names the language in the device's own language, such as 'English',
		// rather than giving a code such as 'en'.
		result += "'"+getResources().getConfiguration().locale.getDisplayLanguage()+"'";
		
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// The network value depends only on whether Wi-Fi is switched on, not on whether it is
		// connected. Every other case is reported as 'WCDMA'.
		if (wifi.isWifiEnabled())
		{
			result += ",";
			result += "network:";
			result += "'WIFI'";
		}
		else
		{
			result += ",";
			result += "network:";
			result += "'WCDMA'";
		}

        // An exception at any step here drops only the fields not yet appended; the closing brace
        // below is still added.
        try
        {
        	// 유심교체는 아이디 값이 바뀜
        	String operator = tm.getNetworkOperator();
    		if (operator!=null &&
    			operator.length()>0)
    		{
    			result += ",";
    			result += "carrier:";
    			result += "'"+operator+"'";
    		}
    		
        	// 어플리케이션 이름
    		String appName = getAppName();
    		
            result += ",";
            result += "appname:";
            result += "'"+appName+"'";
            
        	// 폰을 제조할때 넣어지는 아이디 값
			String imei = tm.getDeviceId();
			// Only the MD5 of the identifier is put in the string; an empty or null id adds no
			// field.
			if (imei!=null &&
				imei.length()>0)
			{
				result += ",";
				result += "imeimd5:";
				result += "'"+getMD5Hash(imei)+"'";
			}
        }
        catch(Exception e)
		{
        }
				
		result += "}";

		// Hands the finished string to the same posting path as the other events, so the hook
		// receives it asynchronously.
		OnDeviceInfoNotifyEvent(result);
	}

	/**
	 * /proc/cpuinfo 의 bogomips 값을 읽는다
	 */
	private String GetCpuFrequency()
	{
		// Runs cat on /proc/cpuinfo and reads its output in 1024-byte chunks, echoing each chunk
		// to System.out. It then takes the value of the first line whose key starts with
		// "bogomips" in any letter case.
		String cpuFreq = "";
		String result = "";
		try
		{
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};			
			ProcessBuilder cmd = new ProcessBuilder(args);
			
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int n;
			while((n = in.read(re)) != -1){
				System.out.println(new String(re, 0, n));
				result = result + new String(re, 0, n);
			}
			in.close();
			
			// For a line "BogoMIPS\t: 38.40", split(":") gives "BogoMIPS\t" and " 38.40". The
			// lowercased key matches, and trim leaves "38.40".
			String[] resultLine = result.split("\n");
			for (int i=0; i<resultLine.length; i++)
			{
				String[] splitLine = resultLine[i].split(":");
				// Lines without a colon have no value and are skipped.
				if (splitLine.length>1)
				{
					splitLine[0] = splitLine[0].toLowerCase();

					if (splitLine[0].startsWith("bogomips"))
					{
						cpuFreq = splitLine[1].trim();

						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// On any failure the method returns "", and getDeviceInfoNotify then leaves the cpu
			// field out.
			ex.printStackTrace();
		}
		
		return cpuFreq;
	}

	/**
	 * Returns 32 lowercase hex digits of the MD5 of s, or null if MD5 is unavailable.
	 */
	public static String getMD5Hash(String s) {
	   MessageDigest m = null;
	   String hash = null;
	   try {
	    m = MessageDigest.getInstance("MD5");
	    m.update(s.getBytes(),0,s.length());
	    // Signum 1 makes BigInteger treat the digest as positive, and %032x restores leading
	    // zeros. A digest starting with byte 0x0f would otherwise print 31 digits.
	    hash = String.format("%032x", new BigInteger(1, m.digest()));
	   } catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	   }
	   return hash;

	}
    
    /**
     * Html5 게임로딩 시작
     */
    public void onGameLoadStart()
    {
		// Does nothing in this class; the bridge still posts it.
		return;
    }
    
    /**
     * Html5 게임로딩 마침
     */
    public void onGameLoadFinish()
    {
		return;
    }
    
    /**
     * Html5 게임 잠시 멈춤
     * @param ms : 잠시 멈출 시간
     */
    public void setWebActivityPause(int ms)
    {
    	return;
    }
    
    /**
     * 웹페이지 로딩 처리
     */
	public void setMainPreLoadNotify()
	{
		// From now on the lifecycle methods send playing codes and pause or resume the refresh
		// thread. Nothing in this class sets the flag back to false.
		mWebLoaded = true;
	}

	/**
	 * 주기적으로 refresh 함수 호출 이벤트를 발생시킨다
	 * @param refresh
	 * @param ms Millisecond
	 */
	public void startMainRefreshInterval(String refresh, int ms)
	{
		// Stops any earlier runnable as a page stop and waits for its thread first, so calls to
		// this method leave at most one refresh thread running.
		stopMainRefreshInterval(true);
		// A new runnable is made on every call; the old one, now marked as a page stop, is simply
		// replaced.
		mRefreshJavascriptRunnable = new RefreshJavascriptRunnable(refresh, ms);

		Thread thr = new Thread(mRefreshJavascriptRunnable);

		thr.start();

		return;
	}

	public void resumeMainRefreshInterval()
	{
		// Restarts only a runnable that exists, is stopped and was not stopped by the page. After
		// onPause's stop(false) this is true; after StopMainRefreshInterval from script, mUserStop
		// keeps it false.
		if (mRefreshJavascriptRunnable != null &&
			mRefreshJavascriptRunnable.isStop() &&
			!mRefreshJavascriptRunnable.isUserStop())
		{
			// Init must come before the new Thread starts. The old thread has already exited,
			// because the stop that ended it waited on isRunning.
			mRefreshJavascriptRunnable.Init();

			Thread thr = new Thread(mRefreshJavascriptRunnable);

			thr.start();
		}

		return;
	}

	public void stopMainRefreshInterval(boolean user)
	{
		// Does nothing when there is no runnable or it is already stopped, so the wait below only
		// ever runs for a live thread.
		if (mRefreshJavascriptRunnable != null &&
			!mRefreshJavascriptRunnable.isStop())
		{
			if (user)
				mRefreshJavascriptRunnable.SetUserStop();
			else
				mRefreshJavascriptRunnable.Stop();

			try
			{
				// Waits in 10 ms steps until run() clears mRunning. Called from onPause with a
				// 1000 ms interval, this can hold the calling thread for about a second plus one
				// notify.
				while (true)
				{
					if (!mRefreshJavascriptRunnable.isRunning())
						break;

					Thread.sleep(10);
				}
			}
			catch (Exception e)
			{
			}
		}

		return;
	}
    
    /**
     * Html5 Memory Free
     */
    public void freeWebMemory()
    {
		return;
    }

	public void setSoundVolume(int volume)
	{
		// The volume is handed as an int to the static AudioReader helper along with this
		// activity.
		AudioReader.SetSoundVolume(this, volume);
		return;
	}

	public void restoreSoundVolume()
	{
		AudioReader.RestoreSoundVolume();
		return;
	}
	
	/**
	 * 사운드의 기본 절대 경로 셋팅
	 * @param appPath
	 */
	public void setAppPath(String appPath)
	{
		mAppPath = appPath;
		
		return;
	}

	/**
	 * 자동 음성 PCM 설정
	 * @param url
	 * @param autoTalking
	 */
	public void setAutoTalkingPCM(String url, int autoTalking)
	{
	}

	/**
	 * 자동 음성 시작시 말 시작할 목록 설정
	 * @param autoTalkingIndex
     */
	public void setAutoTalkingPlayIndex(int autoTalkingIndex)
	{
	}

	/**
	 * PCM 재생
	 * @param url
	 */
	public void playCustomPCM(String url)
	{
	}
	
	/**
	 * Returns -1 on failure, 1 when the sound is loaded or already loaded, and 0 when an http
	 * sound was downloaded but not opened. mSounds is always keyed by the url exactly as given.
	 */
	public int preloadAudio(String url, Boolean open, Boolean notify)
	{
		int ret = -1;

		// Anything starting with "http", including https, goes to the download branch.
		if (!url.startsWith("http"))
		{
			ret = 1;

			// With an asset base, url is treated as a path inside assets and opened through
			// openFd.
			if (mAppPath.startsWith("file:///android_asset"))
			{
				if (!mSounds.containsKey(url))
				{
	        		try
	        		{
						int key = mSoundPool.load(getAssets().openFd(url), 1);

						mSounds.put(url, key);

	            		if (notify)
	            			OnPreLoadAudioEvent(url, 1, 100);
	        		}
	        		catch(Exception e) {
	        			// A failed asset open reports 0 only when notify is set, and returns -1.
	        			ret = -1;
	        			if (notify)
	        				OnPreLoadAudioEvent(url, 0);
	        		}
				}
				else
				{
            		if (notify)
            			OnPreLoadAudioEvent(url, 1);
				}
			}
			else
			{
				// Relative paths are joined to mAppPath. With mAppPath "/data/app", "./a.wav"
				// becomes "/data/app/a.wav", "snd/a.wav" becomes "/data/app/snd/a.wav", and
				// "/x/a.wav" is left as it is.
				String localUrl = url;
				if (localUrl.substring(0, 2).equals("./"))
				{
					if (mAppPath.endsWith("/"))
						localUrl = mAppPath + localUrl.substring(2);
					else
						localUrl = mAppPath + "/" + localUrl.substring(2);
				}
				else if (!localUrl.substring(0, 1).equals("/"))
				{
					if (mAppPath.endsWith("/"))
						localUrl = mAppPath + localUrl;
					else
						localUrl = mAppPath + "/" + localUrl;
				}

				// The key is the original url, not localUrl, so later play calls must use the same
				// string the page preloaded.
				if (!mSounds.containsKey(url))
				{
					int key = mSoundPool.load(localUrl, 1);

					mSounds.put(url, key);

            		if (notify)
            			OnPreLoadAudioEvent(url, 1, 100);
				}
				else
				{
            		if (notify)
            			OnPreLoadAudioEvent(url, 1);
				}
			}
		}
		else
		{
			// The file name is everything after the last '/'. A url with no '/' after its first
			// character leaves ret at -1 and sends no event.
			int idxStart = url.lastIndexOf('/');
			if (idxStart>0)
			{
				String fileName = url.substring(idxStart+1);

				// The branch is taken only when startDownload returns a positive value; anything
				// else reports 0 whatever notify says.
				if (mMediaDown.startDownload(this, url, fileName, false)>0)
				{
	            	if (open)
	            	{
	            		ret = 1;

	    				if (!mSounds.containsKey(url))
	    				{
	    					// The sample is loaded from the download helper's cache path for this
	    					// url and file name.
	    					String cachePath = mMediaDown.getCacheSavePath(this, url, fileName);

    						int key = mSoundPool.load(cachePath, 1);

    						mSounds.put(url, key);

    		            	if (notify)
    		            		OnPreLoadAudioEvent(url, 1, 100);
	    				}
	    				else
	    				{
		            		if (notify)
		            			OnPreLoadAudioEvent(url, 1);
	    				}
	            	}
	            	else
	            	{
	            		// 0 tells the caller the file is downloaded but not loaded into the pool.
	            		ret = 0;

	            		if (notify)
	            			OnPreLoadAudioEvent(url, 1);
	            	}
				}
				else
				{
					OnPreLoadAudioEvent(url, 0);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Only effect 0 maps to a sound, the preloaded click. Any other value, or a click that failed
	 * to load, plays nothing.
	 */
	public void playSoundEffect(int effect)
	{
    	if (mSoundPool != null)
    	{
    		int key = -1;
    		
    		switch (effect)
    		{
    		case 0:
    			{
    				key = mSoundEffectClick;
    			}
    			break;
    		default:
    			break;
    		}
    			
			if (key>=0)
				mSoundPool.play(key, 1.0f, 1.0f, 1, 0, 1.0f);
    	}
	}
	
	/**
	 * A URL not loaded yet is preloaded with open=true and notify=false, and then played. A result
	 * of 0 or more always leaves the url in mSounds, so the recursive call plays it at most once
	 * more and never recurses again.
	 */
	public void playAudio(String url, Boolean looping, float vol)
	{
		if (mSounds.containsKey(url))
		{
			// While isRecording returns true, a loaded sound is skipped silently; in this class it
			// always returns false.
			if (!isRecording())
			{
				Log.d(TAG, "playAudio : url = "+url+", looping = "+looping+", volume = "+vol);

				int streamId = -1;

				int key = mSounds.get(url);

				// Loop -1 repeats forever and 0 plays once; rate 1 is normal speed and priority is
				// 1.
				streamId = mSoundPool.play(key, vol, vol, 1, looping ? -1 : 0 /* Loop Forever */, 1 /* 재생 속도 */);

				// Replaces any earlier stream id for the same url, so later loop, volume, pause
				// and stop calls affect only the newest play.
				mSoundStreams.put(url, streamId);
			}
		}
		else
		{
			if (preloadAudio(url, true, false)>=0)
				playAudio(url, looping, vol);
		}
	}
	
	/**
	 * Acts on the latest stream id for url. A url never played, or already removed by stopAudio,
	 * is ignored.
	 */
	public void setAudioLoop(String url, Boolean looping)
	{
		if (mSoundStreams.containsKey(url))
		{
			int key = mSoundStreams.get(url);

			mSoundPool.setLoop(key, looping ? -1 : 0);
		}
	}

	/**
	 * Left and right get the same volume; an unknown url is ignored.
	 */
	public void setAudioVolume(String url, float volume)
	{
		if (mSoundStreams.containsKey(url))
		{
			int key = mSoundStreams.get(url);

			mSoundPool.setVolume(key, volume, volume);
		}
	}

	/**
	 * Removing the entry makes later per-url calls no-ops until the sound is played again.
	 */
	public void stopAudio(String url)
	{
		if (mSoundStreams.containsKey(url))
		{
			int key = mSoundStreams.get(url);

			mSoundPool.stop(key);

			mSoundStreams.remove(url);
		}
	}

	/**
	 * The entry is kept so resumeAudio can find the same stream later.
	 */
	public void pauseAudio(String url)
	{
		if (mSoundStreams.containsKey(url))
		{
			int key = mSoundStreams.get(url);

			mSoundPool.pause(key);
		}
	}

	public void resumeAudio(String url)
	{
		if (mSoundStreams.containsKey(url))
		{
			int key = mSoundStreams.get(url);

			mSoundPool.resume(key);
		}
	}

	/**
	 * Stops every tracked stream and then forgets them all, unlike pauseTotalAudio, which keeps
	 * the entries for resumeTotalAudio.
	 */
	public void stopTotalAudio()
	{
		if (mSoundStreams != null &&
			mSoundStreams.size() > 0)
		{
			Collection<Integer> cols = mSoundStreams.values();

			java.util.Iterator<Integer> iter = cols.iterator();

			while (iter.hasNext())
			{
				Integer key = iter.next();

				mSoundPool.stop(key);
			}

			mSoundStreams.clear();
		}
	}

	public void pauseTotalAudio()
	{
		if (mSoundStreams != null &&
			mSoundStreams.size() > 0)
		{
			Collection<Integer> cols = mSoundStreams.values();

			java.util.Iterator<Integer> iter = cols.iterator();

			while (iter.hasNext())
			{
				Integer key = iter.next();

				mSoundPool.pause(key);
			}
		}
	}

	public void resumeTotalAudio()
	{	
		if (mSoundStreams != null &&
			mSoundStreams.size() > 0)
		{
			Collection<Integer> cols = mSoundStreams.values();

			java.util.Iterator<Integer> iter = cols.iterator();

			while (iter.hasNext())
			{
				Integer key = iter.next();

				mSoundPool.resume(key);
			}
		}
	}
	
	/**
	 * Always false in this class, so playAudio never skips a sound here.
	 */
	public boolean isRecording()
	{
		return false;
	}

	/**
	 * 녹음 이벤트 시작 (톤 효과 설정 포함)
	 */
	public void runRecording(int toneType, int limitMSecs, int freqLimitMSecs, boolean repeat,
								int toneSetPitch, int toneSetTempo, int toneSetRate, int toneSetBpm, int toneSetQuick, int toneSetAntiAlias, int toneSetSpeech)
	{
		// Empty in this class; this overload receives the stored tone settings when the bridge is
		// given toneType 999.
		return;
	}

	/**
	 * 녹음 이벤트 시작
	 * @param toneType
	 * @param limitMSecs
	 * @param freqLimitMSecs
	 * @param repeat
	 */
	public void runRecording(int toneType, int limitMSecs, int freqLimitMSecs, boolean repeat)
	{
		return;
	}

	/**
	 * Recording Pause
     */
	public void pauseRecording(boolean wait)
	{
		return;
	}

	/**
	 * Recording Cancel
     */
	public void cancelRecording(boolean wait)
	{
		return;
	}
	
	/**
	 * Recording Resume
     */
	public void resumeRecording(boolean wait)
	{
		return;
	}
	
	/**
	 * 녹음 이벤트 종료
     */
	public void stopRecording(boolean wait)
	{
		return;
	}

	/**
	 * 음성 인식 시작 : 결과는 onActivityResult에서 OnVoiceRecognitionEvent로 전달됨
	 */
	public void runVoiceRecognition()
	{
		// Starts recognition only if some activity resolves ACTION_RECOGNIZE_SPEECH; otherwise
		// nothing happens and no event is sent. Matches return through onActivityResult under
		// request code 3.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

		if (activities.size() != 0)
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech Recognition");
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}

		return;
	}

	/**
     * Screen Lock 설정
     * @param screenon 화면 켜짐 유지 여부
     */
    public void keepScreenOn(Boolean screenon)
    {
    	// Applies at once and also stores the flag, so start() and stop() reapply and clear it
    	// across later pauses.
    	mKeepScreenOn = screenon;

		if (mKeepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	/**
	 * Back Key 활성화
	 * @param canbackkey Back Key 활성화 여부
	 */
	public void enableCanBackKey(Boolean canbackkey)
	{
		// Only stores the flag; nothing in this class reads it.
		mEnableCanWebBackKey = canbackkey;
	}

	public Boolean goBack(Boolean script)
	{
		// Always returns false in this class.
		return false;
	}

	/**
	 * 카메라 촬영 이벤트 시작
	 */
	public void runCamera()
	{
		// Type 0 opens the system camera only if the shared folder exists or could be made. Type 1
		// opens LottoReaderActivity regardless of the folder. Type 2 and any other value launch
		// nothing, and bSuccess keeps the folder check's result.
		Boolean bSuccess = isSharedStorageDirectory();

		switch (mSensorCameraType)
		{
			case 0:
			{
				if (bSuccess)
				{
		            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            startActivityForResult(intent, CAMERA_CAPTURE);
				    bSuccess = true;
				}

				break;
			}
			case 1:
			{
	            Intent intent = new Intent(this, LottoReaderActivity.class);
	            startActivityForResult(intent, CAMERA_RECOGNIZER_LOTTO);
			    bSuccess = true;

			    break;
			}
			case 2:
			{
				break;
			}
		}

		// Both camera types report success under ST_CAMERA_NORMAL; a failed check sends no enable
		// event at all.
		mEnableSensorCamera = bSuccess;
		if (bSuccess)
		    OnEnableNotifyEvent(ST_CAMERA_NORMAL, mEnableSensorCamera);

		return;
	}

	/**
	 * 사진 선택 이벤트
	 */
	public void runSelectPicture()
	{
		// Opens a chooser over any app offering images; the pick comes back under SELECT_PICTURE.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}
	
	/**
	 * 파일 업로드
	 */
	public void runUploadFile(String url, String filePath)
	{
	}
	
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };

		// Queries the DATA column for the picked URI and returns its value from the first row.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled capture, pick or recognition produces no
		// event.
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_CAPTURE) {
				// ACTION_IMAGE_CAPTURE without an output URI returns a small Bitmap in the "data"
				// extra, which is saved as a JPEG here.
				Bitmap capturedImg = (Bitmap) data.getExtras().get("data");
				String filePath = saveBitmap1(capturedImg);
				if (filePath!=null)
					OnCameraNormalEvent(filePath);
			}
			else if (requestCode == CAMERA_RECOGNIZER_LOTTO) {
				// LottoReaderActivity's result string is read from the "data" extra and passed on
				// only when present.
				String resultLotto = data.getExtras().getString("data");
				if (resultLotto!=null)
					OnCameraLottoEvent(resultLotto);
			}
			else if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();
				if(selectedImageUri != null)
				{
					String filePath = getPath(selectedImageUri);
					if (filePath!=null)
						OnSelectPictureEvent(filePath);
				}
			}
			else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
			{
				// Matches are joined with '|'; for example, ["hello", "hallo"] becomes
				// "hello|hallo".
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				String message = "";
				for (int i=0; i<matches.size(); i++)
				{
					if (message.length()>0)
						message += "|";
					
					message += matches.get(i);
				}

				OnVoiceRecognitionEvent(message);

				return;
			}
        }
    }

	private String saveBitmap1(Bitmap bmp) {
	    // Names the file with the current time in milliseconds inside the folder that
	    // isSharedStorageDirectory creates in runCamera.
	    String filename = "/sdcard/XAppFramework/lotto_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

	    try {
			FileOutputStream out = new FileOutputStream(filename);

	        // JPEG 포맷으로 90%의 퀼리티로 저장합니다.
	        boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        // The stream is closed before the result is checked. A file is reported only when
	        // compress succeeded; otherwise the method returns null and no event is sent.
	        out.close();
	        if (saved) {
	        	return filename;
	        }
	    } catch(Exception e) {
	        e.printStackTrace();
	    }

	    return null;
	}

	public Boolean isSharedStorageDirectory()
	{
		// mkdir creates only the last path element, so this returns false if its parent is missing
		// or the folder cannot be made.
		String path = "/sdcard/XAppFramework";
		Boolean b;

		try {
			File dir = new File(path);

			if(!dir.exists())
				b = dir.mkdir();
			else	 b = true;
		} catch(Exception e) {
			Log.d(TAG, "isSharedStorageDirectory() Directory Exception ", e);
			b = false;
		}

		return b;
	}

	/**
	 * WebView의 JavaScript에서 호출되는 브리지 : 모든 호출은 mJavascriptHandler로 넘겨서 처리한다
	 */
	public class SensorWebViewJavaScriptBridge
	{
		/**
		 * These stay -1 until script sets them and are passed to runRecording only when toneType
		 * is 999.
		 */
		int mToneSetPitch = -1;
		int mToneSetTempo = -1;
		int mToneSetRate = -1;
		int mToneSetBpm = -1;
		int mToneSetQuick = -1;
		int mToneSetAntiAlias = -1;
		int mToneSetSpeech = -1;

		SensorWebViewJavaScriptBridge()
		{
		}

		/**
		 * Every bridge method follows this pattern: arguments are captured as finals and the work
		 * is posted to mJavascriptHandler. The call returns to script at once with no result, and
		 * the work runs later on the activity's thread.
		 */
		public void GetDeviceInfoNotify()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					getDeviceInfoNotify();
				}
			});
		}

		public void OnGameLoadStart()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					onGameLoadStart();
				}
			});
		}

		public void OnGameLoadFinish()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					onGameLoadFinish();
				}
			});
		}

		public void SetWebActivityPause(final int ms)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setWebActivityPause(ms);
				}
			});
		}

		public void SetMainPreLoadNotify()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setMainPreLoadNotify();
				}
			});
		}

		public void StartMainRefreshInterval(final String refresh, final int ms)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					startMainRefreshInterval(refresh, ms);
				}
			});
		}

		public void StopMainRefreshInterval()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					stopMainRefreshInterval(true);
				}
			});
		}

		public void FreeWebMemory()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					freeWebMemory();
				}
			});
		}

		public void SetAccelerometerSensorDelay(final int delay)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// The value is stored for later EnableNotifyAccelerometer calls and also
					// pushed to the listener right away if it exists.
					mSensorAccelDelay = delay;

					if (mSensorAccel != null)
						mSensorAccel.SetSensorDelay(mSensorAccelDelay);
				}
			});
		}

		public void SetOrientationSensorDelay(final int delay)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mSensorOrienDelay = delay;

					if (mSensorOrien != null)
						mSensorOrien.SetSensorDelay(mSensorOrienDelay);
				}
			});
		}

		public void SetMagneticSensorDelay(final int delay)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mSensorMagneticDelay = delay;

					if (mSensorMagnetic != null)
						mSensorMagnetic.SetSensorDelay(mSensorMagneticDelay);
				}
			});
		}

		public void SetGpsLocationSensorDelay(final int delay)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mSensorGpsDelay = delay;

					if (mSensorGps != null)
						mSensorGps.SetSensorDelay(mSensorGpsDelay);
				}
			});
		}

		public void SetAccelerometerSensorType(final int type)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mSensorAccelType = type;

					if (mSensorAccel != null)
						mSensorAccel.SetSensorType(mSensorAccelType);
				}
			});
		}

		public void SetOrientationSensorType(final int type)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mSensorOrienType = type;

					if (mSensorOrien != null)
						mSensorOrien.SetSensorType(mSensorOrienType);
				}
			});
		}

		public void SetMagneticSensorType(final int type)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mSensorMagneticType = type;

					if (mSensorMagnetic != null)
						mSensorMagnetic.SetSensorType(mSensorMagneticType);
				}
			});
		}

		public void SetGpsLocationSensorType(final int type)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// Only stored; nothing in this class passes mSensorGpsType to the GPS
					// listener.
					mSensorGpsType = type;
				}
			});
		}

		public void SetCameraSensorType(final int type)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// Read by runCamera on the next EnableNotifyCamera.
					mSensorCameraType = type;
				}
			});
		}

		public void SetSoundVolume(final int volume)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setSoundVolume(volume);
				}
			});
		}

		public void RestoreSoundVolume()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					restoreSoundVolume();
				}
			});
		}

		public void SetAutoTalkingPCM(final String url, final int autoTalking)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setAutoTalkingPCM(url, autoTalking);
				}
			});
		}

		public void SetAutoTalkingPCMIndex(final int autoTalkingIndex)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setAutoTalkingPlayIndex(autoTalkingIndex);
				}
			});
		}

		public void PlayCustomPCM(final String url)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					playCustomPCM(url);
				}
			});
		}

		public void SetPreLoadAudio(final String url, final int open)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// open is true for any positive int. notify is always true from script, so the
					// page always gets a preload event.
					preloadAudio(url, open > 0, true);
				}
			});
		}

		public void SetPlaySoundEffect(final int effect)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					playSoundEffect(effect);
				}
			});
		}

		public void SetPlayAudio(final String url, final int looping, final float volume)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// Any positive looping value loops forever.
					playAudio(url, looping > 0, volume);
				}
			});
		}

		public void SetPlayAudioLoop(final String url, final int looping)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setAudioLoop(url, looping > 0);
				}
			});
		}

		public void SetPlayAudioVolume(final String url, final float volume)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setAudioVolume(url, volume);
				}
			});
		}

		public void StopPlayAudio(final String url)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					stopAudio(url);
				}
			});
		}

		public void PausePlayAudio(final String url)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					pauseAudio(url);
				}
			});
		}

		public void ResumePlayAudio(final String url)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					resumeAudio(url);
				}
			});
		}

		public void StopTotalPlayAudio()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					stopTotalAudio();
				}
			});
		}

		public void PauseTotalPlayAudio()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					pauseTotalAudio();
				}
			});
		}

		public void ResumeTotalPlayAudio()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					resumeTotalAudio();
				}
			});
		}

		public void EnableRecording(final int toneType, final int limitMSecs, final int freqLimitMSecs, final int repeat)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// 999 : 설정된 톤 효과 값을 함께 사용
					if (toneType == 999)
					{
						// The tone fields are passed as last set from script, or -1 where they
						// were never set.
						runRecording(toneType, limitMSecs, freqLimitMSecs, repeat > 0,
								mToneSetPitch, mToneSetTempo, mToneSetRate, mToneSetBpm,
								mToneSetQuick, mToneSetAntiAlias, mToneSetSpeech);
					}
					else
					{
						runRecording(toneType, limitMSecs, freqLimitMSecs, repeat > 0);
					}
				}
			});
		}

		public void PauseRecording()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					pauseRecording(false);
				}
			});
		}

		public void CancelRecording()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					cancelRecording(false);
				}
			});
		}

		public void ResumeRecording()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					resumeRecording(false);
				}
			});
		}

		public void DisableRecording()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					stopRecording(false);
				}
			});
		}

		public void SetRecordingEffectPitch(final int toneSetPitch)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mToneSetPitch = toneSetPitch;
				}
			});
		}

		public void SetRecordingEffectTempo(final int toneSetTempo)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mToneSetTempo = toneSetTempo;
				}
			});
		}

		public void SetRecordingEffectRate(final int toneSetRate)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mToneSetRate = toneSetRate;
				}
			});
		}

		public void SetRecordingEffectBpm(final int toneSetBpm)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mToneSetBpm = toneSetBpm;
				}
			});
		}

		public void SetRecordingEffectQuick(final int toneSetQuick)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mToneSetQuick = toneSetQuick;
				}
			});
		}

		public void SetRecordingEffectAntiAlias(final int toneSetAntiAlias)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mToneSetAntiAlias = toneSetAntiAlias;
				}
			});
		}

		public void SetRecordingEffectSpeech(final int toneSetSpeech)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					mToneSetSpeech = toneSetSpeech;
				}
			});
		}

		/**
		 * The recognized text returns later through OnVoiceRecognitionEvent after
		 * onActivityResult.
		 */
		public void EnableNotifyVoiceRecognition()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					runVoiceRecognition();
				}
			});
		}

		public void SetKeepScreenOn(final int screenon)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					keepScreenOn(screenon > 0);
				}
			});
		}

		public void EnableNotifyAccelerometer()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// Pushes the stored type and delay before starting, then sets the flag from
					// isStart. A sensor that failed to start is reported as disabled and is not
					// restarted by onResume.
					if (mSensorAccel != null)
					{
						mSensorAccel.SetSensorType(mSensorAccelType);
						mSensorAccel.SetSensorDelay(mSensorAccelDelay);

						if (!mSensorAccel.isStart())
							mSensorAccel.start();

						mEnableSensorAccel = mSensorAccel.isStart();

						OnEnableNotifyEvent(ST_ACCELEROMETER_NORMAL, mEnableSensorAccel);
					}
				}
			});
		}

		public void EnableNotifyOrientation()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					if (mSensorOrien != null)
					{
						// Same order as the accelerometer: settings first, start if needed, then
						// report the real running state.
						mSensorOrien.SetSensorType(mSensorOrienType);
						mSensorOrien.SetSensorDelay(mSensorOrienDelay);

						if (!mSensorOrien.isStart())
							mSensorOrien.start();

						mEnableSensorOrien = mSensorOrien.isStart();

						OnEnableNotifyEvent(ST_ORIENTATION_NORMAL, mEnableSensorOrien);
					}
				}
			});
		}

		public void EnableNotifyMagnetic()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					if (mSensorMagnetic != null)
					{
						// Same sequence for the magnetic listener, with its own stored type and
						// delay.
						mSensorMagnetic.SetSensorType(mSensorMagneticType);
						mSensorMagnetic.SetSensorDelay(mSensorMagneticDelay);

						if (!mSensorMagnetic.isStart())
							mSensorMagnetic.start();

						mEnableSensorMagnetic = mSensorMagnetic.isStart();

						OnEnableNotifyEvent(ST_MAGNETICFIELD_NORMAL, mEnableSensorMagnetic);
					}
				}
			});
		}

		public void EnableNotifyGpsLocation()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					if (mSensorGps != null)
					{
						// Unlike the other sensors, no stored type or delay is pushed here before
						// starting.
						if (!mSensorGps.isStart())
							mSensorGps.start();

						mEnableSensorGps = mSensorGps.isStart();

						OnEnableNotifyEvent(ST_GPSLOCATION_NORMAL, mEnableSensorGps);
					}
				}
			});
		}

		public void EnableNotifyCamera()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// The result is reported through the camera enable event and, after capture,
					// through onActivityResult.
					runCamera();
				}
			});
		}

		public void SelfPopupClose()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// Closes this activity as soon as the posted task runs.
					finish();
				}
			});
		}

		public void EnableScrolling(final int scrolling)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					enableScrolling(scrolling > 0);
				}
			});
		}

		public void EnableCanBackKey(final int canbackkey)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					enableCanBackKey(canbackkey > 0);
				}
			});
		}

		public void GoBackFromMain()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// goBack returns false in this class, and the result is discarded here.
					goBack(true);
				}
			});
		}

		public void EnableNotifySelectPicture()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					runSelectPicture();
				}
			});
		}

		public void EnableNotifyUploadFile(final String url, final String filePath)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					runUploadFile(url, filePath);
				}
			});
		}

		public void ClearWebApplicationCache()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// null clears the download cache and the entire cache directory.
					clearApplicationCache(null);
				}
			});
		}

		public void SetTwitterLogin(final String id, final String pw)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setTwitterLogin(id, pw);
				}
			});
		}

		public void SetFacebookLogin(final String id, final String pw)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setFacebookLogin(id, pw);
				}
			});
		}

		public void SetTwitterMessage(final String msg)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setTwitterMessage(msg);
				}
			});
		}

		public void SetFacebookMessage(final String myMsg, final String raonMsg)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setFacebookMessage(myMsg, raonMsg);
				}
			});
		}

		public void SetOpenFeintHighScore(final String highScore)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					setOpenFeintHighScore(highScore);
				}
			});
		}

		public void GoUrl(final String url)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					goUrl(url);
				}
			});
		}

		public void ShowAd(final int type)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					showAd(type);
				}
			});
		}

		public void HideAd()
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					hideAd();
				}
			});
		}

		public void RunApplication(final String packageName, final String activityName)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// Uses the order base package, then Free variant, then store page, with no
					// dialog.
					runApplication(packageName, activityName);
				}
			});
		}

		public void RunApplicationConfirm(final String confirmMarketMsg, final String packageName, final String activityName)
		{
			mJavascriptHandler.post(new Runnable()
			{
				public void run()
				{
					// Same order as RunApplication, but shows a confirm dialog with the given
					// message before opening the store.
					runApplication(confirmMarketMsg, packageName, activityName);
				}
			});
		}
	}

}
