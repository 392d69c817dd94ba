package com.belralor.zxing;

/**
 * Callback which is invoked when a possible result point (significant
 * point in the barcode image such as a corner) is found.
 */
public interface ResultPointCallback {
  /**
   * Called for each candidate point, which may not appear in the final result.
   */
  void foundPossibleResultPoint(ResultPoint point);
}
