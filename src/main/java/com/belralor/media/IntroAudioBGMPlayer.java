/*
 * Plays one background audio track through MediaPlayer, from a local cached copy that mMediaDown
 * locates, from a downloaded file, or from a stream. playAudio sends an "http" path to a
 * QueryDownTask when mAudioMode is DOWN_AUDIO. Otherwise it tries the cache with syncPlayAudio and
 * falls back to a QueryStreamTask when that fails. Both tasks work out a Uri in the background,
 * then on the main thread release the old player, build a new one and start it once prepareAsync
 * completes. mPlayStatus records stop, play or pause as these calls change it.
 */
package com.belralor.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

public class IntroAudioBGMPlayer {

	private final String TAG = IntroAudioBGMPlayer.class.getSimpleName();
	private Context mContext;

	private String mPath;
	private String mCachePath;

	private static final int LOCAL_AUDIO = 1;
	private static final int STREAM_AUDIO = 2;
	private static final int DOWN_AUDIO = 3;

	/**
	 * Under the default STREAM_AUDIO, even "http" paths try the cache first and otherwise stream;
	 * only setAudioMode(DOWN_AUDIO) makes them download.
	 */
	private int mAudioMode = STREAM_AUDIO;    // Default to streaming audio mode

	private static final int AUDIO_STATUS_STOP = 0;
	private static final int AUDIO_STATUS_PLAY = 1;
	private static final int AUDIO_STATUS_PAUSE = 2;

	private Boolean mIsLooping = false;
	private int mPlayStatus = AUDIO_STATUS_STOP;

	private MediaPlayer mMediaPlayer;
	private IntroMediaDownload mMediaDown;

	public IntroAudioBGMPlayer(Context context, IntroMediaDownload media) {
		mContext = context;
		mMediaDown = media;
	}

	/**
	 * The mode is not checked. Only DOWN_AUDIO changes playAudio's branch, and any other value
	 * behaves like streaming.
	 */
	public void setAudioMode(int mode){
		mAudioMode = mode;
	}

	public String getPath() {
		return mPath;
	}

	public String getCachePath() {
		return mCachePath;
	}

	/**
	 * Prepares the cached copy but does not start it. It returns false for a null path, when
	 * syncOpenAudio finds no slash past index 0, when there is no cache path, or when preparing
	 * fails.
	 */
	public Boolean openAudio(String path) {
		Boolean isSuc = false;

		if (path != null) {
			mPath = path;

			isSuc = syncOpenAudio();
		}
		return isSuc;
	}

	private Boolean syncOpenAudio() {

		// idxStart > 0 rejects paths with no slash or only a leading one. For example, "/a.mp3"
		// gives 0 and fails, while "x/a.mp3" gives 1 and fName "a.mp3".
		int idxStart = mPath.lastIndexOf('/');
		if(idxStart > 0) {
			String fName = "";
		    fName = mPath.substring(idxStart + 1);
			mCachePath = mMediaDown.getCacheSavePath(mContext, mPath, fName);
		}else {
			return false;
		}

		// A null cache path skips building a player and returns false.
		if(mCachePath != null) {
			try {
				if (mMediaPlayer != null) mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(mContext, Uri.parse(mCachePath) );
				mMediaPlayer.prepare();

				return true;
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error sync playing audio!", e);
			}
		}

		return false;
	}

	public void playAudio(String path, Boolean isloop) {

		if (path != null) {
			mPath = path;

			// A null isloop keeps the looping setting from earlier calls.
			if(isloop != null){
				mIsLooping = isloop;
			}

			// The download branch skips the cache lookup entirely.
			if(mPath.startsWith("http") && (mAudioMode == DOWN_AUDIO)) {
				// Server File
				// Download First & Play Audio
				mQueryDownTask = (QueryDownTask) new QueryDownTask().execute(mPath);
			}else {
				// A false result here (no usable slash, no cache path, or a player error) falls
				// back to streaming the original path.
				if(syncPlayAudio() != true){
					// Streaming Audio
			        mQueryStreamTask = (QueryStreamTask) new QueryStreamTask().execute(mPath);
				}
			}
        }
    }

	private Boolean syncPlayAudio() {

		int idxStart = mPath.lastIndexOf('/');
		if(idxStart > 0) {
			String fName = "";
		    fName = mPath.substring(idxStart + 1);
			mCachePath = mMediaDown.getCacheSavePath(mContext, mPath, fName);
		}else {
			return false;
		}

		if(mCachePath != null) {
			try {
				// A new player is created on each call; the previous one is released.
				if (mMediaPlayer != null) mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(mContext, Uri.parse(mCachePath) );
				if(mIsLooping){
					mMediaPlayer.setLooping(mIsLooping);
				}
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mPlayStatus = AUDIO_STATUS_PLAY;

				return true;
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error sync playing audio!", e);
			}
		}

		return false;
	}

