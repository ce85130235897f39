/*
 * Wraps Environment to report whether external storage is mounted and to return its root path as a
 * string. isMounted needs the state to be exactly MEDIA_MOUNTED, so read-only media counts as not
 * mounted.
 */
package com.android.app.util;

import android.os.Environment;

/**
 * 存储工具类
 * 
 */
public final class StorageUtils
{
    /**
     * 判断SDCard是否存在
     * @return true表示已存在，false表示不存在。
     */
    public static boolean isMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /** 
     * 取SDCard存储路径
     */
    public static String getExternalStoragePath()
    {
        return Environment.getExternalStorageDirectory().toString();
    }    
  
}
