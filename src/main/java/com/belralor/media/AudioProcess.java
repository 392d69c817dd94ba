/*
 * Drains a queue of indexed audio buffers on its own thread and hands each buffer to the
 * AudioReader in the order it was queued. Other threads fill the queue through addBuffer or
 * insertBuffer, which copy the array, while run takes entries from the front. Two parallel vectors
 * hold the indexes and the bytes, and every method locks the index list first, then the buffer
 * list. Once the queue runs empty after at least one buffer has been handed on, run calls
 * finailzeBuffer and waits for more. Setting mStop through stopRunning ends the loop, and so does
 * an exception from appendBuffer.
 */
package com.belralor.media;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

class AudioProcess implements Runnable {
        private final String TAG = AudioProcess.class.getName();

		Context mContext;
		AudioReader mAudioReader;
// Running control
		volatile Boolean mRunning;
		volatile Boolean mStop;
		Boolean mJustPlay = false;

// Buffer queue
		Vector<Integer> mBufferIndexes;
		Vector<byte[]> mBuffers;

        Boolean mFinalize = false;


        AudioProcess(Context context, AudioReader audioReader) {
			mContext = context;
			mAudioReader = audioReader;
            mRunning = true;
            mStop = false;
			mBufferIndexes = new Vector<Integer>();
			mBuffers = new Vector<byte[]>();
        }

		private void sleep() {
			try {
		    	Thread.yield();
			} catch (Exception ee) {}
		}

        @Override
        public void run() {
            // True once a buffer has been handed on since the last finalize. It keeps an empty
            // queue from calling finailzeBuffer before any data has arrived.
            boolean first_process = false;
            while (true) {
        		boolean stop = false;
        		synchronized(mStop) {
        			stop = mStop;
				}
            	if (stop) break;

	            // yield to other simultaneously running processes
                sleep();
				
            	// process available buffers
				while (true) {
	            	boolean buffer_empty = true;
		        	synchronized (mBufferIndexes) {
		        		synchronized (mBuffers) {
		        			buffer_empty = mBuffers.isEmpty();
						}
	            	}
	            	// An empty queue waits 100 ms and is checked once more before the batch is
	            	// treated as over.
	            	if (buffer_empty) {
	            		try {
	            			Thread.sleep(100);
	            		} catch (Exception e) {}
	            	}
	            	
	            	// recheck buffer empty
		        	synchronized (mBufferIndexes) {
		        		synchronized (mBuffers) {
		        			buffer_empty = mBuffers.isEmpty();
						}
		        	}

	            	boolean is_stop = false;
	            	synchronized (mStop) {
	            		is_stop = mStop;
	            	}
	            	
	            	// Reads as (empty and started) or stopped. An empty queue before any buffer
	            	// keeps looping, one check per 100 ms. A stop breaks out to the outer loop,
	            	// which then exits.
	            	if (buffer_empty && first_process || is_stop) {
	            		if (buffer_empty && first_process) {
	    					// tell the finish to the process thread
							mAudioReader.finailzeBuffer();
	            		}
	            		
	            		first_process = false;
	            		pauseRunning();
						try {
							Thread.sleep(100);
						} catch (Exception e) {}
						break;
					}

					while (!buffer_empty) {
						int idx;
						byte[] buffer;
						synchronized (mBufferIndexes) {
							synchronized (mBuffers) {
								idx = mBufferIndexes.get(0);
								mBufferIndexes.remove(0);
								buffer = mBuffers.get(0);
								mBuffers.remove(0);
							}
						}

						int ret = buffer.length;
						if (!first_process) {
							first_process = true;
						}

						try {
							// A failing appendBuffer returns from run, so the thread ends and the
							// buffer just taken is dropped.
							mAudioReader.appendBuffer(idx, buffer);
						} catch (Exception e) {
							pauseRunning();
			    			Log.d(TAG, e.toString());
							return;
	                	}

	            		// yield to other simultaneously running processes
	            		sleep();

						// recheck buffer empty
						synchronized (mBufferIndexes) {
							synchronized (mBuffers) {
								buffer_empty = mBuffers.isEmpty();
							}
						}

					}
				}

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
        	byte[] buf = buffer.clone();
        	synchronized (mBufferIndexes) {
        		synchronized (mBuffers) {
                    mBufferIndexes.add(new Integer(index));
                    mBuffers.add(buf);
				}
			}

        }
        
        /**
         * 음성메시지를 큐에 삽입합니다.
         * 
         * @param buffer
         * 			음성메시지
         * @return
         * 			큐에 등록된 버퍼의 인덱스
         */
        public int addBuffer(byte[] buffer) {
        	byte[] buf = buffer.clone();
        	int idx = 0;
        	synchronized (mBufferIndexes) {
        		synchronized (mBuffers) {
                	// The index is the queue length at the time of adding, so it counts only
                	// unconsumed entries. Adding to an empty queue gives 0, and after run takes
                	// that entry the next add gives 0 again.
                	idx = mBufferIndexes.size();
                    mBufferIndexes.add(new Integer(idx));
                    mBuffers.add(buf);
				}
			}
        	return idx;
        }
        
        /**
         * 큐에 등록된 메시지를 삭제합니다.
         */
        public void releaseBuffer() {
        	synchronized (mBufferIndexes) {
        		synchronized (mBuffers) {
	            	mBufferIndexes.clear();
	            	mBuffers.clear();
                }
            }
        }
        
        /**
         * 나중에 등록된 음성메시지를 삭제합니다.
         * 
         * @param index
         * 			기준이 되는 음성메시지의 인덱스
         */
        public void removeIndexMore(int index) {
        	synchronized (mBufferIndexes) {
        		synchronized (mBuffers) {
		        	// Walks backwards so that removing an entry does not shift the positions still
		        	// to be checked, and removes the same position from both vectors. For indexes
		        	// [0, 1, 2, 1] and index 1, only [0] remains.
		        	for (int idx = mBufferIndexes.size() - 1; idx >= 0; idx--) {
		        		if (mBufferIndexes.get(idx) >= index) {
		        			mBufferIndexes.remove(idx);
		        			if (mBuffers.size() > idx) {
		        				mBuffers.remove(idx);
		        			}
		        		}
		        	}
                }
            }
        }
        
        /**
         * 재생을 멈춥니다.
         */
        public void pauseRunning() {
            synchronized (mRunning) {
            	mRunning = false;
        	}
        }
        
        /**
         * 재생 중인 음성메시지를 취소하고 큐에 등록된 메시지를 제거합니다.
         */
        public void cancelRunning() {
            // Clears the queue. run then finds it empty and, if it had started a batch, finalizes
            // that batch.
            releaseBuffer();
            synchronized (mRunning) {
	        	mRunning = false;
	        }
        }
        
        /**
         * 재생을 재개합니다.
         */
        public void resumeRunning() {
            synchronized (mRunning) {
            	mRunning = true;
        	}
        }
        
        /**
         * 쓰레드 실행을 정지합니다.
         */
        public void stopRunning() {
            synchronized (mRunning) {
	        	mRunning = false;
	    	}
	        // mStop is the flag run checks; setting mRunning alone does not end the loop.
	        synchronized (mStop) {
	        	mStop = true;
	        }
        }
}
