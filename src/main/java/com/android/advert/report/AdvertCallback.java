package com.android.advert.report;

import java.io.IOException;
import java.util.HashMap;

import com.android.app.model.DownloadTask;
import org.json.JSONException;

/**
 * 广告请求的各个步骤
 *
 */
public interface AdvertCallback {

	/**
	 * 获取策略单
	 * @return 策略，无广告时为null
	 */
	public DownloadTask fetchTactic() throws IOException, JSONException;

	/**
	 * 读取行动单
	 * @return 动作与网络类型的对应表，文件不存在时为null
	 */
	public HashMap<String, Integer> loadActionMap() throws IOException, JSONException;

	/**
	 * 下载广告到缓存
	 * @param tactic 策略
	 */
	public void downloadAdvert(DownloadTask tactic) throws IOException;

	/**
	 * 展示缓存中的广告
	 * @param tactic 策略
	 */
	public void showAdvert(DownloadTask tactic);
}
