package com.belralor.lotto.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belralor.zxing.ResultPoint;

/**
 * The luminance plane of a YUV preview frame (NV21 and the other planar formats start with it),
 * with the large and the small window in frame coordinates. The detector looks for the ticket's
 * four edges in the band between the two windows.
 */
public final class PlanarYUVLuminanceSource {
    /** The least rise in mean luminance, from the surroundings to the paper, that counts as an edge. */
    private static final int MIN_EDGE_STEP = 24;

    private final byte[] yuvData;
    private final int dataWidth;
    private final Rect large;
    private final Rect small;
    private Rect detected;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, Rect large, Rect small) {
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.large = large;
        this.small = small;
    }

    private int luminance(int x, int y) {
        // The Y plane comes first, row by row. The & 0xff turns the signed byte into 0 to 255.
        return yuvData[y * dataWidth + x] & 0xff;
    }

    // Mean over the rows of the small window, so that the edge is measured where the ticket is.
    private int columnMean(int x) {
        int sum = 0;
        for (int y = small.top; y < small.bottom; y++) {
            sum += luminance(x, y);
        }
        // The max(1, ...) keeps an empty window from dividing by zero.
        return sum / Math.max(1, small.height());
    }

    private int rowMean(int y) {
        int sum = 0;
        for (int x = small.left; x < small.right; x++) {
            sum += luminance(x, y);
        }
        return sum / Math.max(1, small.width());
    }

    /**
     * Finds the strongest step to brighter luminance going inwards, between from (outside) and to
     * (inside); returns the first bright position, or -1 when no step is strong enough.
     */
    private int findEdge(int from, int to, boolean columns) {
        int direction = to > from ? 1 : -1;
        int best = -1;
        // Starting just below MIN_EDGE_STEP means a step must reach 24 to count. Because the test
        // is strict, ties keep the outermost position.
        int bestStep = MIN_EDGE_STEP - 1;
        // For example, from 48 to 144, p runs from 49 to 144 inclusive, and each p is compared
        // with its outer neighbour.
        for (int p = from + direction; p != to + direction; p += direction) {
            int step = columns ? columnMean(p) - columnMean(p - direction) : rowMean(p) - rowMean(p - direction);
            if (step > bestStep) {
                bestStep = step;
                best = p;
            }
        }
        return best;
    }

    /**
     * Returns the ticket's rectangle as {top-left, bottom-right} in frame coordinates, or null when
     * one of its edges is not in the band between the windows.
     */
    public ResultPoint[] calculateRectangleDetector() {
        // Cleared first, so a failed detection leaves no stale rectangle. The getters below need a
        // non-null result from this call.
        detected = null;
        int left = findEdge(large.left, small.left, true);
        // Rect right and bottom are exclusive, so the scan starts on the last pixel inside the
        // window.
        int right = findEdge(large.right - 1, small.right - 1, true);
        int top = findEdge(large.top, small.top, false);
        int bottom = findEdge(large.bottom - 1, small.bottom - 1, false);
        if (left < 0 || right < 0 || top < 0 || bottom < 0) {
            return null;
        }
        // The +1 keeps the right and bottom edge pixels inside the exclusive bounds.
        detected = new Rect(left, top, right + 1, bottom + 1);
        return new ResultPoint[] { new ResultPoint(left, top), new ResultPoint(right, bottom) };
    }

    /**
     * The detected rectangle's luminance, row by row.
     */
    public byte[] getMatrixDetector() {
        int width = detected.width();
        int height = detected.height();
        byte[] matrix = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(yuvData, (detected.top + y) * dataWidth + detected.left, matrix, y * width, width);
        }
        return matrix;
    }

    /**
     * The detected rectangle as a greyscale bitmap, turned 90 degrees clockwise when rotate is
     * true.
     */
    public Bitmap getGreyscaleBitmapDetector(boolean rotate) {
        int width = detected.width();
        int height = detected.height();
        int outWidth = rotate ? height : width;
        int outHeight = rotate ? width : height;
        int[] pixels = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                // Output (x, y) reads source column y, row height-1-x, so the output's top-left is
                // the source's bottom-left.
                int grey = rotate ? luminance(detected.left + y, detected.top + height - 1 - x)
                        : luminance(detected.left + x, detected.top + y);
                // Multiplying by 0x010101 copies grey into red, green and blue; alpha is opaque.
                pixels[y * outWidth + x] = 0xff000000 | (grey * 0x00010101);
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }
}
