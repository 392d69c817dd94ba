package com.belralor.zxing;

/**
 * A point of interest in an image, such as a corner of the detected rectangle.
 */
public class ResultPoint {
  /**
   * Floats in the coordinates of the image the point was found in.
   */
  private final float x;
  private final float y;

  public ResultPoint(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public final float getX() {
    return x;
  }

  public final float getY() {
    return y;
  }
}
