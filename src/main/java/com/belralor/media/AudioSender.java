/*
 * Background writer that sends byte chunks from a queue over mOutput, each framed as a 4-byte
 * length followed by the chunk's bytes. Other threads queue copies through addBuffer, and run, on
 * its own thread, sends them oldest first while the running flag is set. pauseRunning,
 * resumeRunning and stopRunning steer run through the mRunning and mStop flags. On stop, run
 * writes a zero length and closes the stream; on a write error it closes the stream and returns at
 * once.
 */
package com.belralor.media;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

class AudioSender implements Runnable {
    private final String TAG = AudioSender.class.getName();

    Context mContext;

    volatile Boolean mRunning;
    volatile Boolean mStop;
    Vector<byte[]> mBuffers;

    DataOutputStream mOutput;

    /**
     * The sender starts in the running state, so run begins sending as soon as its thread starts;
     * no resumeRunning call is needed.
     */
    AudioSender(Context context, DataOutputStream output) {
        mContext = context;
        mOutput = output;

        mRunning = true;
        mStop = false;

        mBuffers = new Vector<byte[]>();
    }

    /**
     * The outer loop checks only for stop. The inner loop sends while running and breaks out on
     * pause or stop, so a paused sender wakes every 100 ms to look at the flags again.
     */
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

                boolean empty_buffer = false;

                synchronized (mBuffers) {
                    empty_buffer = mBuffers.isEmpty();
                }

                // It sleeps only when the queue is empty and then checks again, so an idle sender
                // polls about ten times a second.
                if (empty_buffer) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }

                synchronized (mBuffers) {
                    empty_buffer = mBuffers.isEmpty();
                }

                // The drain loop does not check the running or stop flags, so a pause or stop
                // takes effect only once the queue is empty.
                while (empty_buffer != true) {
                    byte[] buffer = null;

                    // Taking index 0 keeps chunks in the order addBuffer queued them.
                    synchronized (mBuffers) {
                        buffer = mBuffers.get(0);
                        mBuffers.remove(0);
                    }

                    int ret = buffer.length;

                    try {
                        // Send audio size (byte order reversed)
                        mOutput.writeInt(reverse(ret));

                        // Send audio data
                        mOutput.write(buffer, 0, ret);
                    } catch (IOException e) {
                        // On a write failure the thread closes the output and exits for good;
                        // chunks left in the queue are never sent.
                        pauseRunning();

                        Log.d(TAG, e.toString());
                        try {
                            mOutput.close();
                        } catch (IOException e2) {
                        }
                        return;
                    }

                    synchronized (mBuffers) {
                        empty_buffer = mBuffers.isEmpty();
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        // The zero length marks the end of the stream. A zero reads the same in either byte order,
        // so it needs no reverse; a failure here is ignored.
        try {
            mOutput.writeInt(0);
        } catch (IOException e) {
        }

        try {
            mOutput.close();
        } catch (IOException e) {
        }
    }

    public void addBuffer(byte[] buffer) {
        // The queue keeps a copy, so the caller may reuse or overwrite its array right after the
        // call.
        byte[] mov = buffer.clone();
        synchronized (mBuffers) {
            mBuffers.add(mov);
        }
    }

    /**
     * Swaps the byte order of x. For example, 2048 (0x00000800) becomes 0x00080000. Since writeInt
     * writes big-endian, the length reaches the wire as the bytes 00 08 00 00, which is
     * little-endian.
     */
    public static int reverse(int x) {
        int ret = 0;

        ByteBuffer bbuf = ByteBuffer.allocate(4);
        bbuf.order(ByteOrder.BIG_ENDIAN);
        bbuf.putInt(x);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);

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

    public void stopRunning() {
        // Clearing mRunning first breaks the inner loop; mStop then ends the outer loop.
        synchronized (mRunning) {
            mRunning = false;
        }
        synchronized (mStop) {
            mStop = true;
        }
    }
}
