/*
 * Reports an advert's show and click counts to the notify endpoint by opening a built URL through
 * NetworkUtils. One shared instance is configured through its setters with a task, a channel and
 * counts. run then reads the device id, token and version from AppSettings and the base URL from
 * AppConfig. setTactic must be called before run, because run reads the task's fields directly.
 */
package com.android.advert.report;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import com.android.app.config.AppConfig;
import com.android.app.model.AppSettings;
import com.android.app.model.DownloadTask;
import com.android.app.util.LogUtils;
import com.android.app.util.NetworkUtils;

public final class SendResultRunnable implements Runnable {
	/**
	 * The fields live on the shared instance, so values set for one report persist into the next
	 * run unless they are replaced.
	 */
	private static SendResultRunnable instance = null;
	private DownloadTask tactic;
	private int clickCount;
	private int showCount;
	private String channel;

	public static SendResultRunnable getInstance() {
		if (instance == null) {
			instance = new SendResultRunnable();
		}
		return instance;
	}

	public final void setShowCount(int i){
		showCount = i;
	}
	public final void setClickCount(int i){
		clickCount = i;
	}
	public final void setTactic(DownloadTask t){
		tactic = t;
	}
	public final void setChannel(String str){
		channel = str;
	}
	
	@Override
	public final void run() {
		AppSettings appConfig = AppSettings.getInstance();
		StringBuilder builder = new StringBuilder();
		builder.append(AppConfig.getBaseUrl());
		// File.separator is "/" on Android, which gives base/notify/deviceId/channel/.
		builder.append(File.separator).append("notify").append(File.separator).append(appConfig.getDeviceId())
		.append(File.separator).append(channel).append(File.separator);
		builder.append("?uuid=").append(appConfig.getToken());
		builder.append("&showCount=").append(showCount);
		builder.append("&clickCount=").append(clickCount);
		// Uri.encode escapes the tactic text fields. Channel, token and version are appended as
		// they are.
		builder.append("&actionId=").append(Uri.encode(tactic.getActionId()));
		builder.append("&actionName=").append(Uri.encode(tactic.getActionName()));
		builder.append("&tacticId=").append(Uri.encode(tactic.getTacticId()));
		builder.append("&tacticName=").append(Uri.encode(tactic.getTacticName()));
		builder.append("&advertName=").append(Uri.encode(tactic.getAdvertName()));
		builder.append("&version=").append(appConfig.getVersion());
		// since carries the current time in milliseconds.
		builder.append("&since=").append(System.currentTimeMillis());
		String sendUrl = builder.toString();
		LogUtils.logInfo("SendResultRunnable", "回传服务器URL："+sendUrl, true);
		// 回传服务器
		try {
			NetworkUtils.openUrlStream(sendUrl);
		} catch (IOException e) {
			LogUtils.logWarn("SendResultRunnable", "回传服务器信息失败！", true);
			e.printStackTrace();
		}
	}

}
