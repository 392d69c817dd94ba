package com.belralor.sensor;

/**
 * Callback contract for the sensor listeners in this package: each listener forwards readings
 * through the On... methods, and the OnHandler... twins mirror them one for one.
 */
public interface RaonSensor {
	
	/**
	 * IDI_ codes are distinct from one another, but several ST_ codes reuse the same numbers
	 * (ST_DEVICE_INFO equals IDI_SPLASH_TIMEOUT, ST_ORIENTATION_NORMAL equals
	 * IDI_VOICE_RECORDING), so the two families must not share one switch.
	 */
	public static final int IDI_QUIT = 999;
	public static final int IDI_FINISH = 99;
	public static final int IDI_SPLASH_TIMEOUT = 1;
	
	// 자동 업로더
	public static final int IDI_UPLOADER = 2;
	public static final int IDI_UPLOADER_FAILED = 4;
	public static final int IDI_UPLOADER_SUCCEEDED = 10;
	public static final int IDI_UPLOADER_ERROR_NOT_FOUND_LOCAL_FILE = 3;
	
	// 기타 이벤트
	int ST_VOICE_RECORDING_NORMAL = 100;
	int ST_PCM_PLAYING_NORMAL = 120;
	int ST_ACTIVITY_PLAYING_NORMAL = 130;
	int ST_VOICE_RECOGNITION_NORMAL = 110;
	int ST_NOTIFY_EVENT = 9999;
	int ST_TIMER_INTERVAL_NORMAL = 140;
	
	
	int IDI_VOICE_RECORDING = 20;
	int IDI_PCM_PLAYING = 30;
	int IDI_SPEAK_ONOFF = 40;
	
	int ST_DEVICE_INFO = 1;
	
	int ST_ACCELEROMETER_NORMAL = 10;
	int ST_ACCELEROMETER_SHAKE = 11;
	int ST_ORIENTATION_NORMAL = 20;
	int ST_ORIENTATION_WAY = 21;
	int ST_MAGNETICFIELD_NORMAL = 30;
	int ST_GPSLOCATION_NORMAL = 40;
	int ST_CAMERA_NORMAL = 50;
	int ST_CAMERA_LOTTO = 51;
	int ST_PRELOADAUDIO_NORMAL = 60;
	int ST_BACK_KEY = 70;
	int ST_SELECTPICTURE_NORMAL = 80;
	int ST_UPLOADFILE_NORMAL = 90;



	public void start();
	public void stop();
	public void reset();
	public void SetLog(String string);
	// Device info Event
	public void OnDeviceInfoNotifyEvent(String _nInfo);
	// Accelerometer Event
	public void OnShakeEvent();
	public void OnAccelerometerEvent(float _fX, float _fY, float _fZ);
	// Orientation Event
	public void OnGravitySingleWayEvent(int _nDir);
	public void OnOrientationEvent(float _fX, float _fY, float _fZ);
	// Magnet Event
	public void OnMagneticEvent(float _fX, float _fY, float _fZ);
	// GPS Location Event
	public void OnLocationChanged(int _nKind);
	// Camera Event
	public void OnCameraLottoEvent(String _strData);
	public void OnCameraNormalEvent(String _strData);
	// Timer Event
	public void OnTimerIntervalNotifyEvent(String _nStatus);
	// PreLoad Audio Event
	public void OnPreLoadAudioEvent(String _strVoiceFile, int _nLangType);
	// Back Key Event
	public void OnBackKeyEvent();
	// Select Picture Event
	public void OnSelectPictureEvent(String _string);
	// Upload File Event
	public void OnUploadFileEvent(String _strServerResult);
	// ST Enable Event
	public void OnEnableNotifyEvent(int _nType, Boolean _bEnableResult);
	// Voice Recording Event
	public void OnVoiceRecordingNotifyEvent(int _nStatus, int _nProgress);
	// Voice Recognition Event
	public void OnVoiceRecognitionEvent(String _strVoiceDesc);
	// PCM Playing Event
	public void OnPCMPlayingNotifyEvent(int _nStatus, int _nProgress, String _strMessage);
	// Activity Playing Event
	public void OnActivityPlayingNotifyEvent(int _nStatus);
	
	// Device info Event
	public void OnHandlerDeviceInfoNotifyEvent(String _nInfo);
	// Accelerometer Event
	public void OnHandlerShakeEvent();
	public void OnHandlerAccelerometerEvent(float _fX, float _fY, float _fZ);
	// Orientation Event
	public void OnHandlerGravitySingleWayEvent(int _nDir);
	public void OnHandlerOrientationEvent(float _fX, float _fY, float _fZ);	
	// Magnet Event
	public void OnHandlerMagneticEvent(float _fX, float _fY, float _fZ);
	// GPS Location Event
	public void OnHandlerLocationChanged(int _nKind);
	// Camera Event
	public void OnHandlerCameraLottoEvent(String _strData);
	public void OnHandlerCameraNormalEvent(String _strData);
	// Timer Event
	public void OnHandlerTimerIntervalNotifyEvent(String _nStatus);
	// PreLoad Audio Event
	public void OnHandlerPreLoadAudioEvent(String _strVoiceFile, int _nLangType);
	// Back Key Event
	public void OnHandlerBackKeyEvent();
	// Select Picture Event
	public void OnHandlerSelectPictureEvent(String _string);
	// Upload File Event
	public void OnHandlerUploadFileEvent(String _strServerResult);
	// ST Enable Event
	public void OnHandlerEnableNotifyEvent(int _nType, int _nEnableResult);
	// Voice Recording Event
	public void OnHandlerVoiceRecordingNotifyEvent(int _nStatus, int _nProgress);
	// Voice Recognition Event
	public void OnHandlerVoiceRecognitionEvent(String _strVoiceDesc);
	// PCM Playing Event
	public void OnHandlerPCMPlayingNotifyEvent(int _nStatus, int _nProgress, String _strMessage);
	// Activity Playing Event
	public void OnHandlerActivityPlayingNotifyEvent(int _nStatus);
	
}
