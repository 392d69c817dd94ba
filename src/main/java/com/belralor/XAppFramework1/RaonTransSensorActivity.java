package com.belralor.XAppFramework1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The translucent popup that RaonSensorWebView opens for a link: it shows the intent's "url" in a
 * RaonSensorWebView "height" pixels tall (the whole screen when 0), loads it after "delay" ms,
 * and runs the view's sensors while the activity is in front.
 */
public class RaonTransSensorActivity extends Activity {
	protected RaonSensorWebView mSensorWebView;
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		final String url = getIntent().getStringExtra("url");
		int height = getIntent().getIntExtra("height", 0);
		int delay = getIntent().getIntExtra("delay", 0);

		FrameLayout layout = new FrameLayout(this);
		mSensorWebView = new RaonSensorWebView(this);
		// A height of 0 or less fills the screen. A smaller view sits at the bottom, leaving the
		// rest translucent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				height > 0 ? height : ViewGroup.LayoutParams.FILL_PARENT,
				Gravity.BOTTOM);
		layout.addView(mSensorWebView, params);
		setContentView(layout);

		// With the default delay of 0, the load is still posted, so it runs after onCreate
		// returns.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mSensorWebView.setLoadUrl(url);
			}
		}, delay);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorWebView.start();
	}

	@Override
	protected void onPause() {
		// Sensors stop before super.onPause, the mirror of start() after super.onResume.
		mSensorWebView.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops a load still pending, so it never runs after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
