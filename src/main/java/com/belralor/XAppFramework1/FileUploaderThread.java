/*
 * Uploads a local file to a URL as one multipart/form-data field on its own looper thread, and
 * reports the outcome to the activity's handler. The creating thread starts it, then calls
 * getHandler, which waits on a latch until run has built the handler, and sends IDI_UPLOADER
 * messages whose bundle holds "url" and "filePath". Uploads run one at a time in arrival order,
 * and each ends with IDI_UPLOADER_SUCCEEDED carrying the response body,
 * IDI_UPLOADER_ERROR_NOT_FOUND_LOCAL_FILE, or IDI_UPLOADER_FAILED.
 */
package com.belralor.XAppFramework1;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belralor.sensor.RaonSensor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Worker thread with its own looper that posts files as multipart/form-data and reports the
 * outcome to the activity's handler.
 */
public class FileUploaderThread extends Thread {
	private static final String TAG = FileUploaderThread.class.getSimpleName();
	/**
	 * Used after "--" to open the part, with "--" on both sides to close the body, and in the
	 * Content-Type header.
	 */
	private static final String BOUNDARY = "----XAppFrameworkUploadBoundary";
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int REQUEST_TIMEOUT = 10000;

	private final RaonWebViewActivity activity;
	/**
	 * Counted down once, after handler is assigned, so a caller that returns from await sees the
	 * field set.
	 */
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public FileUploaderThread(RaonWebViewActivity activity) {
		this.activity = activity;
	}

	/**
	 * Blocks until run() has created the handler.
	 */
	public Handler getHandler() {
		// If the waiting thread is interrupted, the wait ends early and the returned handler may
		// still be null.
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		// Must come before the Handler is made, because the no-argument Handler binds to the
		// current thread's looper.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == RaonSensor.IDI_UPLOADER) {
					Bundle data = msg.getData();
					upload(data.getString("url"), data.getString("filePath"));
				}
			}
		};
		handlerInitLatch.countDown();
		Looper.loop();
	}

	private void upload(String url, String filePath) {
		File file = new File(filePath);
		// Missing paths and directories both end here, before any connection is opened.
		if (!file.isFile()) {
			Message.obtain(activity.getHandler(), RaonSensor.IDI_UPLOADER_ERROR_NOT_FOUND_LOCAL_FILE).sendToTarget();
			return;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(REQUEST_TIMEOUT);
			connection.setReadTimeout(REQUEST_TIMEOUT);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes("--" + BOUNDARY + "\r\n");
			// Encoded as UTF-8 because writeBytes would keep only the low byte of each char of a
			// non-ASCII name.
			out.write(("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + file.getName() + "\"\r\n").getBytes("UTF-8"));
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.flush();
			out.close();

			// Any status outside 200 to 299 (500 / 100 = 5, for example) becomes an IOException,
			// so the catch reports IDI_UPLOADER_FAILED.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream response = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((read = response.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			response.close();
			// The whole response body, decoded as UTF-8, travels as the message's obj.
			Message.obtain(activity.getHandler(), RaonSensor.IDI_UPLOADER_SUCCEEDED, body.toString("UTF-8")).sendToTarget();
		} catch (Exception e) {
			Log.d(TAG, "upload failed: " + e);
			Message.obtain(activity.getHandler(), RaonSensor.IDI_UPLOADER_FAILED).sendToTarget();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
