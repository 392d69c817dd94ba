/*
 * Forwards each candidate point the detector reports to ViewfinderView, which stores it under a
 * lock and posts a redraw, so this may be called from any thread.
 */
package com.belralor.lotto.reader;

import com.belralor.zxing.ResultPoint;
import com.belralor.zxing.ResultPointCallback;

/**
 * Hands each point the detector finds to the viewfinder overlay.
 */
final class ViewfinderResultPointCallback implements ResultPointCallback {
    private final ViewfinderView viewfinderView;

    ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }
}