	/**
	 * Applies to the current player at once and to every player the class creates later.
	 */
	public void setLooping(Boolean isloop) {
		mIsLooping = isloop;
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(mIsLooping);
		}

	}

	public void stopAudio() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mPlayStatus = AUDIO_STATUS_STOP;
		}
	}

	public void pauseAudio() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			mPlayStatus = AUDIO_STATUS_PAUSE;
		}
	}

	public void resumeAudio() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			mPlayStatus = AUDIO_STATUS_PLAY;
		}

	}

	protected QueryDownTask mQueryDownTask;
	protected QueryStreamTask mQueryStreamTask;

	private class ProgressUpdateInfo {
		public String mMsg;

		public ProgressUpdateInfo(String pMsg) {
			mMsg = pMsg;
		}
	}

	/**
	 * Downloads the file in the background and returns its cached location as a Uri. onPostExecute
	 * then builds and asynchronously prepares the player on the main thread.
	 */
	private class QueryDownTask extends AsyncTask<String, ProgressUpdateInfo, Uri> {

		private boolean mShowedError = false;

		@Override
		protected Uri doInBackground(String... pParams) {

			if (isCancelled()) {
				return null;
			}
			try {
				String lUriStr = pParams[0];

				publishProgress(new ProgressUpdateInfo("Start Downloading Audio File"));

				if (isCancelled()) {
					return null;
				}

				String fName = "";
				String cacheFileName = "";
				int idxStart = lUriStr.lastIndexOf('/');
				if(idxStart > 0) {
				    fName = lUriStr.substring(idxStart + 1);
				}else {
					// error
					publishProgress(new ProgressUpdateInfo("Error Audio Url"));
					mPlayStatus = AUDIO_STATUS_STOP;
					return null;
				}

				// Only a result above zero counts as success; zero or a negative value ends the
				// task with status STOP.
				int percent = mMediaDown.startDownload(mContext, lUriStr, fName, false);

				if(percent > 0) {
					// The cached file name is read back from mMediaDown after the download, so it
					// depends on that object's state from this call.
					cacheFileName = mMediaDown.getCacheFile();
				}else {
					publishProgress(new ProgressUpdateInfo("Failed Downloading Audio File"));
					mPlayStatus = AUDIO_STATUS_STOP;
					return null;
				}

				publishProgress(new ProgressUpdateInfo("Finished Downloading Audio File"));

				return Uri.parse(cacheFileName);

			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error occurred while retrieving information from YouTube.", e);
				mPlayStatus = AUDIO_STATUS_STOP;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Uri pResult) {
			super.onPostExecute(pResult);
			try {
				if (isCancelled()) {
					return;
				}

				// Throwing a null result sends it to the catch below, which logs it and sets
				// status STOP.
				if (pResult == null) {
					throw new RuntimeException("Invalid NULL Url.");
				}

				if (mMediaPlayer != null) mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(mContext, pResult);
				if(mIsLooping){
					mMediaPlayer.setLooping(mIsLooping);
				}
				if (isCancelled()) {
					return;
				}

				// The completion listener does nothing beyond its cancel check, so mPlayStatus
				// stays PLAY after a non-looping track ends.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer pMp) {
						if (isCancelled()) {
							return;
						}

					}
				});
				if (isCancelled()) {
					return;
				}
				// Playback starts only once prepareAsync completes, and mPlayStatus becomes PLAY
				// only then.
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer pMp) {
						if (isCancelled()) {
							return;
						}

						mMediaPlayer.start();
						mPlayStatus = AUDIO_STATUS_PLAY;
					}
				});
				// A cancel caught here returns before preparing, leaving the new unprepared player
				// in mMediaPlayer.
				if (isCancelled()) {
					return;
				}
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error playing audio!", e);
				mPlayStatus = AUDIO_STATUS_STOP;
			}
		}
	}

	/**
	 * Does no network work in the background; it only turns the path into a Uri, and MediaPlayer
	 * streams from it after prepareAsync.
	 */
	private class QueryStreamTask extends AsyncTask<String, ProgressUpdateInfo, Uri> {

		private boolean mShowedError = false;

		@Override
		protected Uri doInBackground(String... pParams) {

			if (isCancelled()) {
				return null;
			}
			String lUriStr = null;
			try {
				lUriStr = pParams[0];

				publishProgress(new ProgressUpdateInfo("Start Streaming Audio Play"));

			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error occurred while retrieving information from YouTube.", e);
			}

			// lUriStr stays null only when the first parameter is null or missing, which the catch
			// above absorbs.
			if( lUriStr != null){
				return Uri.parse(lUriStr);
			}else{

				mPlayStatus = AUDIO_STATUS_STOP;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Uri pResult) {
			super.onPostExecute(pResult);
			try {
				if (isCancelled()) {
					return;
				}

				if (pResult == null) {
					throw new RuntimeException("Invalid NULL Url.");
				}

				if (mMediaPlayer != null) mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(mContext, pResult);
				if(mIsLooping){
					mMediaPlayer.setLooping(mIsLooping);
				}
				if (isCancelled()) {
					return;
				}

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer pMp) {
						if (isCancelled()) {
							return;
						}

					}
				});
				if (isCancelled()) {
					return;
				}
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer pMp) {
						if (isCancelled()) {
							return;
						}

						mMediaPlayer.start();
						mPlayStatus = AUDIO_STATUS_PLAY;
					}
				});
				if (isCancelled()) {
					return;
				}
				// Preparing asynchronously keeps the main thread free while the stream buffers.
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error playing audio!", e);
				mPlayStatus = AUDIO_STATUS_STOP;
			}
		}
	}
}
