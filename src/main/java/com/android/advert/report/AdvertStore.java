package com.android.advert.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.android.app.config.AppConfig;
import com.android.app.util.AppException;
import com.android.app.util.FileUtils;
import com.android.app.util.LogUtils;
import com.android.app.util.StorageUtils;

/**
 * 广告文件缓存，位于SD卡的UUGO1.1.0目录下
 *
 */
public final class AdvertStore {

	private static AdvertStore instance = null;

	public static AdvertStore getInstance() {
		if (instance == null) {
			instance = new AdvertStore();
		}
		return instance;
	}

	/**
	 * 创建根目录下的子目录
	 * @param name 子目录名称
	 * @return 子目录
	 */
	private static File makeDir(String name) {
		File dir = new File(StorageUtils.getExternalStoragePath() + File.separator
				+ AppConfig.UUGO_ROOT + File.separator + name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * 保存行动单到FileCache/Action.txt
	 * @param is 行动单流，读完后关闭
	 * @throws AppException 无法创建缓存目录时
	 */
	public void saveActions(InputStream is) throws AppException, IOException {
		File dir = makeDir(AppConfig.FILE_CACHE_DIR);
		if (!dir.isDirectory()) {
			throw new AppException("无法创建目录：" + dir);
		}
		FileUtils.saveStreamToFile(is, dir + File.separator + AppConfig.ACTION_FILE);
	}

	/**
	 * 保存广告包并解压到AdvertCache/tag，index.html位于其中
	 * @param in 广告包流，读完后关闭
	 * @param tag 广告缓存目录名称
	 */
	public void saveAdvert(InputStream in, String tag) throws IOException {
		String zip = makeDir(AppConfig.DOWN_LOAD_DIR) + File.separator + AppConfig.ADVERT_ZIP;
		FileUtils.saveStreamToFile(in, zip);
		FileUtils.unzipFile(zip, makeDir(AppConfig.ADVERT_DIR).getPath(), tag);
		FileUtils.deleteFile(zip);
		LogUtils.logInfo("AdvertStore", "广告已缓存：" + tag, false);
	}
}
