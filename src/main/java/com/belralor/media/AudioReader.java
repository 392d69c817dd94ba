/*
 * Records microphone PCM in repeated takes and uses a native silence filter to find where speech
 * starts and stops in each take. Each take is either played back locally, optionally passing first
 * through an AudioProcess worker that applies native tempo, pitch and rate settings, or streamed
 * over TCP with the reply played. run() is meant for its own thread, and the constructors depend
 * on audioInit to set mBytesBySec before they derive their byte limits. A device given through
 * setAudioDevice before run() replaces the one run() would otherwise create. Other threads steer
 * the loops through pauseRunning, resumeRunning, cancelRunning and stopRunning, which change the
 * shared mRunning, mRepeat and mForceState flags that run() polls, while progress goes out as
 * Handler messages.
 */
package com.belralor.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belralor.sensor.RaonSensor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * run() keeps working through takes until mRepeat is false when a take ends, or until an exception
 * ends it.
 */
public class AudioReader implements Runnable {

	private final String TAG = AudioReader.class.getSimpleName();
	
	/**
	 * These values travel as arg1 of IDI_VOICE_RECORDING messages and are also kept as the current
	 * type; run() checks for TYPE_VOICE_RECORDED to decide whether a local take is played back.
	 */
	public static final int TYPE_VOICE_RECORD_START = 0;
	public static final int TYPE_VOICE_RECORDING = 1;
	public static final int TYPE_VOICE_PROCESSING = 2;
	public static final int TYPE_VOICE_RECORDED = 3;
	public static final int TYPE_VOICE_SPEAKING = 4;
	public static final int TYPE_VOICE_SPOKEN = 5;
	public static final int TYPE_VOICE_SENDING = 6;
	public static final int TYPE_VOICE_RECEIVING = 7;
	public static final int TYPE_VOICE_FORCESTATE = 8;
	public static final int TYPE_VOICE_RECORD_ERROR = 9; 

    /**
     * A new AudioRecord is built for every take in run() and released when that take's capture
     * loop ends.
     */
    AudioRecord mAudioInput;
    AudioTrack mAudioTrack;
    int _audioSampleRate = 16000;
    int _audioBit = AudioFormat.ENCODING_PCM_16BIT;
    int _audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    /**
     * Twice the platform minimum; it is computed during field initialisation from the three fields
     * above, so those must stay declared before it.
     */
    int _audioBufSize = AudioRecord.getMinBufferSize(_audioSampleRate, _audioChannel, _audioBit) * 2;
    /**
     * Thresholds handed to processFilterSilenceSamples: the start value is used until the first
     * voiced buffer, then the end value. audioInit replaces both per device model, and
     * appendBuffer uses their midpoint as a loudness level.
     */
    short sFreqStartFilter = 10000;
    short sFreqEndFilter = 7000;

    /**
     * Zero means no length limit; it is compared against the bytes stored or sent in the current
     * take.
     */
    int mLimitBytes = 0;
    boolean mRepeatNoLimit = false;
    boolean mJustPlay = false;

	/**
	 * With the defaults of 16000 Hz, 16 bit and mono this is 16000 * 2 * 1 = 32000 bytes per
	 * second.
	 */
	int mBytesBySec;

	/**
	 * Any value above zero starts an AudioProcess worker in the local branch; setToneSpeech maps
	 * values 1 to 8 to presets.
	 */
	int mToneType = 0;
	/**
	 * -1 means unset; setToneSpeech passes only values of zero or more to the native side.
	 */
	int mToneSetTempo = -1;
	int mToneSetBpm = -1;
	int mToneSetPitch = -1;
	int mToneSetRate = -1;
	int mToneSetQuick = -1;
	int mToneSetAntiAlias = -1;
	int mToneSetSpeech = -1;
    /**
     * Length of continuous silence, in bytes, that ends a take.
     */
    int mFreqLimitBytes = 0;
    String mServer;
    int mPort;
    
    Handler mHandler;
    Context mContext;
    
	/**
	 * mRepeat keeps run() cycling through takes, mRunning false makes the capture loops exit and
	 * the between-takes loop wait, and mPausing is set while waiting.
	 */
	volatile Boolean mRepeat = false;
	volatile Boolean mRunning = false;
	volatile Boolean mPausing = false;
	/**
	 * -1 when idle, 0 after the first chunk goes through appendBuffer, and 1 after later chunks;
	 * finailzeBuffer sets it back to -1.
	 */
	Integer mProcessing = -1;
	Integer mCurrentType = -1;
	/**
	 * The last forced state reported, 1 or 0; the initial -1 differs from both, so the first
	 * sendForceState always reports.
	 */
	Integer mForceState = -1;

	/**
	 * Static, so the static volume helpers and every instance share it; audioInit overwrites it
	 * for each new instance.
	 */
	private static AudioManager mAudioManager;
	private static int mMaxVolume = 0;
	/**
	 * Volume saved by the first SetSoundVolume call, so RestoreSoundVolume can put it back; -1
	 * means nothing saved yet.
	 */
	private static int mCurrentVolume = -1;

	AudioSender mAudioSender = null;
	AudioReceiver mAudioReceiver = null;
	AudioProcess mAudioProcess = null;
	AudioDevice mAudioDevice = null;

