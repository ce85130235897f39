/*
 * Holds compile-time switches and cache file and folder names, plus two methods that read the
 * test-mode string from the AppSettings instance. isTestMode and getBaseUrl make the same check,
 * so whichever host getBaseUrl returns always agrees with isTestMode.
 */
package com.android.app.config;

import com.android.app.model.AppSettings;

/**
 * 应用配置类
 * 
 */
public final class AppConfig
{
	public static final boolean IS_SHOW_ALL = false; //是否显示所有
	public static final boolean IS_SHOW_WARN = false; //是否显示警告
	public static final boolean IS_USE_TB = true; //是否采用TB
	public static final String TEST_UUID = "1"; //测试UUID
	public static final String UUGO_ROOT = "UUGO1.1.0";
 
	public static final String HTML_NAME = "index.html";
	public static final String ADVERT_ZIP = "Advert.zip";
	public static final String ADVERT_DIR = "AdvertCache";
	public static final String FILE_CACHE_DIR = "FileCache";
	public static final String DOWN_LOAD_DIR = "DownLoad"; //下载缓存
 
	public static final String PACKAGE_FILE = "ApkInfos.txt";
	public static final String ACTION_FILE = "Action.txt";
	
	public static final String USE_TB_OR_SERVICE = "TB";
	 
    /** 
     * 判断是否为测试环境
     * @return boolean 
     */
	public static boolean isTestMode()
	{
		// Calling equals on the literal keeps a null test mode from throwing; null then gives
		// false.
		return "true".equals(AppSettings.getInstance().getTestMode());
	}
	
	/** 
     * 动态获取加载网址
     * @return String 
     */
	public static String getBaseUrl()
	{
		// Only the exact string "true" picks the test host; null, "" or "True" fall through to the
		// production address.
		if("true".equals(AppSettings.getInstance().getTestMode()))
		{
			return "http://test.server.example/api";
		}
		else
		{
			return "http://server.example/api";		
		}
	}		
}
