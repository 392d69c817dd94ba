/*
 * Plays a short beep from a bundled audio asset when the ringer is in normal mode. updatePrefs
 * decides whether to beep and builds one MediaPlayer lazily. The player loads from a copy of the
 * asset that getAssetsAudioFile writes to storage once and reuses afterwards.
 * playBeepSoundAndVibrate replays that player, and close releases it so the next updatePrefs
 * builds a fresh one.
 */
package com.belralor.lotto.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Manages beeps and vibrations.
 */
public final class BeepManager {

    private static final String TAG = BeepManager.class.getSimpleName();

    /**
     * Applied to both channels in setVolume, where 1.0 is full scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Milliseconds passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        updatePrefs();
    }

    /**
     * The player is built once and kept. A later call with beeping still on reuses it; a call with
     * beeping off leaves it allocated, but playBeep blocks playback.
     */
    public void updatePrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        playBeep = shouldBeep(prefs, activity);
        vibrate = false;
        if (playBeep && mediaPlayer == null) {
            // Play on the music stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // buildMediaPlayer returns null when loading fails, so the next updatePrefs tries
            // again.
            mediaPlayer = buildMediaPlayer(activity);
        }
    }

    /**
     * Releases the player; the next updatePrefs builds a new one.
     */
    public void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            // The completion listener rewinds to 0, so each start plays the beep from its
            // beginning.
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Beeps only in RINGER_MODE_NORMAL; silent or vibrate mode gives false.
     */
    private static boolean shouldBeep(SharedPreferences prefs, Context activity) {
        boolean shouldPlayBeep = true;
        if (shouldPlayBeep) {
            // See if sound settings overrides this
            AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                shouldPlayBeep = false;
            }
        }
        return shouldPlayBeep;
    }

    private static MediaPlayer buildMediaPlayer(Context activity) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When the beep has finished playing, rewind to queue up another one.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.seekTo(0);
            }
        });
        try {
            Uri fileUrl = getAssetsAudioFile(activity, "audio/beep.ogg", "beep.ogg");
            if (fileUrl != null) 
            {
                mediaPlayer.setDataSource(activity, fileUrl);
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                // Prepared synchronously here, so the later start call can play at once.
                mediaPlayer.prepare();
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            mediaPlayer = null;
        }
        return mediaPlayer;
    }
    
    // Copies the asset to external storage (or private storage as fallback) once and returns its file Uri.
    private static Uri getAssetsAudioFile(Context context, String assetUrl, String saveFile) 
    {	
    	Uri uri=null;
    	File dir = null;
    	File f = null;
    	String directoryPath = null;
    	String fileName = saveFile;
    	Boolean bSdCard = false;
    	
    	try 
    	{
    		// The folder is "xappframework" under external storage. If mkdir fails, directoryPath
    		// falls back to the storage root, but dir then does not exist, so the private-storage
    		// branch below is taken instead.
    		dir = new File(Environment.getExternalStorageDirectory(), "xappframework");
    		if (!dir.exists())
    		{
    			if (dir.mkdir() == false)
    			{
    				directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    			}
    			else
    			{
    				directoryPath = dir.getAbsolutePath();
    			}
    		}
    		else
    		{
    			directoryPath = dir.getAbsolutePath();
    		}
    	}
		catch (Exception e)
		{
			Log.d(TAG, "getAssetsAudioFile() Directory Exception e"); //$NON-NLS-1$
			e.printStackTrace();
		}
    	
		if (dir.exists())
		{
			try 
			{
				f = new File(directoryPath+"/"+fileName); //$NON-NLS-1$
				// A file left by an earlier call is returned as is, so the copy below runs once
				// per location.
				if (f.exists()) 
				{
					uri = Uri.fromFile(f);
					return uri;
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "getAssetsAudioFile() read sdcard file Exception e"); //$NON-NLS-1$
				e.printStackTrace();
			}
			// Marks the external case, which the copy writes through a FileOutputStream on f.
			// Otherwise openFileOutput writes the same name in private storage, where
			// getFileStreamPath already pointed f.
			bSdCard = true;
		}
		else
		{
			try 
			{						
				context.getDir("IntroMedia", Context.MODE_PRIVATE); //$NON-NLS-1$						
				f = context.getFileStreamPath(fileName);
				if (f.exists()) 
				{
					uri = Uri.fromFile(f);
					return uri;
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "getAssetsAudioFile() read private file Exception e"); //$NON-NLS-1$
				e.printStackTrace();
			}	
		}
		
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try
		{
			// createNewFile returns false if the file already exists, and uri then stays null.
			if (f.createNewFile()) 
			{						
				byte[] readedByte = new byte[1024]; 
				
				bis = new BufferedInputStream(context.getAssets().open(assetUrl)); 
				
				if (bSdCard)
				{
					fos = new FileOutputStream(f, true);
				}
				else
				{
					fos = context.openFileOutput(fileName, Activity.MODE_PRIVATE); 
				}

				int numRead=0; 
				// Copies in 1024-byte chunks: a 2500-byte asset takes reads of 1024, 1024 and 452,
				// then -1 ends the loop.
				while(true) 
				{
					numRead = bis.read(readedByte);
					if (numRead == -1) 
					{ 
						break;
					}
					fos.write(readedByte, 0, numRead); 
				}
				fos.flush();
				fos.close();
				bis.close();
				
				uri = Uri.fromFile(f);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "getAssetsAudioFile() Create File Exception e"); //$NON-NLS-1$
			e.printStackTrace();
			// A failed copy closes its streams and leaves no partial file to be taken as the beep
			// on a later start.
			try
			{
				if (fos != null) fos.close();
				if (bis != null) bis.close();
			}
			catch (IOException e2)
			{
			}
			if (f != null) f.delete();
		}
				
		// Null when the copy failed or was skipped; buildMediaPlayer then leaves the player
		// without a data source.
		return uri;
	}
}
