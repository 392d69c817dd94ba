package com.belralor.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belralor.sensor.RaonSensor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Plays queued PCM buffers and stored voice files through one streaming AudioTrack. The buffer
 * queue is two parallel vectors that must always grow and shrink together.
 */
public class AudioDevice {
		private final String TAG = AudioDevice.class.getSimpleName();
		Context mContext;
		AudioReader mAudioReader;
		AudioTrack mAudioTrack;
		// media settings
		int _audioSampleRate = 16000;
		int _audioBit = AudioFormat.ENCODING_PCM_16BIT;
		int _audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		/**
		 * Twice the minimum record buffer size; no method here reads it.
		 */
		int _audioBufSize = AudioRecord.getMinBufferSize(_audioSampleRate, _audioChannel, _audioBit) * 2;
		
		// Thread condition
		volatile Boolean mStop;				// stop playing
		volatile Boolean mCancel;			// clear queue and cancel playing
		
		// buffer queue
		Vector<Integer> mIndexes;	// playing index
		Vector<byte[]> mBuffers;	// buffers to play
		
		// voice markers support
		Integer mPCMAutoFileIndex;	// 현재 자동 재생 중인 PCM 파일의 인덱스
		private static final int PCM_AUTO_PLAY_TALKED = 0;
		private static final int PCM_CUSTOM_PLAY = 1;
		
		public static final int STATUS_PCM_PLAY_START = 0;
		public static final int STATUS_PCM_PLAY_STOP = 1;
		
		Boolean mIsPCMTalking = false;
		
		Handler mHandler;			// handler for processing messages
		
		// 자동으로 재생될 음성메시지 목록
		Vector<Vector<String>> mPCMAutoPlayFiles;
		
		// 사용자가 즉시 재생하게 될 음성메시지 목록
		Vector<String> mPCMCustomPlayFiles;

		IntroMediaDownload mMediaDown = null;
		
		/**
		 * Length in bytes of the silence written before an auto-played voice message. audioInit
		 * resets it to five times the track's minimum buffer.
		 */
		int muteSize = 1024 * 20;
		
		public AudioDevice(Context context, Handler handler) {
			mContext = context;
			mHandler = handler;
			mStop = false;
			mCancel = false;
			mIndexes = new Vector<Integer>();
			mBuffers = new Vector<byte[]>();
			mPCMAutoFileIndex = 0;
			mPCMAutoPlayFiles = new Vector<Vector<String>>();
			mPCMCustomPlayFiles = new Vector<String>();
			
			mMediaDown = new IntroMediaDownload();
		}

		public void setAudioReader(AudioReader audioReader){
			mAudioReader = audioReader;
		}

