package com.belralor.lotto.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.belralor.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay over the camera preview: it darkens what lies outside the large window, outlines the
 * large and the small window (the ticket's corners go in the band between them) and marks the
 * points the detector hands it. It is made before CameraManager.init, so it reads the windows
 * only when it draws.
 */
public final class ViewfinderView extends View {
    private static final int MASK_COLOR = 0x60000000;
    private static final int LARGE_FRAME_COLOR = 0xffffffff;
    private static final int SMALL_FRAME_COLOR = 0xffffcc00;
    private static final int POINT_COLOR = 0xc000ff00;

    private final Paint paint = new Paint();
    private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

    public ViewfinderView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager cameraManager = CameraManager.get();
        Rect large = cameraManager == null ? null : cameraManager.getFramingRect();
        Rect small = cameraManager == null ? null : cameraManager.getFramingRectSmall();
        // Nothing is drawn until CameraManager.init has run.
        if (large == null || small == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands around the large window (above, left, right, below) leave the window itself
        // undimmed.
        canvas.drawRect(0, 0, width, large.top, paint);
        canvas.drawRect(0, large.top, large.left, large.bottom, paint);
        canvas.drawRect(large.right, large.top, width, large.bottom, paint);
        canvas.drawRect(0, large.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setColor(LARGE_FRAME_COLOR);
        canvas.drawRect(large, paint);
        paint.setColor(SMALL_FRAME_COLOR);
        canvas.drawRect(small, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(POINT_COLOR);
        // Shared with addPossibleResultPoint, which can run on another thread. Points are cleared
        // once drawn, so each mark lasts one frame.
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                canvas.drawCircle(point.getX(), point.getY(), 6.0f, paint);
            }
            possibleResultPoints.clear();
        }
    }

    public void drawViewfinder() {
        // invalidate() must be called on the UI thread.
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
        }
        // postInvalidate, because this can be called off the UI thread.
        postInvalidate();
    }
}
