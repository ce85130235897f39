/*
 * Holds fixed codes as constants: record actions as decimal strings and network type selectors as
 * ints. Nothing is computed here; callers compare their values against these, using equals for the
 * string codes.
 */
package com.android.app.config;

/**
 * 记录操作码类
 * 
 */
public final class ActionCodes
{
	/**
	 * Start and stop take "0" and "1", so the operation codes below go on from "2" to "15" and no
	 * value is shared across the two groups.
	 */
	public static final String ACTION_START = "0";
	public static final String ACTION_STOP = "1";
	/**
	 * 网络类型
	 */
	public static final int TYPE_ANY = 0;		//不限
	/**
	 * Network types are ints while action codes are strings, so a value from one group can never
	 * equal one from the other.
	 */
	public static final int TYPE_WIFI = 1;		//WIFI
	public static final int TYPE_NO = 2;		//无
			
	/**
	 * 操作类型
	 */
	public static final String ACTION_INSTALL = "2";	//安装
	public static final String ACTION_UNINSTALL = "3";	//卸载
	public static final String ACTION_DEBLOCKING = "4";	//解锁
	public static final String ACTION_ADJUSTVOLUME = "5";//调节音量
	public static final String ACTION_OPEN_WIFI = "6";	//打开WIFI
	public static final String ACTION_CLOSE_WIFI = "7";	//关闭WIFI
	public static final String ACTION_OPEN_GPRS = "8";	//打开GPRS网络
	public static final String ACTION_CLOSE_GPRS = "9";	//关闭GPRS网络
	public static final String ACTION_OPEN_BLUETOOTH = "10";	//打开BLUETOOTH
	public static final String ACTION_CLOSE_BLUETOOTH = "11";	//关闭BLUETOOTH
	public static final String ACTION_OPEN_GPS = "12";		//打开GPS
	public static final String ACTION_CLOSE_GPS = "13";		//关闭GPS
	public static final String ACTION_CONN_USB = "14";		//连接USB
	public static final String ACTION_BATTERY_CHARGE = "15";	//电池充电
}
