package com.belralor.lotto.reader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Worker thread that owns a RecognizerHandler on its own looper, so the upload to the
 * recognition server never blocks the preview.
 */
public class RecognizerThread extends Thread {
    private final LottoReaderActivity activity;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    RecognizerThread(LottoReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * Blocks until run() has created the handler.
     */
    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare(), so the handler is bound to this thread's looper and its
        // work runs here.
        handler = new RecognizerHandler(activity);
        // Released before loop(), because loop() does not return while the thread serves messages.
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