		/**
		 * Must run before any playback method, because they all call mAudioTrack without a null
		 * check.
		 */
		public void audioInit() {
			int bufSize = AudioTrack.getMinBufferSize(_audioSampleRate,
							_audioChannel,
		        	_audioBit) * 10;

			muteSize = AudioTrack.getMinBufferSize(_audioSampleRate,
							_audioChannel,
		        	_audioBit) * 5;

		    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
	    				_audioSampleRate,
	    				_audioChannel,
	    				_audioBit,
			    		bufSize, 
			    		AudioTrack.MODE_STREAM);
		}

		public	void setAudioTrack(AudioTrack audioTrack) {
			mAudioTrack = audioTrack;
		}

		/**
		 * Playback loop. It ends when stopRunning is called, or when the queue is empty after at
		 * least one buffer has played and the reader reports no further processing (negative
		 * value). In that case one auto voice message is played first.
		 */
		public void playBuffer() {
			boolean first_play = false;
        	while(true) {
				boolean is_stop = false;
        		synchronized(mStop) {
        			is_stop = mStop;
        		}
            	if (is_stop) break;
            	
            	boolean buffer_empty = true;
	        	// Locks are always taken in the order mIndexes then mBuffers, so no two threads
	        	// can deadlock on them.
	        	synchronized (mIndexes) {
	        		synchronized (mBuffers) {
	        			buffer_empty = mBuffers.isEmpty();
					}
				}
            	if (buffer_empty) {
            		try {
            			Thread.sleep(100);
            		} catch (Exception e) {}
            	}
            	
            	// recheck buffer empty
	        	synchronized (mIndexes) {
	        		synchronized (mBuffers) {
	        			buffer_empty = mBuffers.isEmpty();
					}
				}
	        	
            	synchronized (mStop) {
            		is_stop = mStop;
            	}
            	// && binds tighter than ||, so a stop request alone ends the loop even if nothing
            	// has played yet.
            	if (buffer_empty && first_play && mAudioReader.isAudioProcessing() < 0 || is_stop) {
            		playAutoTalkingPCM();
            		
            		closeAudioTrack();
					// playing stopped
					notify(AudioReader.TYPE_VOICE_SPOKEN, 1000);
					break;
				}
			
				openAudioTrack();

				while (!buffer_empty) {
					byte[] buffer;
					synchronized (mIndexes) {
						synchronized (mBuffers) {
							int idx = mIndexes.get(0);
							mIndexes.remove(0);
							buffer = mBuffers.get(0);
							mBuffers.remove(0);
						}
					}

					// Each dequeued buffer is written whole; its index is taken only to keep the
					// two vectors aligned.
					int ret = buffer.length;
					try {
						if (!first_play) {
							first_play = true;
							// playing started
							notify(AudioReader.TYPE_VOICE_SPEAKING, 1000);
						}
						writeSamples(buffer, 0, ret);
					} catch(Exception e) {
            			Log.d(TAG, e.toString());
            		}
            		sleep();
            		
	            	synchronized (mIndexes) {
	            		synchronized (mBuffers) {
	            			buffer_empty = mBuffers.isEmpty();
						}
					}
				}

				try {
					Thread.sleep(100);
				} catch (Exception e) {}
			}
        	
        	closeAudioTrack();
        }
		
		public void openAudioTrack() {
			if (mAudioTrack.getPlayState() != mAudioTrack.PLAYSTATE_PLAYING) {
				mAudioTrack.play();
			}
		}

		public void closeAudioTrack() {
			if (mAudioTrack.getPlayState() != mAudioTrack.PLAYSTATE_STOPPED) {
				mAudioTrack.flush();
				// flush does nothing on a playing track; stop lets what was written play out.
				mAudioTrack.stop();
			}
		}
		
		/**
		 * 샘플의 길이 만큼 만큼 PCM 데이터를 TTS Track에 씁니다.
		 * 
		 * @param buffer
		 * 		sample data buffer
		 * @param offset
		 * 		sample start offset
		 * @param size
		 * 		sample size to write/play 
		 */
		public int writeSamples(byte[] buffer, int offset, int size) {
			int idx = mAudioTrack.write(buffer, offset, size);
			// AudioTrack.write may accept fewer bytes than asked, so the remainder is written
			// again until all of it is taken. A negative error code ends the write and is
			// returned.
			while(idx >= 0 && idx != size) {
				int ret = mAudioTrack.write(buffer, offset + idx, size - idx);
				if (ret < 0) return ret;
				idx += ret;
			}
			return idx;
		}
		
		/**
		 * 음성메시지를 재생하기 전에 무음을 써서 지연시간을 준다.
		 * @param size
		 * 		무음의 길이 (바이트)
		 */
		private void writeMuteSamples(int size) {
			// The array is all zeros, which in 16-bit PCM is silence. Writing in 2048-byte steps
			// can overshoot size by up to 2047 bytes.
			byte[] btBuf = new byte[2048];
			int total = 0;
			while(total < size) {
				int ret = writeSamples(btBuf, 0, btBuf.length);
				if (ret < 0) break;
				total += ret;
			}
		}
		
		private void sleep() {
			try {
		    	Thread.yield();
			} catch (Exception ee) {}
		}
	    
		/**
		 * 상태 메시지를 AudioReader에 알립니다.
		 * 
		 * @param what
		 * 		상태 아이디
		 * @param delay
		 * 		보고를 하기 전 대기 시간
		 */
		public void notify(int what, int delay) {
			mAudioReader.notify(what, 0, delay);
		}

	    /**
	     * PCM 재생 상태 메시지를 핸들러에 전달합니다.
		 *
	     * @param msgId
	     * 		음성메시지 아이디
	     * @param type
	     * 		재생 상태
	     * @param url
	     * 		보고할 메시지의 주소
	     * @param delay
	     * 		보고를 하기 전 대기 시간
	     */
	    public void notifyPCM(int msgId, int type, String url, int delay) {
	    	// The talking flag is set right away, but the handler hears about it only after delay
	    	// milliseconds, as message IDI_PCM_PLAYING.
	    	setPCMTalking(type);
			// PCM talking status
			Message msg = Message.obtain(mHandler, RaonSensor.IDI_PCM_PLAYING, msgId, type, url);
			mHandler.sendMessageDelayed(msg, delay);
		    Thread.yield();
	    }
	    
	    /**
	     * 음성메시지의 상태를 설정합니다.
	     * 
	     * @param v
	     * 			음성메시지 상태
	     */
    	public void setPCMTalking(int v) {
			if (v == AudioDevice.STATUS_PCM_PLAY_START) {
				synchronized (mIsPCMTalking) {
					mIsPCMTalking = true;
				}
			} else if (v == AudioDevice.STATUS_PCM_PLAY_STOP) {
				synchronized (mIsPCMTalking) {
					mIsPCMTalking = false;
				}
			}
    	}
	    
	    /**
	     * PCM 파일을 재생합니다.
	     * 
	     * @param playUrl
	     * 		음성메시지의 파일 경로
	     * @param msgId
	     * 		음성메시지의 아이디
	     */
		public void playPCM(String playUrl, int msgId) {
			// Exceptions, including a missing file, are swallowed. In that case no stop notice is
			// sent, and mIsPCMTalking may stay true.
			String fileName = playUrl;
			try {
				byte[] binary = new byte[2048];
				FileInputStream fr = new FileInputStream(fileName);
				BufferedInputStream sis = new BufferedInputStream(fr);

				openAudioTrack();

				// 음성 메시지 시작을 보고
				notifyPCM(msgId, STATUS_PCM_PLAY_START, playUrl, 1000);

				while(true) {
					int readedCount = sis.read(binary);
					
					// 음성 파일 로딩 완료
					if (readedCount == -1)
						break;
					
					// 음성 메시지 재생이 취소됨
					if (isCancel())
						break;
					
					writeSamples(binary, 0, readedCount);
					
					// yield to other service
					sleep();
				}
				
				sis.close();
				closeAudioTrack();

				// 음성 메시지 종료를 보고
				notifyPCM(msgId, STATUS_PCM_PLAY_STOP, playUrl, 1000);

			} catch (Exception e) {
			}
		}

		/**
		 * लक्षित अनुप्रयोग में संग्रहीत PCM फ़ाइल खेलता है
		 * @param fileName
		 * 		संग्रहीत PCM फ़ाइल का नाम
		 */
		public void playAssetPCM(String fileName, boolean bBlockIN) {
			try {
				byte[] binary = new byte[2048];
				BufferedInputStream sis = new BufferedInputStream(mContext.getAssets().open(fileName));

				openAudioTrack();
				while(true) {
					int readedCount = sis.read(binary);
					
					// 음성 파일 로딩 완료
					if (readedCount == -1)
						break;
					
					// 음성 메시지 재생이 취소됨
					if (isCancel())
						break;
					
					writeSamples(binary, 0, readedCount);
					
					// yield to other service
					sleep();
				}
				
				sis.close();
				closeAudioTrack();
				
			} catch (Exception e) {
			}
		}
	    
	    /**
	     * 재생할 음성메시지가 있는 지를 알려줍니다.
	     * 
	     * @return
	     * 			재생할 음성메시지 유무
	     */
		public boolean hasCustomPCM() {
			synchronized (mPCMCustomPlayFiles) {
				return mPCMCustomPlayFiles.size() > 0;
			}
		}
	    
	    /**
	     * 재생할 음성메시지가 존재할 경우에 모두 재생한다.
	     * 
	     * @return
	     * 			재생 여부
	     */
		public boolean playCustomPCM() {
			// Holds the list lock for the whole playback, so addPCMFile and cancelRunning block
			// until it ends; cancelRunning sets the cancel flag first, which ends it after the
			// current entry. Entries are played from the end backwards; since addPCMFile inserts
			// at the front, the oldest plays first.
			synchronized (mPCMCustomPlayFiles) {
				boolean isplaying = false;
				String msgUrl = "";
				if (mPCMCustomPlayFiles.size() > 0) {
					isplaying = true;
		            notifyPCM(0, STATUS_PCM_PLAY_START, msgUrl, 1000);
					for(int idx = mPCMCustomPlayFiles.size() - 1; idx >= 0; idx--) {
						if (isCancel())
							break;

						msgUrl = mPCMCustomPlayFiles.get(idx);
						notifyPCM(0, STATUS_PCM_PLAY_START, msgUrl, 1000);

						// URL entries are handed off to the downloader and not played here.
						// Anything else is taken to be an asset name.
						if (msgUrl.startsWith("http")) {
							int idxPos = msgUrl.lastIndexOf('/');
							if (idxPos > 0) {
								String savePath = msgUrl.substring(idxPos + 1);
								mMediaDown.startDownloadAudioDevice(mContext, msgUrl, savePath, this, 0);
							}
						} else {
							playAssetPCM(msgUrl, false);
						}

						mPCMCustomPlayFiles.remove(idx);
					}

					notifyPCM(0, STATUS_PCM_PLAY_STOP, msgUrl, 1000);

					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
				return isplaying;
			}
		}
		
		/**
		 * Voice message ids start at 1, so id n selects list n-1. An id of 0 or out of range plays
		 * nothing.
		 */
		public void playAutoTalkingPCM() {
			int fileIndex = -1;
			synchronized (mPCMAutoFileIndex) {
				fileIndex = mPCMAutoFileIndex - 1;	// 음성 메시지 인덱스는 1부터 시작
			}
			synchronized (mPCMAutoPlayFiles) {
				if (fileIndex < 0 || fileIndex >= mPCMAutoPlayFiles.size())
					return;
				int filemax = mPCMAutoPlayFiles.get(fileIndex).size();
				Random rand = new Random();
				// The bound is filemax + 1, so one outcome in filemax + 1 is silence. For example,
				// with 3 files, pick 3 plays nothing.
				int pickIndex = rand.nextInt(filemax + 1);
				if (pickIndex < filemax) {
					// 랜덤하게 생성된 인덱스를 이용해서 오디오 파일 재생
					writeMuteSamples(muteSize);
					String msgUrl = mPCMAutoPlayFiles.get(fileIndex).get(pickIndex);
					notifyPCM(fileIndex + 1, STATUS_PCM_PLAY_START, msgUrl, 1000);

					if (msgUrl.startsWith("http")) {
						int idxPos = msgUrl.lastIndexOf('/');
						if (idxPos > 0) {
							String savePath = msgUrl.substring(idxPos + 1);
							mMediaDown.startDownloadAudioDevice(mContext, msgUrl, savePath, this, fileIndex + 1);
						}
					} else {
						playAssetPCM(msgUrl, true);
					}

					notifyPCM(fileIndex + 1, STATUS_PCM_PLAY_STOP, msgUrl, 1000);

				    try {
					    Thread.sleep(1000);
				    } catch (Exception e) {}
				}
			}
		}
		
		/**
		 * 재생할 PCM 파일을 추가합니다.
		 * 
		 * @param v
		 * 			PCM 파일의 주소
		 * @param msgIndex
		 * 			음성메시지의 아이디
		 */
		public void addPCMFile(String v, int msgIndex) {
			// An id above zero adds to the auto-play list for that id; otherwise the entry goes to
			// the front of the custom list. A new list is added only when msgIndex is exactly one
			// past the current size; a larger jump fails at get.
			if (msgIndex > 0) {
				synchronized (mPCMAutoPlayFiles) {
					int idx = msgIndex - 1;
					if (msgIndex > mPCMAutoPlayFiles.size())
						mPCMAutoPlayFiles.add(new Vector<String>());
					mPCMAutoPlayFiles.get(idx).add(v);
				}
			} else {
				synchronized (mPCMCustomPlayFiles) {
					mPCMCustomPlayFiles.add(0, v);
				}
			}
		}
		
		/**
		 * 자동 재생될 음성메시지의 아이디를 설정합니다.
		 * 
		 * @param v
		 * 		음성메시지 아이디
		 */
		public void setAutoTalkingPlayIndex(int v) {
			synchronized (mPCMAutoFileIndex) {
				mPCMAutoFileIndex = v;
			}
		}
		
		/**
		 * 현재 음성메시지가 재생 중인 가를 알려줍니다.
		 * 
		 * @return
		 * 		재생 여부
		 */
		public boolean isPCMTalking() {
			synchronized (mIsPCMTalking) {
				return mIsPCMTalking;
			}
		}
		
		
	    /**
	     * 음성메시지의 인덱스와 버퍼를 설정합니다.
	     * 
	     * @param index
	     * 			음성메시지의 인덱스
	     * @param buffer
	     * 			음성메시지의 버퍼
	     */
	    public void insertBuffer(int index, byte[] buffer) {
	    	// The buffer is cloned so the caller may reuse its array after queueing.
	    	byte[] buf = buffer.clone();
	    	synchronized (mIndexes) {
	    		synchronized (mBuffers) {
		        	mIndexes.add(index);
		        	mBuffers.add(buf);
				}
			}
		}
		
	    /**
	     * 큐에 버퍼가 있음을 확인합니다.
		 *
	     * @return
	     * 		버퍼가 있는지의 여부
	     */
	    public boolean isBuffer() {
	    	boolean has_buffer = false;
	    	synchronized (mIndexes) {
	    		synchronized (mBuffers) {
	        		has_buffer = !mBuffers.isEmpty();
				}
			}
	    	return has_buffer;
	    }
	    
	    /**
	     * 큐에 버퍼를 등록합니다.
	     * 
	     * @param buffer
	     * 			음성메시지의 버퍼
	     * @return
	     * 			큐에 등록된 버퍼의 인덱스
	     */
	    public int addBuffer(byte[] buffer) {
	    	byte[] buf = buffer.clone();
	    	int idx = 0;
	    	synchronized (mIndexes) {
	    		synchronized (mBuffers) {
		    		// The index is the queue length at the time of the call, so it restarts from 0
		    		// after the queue drains.
		    		idx = mIndexes.size();
		        	mIndexes.add(idx);
		        	mBuffers.add(buf);
				}
			}
	    	return idx;
	    }
	    
	    /**
	     * 큐에 등록해둔 모든 버퍼를 비웁니다.
	     */
	    public void releaseBuffer() {
	    	synchronized (mIndexes) {
	    		synchronized (mBuffers) {
		        	mIndexes.clear();
		        	mBuffers.clear();
		        }
	        }
	    }
	    
	    /**
	     * 큐에 등록된 버퍼들에서 주어진 인덱스 이상인 버퍼는 삭제한다.
	     * 
	     * @param index
	     * 			큐에 등록된 버퍼들의 인덱스
	     */
	    public void removeIndexMore(int index) {
	    	synchronized (mIndexes) {
	    		synchronized (mBuffers) {
			    	// Walks backwards so that removals do not shift the positions still to be
			    	// checked.
			    	for (int idx = mIndexes.size() - 1; idx >= 0; idx--) {
			    		if (mIndexes.get(idx) >= index) {
			    			mIndexes.remove(idx);
			    			if (mBuffers.size() > idx) {
			    				mBuffers.remove(idx);
			    			}
			    		}
			    	}
		        }
	        }
	    }

	    /**
	     * PCM 파일 실행이 취소되었는지를 반환합니다.
	     * 
	     * @return
	     * 			사용자에 의해서 취소 여부
	     */
	    public boolean isCancel() {
	    	boolean is_cancel = false;
	    	synchronized (mCancel) {
	    		is_cancel = mCancel;
	    	}
	    	return is_cancel;
	    }
	    
	    /**
	     * PCM 파일 실행 취소와 재생 중지를 무시하고 다시 실행합니다.
	     */
	    public void initRunning() {
	        synchronized (mCancel) {
	        	mCancel = false;
        	}
	    	synchronized (mStop) {
	    		mStop = false;
	    	}
	    }

	    /**
	     * 재생할 PCM 파일들을 삭제하는 등 모든 PCM 관련 작업을 제거합니다.
	     */
	    public void cancelRunning() {
	        synchronized (mCancel) {
	        	mCancel = true;
        	}
	    	synchronized (mPCMCustomPlayFiles) {
	    		mPCMCustomPlayFiles.clear();
	    	}
	    	releaseBuffer();
	    }
	    
	    /**
	     * 실행중인 PCM 파일의 Thread를 종료합니다.
	     */
	    public void stopRunning() {
	    	synchronized (mStop) {
	    		mStop = true;
	    	}
	   }

}
