/*
 * Main-thread controller of the lottery scan loop, owning the detector and recognizer threads.
 * Each preview frame goes to the detector: on failure it asks for the next frame, and on success
 * it stores the bitmap and bytes and passes them to the activity. A later lotto_recognizer_image
 * message sends that stored pair to the recognizer. A recognizer error or failure resumes preview,
 * and a success hands the text to the activity. state gates autofocus repeats and restarts, and
 * quitSynchronously stops the camera and both threads. The handler also saves taken pictures,
 * opens product URLs and returns scan results.
 */
package com.belralor.lotto.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.belralor.zxing.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LottoReaderHandler extends Handler {
    private static final String TAG = LottoReaderHandler.class.getSimpleName();
    private final LottoReaderActivity activity;
    private final DetectorThread detectorThread;
    private final RecognizerThread recognizerThread;
    /**
     * Kept from a detector success until the recognizer request; cleared on every failure, error
     * and restart.
     */
    private Bitmap detectorLottoImage = null;
    private byte[] detectorLottoBytes = null;
    private State state;

    /**
     * PREVIEW means frames are being analyzed, SUCCESS means a result was delivered and scanning
     * waits for a restart, and DONE means shut down.
     */
    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    LottoReaderHandler(LottoReaderActivity activity) {
        this.activity = activity;
        detectorThread = new DetectorThread(activity, new ViewfinderResultPointCallback(activity.getViewfinderView()));
        recognizerThread = new RecognizerThread(activity);
        detectorThread.start();
        recognizerThread.start();
        state = State.SUCCESS; // Just so that the viewfinder is updated the first time around.
        // Prime the autofocus
        CameraManager.get().startPreview();
    	// Because state was forced to SUCCESS, this call moves to PREVIEW and issues the first
    	// frame and autofocus requests.
    	restartPreviewAndDetector();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.lotto_auto_focus:
                // When one auto focus pass finishes, start another.
                if (state == State.PREVIEW) {
                    // Autofocus repeats only in PREVIEW, so it stops after a success or a quit.
                    CameraManager.get().requestAutoFocus(this, R.id.lotto_auto_focus);
                }
                break;
           
            case R.id.rms_detector_failed:
            	Log.d(TAG, "Got detector failed message");
            	state = State.PREVIEW;
            	detectorLottoImage = null;
            	detectorLottoBytes = null;
            	// Requests the next frame for the detector, keeping a single frame in flight.
            	CameraManager.get().requestPreviewFrame(detectorThread.getHandler(), R.id.rms_detector);
                break;

            case R.id.rms_detector_succeeded:
            	Log.d(TAG, "Got detector succeeded message");
            	state = State.SUCCESS;
            	Bundle bundle = message.getData();
            	Bitmap bitmap = bundle == null ? null : bundle.getParcelable(DetectorThread.LOTTO_BITMAP);
            	Result rawResult = (Result)message.obj;
            	
            	// The stored image and bytes change only when a bitmap arrived; the activity gets
            	// the stored image, which may be null.
            	if(bitmap != null)
            	{
            		detectorLottoImage = bitmap;
            		if(rawResult != null)
            			detectorLottoBytes = rawResult.getRawBytes();
            	}
            	
            	activity.handleDetector(rawResult, detectorLottoImage);
                break;

            case R.id.lotto_take_picture:
            	Log.d(TAG, "taken picture message");
                byte[] data = (byte[])message.obj;
                int Width = message.arg1;
                int Height = message.arg2;
                
                FileOutputStream outStream = null;
                try {
                    // Write to SD Card; the folder is made first when it is missing.
                    new File("/sdcard/lotto").mkdirs();
                    // Each picture gets its own file, named lotto_pic_ followed by the current
                    // time in milliseconds.
                    outStream = new FileOutputStream(String.format("/sdcard/lotto/lotto_pic_%d.jpg", System.currentTimeMillis()));
                    outStream.write(data);
                    outStream.close();
                    Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only the write or close can throw here, so the stream was made.
                    try {
                        outStream.close();
                    } catch (IOException e2) {
                    }
                }
                break;
                
            // Sent after a detection; ignored unless both the stored image and the bytes exist.
            case R.id.lotto_recognizer_image:
            	Log.d(TAG, "Recognize dectector image message");
            	recognizerDetectorLottoImage();
                break;
                
            // Recognizer error and failure both drop the stored pair and resume detection on the
            // next frame.
            case R.id.rms_recognizer_error:
            	Log.d(TAG, "Got recognizer error message");
            	state = State.PREVIEW;
            	detectorLottoImage = null;
            	detectorLottoBytes = null;
            	CameraManager.get().requestPreviewFrame(detectorThread.getHandler(), R.id.rms_detector);
                break;
                
            case R.id.rms_recognizer_failed:
            	Log.d(TAG, "Got recognizer failed message");
            	state = State.PREVIEW;
            	detectorLottoImage = null;
            	detectorLottoBytes = null;
            	CameraManager.get().requestPreviewFrame(detectorThread.getHandler(), R.id.rms_detector);
                break;

            case R.id.rms_recognizer_succeeded:
            	Log.d(TAG, "Got recognizer succeeded message");
            	// SUCCESS halts autofocus repeats and lets a later lotto_restart_preview resume
            	// scanning.
            	state = State.SUCCESS;
            	String resultString = (String)message.obj;
            	
            	activity.handleRecognizer(resultString);
                break;

            case R.id.lotto_query_product:
            	Log.d(TAG, "Got product query message");
            	String url = (String) message.obj;
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	// This flag clears the opened activity from the task when the task is next reset,
            	// for example on a relaunch from the launcher.
            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            	activity.startActivity(intent);
            	break;
            	
            case R.id.lotto_return_scan_result:
            	Log.d(TAG, "Got return scan result message");
            	// obj must be the result Intent; the activity closes right after setting it.
            	activity.setResult(Activity.RESULT_OK, (android.content.Intent)message.obj);
    			activity.finish();
            	break;
                
            case R.id.lotto_restart_preview:
            	Log.d(TAG, "Got restart preview message");
            	detectorLottoImage = null;
            	detectorLottoBytes = null;
            	// Does nothing while state is PREVIEW, since a frame request is already
            	// outstanding.
            	restartPreviewAndDetector();
            	break;
            default:
            	break;
        }
    }

    private void recognizerDetectorLottoImage()
    {
		if(detectorLottoImage == null || detectorLottoBytes == null)
			return;

		// Same layout as the detector's success message: bytes in obj and the bitmap in the bundle
		// under LOTTO_BITMAP.
		Message msg = Message.obtain(recognizerThread.getHandler(), R.id.lotto_recognizer_image, detectorLottoBytes);
		Bundle bundle = new Bundle();
		bundle.putParcelable(DetectorThread.LOTTO_BITMAP, detectorLottoImage);
		msg.setData(bundle);
		msg.sendToTarget();
    }
    
    public void quitSynchronously() {
        // DONE stops autofocus repeats and blocks restarts. The preview stops before both loopers
        // get rms_quit, and join then waits for both threads to end.
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message quit = Message.obtain(detectorThread.getHandler(), R.id.rms_quit);
        quit.sendToTarget();
        quit = Message.obtain(recognizerThread.getHandler(), R.id.rms_quit);
        quit.sendToTarget();
        
        try {
        	detectorThread.join();
        	recognizerThread.join();
        } catch (InterruptedException e) {
          // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(R.id.rms_detector_succeeded);
        removeMessages(R.id.rms_detector_failed);
        removeMessages(R.id.rms_recognizer_succeeded);
        removeMessages(R.id.rms_recognizer_failed);
    }

    /**
     * Acts only from SUCCESS, so two calls in a row issue one frame request, not two.
     */
    private void restartPreviewAndDetector() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(detectorThread.getHandler(), R.id.rms_detector);
            CameraManager.get().requestAutoFocus(this, R.id.lotto_auto_focus);
            activity.drawViewfinder();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to a file named by the current time in milliseconds.
     */
    private void saveBitmap1(Bitmap bmp)
    {
    	String filename = "/sdcard/xappframework/lotto_"+String.valueOf(System.currentTimeMillis())+".jpg";
    	FileOutputStream out;
		try {
			out = new FileOutputStream(filename);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	
    }
    
    /**
     * Registers a JPEG row in the external MediaStore, titled with the current time in
     * milliseconds, then writes the compressed bitmap through the returned Uri.
     */
    private void saveBitmap2(Bitmap bmp)
    {
	    String filename = String.valueOf(System.currentTimeMillis());
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, filename);
	    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    
	    try {
	        OutputStream outStream = activity.getContentResolver().openOutputStream(uri);
	        bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
	        outStream.flush();
	        outStream.close();
	        Log.d("done", "done");
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
    	
    	
		
    }
    
}
