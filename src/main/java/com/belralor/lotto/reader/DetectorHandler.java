/*
 * Runs on DetectorThread's looper and checks camera preview frames for a rectangle. An
 * rms_detector message carries the frame bytes in obj, with the width in arg1 and the height in
 * arg2. A frame is answered with rms_detector_succeeded or rms_detector_failed to the activity's
 * handler. rms_quit stops the looper so the thread ends.
 */
package com.belralor.lotto.reader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belralor.zxing.Result;
import com.belralor.zxing.ResultPoint;
import com.belralor.zxing.ResultPointCallback;

public class DetectorHandler extends Handler {
	private static final String TAG = DetectorHandler.class.getSimpleName();
    private final LottoReaderActivity activity;
    private final ResultPointCallback resultPointCallback;

    
    DetectorHandler(LottoReaderActivity activity,ResultPointCallback resultPointCallback) {
        this.activity = activity;
        this.resultPointCallback = resultPointCallback;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.rms_detector:
                detector((byte[])message.obj, message.arg1, message.arg2);
                break;
            
            case R.id.rms_quit:
            	// Quitting drops any frames still queued and lets DetectorThread.run return.
            	Looper.myLooper().quit();
            	break;
        }
    }

    private void detector(byte[] data, int width, int height) {
    	ResultPoint[] resultPoint = null;
    	long start = System.currentTimeMillis();
        Result rawResult = null;
        Bitmap bmpDetector = null;

        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        
        try {
			resultPoint = source.calculateRectangleDetector();
			
			// A null point array means no rectangle was found, which is reported as failure.
			if(resultPoint!=null)
			{
				bmpDetector = source.getGreyscaleBitmapDetector(true);
				
				rawResult = new Result("", source.getMatrixDetector(), resultPoint);
			}

        } catch (Exception re) {
        	// treated as a failed detection
        	bmpDetector = null;
        } 
        
        // Success hinges on the bitmap: the catch clears it, so an exception thrown after it was
        // built still counts as failure.
        if (bmpDetector != null) {
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
            
            Message m = Message.obtain(activity.getHandler(), R.id.rms_detector_succeeded, rawResult);
            Bundle bundle = new Bundle();
            // The greyscale bitmap travels in the bundle under LOTTO_BITMAP and the Result in obj.
            bundle.putParcelable(DetectorThread.LOTTO_BITMAP, bmpDetector);
            m.setData(bundle);
            m.sendToTarget();
        } else {
            Message.obtain(activity.getHandler(), R.id.rms_detector_failed).sendToTarget();
        }
    }

}
