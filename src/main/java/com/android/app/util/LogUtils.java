/*
 * logInfo and logWarn have empty bodies, so every call does nothing whatever its flag; the two
 * fields copy AppConfig switches.
 */
package com.android.app.util;

import com.android.app.config.AppConfig;

/**
 * 日志工具类
 * 
 */
public final class LogUtils
{
	// 是否显示所有
	@SuppressWarnings("unused")
	private static boolean showAll = AppConfig.IS_SHOW_ALL;
	// 是否显示警告
	@SuppressWarnings("unused")
	private static boolean showWarn = AppConfig.IS_SHOW_WARN;

	public static void logInfo(String tag, String msg, boolean isInfo)
	{
	}

	public static void logWarn(String tag, String msg, boolean isWarn)
	{
	}
}
