/*
 * Plays the intent's data URI in a title-less, full-screen VideoView with a media controller, and
 * finishes the activity on completion or on error.
 */
package com.belralor.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose URI is the intent's data, full screen with playback controls, and closes
 * when it completes or fails.
 */
public class IntroVideoActivity extends Activity {
	protected VideoView mVideoView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mVideoView = new VideoView(this);
		setContentView(mVideoView);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				// Returning true marks the error as handled, so the completion listener is not
				// called as well.
				return true;
			}
		});
		mVideoView.setVideoURI(getIntent().getData());
		mVideoView.start();
	}
}
