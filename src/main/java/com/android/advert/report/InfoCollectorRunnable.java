/*
 * Sends one advert event, built from an ApkInfo, to the tinybee logger under a given action tag,
 * as a Runnable. run first hands the stored context to the shared ConfigReader. report then checks
 * the shared AppSettings for app id, device id and test mode. If any of them is missing, it loads
 * all three from manifest meta-data and returns without sending. Otherwise it copies the set
 * ApkInfo fields into a string map, adds the version, logs each pair and sends the map.
 */
package com.android.advert.report;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

import com.android.app.config.AppConfig;
import com.android.app.model.ApkInfo;
import com.android.app.model.AppSettings;
import com.android.app.util.LogUtils;
import me.gall.tinybee.Logger;
import me.gall.tinybee.LoggerManager;

/**
 * 收集广告信息传输线程
 *
 */
public final class InfoCollectorRunnable implements Runnable {

	/** 配置读取器 */
	private static ConfigReader reader = ConfigReader.getInstance();
	/** 模式信息 */
	private static AppSettings config = AppSettings.getInstance();

	/** 上下文 */
	private Context context;
	/**
	 * Advert whose non-null and non-zero fields become the event map.
	 */
	private ApkInfo info;
	/**
	 * Action name passed as the event name to Logger.send.
	 */
	private String tag;

	/**
	 * 构建一个新实例
	 * @param ctx 上下文
	 * @param apkInfo 广告信息
	 * @param TAG 向第三方报告的action
	 */
	public InfoCollectorRunnable(Context ctx, ApkInfo apkInfo, String TAG) {
		this.context = ctx;
		this.info = apkInfo;
		this.tag = TAG;
	}

	/**
	 * 广告动作类型
	 *
	 */
	public static enum ActionType {
		/** 请求广告 */
		TYPE_REQUEST,
		/** 返回广告 */
		TYPE_RETURN,
		/** 广告展示 */
		TYPE_SHOW,
		/** 下载广告 */
		TYPE_DOWN_LOAD, 
		/** 安装广告 */
		TYPE_INSTAL,
		/** 启动广告 */
		TYPE_START
	}

	/**
	 * 汇报数据到第三方监测
	 * @param apkInfo 广告信息
	 * @param tag 向第三方报告的action
	 */
	private void report(ApkInfo apkInfo, String tag) {
		// All three settings must be present. A call with any of them missing only fills them in,
		// so that event is dropped, and a later report can send once the values are set.
		if (config.getAppId() == null
				|| config.getDeviceId() == null
				|| config.getTestMode() == null) {
			LogUtils.logWarn("InfoCollectorRunnable", "手机没有可用的模式ID或者AppId或者CId！", true);
			//从清单的meta-data中读取参数
			try {
				// Test mode is stored as the string "true" or "false" from the boolean entry.
				// These reads rely on the context that run has just set on the reader.
				config.setTestMode(reader.getMetaValue(ConfigReader.ValueType.TYPE_BOOLEAN, "TEST"));
				config.setAppId(reader.getMetaValue(ConfigReader.ValueType.TYPE_STRING, "AppId"));
				config.setDeviceId(reader.getMetaValue(ConfigReader.ValueType.TYPE_STRING, "CId"));
			} catch (PackageManager.NameNotFoundException e) {
				// A failed package lookup is only printed. The setting whose read threw, and any
				// after it, are left unset.
				e.printStackTrace();
			}
			return;
		}
		// A logger is obtained on each report from the stored context and ids. The test flag
		// passed here comes from AppConfig.isTestMode().
		Logger logger = LoggerManager.getLogger(this.context,
				config.getAppId(), config.getDeviceId(), "", AppConfig.isTestMode());
		HashMap<String, String> map = new HashMap<String, String>();
		if (apkInfo.getAppName() != null) {
			map.put("appName", apkInfo.getAppName());
		}
		if (apkInfo.getAction() != null) {
			map.put("action", apkInfo.getAction());
		}
		if (apkInfo.getActionId() != null) {
			map.put("actionId", apkInfo.getActionId());
		}
		if (apkInfo.getPackageName() != null) {
			map.put("packageName", apkInfo.getPackageName());
		}
		if (apkInfo.getTacticId() != null) {
			map.put("tacticId", apkInfo.getTacticId());
		}
		if (apkInfo.getTacticName() != null) {
			map.put("tacticName", apkInfo.getTacticName());
		}
		if (apkInfo.getAdvertId() != null) {
			map.put("advertId", apkInfo.getAdvertId());
		}
		if (apkInfo.getAdvertName()!=null) {
			map.put("advertName", apkInfo.getAdvertName());
		}
		if (apkInfo.getShowCount() != null) {
			// Counts are prefixed with the advert name. For example, name "A" with showCount "3"
			// gives "A_3", and a null name gives "null_3". The click count goes under the key
			// "operat" in the same form.
			map.put("showCount", apkInfo.getAdvertName()+"_"+apkInfo.getShowCount());
		}
		if (apkInfo.getClickCount() != null) {
			map.put("operat", apkInfo.getAdvertName()+"_"+apkInfo.getClickCount());
		}
		// Status fields are ints, and 0 means the key is left out, so a status of 0 is never sent.
		if (apkInfo.getDownloadStatus() != 0) {
			map.put("downLoadStatus", String.valueOf(apkInfo.getDownloadStatus()));
		}
		if (apkInfo.getInstallStatus() != 0){
			map.put("instal", String.valueOf(apkInfo.getInstallStatus()));
		}
		if (apkInfo.getStartStatus() != 0){
			map.put("start", String.valueOf(apkInfo.getStartStatus()));
		}
		// version is always put, even when AppSettings returns null for it.
		map.put("version", config.getVersion());
		
		LogUtils.logInfo("InfoCollectorRunnable", "是否是测试模式：" + AppConfig.isTestMode(), false);
		
		LogUtils.logInfo("InfoCollectorRunnable", "tag:" + tag, true);
		for (String key:map.keySet()) {
			String value = map.get(key);
			LogUtils.logInfo("InfoCollectorRunnable", "key:" + key + ",value:" + value, true);
		}
		// The logger receives the tag as the event name and the map as its parameters.
		logger.send(tag, map);
	}

	@Override
	public final void run() {
		// The shared reader needs a context before report may call getMetaValue. Setting it here
		// ties the singleton to this runnable's context until another run replaces it.
		reader.setContext(context);
		report(info, tag);
	}
	
}
