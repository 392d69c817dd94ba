/*
 * Fetches a media file from a URL into a per-package folder on external storage, or into the app's
 * private file store when that folder can't be used, and reports where the copy lives. Sizes of
 * finished files are kept in private preferences as a list ordered most recently used first,
 * capped at 300 entries; a file counts as cached only when its recorded size is above zero and
 * equals its length on disk. startDownload and startDownloadAudioDevice fill the instance fields
 * that the download methods then read, so those fields carry one request at a time. Partly written
 * files are resumed with an HTTP Range request, and the audio variant feeds each received chunk to
 * an AudioDevice while it saves.
 */
package com.belralor.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each request overwrites the fields below, and the getters near the end report the outcome of the
 * most recent request on this instance.
 */
public class IntroMediaDownload {
    
    private final String TAG = IntroMediaDownload.class.getSimpleName();
    
    protected Context mContext = null;
    /**
     * URL of the current request, read by startDownloadTask.
     */
    protected String mDownUrl = null;
    /**
     * Bare file name, used both as a child of the cache folder and as a name in the app's private
     * file store.
     */
    protected String mSaveFile = null;
    protected String mCacheDirectory = null;
    /**
     * Absolute path of the target file, set before a download starts and kept after a cache hit.
     */
    protected String mCacheFile = null;
    /**
     * Recorded size of the cached file; it stays 0 until a cache hit or a finished download on
     * this same instance.
     */
    protected long mCacheFileSize = 0;
    /**
     * True when the external cache folder is the target, false for the private file store; the
     * download methods pick the path and the way they open the output from this flag.
     */
    protected Boolean mSaveStorage = true;
    
    /**
     * Set only by startDownloadAudioDevice; while it is null, every playback and notify call is
     * skipped.
     */
    protected AudioDevice mAudioDevice = null;
    
    private List<String> mArrayDoneReqFile = Collections.synchronizedList(new ArrayList<String>());  // 이미 다운로드 요청된 파일은 다시 다운로드하지 않음
    
