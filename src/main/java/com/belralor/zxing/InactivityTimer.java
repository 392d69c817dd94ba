package com.belralor.zxing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after a stretch with no onActivity() call, counting from when the timer is
 * made, so an idle scanner does not keep the camera open for ever.
 */
public final class InactivityTimer {
  private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

  /**
   * Bound to the main looper, so finish() runs on the UI thread whichever thread built the timer.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable finisher;

  public InactivityTimer(final Activity activity) {
    finisher = new Runnable() {
      public void run() {
        activity.finish();
      }
    };
    // Armed at construction, so the count starts even if onActivity() is never called.
    onActivity();
  }

  public void onActivity() {
    // Removing first keeps at most one finish pending, so each call restarts the full five
    // minutes.
    handler.removeCallbacks(finisher);
    handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
  }

  public void shutdown() {
    handler.removeCallbacks(finisher);
  }
}
