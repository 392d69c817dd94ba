package com.belralor.lotto.reader;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera for the lotto reader: opens it on the preview surface, hands single preview
 * frames and autofocus results to handlers, and knows the two windows the ticket's edges must lie
 * between, in screen coordinates for the overlay and in frame coordinates for the detector.
 */
public final class CameraManager {
    /**
     * The pause between the end of one autofocus pass and the message that asks for the next.
     */
    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;
    // The large window leaves a tenth of the screen on each side, the small one three tenths.
    private static final int LARGE_INSET_TENTHS = 1;
    private static final int SMALL_INSET_TENTHS = 3;

    /**
     * Null until init(), and get() returns that null. Each init() replaces the instance.
     */
    private static CameraManager cameraManager;

    private final int screenWidth;
    private final int screenHeight;
    private Camera camera;
    private boolean previewing;

    public static void init(Context context) {
        cameraManager = new CameraManager(context);
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Opens the camera, sets the supported preview size nearest to the screen and shows the
     * preview on the holder.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // The camera is opened and sized only once. Later calls only move the preview to the new
        // holder.
        if (camera == null) {
            camera = Camera.open();
            // Camera.open() gives null when the device has no back-facing camera.
            if (camera == null) {
                throw new IOException("No camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // The score is the sum of the width and height differences. For example,
                    // 800x480 on an 854x480 screen scores 54. On a tie, the earlier size is kept.
                    if (best == null || distance(size) < distance(best)) {
                        best = size;
                    }
                }
            }
            // With no supported sizes listed, the camera's default preview size stays.
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
        }
        camera.setPreviewDisplay(holder);
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - screenWidth) + Math.abs(size.height - screenHeight);
    }

    public void closeDriver() {
        if (camera != null) {
            // Stopping first clears previewing, so startPreview works again after the next
            // openDriver.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        // previewing keeps the preview from being started twice and stops frame and focus requests
        // while it is off.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot callback, so no frame is delivered after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as what, with the width in arg1, the height in
     * arg2 and the bytes in obj.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Read when the frame arrives, so the width and height match these bytes.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    Message.obtain(handler, what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * One autofocus pass; its end reaches the handler as what, a moment later so that the passes
     * do not follow each other without a pause.
     */
    public void requestAutoFocus(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    // The success flag travels in obj as a Boolean.
                    handler.sendMessageDelayed(Message.obtain(handler, what, success), AUTOFOCUS_INTERVAL_MS);
                }
            });
        }
    }

    /** The large window, in screen coordinates. */
    public Rect getFramingRect() {
        return inset(screenWidth, screenHeight, LARGE_INSET_TENTHS);
    }

    /** The small window, in screen coordinates. */
    public Rect getFramingRectSmall() {
        return inset(screenWidth, screenHeight, SMALL_INSET_TENTHS);
    }

    /**
     * Integer division rounds the inset down. For example, a 480x800 screen gives (48, 80, 432,
     * 720) for tenths 1 and (144, 240, 336, 560) for tenths 3.
     */
    private static Rect inset(int width, int height, int tenths) {
        return new Rect(width * tenths / 10, height * tenths / 10,
                width - width * tenths / 10, height - height * tenths / 10);
    }

    /**
     * A luminance source over the frame, with both windows mapped into its coordinates.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The windows come from the frame size, not the screen, because the preview size can
        // differ from the screen.
        return new PlanarYUVLuminanceSource(data, width, height,
                inset(width, height, LARGE_INSET_TENTHS), inset(width, height, SMALL_INSET_TENTHS));
    }
}