    /**
     * On Android an empty ".nomedia" file makes the media scanner skip the folder. Creation errors
     * are logged and otherwise ignored.
     */
    public void createNoMediaFile(String directory){
        try {   
            File file = new File(directory + "/.nomedia");
            // 존재하지 않다면 생성.
            if(!file.exists()) {
                file.createNewFile();
            }
        } catch(Exception e){
            Log.d(TAG, "createNoMediaFile() Exception e");
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the absolute path of the shared "xappframework" folder under the external storage
     * root and makes sure it holds a .nomedia marker. It returns null when mkdirs fails or any
     * exception occurs.
     */
    public String getXAppCacheDirectory(Context context){
        String directory = null;
        try {   
            String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(sdcard + "/xappframework");
            // 존재하지 않다면 생성.
            if(file.exists() == false) {
                if(file.mkdirs()) {
                    directory = file.getAbsolutePath();
                    createNoMediaFile(directory);
                }
            } else {
                directory = file.getAbsolutePath();
                
                createNoMediaFile(directory);
            }
        }       
        catch(Exception e) {
            Log.d(TAG, "getXAppCacheDirectory() Directory Exception e");
            e.printStackTrace();
            directory = null;
        }
        return directory;
    }
    
    /**
     * Same as getXAppCacheDirectory, but one level deeper, under a folder named after the package;
     * mkdirs creates both levels at once. A null result makes the callers fall back to the private
     * file store.
     */
    public String getCacheDirectory(Context context){
        String directory = null;
        try {   
            String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(sdcard + "/xappframework/" + context.getPackageName());
            // 존재하지 않다면 생성.
            if(file.exists() == false) {
                if(file.mkdirs()) {
                    directory = file.getAbsolutePath();
                    createNoMediaFile(directory);
                }
            } else {
                directory = file.getAbsolutePath();
                
                createNoMediaFile(directory);
            }
        }       
        catch(Exception e) {
            Log.d(TAG, "getCacheDirectory() Directory Exception e");
            e.printStackTrace();
            directory = null;
        }
        return directory;
    }
    
    /**
     * A directory's entries are deleted first, each by a recursive call with the same bFolder, so
     * the directory is empty by the time it may be removed itself. Files are always deleted;
     * directories only when bFolder is true. The result is the delete result for target itself,
     * false when target did not exist, and true for a directory that was kept.
     */
    public boolean delete(String target, boolean bFolder) { // 파일삭제, 폴더도 가능
        File file = new File(target);
        if(file.isDirectory()) {
            String[] FileList = file.list();
            for(int index=0; index<FileList.length; index++) {
                String path = target + "/" + FileList[index];
                delete(path, bFolder);
            }
        }
        
        // The double negation here is just exists().
        if (!(!file.exists()) && file.isFile()) {
            return file.delete();
        }
        else if (!(!file.exists()) && bFolder == true && file.isDirectory()) {
            return file.delete();
        }
        
        if (file.exists() == false) {
            Log.i(TAG, target + " is not Found~!!");
            return false;   
        }
        return true;
    }
    
    /**
     * The name must resolve strictly inside directory. Example: directory /sd/xappframework/pkg
     * and name "../other/a.pcm" give the canonical path /sd/xappframework/other/a.pcm, which does
     * not start with "/sd/xappframework/pkg/", so an IOException is thrown; a name that resolves
     * to the directory itself is rejected the same way. Callers catch the exception.
     */
    private File getCacheChildFile(String directory, String fileName) throws IOException {
        File base = new File(directory).getCanonicalFile();
        File child = new File(directory + "/" + fileName);
        if (!child.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return child;
    }
    
    public boolean clearCacheDirectory(Context context){
        String directory = getCacheDirectory(context);
        // bFolder false empties the package cache directory but keeps the folders. Without a
        // cache directory there is nothing to clear.
        if (directory == null) return false;
        // Preference entries for the removed files stay; a later startDownload drops each one when
        // it finds its file missing.
        return(delete(directory, false));
    }
    
    /**
     * Returns a path only for a complete cached copy and stores it in the mCache fields. The size
     * lookup reads mContext in both branches, so a start method must have run first. The lookup
     * also moves a found entry to the front of the recently used list.
     */
    public String getCacheSavePath(Context context, String downUrl, String saveFile){
        String fileName = saveFile;
        
        String directory = getCacheDirectory(context);
        if (directory != null) {
            try {   
                File newFile = getCacheChildFile(directory, fileName);
                long liStoreFileSize = getLocalStoreFileSize(newFile.getAbsolutePath());            
                // Example: a recorded size of 5000 and a file length of 5000 is a hit; a length of
                // 3000 returns null.
                if (liStoreFileSize > 0 && newFile.exists() && liStoreFileSize == newFile.length()) {
                    mCacheDirectory = directory;
                    mCacheFile = newFile.getAbsolutePath();
                    mCacheFileSize = liStoreFileSize;
                    return mCacheFile;
                }
            }       
            catch(Exception e) {
                Log.d(TAG, "getCacheSavePath() File Exception e");
                e.printStackTrace();
            }
        }
        else {
            // Without an external cache folder, the file is looked for in the app's private file
            // store.
            try {
                File file = mContext.getFileStreamPath(fileName);
                long liStoreFileSize = getLocalStoreFileSize(file.getAbsolutePath());
                if (liStoreFileSize > 0 && file.exists() && liStoreFileSize == file.length()) {
                    mCacheDirectory = file.getParent();
                    mCacheFile = file.getAbsolutePath();
                    mCacheFileSize = liStoreFileSize;
                    return mCacheFile;
                }
            }
            catch(Exception e) {
                Log.d(TAG, "getCacheSavePath() Directory Exception e");
                e.printStackTrace();                        
            }
        }
        
        return null;
    }
    
    /*
     * 반환값: 1 = 이미 캐시에 있음, 0 = 별도 thread에서 다운로드 시작,
     *         2 = 다운로드 후 캐시 저장 완료, -1 = 실패 또는 이미 요청된 파일
     */
    public int startDownload(Context context, String downUrl, String saveFile, Boolean taskThread) {
        mContext = context;
        mDownUrl = downUrl;
        mSaveFile = saveFile;
        // The result fields are cleared first so the getters never report an earlier request.
        mCacheDirectory = "";
        mCacheFile = "";
        mCacheFileSize = 0;
        String fileName = mSaveFile;
        Boolean bNeedDownload = false;
        
        String directory = getCacheDirectory(context);
        try {
            if(directory != null) {
                mSaveStorage = true;
                File newFile = getCacheChildFile(directory, fileName);
                long liStoreFileSize = getLocalStoreFileSize(newFile.getAbsolutePath());
                // Cases: with no record (0), the download goes to this path and resumes any bytes
                // already there. A record equal to the length is a hit. A file longer than its
                // record is wiped together with the record. A file shorter than its record, say
                // 3000 bytes of a recorded 5000, is kept and resumed from byte 3000. A record
                // without a file is dropped.
                if (liStoreFileSize > 0) {
                    if (newFile.exists()) {
                        if (liStoreFileSize == newFile.length()) {
                            mCacheDirectory = directory;
                            mCacheFile = newFile.getAbsolutePath();
                            mCacheFileSize = liStoreFileSize;
                            Log.d(TAG, "preDown : this.mCacheFile = " + mCacheFile);
                            return 1;
                        }
                        else if (liStoreFileSize < newFile.length()){
                            clearLocalStoreFile(newFile.getAbsolutePath());
                            newFile.delete();
                        }
                    }
                    else {
                        clearLocalStoreFile(newFile.getAbsolutePath());
                    }                   
                }
                // Reached for every case that is not a hit, so the download target is set even
                // when there is no record.
                mCacheDirectory = directory;
                mCacheFile = newFile.getAbsolutePath();
                bNeedDownload = true;
            }
        }       
        catch(Exception e) {
            Log.d(TAG, "startDownload() File Exception e");
            e.printStackTrace();
        }
        
        // The private store is tried only when there is no cache folder or the checks above threw.
        if(bNeedDownload == false) {
            try {
                mSaveStorage = false;
                File file = mContext.getFileStreamPath(fileName);
                long liStoreFileSize = getLocalStoreFileSize(file.getAbsolutePath());
                if (liStoreFileSize > 0) {
                    if (file.exists()) {
                        if (liStoreFileSize == file.length()) {
                            mCacheDirectory = file.getParent();
                            mCacheFile = file.getAbsolutePath();
                            mCacheFileSize = liStoreFileSize;
                            return 1;
                        }   
                        else if (liStoreFileSize < file.length()){
                            clearLocalStoreFile(file.getAbsolutePath());
                            file.delete();
                        }
                    }
                    else {
                        clearLocalStoreFile(file.getAbsolutePath());
                    }                   
                }
                mCacheDirectory = file.getParent();
                mCacheFile = file.getAbsolutePath();
                bNeedDownload = true;
            }
            catch(Exception e) {
                Log.d(TAG, "startDownload() Directory Exception e");
                e.printStackTrace();
            }   
        }
        
        if(bNeedDownload == true) {
            final String sReqKey = "IntroMediaFileName://" + mSaveFile;
            // A name already requested returns -1 even when its file is not complete in the cache.
            if(mArrayDoneReqFile.contains(sReqKey) == true) return -1;
            
            if(taskThread == true) { // 별도 thread로 처리하면 응답값은 0
            
                // The background task gets its own copy of the URL and target, so a later
                // startDownload call on the same instance can't change them; it shares the list of
                // requested names. Runs are serialized on the class lock.
                IntroMediaDownload task = new IntroMediaDownload();
                task.mContext = mContext;
                task.mDownUrl = mDownUrl;
                task.mSaveFile = mSaveFile;
                task.mCacheFile = mCacheFile;
                task.mSaveStorage = mSaveStorage;
                task.mArrayDoneReqFile = mArrayDoneReqFile;
                // Only the copy's fields change while the download runs; this instance keeps the
                // target path with a size of 0, so completion can only be seen later through
                // getCacheSavePath or the preferences.
                Thread t = new Thread(null, task.mDownloadTask,"IntroMediaDownloadTask");
                t.start();
                return 0;
            }
            else {
                // This path blocks the caller for the whole transfer.
                if(startDownloadTask() == true) {
                    // Re-checking the cache confirms that the recorded size now equals the written
                    // length; 2 is returned only then.
                    String cacheFile = getCacheSavePath(mContext, mDownUrl, mSaveFile);
                    if(cacheFile != null){                      
                        return 2;
                    }               
                }
            }           
        }
        
        return -1;
    }
    
    /**
     * Upper bound on recorded entries; when the list is full, saving a new entry deletes the file
     * in the last slot.
     */
    private static final int MAX_LOCAL_STORE = 300;
    
    /**
     * Same cache decision as startDownload, but a cached copy is handed to the device's playPCM,
     * and a download always runs on the calling thread while it streams samples to the device.
     * Unlike startDownload, a name that was already requested returns -1 without any playback.
     * type is passed through to the device unchanged.
     */
    public int startDownloadAudioDevice(Context context, String downUrl, String saveFile, AudioDevice audioDevice, int type) {
        mContext = context;
        mDownUrl = downUrl;
        mSaveFile = saveFile;
        mAudioDevice = audioDevice;
        mCacheDirectory = "";
        mCacheFile = "";
        mCacheFileSize = 0;
        String fileName = mSaveFile;
        Boolean bNeedDownload = false;
        
        String directory = getCacheDirectory(context);
        try {
            if(directory != null) {
                mSaveStorage = true;
                File newFile = getCacheChildFile(directory, fileName);
                long liStoreFileSize = getLocalStoreFileSize(newFile.getAbsolutePath());
                if (liStoreFileSize > 0) {
                    if (newFile.exists()) {
                        if (liStoreFileSize == newFile.length()) {
                            mCacheDirectory = directory;
                            mCacheFile = newFile.getAbsolutePath();
                            mCacheFileSize = liStoreFileSize;
                            Log.d(TAG, "preDown : this.mCacheFile = " + mCacheFile);
                            playPCM(mCacheFile, type);
                            return 1;
                        }
                        else if (liStoreFileSize < newFile.length()){
                            clearLocalStoreFile(newFile.getAbsolutePath());
                            newFile.delete();
                        }
                    }
                    else {
                        clearLocalStoreFile(newFile.getAbsolutePath());
                    }                   
                }
                mCacheDirectory = directory;
                mCacheFile = newFile.getAbsolutePath();
                bNeedDownload = true;
            }
        }
        catch(Exception e) {
            Log.d(TAG, "startDownload() File Exception e");
            e.printStackTrace();
        }
        
        if(bNeedDownload == false) {
            try {
                mSaveStorage = false;
                File file = mContext.getFileStreamPath(fileName);
                long liStoreFileSize = getLocalStoreFileSize(file.getAbsolutePath());
                if (liStoreFileSize > 0) {
                    if (file.exists()) {
                        if (liStoreFileSize == file.length()) {
                            mCacheDirectory = file.getParent();
                            mCacheFile = file.getAbsolutePath();
                            mCacheFileSize = liStoreFileSize;   
                            playPCM(mCacheFile, type);
                            return 1;
                        }   
                        else if (liStoreFileSize < file.length()){
                            clearLocalStoreFile(file.getAbsolutePath());
                            file.delete();
                        }
                    }
                    else {
                        clearLocalStoreFile(file.getAbsolutePath());
                    }                   
                }
                mCacheDirectory = file.getParent();
                mCacheFile = file.getAbsolutePath();
                bNeedDownload = true;
            }
            catch(Exception e) {
                Log.d(TAG, "startDownload() Directory Exception e");
                e.printStackTrace();
            }
        }
        
        if(bNeedDownload == true) {
            final String reqKey = "IntroMediaFileName://" + mSaveFile;
            
            if(mArrayDoneReqFile.contains(reqKey) == false) {
                // Blocks until the whole body has been saved and fed to the device.
                if(playDownloadPCM(mDownUrl, type) == true) {
                    String cacheFile = getCacheSavePath(mContext, mDownUrl, mSaveFile);
                    if(cacheFile != null){
                        return 2;
                    }
                }
            }
        }
        else {
            // A cached file is played from the cache above, which returns 1. This branch is reached
            // only when neither store could be used, so it finds no file and returns -1.
            playPCM(mCacheFile, type);
        }
        
        return -1;
    }
    
    /**
     * Does nothing when no device was given.
     */
    private void playPCM(String file, int type) {
        if(mAudioDevice != null) {
            mAudioDevice.playPCM(file, type);
        }
    }
    
    /**
     * Works like getDownload, with a 2048-byte buffer and device callbacks: a notify with status 0
     * once the response arrives, status 1 at the end or on failure, and writeSamples for each
     * chunk. A resumed download feeds the device only the newly received bytes, not the part
     * already on disk.
     */
    private boolean playDownloadPCM(String downUrl, int type) {
        Boolean bResult = true;
        URL url = null;
        HttpURLConnection httpConn = null;
        InputStream is = null;
        byte[] binary = new byte[2048];
        long liTotalSize = 0;
        File newFile = null;
        try {
            url = new URL(downUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);  
            if(mSaveStorage == true)
                newFile = new File(mCacheFile);
            else
                newFile = mContext.getFileStreamPath(mSaveFile);
            // A nonzero existing length asks for the remainder with a Range header. A partial
            // answer (206) is appended and the size recorded is the whole; any other answer
            // starts the file over.
            if (newFile.length() > 0) {
                httpConn.setRequestProperty("Range", "bytes=" + newFile.length() + "-");
            }
            
            is = new BufferedInputStream(httpConn.getInputStream());
            
            // Sent only after getInputStream has returned, so a connection failure produces status
            // 1 without a status 0 first.
            if(mAudioDevice != null) {
                mAudioDevice.notifyPCM(type, 0, downUrl, 1000);
            }
            
            // getContentLength gives -1 when the length is unknown. Example: 3000 bytes on disk
            // and a 206 answer with Content-Length 2000 give a total of 5000.
            liTotalSize = httpConn.getContentLength();
            boolean partial = httpConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (partial) liTotalSize += newFile.length();
            
            // The name is marked as requested only after the server has answered, so a failed
            // connection does not block a later request.
            final String reqKey = "IntroMediaFileName://" + mSaveFile;
            if(mArrayDoneReqFile.contains(reqKey) == false) mArrayDoneReqFile.add(reqKey);
            
            // When the existing file is at least as long as the reported length, or the answer is
            // not the remainder, it is deleted so the write starts over. A missing length (-1)
            // always triggers this.
            if (newFile.length() >= liTotalSize || !partial) {
                newFile.delete();
            }
        } catch(Exception e) {
            Log.d(TAG, "playDownloadPCM() Exception e");
            e.printStackTrace();
            bResult = false;
        
            if(mAudioDevice != null) {
                mAudioDevice.notifyPCM(type, 1, downUrl, 1000);
            }
        }
        
        if(bResult == true) {
            FileOutputStream fos = null;
            try {
                int nRead = 0;
                // Both stores append after any partial data.
                if (mSaveStorage == true) { // appending write 사용
                    fos = new FileOutputStream(newFile, true);
                } else {
                    fos = mContext.openFileOutput(mSaveFile, Context.MODE_APPEND);
                }
                // Each chunk goes to the file first and then to the device, in arrival order.
                while ((nRead = is.read(binary)) != -1) {
                    fos.write(binary, 0, nRead);
                    if(mAudioDevice != null) {
                        mAudioDevice.writeSamples(binary, 0, nRead);
                    }
                }
                
                fos.flush();
                fos.close();
                is.close();
                
                if(mAudioDevice != null) {
                    mAudioDevice.notifyPCM(type, 1, downUrl, 1000);
                    Thread.sleep(1000);
                }
                
                Thread.sleep(100);
                // The recorded size is the whole file's, so a complete file is a cache hit.
                saveMediaInfoLocalStorage(newFile.getAbsolutePath(), liTotalSize);
                // Only this instance sees the new size; a background copy does not update the
                // instance that started it.
                mCacheFileSize = liTotalSize;
            } catch(Exception e) {
                Log.d(TAG, "playDownloadPCM() Exception e");
                e.printStackTrace();
                bResult = false;
                // The bytes written so far stay on disk, which lets a later request resume them.
                closeAfterError(fos, httpConn);
                
                if(mAudioDevice != null) {
                    mAudioDevice.notifyPCM(type, 1, downUrl, 1000);
                }
            }
        }

        return bResult;
    }
    
    /**
     * Entry point of the background Runnable and of the synchronous path in startDownload; it
     * works only with the fields that are already set.
     */
    public Boolean startDownloadTask() {
        if(getDownload(mDownUrl) == true) return true;
        
        return false;
    }
    
    /**
     * Reads mContext, mSaveFile, mCacheFile and mSaveStorage, which startDownload sets or copies
     * into a task. It returns false if the connection or the write fails. After a failed write,
     * the partial file and any old record remain, so the next request sends a Range header for the
     * rest.
     */
    public Boolean getDownload(final String downUrl) {
        Boolean bResult = true;
        URL url = null;
        HttpURLConnection httpConn = null;
        InputStream is = null;
        byte[] binary = new byte[1024];
        long liTotalSize = 0;
        File newFile = null;
        try {
            url = new URL(downUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);  
            if(mSaveStorage == true)
                newFile = new File(mCacheFile);
            else
                newFile = mContext.getFileStreamPath(mSaveFile);
            if (newFile.length() > 0) {
                httpConn.setRequestProperty("Range", "bytes=" + newFile.length() + "-");
            }
            
            is = new BufferedInputStream(httpConn.getInputStream());
            
            liTotalSize = httpConn.getContentLength();
            boolean partial = httpConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (partial) liTotalSize += newFile.length();
            
            final String reqKey = "IntroMediaFileName://" + mSaveFile;
            if(mArrayDoneReqFile.contains(reqKey) == false) mArrayDoneReqFile.add(reqKey);
            
            // Example: 3000 bytes on disk and a 206 answer with 2000 bytes give a total of 5000,
            // so the file is kept and appended to. A 200 answer means the whole body is coming, so
            // the old bytes are deleted first.
            if (newFile.length() >= liTotalSize || !partial) {
                newFile.delete();
            }
        } catch(Exception e) {
            Log.d(TAG, "getDownload() Exception e");
            e.printStackTrace();
            return false;
        }
        
        if(bResult == true) {
            FileOutputStream fos = null;
            try {
                int nRead = 0;
                if (mSaveStorage == true) { // appending write 사용
                    fos = new FileOutputStream(newFile, true);
                } else {
                    // MODE_APPEND on a file deleted just above starts from an empty file.
                    fos = mContext.openFileOutput(mSaveFile, Context.MODE_APPEND);
                }
                while ((nRead = is.read(binary)) != -1) {
                    fos.write(binary, 0, nRead);
                }
                
                fos.flush();
                fos.close();
                is.close();
                
                Thread.sleep(100);
                saveMediaInfoLocalStorage(newFile.getAbsolutePath(), liTotalSize);
                mCacheFileSize = liTotalSize;
            } catch(Exception e) {
                Log.d(TAG, "getDownload() Exception e");
                e.printStackTrace();
                closeAfterError(fos, httpConn);
                return false;
            }
        }

        return true;
    }
    
    /**
     * A download that fails while it reads or writes closes its file and drops its connection,
     * which closes the network stream.
     */
    private void closeAfterError(FileOutputStream fos, HttpURLConnection httpConn) {
        // An error while closing is ignored so that the connection is still dropped.
        try {
            if (fos != null) fos.close();
        } catch (IOException e) {
        }
        httpConn.disconnect();
    }
    
    /**
     * Scans slots 1 to the count for the path, ignoring case, and returns its size, or 0 when it
     * is not found. A hit in a later slot moves to slot 1 and pushes the slots before it back by
     * one: with A, B, C, looking up C gives C, A, B. The count does not change.
     */
    private long getLocalStoreFileSize(String newfilePath) {
        long liFileSize = 0;
        
        SharedPreferences prefPrivate = getPrivatePreferences(mContext);
        SharedPreferences.Editor prefEditor = prefPrivate.edit();
        int nCount = prefPrivate.getInt("IntroMediaCount", 0);
        
        for(int i=1; i<=nCount; i++) {  
            String filePath = prefPrivate.getString("IntroMediaFilePath"+i, "");
            if(filePath.equalsIgnoreCase(newfilePath) == true) {
                liFileSize = prefPrivate.getLong("IntroMediaFileSize"+i, 0);
                if(i>1) {
                    for(int j=i-1; j>=1; j--) {
                        String filePathTemp = prefPrivate.getString("IntroMediaFilePath"+j, "");
                        long liFileSizeTemp = prefPrivate.getLong("IntroMediaFileSize"+j, 0);
                        prefEditor.putString("IntroMediaFilePath"+(j+1), filePathTemp);
                        prefEditor.putLong("IntroMediaFileSize"+(j+1), liFileSizeTemp);
                    }
                    prefEditor.putString("IntroMediaFilePath1", filePath);
                    prefEditor.putLong("IntroMediaFileSize1", liFileSize);
                    prefEditor.commit();                
                }
                return liFileSize;
            }
        }
        return liFileSize;
    }
    
    /**
     * Removes the entry, moves every later slot up by one, lowers the count, and deletes the file.
     * A path that is not recorded leaves both the preferences and the file unchanged. Example:
     * removing A from A, B, C leaves B, C with a count of 2.
     */
    private void clearLocalStoreFile(String clearfilePath) {
        SharedPreferences prefPrivate = getPrivatePreferences(mContext);
        SharedPreferences.Editor prefEditor = prefPrivate.edit();
        int nCount = prefPrivate.getInt("IntroMediaCount", 0);
        
        for(int i=1; i<=nCount; i++) {
            String filePath = prefPrivate.getString("IntroMediaFilePath"+i, "");
            if(filePath.equalsIgnoreCase(clearfilePath) == true) {
                if(nCount == i) {
                    prefEditor.remove("IntroMediaFilePath"+i);
                    prefEditor.remove("IntroMediaFileSize"+i);
                } else {
                    for(int j=i; j<nCount; j++) {
                        String filePathTemp = prefPrivate.getString("IntroMediaFilePath"+(j+1), "");
                        long liFileSizeTemp = prefPrivate.getLong("IntroMediaFileSize"+(j+1), 0);
                        prefEditor.putString("IntroMediaFilePath"+j, filePathTemp);
                        prefEditor.putLong("IntroMediaFileSize"+j, liFileSizeTemp);
                        prefEditor.remove("IntroMediaFilePath"+(j+1));
                        prefEditor.remove("IntroMediaFileSize"+(j+1));
                    }
                }
                prefEditor.putInt("IntroMediaCount", nCount-1);
                prefEditor.commit();
                
                File file = new File(clearfilePath);
                if(file.exists()) file.delete();   
                return;
            }
        }
    }
    
    /**
     * Puts the path in slot 1 and moves the other slots back by one. An existing entry for the
     * same path is not removed, so lookups, which stop at the first match from slot 1, see the new
     * size.
     */
    public void saveMediaInfoLocalStorage(String newFilePath, long liFileSize) {
        SharedPreferences prefPrivate = getPrivatePreferences(mContext);
        SharedPreferences.Editor prefEditor = prefPrivate.edit();
        int nCount = prefPrivate.getInt("IntroMediaCount", 0);
        // With the list full, slot 300 is never moved because of the i < MAX_LOCAL_STORE check, so
        // its file is deleted here and its entry is overwritten by slot 299.
        if(nCount >= MAX_LOCAL_STORE) {
            // 기존 것을 삭제후 공간 확보
            String filePath = prefPrivate.getString("IntroMediaFilePath"+MAX_LOCAL_STORE, "");
            if (filePath.length() > 0) {
                File newFile = new File(filePath);
                if (newFile.exists())
                    newFile.delete();   // 기존 파일 삭제
            }
        }
        // 기존 항목들을 한 칸씩 뒤로 이동
        for(int i=nCount; i>=1; i--) {
            if(i < MAX_LOCAL_STORE) {
                String filePathTemp = prefPrivate.getString("IntroMediaFilePath"+i, "");
                long liFileSizeTemp = prefPrivate.getLong("IntroMediaFileSize"+i, 0);
                // An empty or zero-size entry is not carried forward; the slot it would move into
                // is cleared.
                if(filePathTemp.length() > 0 && liFileSizeTemp > 0) {
                    prefEditor.putString("IntroMediaFilePath"+(i+1), filePathTemp);
                    prefEditor.putLong("IntroMediaFileSize"+(i+1), liFileSizeTemp);
                } else {
                    prefEditor.remove("IntroMediaFilePath"+(i+1));
                    prefEditor.remove("IntroMediaFileSize"+(i+1));
                }
            }
        }
        prefEditor.putString("IntroMediaFilePath1", newFilePath);
        prefEditor.putLong("IntroMediaFileSize1", liFileSize);
        // Example: with 300 entries, 299 of them move back, the new one lands in slot 1, and the
        // count stays 300.
        if(nCount < MAX_LOCAL_STORE) {
            prefEditor.putInt("IntroMediaCount", nCount+1);
        }
        prefEditor.commit();
    }
    
    /**
     * Static so that it can be used without an instance; every lookup in this class goes through
     * this private preferences file.
     */
    public static SharedPreferences getPrivatePreferences(Context context) {
        return context.getSharedPreferences("WebAppPrivate", Context.MODE_PRIVATE);
    }
    
    public String getCacheDirectory() {
        return mCacheDirectory;
    }
    
    public String getCacheFile() {
        return mCacheFile;
    }
    
    /**
     * Stays 0 on the instance that started a background download.
     */
    public long getCacheFileSize() {
        return mCacheFileSize;
    }
    
    /**
     * Runs on the thread started by startDownload. The class lock lets only one background
     * download run at a time across all instances in the process; synchronous downloads do not
     * take this lock.
     */
    private Runnable mDownloadTask = new Runnable() {
        @Override
        public void run() {
            synchronized (IntroMediaDownload.class) {
                startDownloadTask();
            }
        }
    };
}
