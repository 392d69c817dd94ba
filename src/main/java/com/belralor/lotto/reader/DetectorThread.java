/*
 * Background thread that owns a Looper hosting a DetectorHandler. The latch opens once run has
 * created the handler, so getHandler called from another thread blocks until then instead of
 * seeing null.
 */
package com.belralor.lotto.reader;

import android.os.Handler;
import android.os.Looper;

import com.belralor.zxing.ResultPointCallback;

import java.util.concurrent.CountDownLatch;

public class DetectorThread extends Thread {
	public static final String LOTTO_BITMAP = "lotto_bitmap";
    private final LottoReaderActivity activity;
    private Handler handler;
    private final ResultPointCallback resultPointCallback;
    private final CountDownLatch handlerInitLatch;

    DetectorThread(LottoReaderActivity activity,ResultPointCallback resultPointCallback) {
        this.activity = activity;
        this.resultPointCallback = resultPointCallback;
        handlerInitLatch = new CountDownLatch(1);
    }

    /**
     * If the wait is interrupted, the handler is returned as is and may still be null.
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
        handler = new DetectorHandler(activity, resultPointCallback);
        handlerInitLatch.countDown();
        Looper.loop();
    }
	
}