	static {
		// Loaded when the class is initialised, so the native methods below are linked before any
		// constructor calls them in audioInit.
		System.loadLibrary("SoundTouchProcess");
	}

	/**
	 * Example: limit_msecs 10000 gives 32000 * 10000 / 1000 = 320000 bytes; a freq_limit_msecs
	 * that is not below the limit falls back to 500 ms, which is 16000 bytes. A non-null server
	 * makes run() take the network branch.
	 */
	public AudioReader(Context context, Handler handler, int limit_msecs, int freq_limit_msecs,
			boolean is_repeat_no_limit, String server, int port) {

		mContext = context;
		// Must come before the limit arithmetic below, because it sets mBytesBySec.
		audioInit();
		
		mHandler = handler;
		mLimitBytes = mBytesBySec * limit_msecs / 1000;
		if (freq_limit_msecs < limit_msecs) {
		    mFreqLimitBytes = mBytesBySec * freq_limit_msecs / 1000;
		} else {
		    mFreqLimitBytes = mBytesBySec * 500 / 1000;
		}
		mRepeatNoLimit = is_repeat_no_limit;
		mJustPlay = true;
		mServer = server;
		mPort = port;
    }
    
	/**
	 * With no server, mServer stays null and run() takes the local playback branch.
	 */
	public AudioReader(Context context, Handler handler, int limit_msecs, int freq_limit_msecs,
			boolean is_repeat_no_limit, boolean is_just_play) {

		mContext = context;
		audioInit();
		
		mHandler = handler;
		mLimitBytes = mBytesBySec * limit_msecs / 1000;
		if (freq_limit_msecs < limit_msecs) {
            mFreqLimitBytes = mBytesBySec * freq_limit_msecs / 1000;
        } else {
            mFreqLimitBytes = mBytesBySec * 500 / 1000;
        }
		mRepeatNoLimit = is_repeat_no_limit;
		mJustPlay = is_just_play;
    }

	/**
	 * Unlike the device run() builds, this one is not given mAudioTrack here; run() skips creating
	 * its own device when one is set.
	 */
	public void setAudioDevice(AudioDevice device) {
		mAudioDevice = device;
		mAudioDevice.setAudioReader(this);
	}
	
	/**
	 * Works out the byte rate, creates the playback track, configures the native processor's
	 * source format and picks silence thresholds for the current device model.
	 */
	private void audioInit() {
		int bit;
		if (_audioBit == AudioFormat.ENCODING_PCM_16BIT) {
			bit = 16;
		} else {
			bit = 8;
		}
		// Bytes per sample: 2 for 16 bit, 1 for 8 bit.
		int bs = bit / 8;
		int channels;
		if (_audioChannel == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
			channels = 1;
		} else {
			channels = 2;
		}
		mBytesBySec = _audioSampleRate * bs * channels;
		
		// Stream-mode track at the minimum buffer size, for the same rate, channel and encoding as
		// the recording.
		int bufSize = AudioTrack.getMinBufferSize(_audioSampleRate, _audioChannel, _audioBit);
		mAudioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 
		        _audioSampleRate, _audioChannel, _audioBit, bufSize, AudioTrack.MODE_STREAM);
		
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		// The native processor has to be told the source format so its sample handling matches the
		// recorded PCM.
		setLog(false);
		setSourceBits(bit);
		setSourceSampleRate(_audioSampleRate);
		setSourceChannels(channels);

		// Some device models get their own start and end thresholds; every other model uses 4500
		// and 1500.
		String model = Build.MODEL;

