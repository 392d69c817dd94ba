package com.belralor.media;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Vector;

/**
 * Background reader that drains mInput into a queue of chunks of up to 2048 bytes until
 * stopRunning() is called; pauseRunning() parks it, resumeRunning() lets it read again.
 */
class AudioReceiver implements Runnable {
    private final String TAG = AudioReceiver.class.getName();
    Context mContext;

    volatile Boolean mRunning;
    volatile Boolean mStop;
    Vector<byte[]> mBuffers;

    DataInputStream mInput;

    AudioReceiver(Context context, DataInputStream input) {
        mContext = context;
        mInput = input;

        mRunning = true;
        mStop = false;

        mBuffers = new Vector<byte[]>();
    }

    public void run() {
        while (true) {
            boolean is_stop;
            synchronized (mStop) {
                is_stop = mStop;
            }
            if (is_stop) {
                break;
            }

            while (true) {
                boolean is_running;
                synchronized (mRunning) {
                    is_running = mRunning;
                }
                synchronized (mStop) {
                    is_stop = mStop;
                }
                if (!is_running || is_stop) {
                    break;
                }

                byte[] buffer = new byte[1024*2];

                try {
                    // Reads only what is already available, so the loop never blocks; while
                    // nothing is, it waits a moment and looks again until it is paused.
                    while ((mInput.available() > 0) && !mStop) {
                        int ret = -1;

                        ret = mInput.read(buffer);

                        if (ret > 0) {
                            synchronized (mBuffers) {
                                // Only the bytes read are queued.
                                this.addBuffer(Arrays.copyOf(buffer, ret));
                            }
                        }
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // continue
                } catch (IOException e) {
                    pauseRunning();

                    Log.d(TAG, e.toString());
                    try {
                        mInput.close();
                    } catch (IOException e2) {
                    }
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        try {
            mInput.close();
        } catch (IOException e) {
        }
    }

    public void addBuffer(byte[] buffer) {
        // A copy is stored because the caller reuses the same array for the next read.
        byte[] mov = buffer.clone();
        synchronized (mBuffers) {
            mBuffers.add(mov);
        }
    }

    public int read(final byte[] buffer) {
        int ret = 0;

        // Returns 0 when nothing is queued; otherwise takes the oldest chunk, copies it into the
        // caller's buffer and returns its length.
        if (mBuffers.isEmpty() != true) {
            byte[] mov = mBuffers.get(0);
            mBuffers.remove(0);

            System.arraycopy(mov, 0, buffer, 0, mov.length);
            ret = mov.length;
        }

        return ret;
    }

    /**
     * Swaps byte order, e.g. 0x00000800 becomes 0x00080000.
     */
    public static int reverse(int x) {
        int ret = 0;

        ByteBuffer bbuf = ByteBuffer.allocate(4);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        bbuf.putInt(x);
        bbuf.order(ByteOrder.BIG_ENDIAN);

        ret = bbuf.getInt(0);

        return ret;
    }

    public boolean isRunning() {
        boolean is_running;

        synchronized (mRunning) {
            is_running = mRunning;
        }

        return is_running;
    }

    public void pauseRunning() {
        synchronized (mRunning) {
            mRunning = false;
        }
    }

    public void resumeRunning() {
        synchronized (mRunning) {
            mRunning = true;
        }
    }

    /**
     * mRunning is cleared first so the inner loop exits, then mStop ends the outer loop and closes
     * the input.
     */
    public void stopRunning() {
        synchronized (mRunning) {
            mRunning = false;
        }
        synchronized (mStop) {
            mStop = true;
        }
    }
}
