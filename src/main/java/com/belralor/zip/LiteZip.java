/*
 * Declares a JNI bridge. Every method is native, so its work runs in a library outside Java. The
 * class has no fields, so any open archive or selected item is held on the native side. Each call
 * throws UnsatisfiedLinkError unless a native library binding these methods has been loaded first.
 */
package com.belralor.zip;

public class LiteZip {
    public native boolean openOnceAllUnZipFile(String zip, String unzipBase, String password);
    public native boolean openUnZipFile(String zip, String password);
    public native boolean closeUnZipFile();
    public native boolean isOpenUnZipFile();
    public native boolean setUnzipBaseFolder(String unzipBase);
    public native boolean createFullUnZipItem();
    public native boolean createFileSystemUnZipItem();
    public native byte[] createMemoryUnZipItem();
    public native boolean setIndexUnZipItem(int index);
    public native boolean findUnZipItem(String name);
    public native String getNameUnZipItem();
    public native String getPathNameUnZipItem();
    public native boolean isUnZipItemFolder();
    public native int getUnZipItemCount();
    public native int getUnZipResultError();
    public native String getUnZipResultErrorMsg();

    public native boolean createZipFile(String zip, String password);
    public native boolean isCreateZipFile();
    public native boolean addZipFile(String file, String dir, String saveName);
    /**
     * The three addZipFile overloads map to distinct JNI symbols, so the native library must bind
     * each signature separately.
     */
    public native boolean addZipFile(String file, String dir);
    public native boolean addZipFile(String file);
    public native boolean addZipFolder(String folder);
    public native boolean addZipBuffer(String buffer, String name, byte[] array);
    public native boolean closeZipFile();
    public native boolean isOpenZipFile();
    public native int getZipResultError();
    public native String getZipResultErrorMsg();
}
