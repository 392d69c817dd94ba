package com.belralor.zxing;

/**
 * The general exception class throw when something goes wrong
 * during decoding of a barcode. This includes, but is not limited to,
 * failing checksums / error correction algorithms, being unable to locate
 * finder timing patterns, and so on.
 */
public abstract class ReaderException extends Exception {

  /**
   * Package-private, so only classes in this package can subclass it.
   */
  ReaderException() {
  }

  // Stack traces are never captured for this exception type.
  @Override
  public final Throwable fillInStackTrace() {
    // Returning null skips stack capture, which keeps frequent throws cheap.
    return null;
  }

}