		if (model.equalsIgnoreCase("SHW-M100S")) {
			sFreqStartFilter = 13500;
			sFreqEndFilter = 10500;
		}
		else if (model.equalsIgnoreCase("XT800W")) {
			sFreqStartFilter = 6500;
			sFreqEndFilter = 1500;
		}
		else if (model.equalsIgnoreCase("SKY IM-A630K") || model.equalsIgnoreCase("SKY IM-A650S")) {
			sFreqStartFilter = 3000;
			sFreqEndFilter = 1500;
		}
		else if (model.equalsIgnoreCase("SHW-M180S")) {
			sFreqStartFilter = 12500;
			sFreqEndFilter = 7500;
		}
		else if (model.equalsIgnoreCase("SHW-M110S")) {
			sFreqStartFilter = 20000;
			sFreqEndFilter = 7000;
		}
        else {
            sFreqStartFilter = 4500;
            sFreqEndFilter = 1500;
        }
	}

    /**
     * Posts only while repeating, so once stopRunning clears mRepeat no further state messages
     * reach the handler; the current state is recorded either way, so a single take still ends
     * as RECORDED and is played back. What 20 means is left to the handler.
     */
    public void notify(int type, int arg1) {
    	
    	boolean is_repeat;
		
    	synchronized (mRepeat) {
    		is_repeat = mRepeat;
		}
    	
		setCurrentType(type);
		if (is_repeat == true) {
			Message msg = Message.obtain(mHandler, RaonSensor.IDI_VOICE_RECORDING, type, arg1);
			mHandler.sendMessage(msg);
			Thread.yield();
		}
    }

    /**
     * Unlike the two-argument form, this records the current type only while repeating, and
     * delivers the message after delay milliseconds.
     */
    public void notify(int type, int arg1, int delay) {
        
        boolean is_repeat;
        
        synchronized (mRepeat) {
            is_repeat = mRepeat;
        }
        
        if (is_repeat == true) {
            setCurrentType(type);
            Message msg = Message.obtain(mHandler, RaonSensor.IDI_VOICE_RECORDING, type, arg1);
            mHandler.sendMessageDelayed(msg, delay);
            Thread.yield();
        }
    }

    /**
     * Sends IDI_SPEAK_ONOFF with onoff as arg1, but only while repeating.
     */
    public void notifySpeak(int onoff) {

    	boolean is_repeat;
		
    	synchronized (mRepeat) {
    		is_repeat = mRepeat;
		}
    	
		if (is_repeat == true) {
			Message msg = Message.obtain(mHandler, RaonSensor.IDI_SPEAK_ONOFF, onoff, 0);
			mHandler.sendMessage(msg);
			Thread.yield();
		}
    }

    /**
     * These setters only store values; they are applied once, by setToneSpeech at the start of the
     * local branch of run(), so they have to be called before run() starts. Presets for the chosen
     * type overwrite the fields they touch.
     */
    public void SetToneType(int type) {
    	mToneType = type;
    }
    
    public void SetToneTempo(int value) {
    	mToneSetTempo = value;
    }
    
    public void SetToneBpm(int value) {
    	mToneSetBpm = value;
    }
    
    public void SetTonePitch(int value) {
    	mToneSetPitch = value;
    }

    public void SetToneRate(int value) {
    	mToneSetRate = value;
    }

    public void SetToneQuick(int value) {
    	mToneSetQuick = value;
    }
    
    public void SetToneAntiAlias(int value) {
    	mToneSetAntiAlias = value;
    }
    
    public void SetToneSpeech(int value) {
    	mToneSetSpeech = value;
    }

    /**
     * Example: a maximum of 15 and volume 50 give (int)(15 * 0.5) = 7. The previous volume is
     * captured only on the first call, so repeated calls still restore the original level.
     */
    public static void SetSoundVolume(Context context, int volume) {

    	mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (mCurrentVolume < 0) {
			mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		int nVol = (int) (mMaxVolume * (volume / (float) 100));

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVol, 4);
    }

    /**
     * Does nothing until SetSoundVolume has saved a volume.
     */
    public static void RestoreSoundVolume() {
    	if (mAudioManager != null && mCurrentVolume >= 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 4);
    	}
    }
    
    /**
     * Clears every tone parameter except mToneType.
     */
    public void ResetTone() {
    	mToneSetTempo = -1;
    	mToneSetBpm = -1;
    	mToneSetPitch = -1;
    	mToneSetRate = -1;
    	mToneSetQuick = -1;
    	mToneSetAntiAlias = -1;
    	mToneSetSpeech = -1;
    }

    /**
     * Picks the network or local branch from mServer, then loops over takes until mRepeat is false
     * after a take. Each take records until trailing silence or the byte limit, then hands off to
     * playback.
     */
    public void run() {
    	
    	boolean is_repeat = false;
    	boolean is_running = false;

    	int freqFilter = sFreqStartFilter;

        // One read is 2048 bytes, which is 1024 samples or 64 ms at 32000 bytes per second; the
        // same array is reused for every read.
        byte[] buffer = new byte[2048];

		// A device supplied through setAudioDevice is kept; otherwise one is built here around the
		// track made in audioInit.
		if (mAudioDevice == null) {
			mAudioDevice = new AudioDevice(mContext, mHandler);
			mAudioDevice.setAudioTrack(mAudioTrack);
			mAudioDevice.setAudioReader(this);
		}

    	if (mServer != null) {
			try {
				Socket s = new Socket();
				// Binding to null picks an ephemeral local port; connect gives up after 1000 ms.
				s.bind(null);
				s.connect((new InetSocketAddress(mServer, mPort)), 1000);
				
				if (s != null) {
					int sent = 0;
			    	boolean active = false;
			    	boolean firstVoice = false;
			    	int zeroBuffer = 0;

					DataOutputStream out = null;
			        DataInputStream in = null;
			        
			        try {
			        	out = new DataOutputStream(s.getOutputStream());
			        	in = new DataInputStream(s.getInputStream());
			        }
			        catch (IOException e) {
			        	Log.d(TAG, e.getMessage() + "\n");
			        	s.close();
			        }
			        
			        if (out != null) {
			        	// Sender and receiver each run on their own thread over the socket
			        	// streams; this thread feeds the sender and pulls from the receiver in
			        	// alternation.
			        	try {
				        	mAudioSender = new AudioSender(mContext, out);
			        		new Thread(mAudioSender).start();

				        	mAudioReceiver = new AudioReceiver(mContext, in);
			        		new Thread(mAudioReceiver).start();

			            	synchronized (mRepeat) {
			            		// mRepeat comes from the constructor flag; when false, the loop
			            		// below ends after one round trip.
			            		mRepeat = mRepeatNoLimit;
			        		}
			            	
			        		resumeRunning();
			            	
			            	// Each pass is one exchange: record and send until silence or the
			            	// limit, then receive and play the reply.
			            	for (;;) {
			            		mAudioSender.resumeRunning();
			            		mAudioReceiver.resumeRunning();
			                	
				                sent = 0;
				                active = false;
				                firstVoice = false;
				                zeroBuffer = 0;
				                // Per-take counters and the start threshold are reset, so every
				                // exchange begins by waiting for new speech.
				                freqFilter = sFreqStartFilter;
				            	Thread.sleep(100);

			            		mAudioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, _audioSampleRate, _audioChannel, _audioBit, _audioBufSize);
				                
				                mAudioInput.startRecording();
				                
				                notify(TYPE_VOICE_RECORD_START, 0);
				                
			                	// Exits when the sender stops, when mRunning is cleared, after
			                	// enough trailing silence, or at the byte limit.
			                	while (mAudioSender.isRunning()) {

					            	synchronized (mRunning) {
					            		is_running = mRunning;
									}
					            	
					            	if (is_running == false) {
				                    	break;
				                    }

					            	setPausing(false);

				                	int ret = mAudioInput.read(buffer, 0, buffer.length);
					            	
				                	if (ret <= 0)
				                		continue;

			                        // "active" marks a silent buffer here
			                        if (processFilterSilenceSamples(buffer, freqFilter) == true) {
			                            active = true;
			                            zeroBuffer += ret;
			                        }
			                        else {
			                            active = false;
			                            zeroBuffer = 0;
			                            // The first voiced buffer reports SENDING once and
			                            // switches to the end threshold for the rest of the take.
			                            if (firstVoice == false) {
			                                notify(TYPE_VOICE_SENDING, 0);
			                                firstVoice = true;
			                                freqFilter = sFreqEndFilter;
			                            }
			                        }
			                        
			                        // Example: with mFreqLimitBytes 16000 and full 2048-byte
			                        // reads, 8 consecutive silent buffers (16384 bytes) end the
			                        // take, while 7 (14336) do not. Silence before any voice
			                        // counts too.
			                        if (active == true && mFreqLimitBytes <= zeroBuffer) {
			                        	mAudioInput.stop();
		                                break;
			                        }
				                        
				                    if (mLimitBytes > 0 && mLimitBytes <= sent) {
				                        mAudioInput.stop();
				                        break;
				                    }

					                // Silence before the first voice is dropped rather than sent.
					                if (firstVoice == false && active == true)
					                    continue;
					                
		                        	mAudioSender.addBuffer(buffer);
				                    sent += ret;
			                    }
			                    
					            mAudioInput.release();
		
					            boolean is_custom_play = false;

					            // Custom PCM is played only when the device is not already talking
					            // and has some queued; the result decides below whether the
					            // auto-talking clip is skipped.
					            if (!mAudioDevice.isPCMTalking() && mAudioDevice.hasCustomPCM()) {
					            	is_custom_play = mAudioDevice.playCustomPCM();
					            }

					            mAudioSender.pauseRunning();
					            
				                // Pauses one second after the sender is paused, before waiting for
				                // the reply.
				                Thread.sleep(1000);

			                    // Before any data arrives, up to ten one-second waits are allowed;
			                    // the first non-empty read sets cnt to 10, so after that a single
			                    // empty read ends playback.
			                    int cnt = 0;
				                boolean firstPlay = true;
				                notify(TYPE_VOICE_RECEIVING, 0);
				                
		                        while (mAudioReceiver.isRunning()) {

					            	synchronized (mRunning) {
					            		is_running = mRunning;
									}
					            	
					            	if (is_running == false) {
				                    	break;
				                    }

				                	int ret = mAudioReceiver.read(buffer);
				                    
				                    if (ret > 0) {
				                        cnt = 10;

				                        if (firstPlay == true) {
				                            notify(TYPE_VOICE_SPEAKING, 10);
				                            firstPlay = false;
				                        }
				                        
				                        mAudioDevice.writeSamples(buffer, 0, ret);
                                    }
                                    else {
                                        if (cnt >= 10) {
                                            break;
                                        } else {
                                            Thread.sleep(1000);
                                            cnt++;
                                        }
                                    }
			                    }

					            mAudioReceiver.pauseRunning();

			                    // The track is closed once the reply is over, before any follow-up
			                    // clip plays.
			                    mAudioDevice.closeAudioTrack();
			                    
					            if (!is_custom_play) {
					            	mAudioDevice.playAutoTalkingPCM();
					            }

			                    notify(TYPE_VOICE_SPOKEN, 0);

						        synchronized (mRepeat) {
						        	is_repeat = mRepeat;
								}
						        
						        // Waits up to about one second (10 x 100 ms) while music is still
						        // playing, then keeps waiting as long as running is cleared and
						        // repeating is still on.
						        if (is_repeat == true) {
	
									// Waiting for end of speach.
						        	int waitCnt = 0;

						        	while (waitCnt < 10) {
					                	if (mAudioManager.isMusicActive()) {
					                        Thread.sleep(100);
					                        waitCnt++;
					                	}
					                	else {
					                		break;
					                	}
						        	}
						        	
						        	do {
						            	synchronized (mRepeat) {
						            		is_repeat = mRepeat;
										}

						            	synchronized (mRunning) {
						            		is_running = mRunning;
										}

						            	// setPausing(true) only takes effect while not running, so
						            	// this marks the thread as paused during the wait.
						            	setPausing(true);

						                Thread.sleep(100);
						        	} while (is_running == false && is_repeat == true);
						        }
						        
						        if (is_repeat == false) {
						                break;
						        }
					        }
					    }
					    catch (Exception e) {
		                    // Any failure inside the exchange loop reports an error, then drops to
		                    // the shutdown of sender and receiver below.
		                    notify(TYPE_VOICE_RECORD_ERROR, 0);
					    }

				        mAudioSender.stopRunning();
				        mAudioReceiver.stopRunning();
			        }
				}
			}
			catch (UnknownHostException e) {
				// Connection failures are only logged; no message reaches the handler in this
				// case.
				Log.d(TAG, "Cannot connect to " + mServer + ":" + mPort + "!");
			}
	        catch (IOException e) {
	        	Log.d(TAG, "Socket error: " + e.getMessage());
	        }
    	}
    	else {
		    try {
		    	synchronized (mRepeat) {
					mRepeat = mRepeatNoLimit;
				}
		    	
		    	resumeRunning();
		    	// Tone settings must reach the native processor before the AudioProcess worker
		    	// starts using it.
		    	setToneSpeech();
		    	
		    	if (mToneType > 0) {
		    		mAudioProcess = new AudioProcess(mContext, this);
		    		new Thread(mAudioProcess).start();
		    	}
		    	
		    	// Each pass is one local take: record until trailing silence or the limit, then
		    	// play back if it counted as recorded.
		    	for (;;) {
		            boolean firstPlay = true;
		            boolean firstRecord = true;
		            boolean firstVoice = false;
		            boolean active = false;
		            int sent = 0;
		            int zeroBuffer = 0;
		            // zero_cnt is the index of each successful read in the take and serves as the
		            // insert position; offset holds the index where the current run of silence
		            // began.
		            int zero_cnt = 0;
		            int offset = 0;
		            
		    		freqFilter = sFreqStartFilter;

		    		// Leftover buffers from the previous take are discarded before recording
		    		// starts.
		    		if (mAudioProcess != null) {
			    		mAudioProcess.releaseBuffer();
		    		}

		    		mAudioDevice.releaseBuffer();
			    	mAudioDevice.initRunning();

	            	if (!mAudioDevice.isPCMTalking() && mAudioDevice.hasCustomPCM()) {
	            		mAudioDevice.playCustomPCM();
	            	}

	            	if (mAudioProcess != null) {
	    			    mAudioProcess.resumeRunning();
	            	}
	    			
		            Thread.sleep(100);
    		    	
		        	mAudioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, _audioSampleRate, _audioChannel, _audioBit, _audioBufSize);
		            int ret = 0;
		            
		            for (;;) {
		                // Called on every read so that changes to mRunning from other threads
		                // produce one FORCESTATE message and a speakerphone switch.
		                sendForceState();
		                
		            	synchronized (mRunning) {
		            		is_running = mRunning;
						}
		            	
		            	if (is_running == false) {
		                	break;
		                }

		            	setPausing(false);

	                	// Pending custom PCM before any voice stops recording and plays that clip
	                	// instead. The take ends without RECORDED, so the stored buffers are
	                	// discarded below.
	                	if (!firstVoice && !mAudioDevice.isCancel() && !mAudioDevice.isPCMTalking() && mAudioDevice.hasCustomPCM()) {
	                		mAudioInput.stop();
	                		mAudioManager.setSpeakerphoneOn(true);
	                		mAudioDevice.playCustomPCM();
	                		break;
	                	}
	                	
	                	// Recording starts once per take, with the speakerphone off, 100 ms before
	                	// the first read.
	                	if (firstPlay) {
	                		if (mAudioInput.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
		                		mAudioManager.setSpeakerphoneOn(false);
		                		Thread.sleep(100);
		    	                mAudioInput.startRecording();
		                	}

			                notify(TYPE_VOICE_RECORD_START, 0);
			                firstPlay = false;
	                	}

	                	ret = mAudioInput.read(buffer, 0, buffer.length);
	                	
			            if (ret <= 0) {
			                // On an empty read it yields, or sleeps on one device model, then
			                // tries again.
			                sleep(1);
			            	continue;
			            }
                        
                        // "active" marks a silent buffer here
                        if (processFilterSilenceSamples(buffer, freqFilter) == true) {
                        	// While no more than 8000 bytes (250 ms at 32000 bytes per second) are
                        	// stored, a silent buffer throws the take away and starts again, so
                        	// short noise bursts are not kept.
                        	if (sent <= 8000) {
                        		sent = 0;
                        		zero_cnt = 0;
                        		zeroBuffer = 0;
                        	    active = false;
                                firstVoice = false;
                        		freqFilter = sFreqStartFilter;
	                    		if (mToneType > 0 && mAudioProcess != null) {
		                    		mAudioProcess.releaseBuffer();
	                    		}
	                		    mAudioDevice.releaseBuffer();
                        	}
                            active = true;

                            // The first silent buffer of a run marks where trimming starts if that
                            // silence ends the take.
                            if (zeroBuffer == 0) {
                            	offset = zero_cnt;
                            }
                            
                            zeroBuffer += ret;
                        }
                        else {
                            active = false;
                            zeroBuffer = 0;
                            if (firstVoice == false) {
                            	// A voiced buffer before the first voice restarts the store if
                            	// more than one read's worth is already held. Otherwise, as with
                            	// sent 0 and a 2048-byte read, it marks the first voice and
                            	// switches to the end threshold.
                            	if (sent > ret) {
                            		sent = 0;
    	    	                    if (mToneType > 0 && mAudioProcess != null) {
    	    		                    mAudioProcess.releaseBuffer();
    	    	                    }
    		    	                mAudioDevice.releaseBuffer();
                            	}
                            	else {
	                                firstVoice = true;
	                                freqFilter = sFreqEndFilter;
                            	}
                            }
                        }

                        // Trailing silence ends the take. It counts as RECORDED only if more bytes
                        // were stored than the silence, and removeIndexMore gets offset so the
                        // stored take is trimmed from where the silence began.
                        if (active == true && mFreqLimitBytes <= zeroBuffer) {
		                    if (sent > zeroBuffer) {
		                        notify(TYPE_VOICE_RECORDED, 0);
		                    }

                            mAudioInput.stop();
                        	if (mToneType > 0 && mAudioProcess != null) {
                        		mAudioProcess.removeIndexMore(offset);
                        	}
    	                    mAudioDevice.removeIndexMore(offset);
		                    break;
                        }
	                        
			            if (mLimitBytes > 0 && mLimitBytes <= sent) {
			            	// In just-play mode the limit ends capture without reporting RECORDED,
			            	// and the recorder is left for release below.
			            	if (!mJustPlay) {
		                        notify(TYPE_VOICE_RECORDED, 0);
				                mAudioInput.stop();
			            	}
			                break;
			            }

		                // Only voiced buffers, and anything after the first voice, are stored:
		                // through AudioProcess when a tone type is set, otherwise straight into
		                // the device.
		                if (firstVoice == true || active == false) {
		                	if (mToneType > 0 && mAudioProcess != null) {
		                		mAudioProcess.insertBuffer(zero_cnt, buffer);
		                	}
		                	else {
		                		mAudioDevice.insertBuffer(zero_cnt, buffer);
		                	}

			                sent += ret;
	                        
			                // Reported once per take, when more than 8000 bytes are stored:
			                // PROCESSING when tones apply, otherwise RECORDING.
			                if (sent > 8000 && firstRecord == true) {
			                    firstRecord = false;
			                    if (mToneType > 0) {
					                notify(TYPE_VOICE_PROCESSING, 0);
			                    }
			                    else {
			                	    notify(TYPE_VOICE_RECORDING, 0);
			                    }
			                }
			            }

				        // Counted for every successful read, including dropped silent ones, so
				        // stored indices can have gaps.
				        zero_cnt++;
		                sleep(1);
		            }

			        mAudioInput.release();
		        	mAudioManager.setSpeakerphoneOn(true);

			        // Playback depends on the last type passed to notify. A take cut off another
			        // way, such as by custom PCM or by a pause that triggers FORCESTATE, has its
			        // buffers discarded instead.
			        if (getCurrentType() == TYPE_VOICE_RECORDED) {
	                	if (mToneType > 0 && mAudioProcess != null) {
		                	mAudioProcess.pauseRunning();
	                	}

	                	if (mAudioInput.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
	                		mAudioDevice.playBuffer();
	                	}
		            }
			        else {
	    	    		if (mAudioProcess != null) {
	    		    		mAudioProcess.releaseBuffer();
	    	    		}

		                mAudioDevice.releaseBuffer();
		            }
		            
		            // Between takes this waits like the network branch does, and keeps calling
		            // sendForceState so a resume or pause made during the wait is reported.
		            synchronized (mRepeat) {
	                    is_repeat = mRepeat;
		            }
		            
		            if (is_repeat == true) {
			            // Waiting for end of speach.
		            	int cnt = 0;

			        	while (cnt < 10) {
		                	if (mAudioManager.isMusicActive()) {
		                        Thread.sleep(100);
		                        cnt++;
		                	}
		                	else {
		                		break;
		                	}
			        	}
			        	
			        	do {
			            	synchronized (mRepeat) {
			            		is_repeat = mRepeat;
							}

			            	synchronized (mRunning) {
			            		is_running = mRunning;
							}

			                sendForceState();
			            	
			            	setPausing(true);

			                Thread.sleep(100);
			        	} while (is_running == false && is_repeat == true);
			        }
		            
		            if (is_repeat == false) {
		                break;
		            }
		        }
    		}
	        catch (Exception e) {
	            // Any exception in the local loop is logged and reported as a record error before
	            // the worker and device are stopped.
	            Log.d(TAG, "error:" + e);
                notify(TYPE_VOICE_RECORD_ERROR, 0);
	        }

    		if (mToneType > 0 && mAudioProcess != null) {
	    		mAudioProcess.stopRunning();
    		}

    		mAudioDevice.stopRunning();
    	}
    }

    /**
     * Called with a chunk index. It feeds the chunk to the native processor and takes whatever
     * processed output is ready. If the average level exceeds the midpoint of the thresholds, gain
     * is set to 30000 / max: with 4500 and 1500 the level is 3000, and a max of 15000 gives gain
     * 2.0. Output goes into the device at the same index.
     */
    public boolean appendBuffer(int idx, byte[] buffer) {
    	
    	boolean ret = false;

    	if (processPutSamples(buffer) == true) {
	        byte[] dst = processReceiveSamples(false);
	        int nMax = getSoundMaxSample();
	        getSoundMinSample();
	        int avg = getSoundAvgSample();
	        int sLevel = (sFreqStartFilter - sFreqEndFilter) / 2 + sFreqEndFilter;

	        if (avg > sLevel) {
		        float gain = 30000.0f / nMax;
		        
		        setSettingVolume(gain);
	        }
	        
	        // Moves -1 to 0 on the first processed chunk and 0 to 1 on the next; it then stays at
	        // 1 until finailzeBuffer.
	        synchronized (mProcessing) {
	        	if (mProcessing == -1) {
		            mProcessing = 0;
	        	}
	        	else if (mProcessing == 0) {
		            mProcessing = 1;
	        	}
	        }

	        if (dst != null && dst.length > 0) {
	        	mAudioDevice.insertBuffer(idx, dst);
	        }

	        ret = true;
    	}

    	return ret;
    }
    
    /**
     * Flushes the native processor and appends what remains to the end of the device buffer rather
     * than at an index. It returns true only if the flush produced data, and resets the processing
     * state either way.
     */
    public boolean finailzeBuffer() {
    	
    	boolean ret = false;

        byte[] dst = processReceiveSamples(true);
        
    	if (dst != null && dst.length > 0) {
	    	mAudioDevice.addBuffer(dst);

	    	ret = true;
        }

        synchronized (mProcessing) {
            mProcessing = -1;
        }
        
        return ret;
    }
    
    /**
     * Returns -1, 0 or 1, following the transitions in appendBuffer and finailzeBuffer.
     */
    public int isAudioProcessing() {
    	
    	int is_processing;
    	
    	synchronized (mProcessing) {
			is_processing = mProcessing;
		}
    	
    	return is_processing;
    }
    
    /**
     * Applies the preset for mToneType on top of any values set through the setters, then passes
     * every parameter that is zero or more to the native side. Example: type 4 sets tempo 50 and
     * pitch 7, and leaves rate at its setter value.
     */
    private void setToneSpeech() {
    	
    	if (mToneType != 0) {
        	switch (mToneType) {
        	case 1:
        		mToneSetPitch = 7; 
        		break;
        	case 2:
        		mToneSetTempo = 50; 
        		break;
        	case 3:
        		mToneSetRate = 35; 
        		break;
        	case 4:
        		mToneSetTempo = 50;
        		mToneSetPitch = 7; 
        		break;
        	case 5:
        		mToneSetPitch = 7;
        		mToneSetRate = 35;
        		break;
        	case 6:
        		mToneSetTempo = 50; 
        		mToneSetPitch = 7;
        		mToneSetRate = 35;
        		break;
        	case 7:
        		mToneSetSpeech = 1; 
        		break;
        	case 8:
        		mToneSetPitch = 12; 
        		mToneSetTempo = 60; 
        		mToneSetSpeech = 1; 
				break;
        	default:
        		break;
        	}

        	if (mToneSetTempo >= 0) {
        		setSettingTempo(mToneSetTempo);
        	}
        	
        	if (mToneSetPitch >= 0) {
        		setSettingPitchSemiTones(mToneSetPitch);
        	}

        	if (mToneSetRate >= 0) {
        		setSettingRate(mToneSetRate);
        	}

        	if (mToneSetQuick >= 0) {
        		// Any value above zero enables the option, and zero disables it.
        		setSettingQuickSeek(mToneSetQuick > 0 ? true : false);
        	}

        	if (mToneSetAntiAlias >= 0) {
        		setSettingAntiAlias(mToneSetAntiAlias > 0 ? true : false);
        	}

        	if (mToneSetSpeech >= 0) {
        		setSettingSpeech();
        	}
    	}
    }

    public boolean isRunning() {

    	boolean is_running;
    	
    	synchronized (mRunning) {
			is_running = mRunning;
		}
    	
    	return is_running;
    }
    
    /**
     * Sleeps for real only on one device model; everywhere else it just yields. Exceptions from
     * sleeping are ignored.
     */
    private void sleep(int msec) {
    	try {
    		String model = Build.MODEL;
    		
    		if (model.compareToIgnoreCase("SHW-M110S") == 0) {
        		if (msec > 0) {
        			Thread.sleep(msec);
        		}
        		else {
        			Thread.yield();
        		}
    		}
    		else {
    			Thread.yield();
    		}
    	}
    	catch (Exception e) {
    		
    	}
    }

    /**
     * The new state is stored only when it is the opposite of mRunning: pausing is cleared while
     * running and set while stopped.
     */
    private void setPausing(boolean state) {

    	boolean is_running;

    	synchronized (mRunning) {
			is_running = mRunning;
		}
		
    	if ((is_running == true && state == false) || (is_running == false && state == true)) {
	    	synchronized (mPausing) {
	    		mPausing = state;
			}
    	}
    }
    
    /**
     * Reports only when mRunning differs from the last forced state. Running switches the
     * speakerphone off and sends 1; stopped switches it on and sends 0.
     */
    private void sendForceState() {

    	boolean is_running;
    	int is_force_state;

    	synchronized (mRunning) {
			is_running = mRunning;
		}

    	synchronized (mForceState) {
			is_force_state = mForceState;
		}
    	
		if (is_running == true && is_force_state != 1) {
	    	synchronized (mForceState) {
	        	mForceState = 1;
			}

	    	mAudioManager.setSpeakerphoneOn(false);
	    	notify(TYPE_VOICE_FORCESTATE, 1);
        }
		else if (is_running == false && is_force_state != 0) {
	    	synchronized (mForceState) {
	    		mForceState = 0;
			}
			
	    	mAudioManager.setSpeakerphoneOn(true);
	    	notify(TYPE_VOICE_FORCESTATE, 0);
        }
    }
    
    public void setCurrentType(int type) {

    	synchronized (mCurrentType) {
    		mCurrentType = type;
		}
    }

    public int getCurrentType() {

    	int type;

    	synchronized (mCurrentType) {
			type = mCurrentType;
		}

    	return type;
    }
    
    /**
     * When already stopped, it repeats the state-0 notice. Otherwise it sets the forced state to 1
     * and clears mRunning, so the next sendForceState in run() sees the mismatch and reports 0.
     */
    public void pauseRunning() {

		if (isRunning() == false) {
	    	mAudioManager.setSpeakerphoneOn(true);
	    	notify(TYPE_VOICE_FORCESTATE, 0);
		}
		else {
	    	synchronized (mForceState) {
	    		mForceState = 1;
			}
			
	    	synchronized (mRunning) {
				mRunning = false;
			}
		}
    }

    /**
     * Like pauseRunning, but it first cancels the AudioProcess worker and the device; mAudioDevice
     * must already exist, set by setAudioDevice or created in run().
     */
    public void cancelRunning() {

		if (mToneType > 0) {
			if (mAudioProcess != null) {
				mAudioProcess.cancelRunning();
			}
		}

	    mAudioDevice.cancelRunning();

	    if (isRunning() == false) {
	    	mAudioManager.setSpeakerphoneOn(true);
	    	notify(TYPE_VOICE_FORCESTATE, 0);
		}
		else {
	    	synchronized (mForceState) {
	    		mForceState = 1;
			}
			
	    	synchronized (mRunning) {
				mRunning = false;
			}
		}
    }

    
    /**
     * When already running, it repeats the state-1 notice. The switch from stopped to running is
     * reported later, by sendForceState in the local loop.
     */
    public void resumeRunning() {
    	if (isRunning() == true) {
	    	mAudioManager.setSpeakerphoneOn(false);
	    	notify(TYPE_VOICE_FORCESTATE, 1);
    	}

    	synchronized (mRunning) {
			mRunning = true;
		}
    }
    
    /**
     * Clears repeating as well as running, so the capture loop exits and run() returns after the
     * current take instead of waiting.
     */
    public void stopRunning() {

		if (mToneType > 0) {
			if (mAudioProcess != null) {
				mAudioProcess.cancelRunning();
			}
		}

	    mAudioDevice.cancelRunning();

		synchronized (mRepeat) {
			mRepeat = false;
		}
		
    	synchronized (mRunning) {
    		mRunning = false;
		}
    }

    /**
     * The first byte is the low byte: 0x34 then 0x12 gives 0x1234.
     */
    private short convertByteToShort(byte b1, byte b2){
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(b1);
        bb.put(b2);
        return bb.getShort(0);
    }

    /**
     * The inverse of the conversion above: 0x1234 becomes {0x34, 0x12}, and -2 (0xFFFE) becomes
     * {0xFE, 0xFF}.
     */
    public static byte[] convertShortToByte(short shortVal){
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (shortVal & 0xff);
        bytes[1] = (byte)((shortVal & 0xff00) >> 8);
        return bytes;
    }

    /**
     * Implemented in the library loaded in the static block; the setSource calls in audioInit
     * describe the PCM that the process calls receive.
     */
    public native void setLog(boolean isLog);
    
    public native void setSourceBits(int bits);            //16 or 8
    public native void setSourceSampleRate(int sampleRate);
    public native void setSourceChannels(int channel);     //1 or 2
    
    public native void setSettingVolume(float volume);
    public native void setSettingTempo(float tempo);
    public native void setSettingBPM(byte[] samples, float msec);
    public native void setSettingPitchSemiTones(float value);
    public native void setSettingRate(float rate);
    public native void setSettingQuickSeek(boolean enable);
    public native void setSettingAntiAlias(boolean enable);
    public native void setSettingSpeech();
    public native void setSettingNoiseFilter(int filter);
    
    public native boolean processPutSamples(byte[] samples);
    public native byte[] processPutRetriveVolumeSamples(byte[] samples);
    /**
     * run() treats true as a silent buffer, judged against the freqMax threshold passed in.
     */
    public native boolean processFilterSilenceSamples(byte[] samples, int freqMax);
    /**
     * appendBuffer passes false to take only the output that is ready; finailzeBuffer passes true
     * to flush the rest.
     */
    public native byte[] processReceiveSamples(boolean isFlush);

    public native String getMsgFromJni();

    public native int getSoundMaxSample();
    public native int getSoundMinSample();
    public native int getSoundAvgSample();
}
