package com.belralor.zxing;

/**
 * What a detection found: its text, the raw bytes that go on to recognition and the points that
 * mark where it lies in the frame.
 */
public final class Result {
  private final String text;
  private final byte[] rawBytes;
  private final ResultPoint[] resultPoints;

  public Result(String text, byte[] rawBytes, ResultPoint[] resultPoints) {
    this.text = text;
    this.rawBytes = rawBytes;
    this.resultPoints = resultPoints;
  }

  public byte[] getRawBytes() {
    // The array itself is returned, not a copy.
    return rawBytes;
  }

  public ResultPoint[] getResultPoints() {
    return resultPoints;
  }

  @Override
  public String toString() {
    // The text as given, including null.
    return text;
  }
}
