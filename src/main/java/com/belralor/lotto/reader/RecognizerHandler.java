/*
 * Runs on a looper thread, taking image messages and posting each message's byte payload to a
 * fixed URL as a multipart form upload, then reporting back to the activity's handler. recognizer
 * checks the payload and a bitmap from the message bundle, writes four form parts, reads the whole
 * reply as UTF-8 text, and sends rms_recognizer_succeeded with that text or rms_recognizer_failed.
 * A quit message stops the looper, and no later messages are handled.
 */
package com.belralor.lotto.reader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lotto reader handler which processes recognition.
 */
public class RecognizerHandler extends Handler {
    private static final String TAG = RecognizerHandler.class.getSimpleName();
    private final LottoReaderActivity activity;
    private final String mRequestUrl = "http://devzone.example:88/net/pattern.aspx";
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds. A connect, or a gap
     * between reads, longer than 10 s throws and ends in a failure message.
     */
    private final int REQUEST_TIMEOUT = 10000;

    RecognizerHandler(final LottoReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case R.id.lotto_recognizer_image:
                recognizer(msg);
                break;
            case R.id.rms_quit:
                // Quits the looper of the thread handling this message, which is this handler's
                // own looper, so messages queued behind it are never handled.
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
    }

    private void recognizer(final Message message) {
        long startTime = System.currentTimeMillis();
        byte[] capturedYUVData = (byte[]) message.obj;

        Bundle bundle = message.getData();
        // The bitmap only gates the request; what gets uploaded is the byte array from the
        // message's obj.
        Bitmap bitmap = bundle == null ? null : bundle.getParcelable(DetectorThread.LOTTO_BITMAP);
        // A missing bitmap or payload sends message 16 and no request.
        if (bitmap == null || capturedYUVData == null) {
            Message.obtain(activity.getHandler(), 16).sendToTarget();
            return;
        }
        String result = null;

        HttpURLConnection urlConnection = null;
        try {
            String sURL = mRequestUrl;
            // Each part below opens with two dashes plus this boundary, and the body closes with
            // the boundary followed by two more dashes. A blank line separates each part's headers
            // from its content.
            String boundary = "----WebKitFormBoundarywEyMdugkTNKX9HO8";

            Log.d(TAG, "requestNew URL : " + sURL);
            URL url = new URL(sURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
            urlConnection.setReadTimeout(REQUEST_TIMEOUT);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");

            DataOutputStream requestStream = new DataOutputStream(urlConnection.getOutputStream());
            requestStream.writeBytes("--" + boundary + "\r\n");
            requestStream.writeBytes("Content-Disposition: form-data; name=\"__VIEWSTATE\"" + "\r\n");
            requestStream.writeBytes("\r\n");
            // Fixed form-state values, sent unchanged with every upload.
            requestStream.writeBytes("/wEPDwUKLTQwMjY2MDA0Mw9kFgICAw8WAh4HZW5jdHlwZQUTbXVsdGlwYXJ0L2Zvcm0tZGF0YWRkxNprmLIcveqW8nMHPboNSsYybjM=" + "\r\n");

            requestStream.writeBytes("--" + boundary + "\r\n");
            requestStream.writeBytes("Content-Disposition: form-data; name=\"__EVENTVALIDATION\"" + "\r\n");
            requestStream.writeBytes("\r\n");
            requestStream.writeBytes("/wEWAgLyudH0AwLgzN2CBnq8/SAEWMPRUIPmcuv23yzGThvn" + "\r\n");

            requestStream.writeBytes("--" + boundary + "\r\n");
            requestStream.writeBytes("Content-Disposition: form-data; name=\"attachFile\"; filename=\"lotto.jpg\"" + "\r\n");
            requestStream.writeBytes("Content-Type: image/pjpeg\r\n");
            requestStream.writeBytes("\r\n");
            // Sends the payload in chunks of at most 4096 bytes and shrinks the last chunk. For
            // 10000 bytes it writes at offsets 0 and 4096; then 8192+4096 exceeds 10000, so the
            // size becomes 1808 and the final write ends at 10000. An empty array skips the loop
            // and uploads an empty file part.
            int bufferSize = Math.min(1024 * 4, capturedYUVData.length);
            int bufferOffset = 0;
            while (bufferOffset < capturedYUVData.length) {
                requestStream.write(capturedYUVData, bufferOffset, bufferSize);
                bufferOffset += bufferSize;
                if ((bufferOffset + bufferSize) > capturedYUVData.length) {
                    bufferSize = capturedYUVData.length - bufferOffset;
                }
            }
            requestStream.writeBytes("\r\n");

            requestStream.writeBytes("--" + boundary + "\r\n");
            requestStream.writeBytes("Content-Disposition: form-data; name=\"Upload\"" + "\r\n");
            requestStream.writeBytes("\r\n");
            requestStream.writeBytes("Lotto Upload" + "\r\n");

            requestStream.writeBytes("--" + boundary + "--" + "\r\n");

            requestStream.flush();
            requestStream.close();
        } catch (Exception re) {
            Log.d(TAG, "Exception : " + re.toString());
            if (urlConnection != null) urlConnection.disconnect();
            // Any failure while connecting or writing the request reports rms_recognizer_failed
            // and returns before reading.
            Message.obtain(activity.getHandler(), R.id.rms_recognizer_failed).sendToTarget();
            return;
        }

        try {
            byte pBuffer[] = new byte[4*1024];
            int iReadCount = 0;
            ByteArrayOutputStream oBaOs = new ByteArrayOutputStream();
            // Waits for the response. An HTTP error status makes this throw, so result stays null
            // and a failure is reported.
            InputStream oIs = urlConnection.getInputStream();
            while(true) {
                iReadCount = oIs.read(pBuffer);
                // read returns -1 at the end of the body, which ends the loop.
                if (iReadCount <= 0) break;
                oBaOs.write(pBuffer, 0, iReadCount);
            }
            // An empty body leaves result null, and that is reported as a failure, the same as an
            // exception.
            if (oBaOs.size() > 0) {
                result = oBaOs.toString("UTF-8");
                Log.d(TAG, "====== Receive XML Data Start  ======");
                Log.d(TAG, result);
                Log.d(TAG, "====== Receive XML Data Finish ======");
            }
            oIs.close();
            Log.d(TAG, "requestNew end");
        } catch (Exception re) {
            Log.d(TAG, "Exception : " + re.toString());
            // A read that fails drops the connection; one read to its end stays open for reuse,
            // as the Keep-Alive header asks.
            urlConnection.disconnect();
        }
        if (result != null){
            long stopTime = System.currentTimeMillis();
            Log.d(TAG, "Recognize lotto (" + (stopTime - startTime) + " ms):\n" + result);
            // The reply text travels to the activity as the message's obj.
            Message.obtain(activity.getHandler(), R.id.rms_recognizer_succeeded, result).sendToTarget();
       } else {
            Message.obtain(activity.getHandler(), R.id.rms_recognizer_failed).sendToTarget();
        }
    }

}
