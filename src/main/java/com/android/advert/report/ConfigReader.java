/*
 * Reads typed meta-data entries from the host app's manifest and returns each one as a string,
 * through one lazily created shared instance. setContext must be called before getMetaValue,
 * because the lookup goes through the stored context's package manager.
 */
package com.android.advert.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 读取AndroidManifest.xml的类
 *
 */
public final class ConfigReader {
	
	public static enum ValueType {
		TYPE_INT, TYPE_STRING, TYPE_FLOAT, TYPE_BOOLEAN
	}
	
	private Context context;
	
	private static ConfigReader instance = null;
	
	/**
	 * 获取类实例
	 * @return {@link ConfigReader}对象
	 */
	public static ConfigReader getInstance() {
		// Created on the first call and reused after that; the instance starts with no context.
		if(null == instance) {
			instance = new ConfigReader();
		}
		return instance;
	}
	
	/**
	 * 读取清单中的meta-data值
	 * @param t 值类型
	 * @param name meta-data名称
	 * @return 对应的值
	 * @throws PackageManager.NameNotFoundException 
	 */
	public final String getMetaValue(ValueType t, String name) throws PackageManager.NameNotFoundException {
		String value = null;
		// Uses the context stored by setContext, which is null until that call. Throws
		// NameNotFoundException if the package lookup fails.
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
		if (ValueType.TYPE_INT == t) {
			// Bundle getters return defaults for an absent key. getInt gives 0, so the result is
			// "0", and getBoolean gives false, so the result is "false".
			value = String.valueOf(appInfo.metaData.getInt(name));
		} else if(ValueType.TYPE_FLOAT == t) {
			value = String.valueOf(appInfo.metaData.getFloat(name));
		} else if(ValueType.TYPE_STRING == t) {
			// An absent string key yields null rather than a text value.
			value = appInfo.metaData.getString(name);
		} else if (ValueType.TYPE_BOOLEAN == t) {
			value = String.valueOf(appInfo.metaData.getBoolean(name));
		}
		return value;
	}
	
	public final void setContext(Context ctx) {
		this.context = ctx;
	}
}
