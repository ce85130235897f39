/*
 * Decides, for one ad slot and host package, whether to fetch and show an advertisement, and
 * queues a collected event for each step. A caller sets the context, slot id and package name on
 * the shared instance, then executes run. run checks storage, network and settings, and refreshes
 * the action file once per day or when the file is missing. It then maps the slot to an action
 * code. Where the code allows display, it fetches a tactic, reports a return event, downloads the
 * advert unless it is cached, and starts the display service if the tactic's delay has not passed.
 */
package com.android.advert.report;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import android.annotation.SuppressLint;
import com.android.advert.ui.ShowDateService;
import com.android.app.config.ActionCodes;
import com.android.app.config.AppConfig;
import com.android.app.model.ApkInfo;
import com.android.app.model.AppSettings;
import com.android.app.model.DownloadTask;
import com.android.app.util.AppException;
import com.android.app.util.FileUtils;
import com.android.app.util.LogUtils;
import com.android.app.util.NetworkUtils;
import com.android.app.util.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.gall.tinybee.Logger;
import me.gall.tinybee.LoggerManager;

import org.json.JSONException;

public final class AdvertDispatcher implements AdvertCallback, Runnable {

	/**
	 * Created lazily by getInstance; every caller then shares the same per-request fields.
	 */
	private static AdvertDispatcher instance = null;
	/**
	 * Shared settings that prepareEnvironment fills over successive runs: test mode, app id and
	 * device id first, then the token.
	 */
	private static AppSettings config = AppSettings.getInstance();
	private static ConfigReader reader = ConfigReader.getInstance();
	private Context context;
	private Logger logger;
	/**
	 * Captured in prepareEnvironment and read again in run, where the wifi-only case checks it.
	 */
	private NetworkInfo.State wifiState;
	private NetworkInfo.State mobileState;
	private AdvertStore cache;
	private JsonParser parser;
	/**
	 * Per-request inputs, set through the setters before run and cleared by reset.
	 */
	private String slotId;
	private String packageName;

	/**
	 * Splits a '#'-separated record and queues an InfoCollectorRunnable under the event name for
	 * the type. For non-request types, fields 0 to 5 hold the action id, action, tactic id, tactic
	 * name, advert id and advert name, and later fields depend on the type. Example:
	 * "a1#show#t1#T#ad1#AD#com.x" with TYPE_RETURN has seven fields, so an ApkInfo is built and
	 * its package is set to "com.x".
	 */
	public static synchronized void collectEvent(Context context,
			String actionStr, InfoCollectorRunnable.ActionType type) {
		String actionName = null;
		ApkInfo apk = null;
		String[] actionArray = actionStr.split("#");
		if(type != InfoCollectorRunnable.ActionType.TYPE_REQUEST){
			// The six shared fields need more than five parts; a shorter string leaves apk null.
			if (actionArray.length > 5) {
				apk = new ApkInfo();
				apk.setActionId(actionArray[0]);
				apk.setAction(actionArray[1]);
				apk.setTacticId(actionArray[2]);
				apk.setTacticName(actionArray[3]);
				apk.setAdvertId(actionArray[4]);
				apk.setAdvertName(actionArray[5]);
			}
		}
		if (InfoCollectorRunnable.ActionType.TYPE_REQUEST == type) {
			actionName = "adRequest";
			// A request record holds app name, action and package name, so it needs at least three
			// parts.
			if (actionArray.length > 2) {
				apk = new ApkInfo();
				apk.setAppName(actionArray[0]);
				apk.setAction(actionArray[1]);
				apk.setPackageName(actionArray[2]);
			}
		} else if (InfoCollectorRunnable.ActionType.TYPE_RETURN == type) {
			actionName = "adReturn";
			// Field 6 carries the host package name, matching the record that run builds.
			if (actionArray.length > 6) {
				apk.setPackageName(actionArray[6]);
			}
		} else if (InfoCollectorRunnable.ActionType.TYPE_SHOW == type) {
			actionName = "adShow";
			if (actionArray.length > 7) {
				// The show count is in field 6 and the click count in field 7, so eight parts are
				// required.
				apk.setShowCount(actionArray[6]);
				apk.setClickCount(actionArray[7]);
			}
		} else if (InfoCollectorRunnable.ActionType.TYPE_DOWN_LOAD == type) {
			actionName = "adDownLoad";
			if (actionArray.length > 6) {
				// Integer.parseInt throws NumberFormatException when field 6 is not a decimal
				// integer.
				apk.setDownloadStatus(Integer.parseInt(actionArray[6]));
			}
		} else if (InfoCollectorRunnable.ActionType.TYPE_INSTAL == type) {
			actionName = "adInstal";
			if (actionArray.length > 6) {
				apk.setInstallStatus(Integer.parseInt(actionArray[6]));
			}
		} else if (InfoCollectorRunnable.ActionType.TYPE_START == type) {
			actionName = "adStart";
			if (actionArray.length > 6) {
				apk.setStartStatus(Integer.parseInt(actionArray[6]));
			}
		}
		// apk stays null when the record had too few parts; then only a warning is logged and
		// nothing is queued.
		if (apk != null) {
			InfoCollectorRunnable cmd = new InfoCollectorRunnable(context, apk,
					actionName);
			TaskManager.getInstance().addTask(cmd, TaskManager.TaskType.TYPE_COLLECT);
		} else {
			LogUtils.logWarn("AdvertDispatcher", "动作" + actionName + "收集的信息出现错误！", true);
		}
	}

	public static AdvertDispatcher getInstance() {
		if (instance == null)
			instance = new AdvertDispatcher();
		return instance;
	}

	/**
	 * Returns true only when external storage is mounted, wifi or mobile is connected, test mode,
	 * app id and device id are set, and a token exists. Otherwise it fills one missing piece and
	 * returns false, and the caller abandons that run. Example: with empty settings, the first run
	 * reads the TEST, AppId and CId meta values, the second obtains the token, and the third
	 * returns true.
	 */
	private boolean prepareEnvironment() {
		boolean mounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!mounted) {
			LogUtils.logWarn("AdvertDispatcher-prepareEnvironment", "手机没有可用的SD卡！", true);
		} else {
			wifiState = NetworkUtils.getNetworkState(
					ConnectivityManager.TYPE_WIFI, context);
			mobileState = NetworkUtils.getNetworkState(
					ConnectivityManager.TYPE_MOBILE, context);
			if (!(wifiState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTED)) {
				LogUtils.logWarn("AdvertDispatcher-prepareEnvironment", "手机没有可用的网络！",
						true);
			} else {
				// The reader needs the context before it can look up the manifest meta values
				// below.
				reader.setContext(context);
				if (!(config.getTestMode() != null && config.getAppId() != null && config
						.getDeviceId() != null)) {
					LogUtils.logWarn("AdvertDispatcher-prepareEnvironment",
							"手机没有可用的模式ID或者AppId或者CId！", true);
					// Get the settings information.
					try {
						config.setTestMode(reader.getMetaValue(
								ConfigReader.ValueType.TYPE_BOOLEAN, "TEST"));
						config.setAppId(reader.getMetaValue(
								ConfigReader.ValueType.TYPE_STRING, "AppId"));
						config.setDeviceId(reader.getMetaValue(
								ConfigReader.ValueType.TYPE_STRING, "CId"));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					if (config.getToken() == null) {
						LogUtils.logWarn("AdvertDispatcher-prepareEnvironment",
								"手机没有可用的UUID！", true);
						logger = LoggerManager.getLogger(context,
								config.getAppId(), config.getDeviceId(), "",
								AppConfig.isTestMode());
						// The token is the UUID the logger reports for this context; later
						// fetchTactic sends it as the uuid parameter.
						config.setToken(logger.getUUID(context));
						return false;
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Stale when the stored date string differs from today's, which includes first use because the
	 * default "0" never matches. It is also stale when the date matches but the action file is
	 * absent.
	 */
	private boolean isActionStale() {
		boolean need = false;
		SharedPreferences sp = context.getSharedPreferences("action",
				Context.MODE_PRIVATE);
		String oldDateTime = sp.getString("date", "0");
		String nowDateTime = SystemUtils.getCurrentDate();
		if (!oldDateTime.equals(nowDateTime)) {
			LogUtils.logInfo("AdvertDispatcher-isActionStale", "日期改变准备更新行动单，当前日期："
					+ SystemUtils.getCurrentDate() + "，旧日期：" + oldDateTime, true);
			need = true;
		} else {
			String basePath = Environment.getExternalStorageDirectory()
					.toString()
					+ File.separator
					+ AppConfig.UUGO_ROOT
					+ File.separator
					+ AppConfig.FILE_CACHE_DIR + File.separator + AppConfig.ACTION_FILE;
			File file = new File(basePath);
			if (!file.exists()) {
				LogUtils.logInfo("AdvertDispatcher-isActionStale", "行动单文件不存在准备重新下载！", true);
				need = true;
			} else {
				need = false;
			}
		}
		return need;
	}

	private void downloadActions() throws AppException, IOException {
		String url = null;
		// Store the action form to file.
		url = AppConfig.getBaseUrl() + File.separator + config.getDeviceId()
				+ "/actions?since=" + System.currentTimeMillis();
		InputStream is = NetworkUtils.openUrlStream(url);
		LogUtils.logInfo("AdvertDispatcher-downloadActions", "获取Action的url:"
				+ AppConfig.getBaseUrl() + File.separator
				+ config.getDeviceId() + "/actions?since="
				+ System.currentTimeMillis(), false);
		// Store the action.
		try {
			cache.saveActions(is);
		} finally {
			// The stream is closed even if saving throws; the exception then propagates before the
			// date is written.
			is.close();
		}
		// Store the update time of action form to the preference.
		SharedPreferences sp = context.getSharedPreferences("action",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The date is written only after a successful save, so a failed download leaves the old
		// date and the next staleness check reports stale again.
		editor.putString("date", SystemUtils.getCurrentDate());
		editor.commit();
	}

	/**
	 * Called on every path out of run once the request begins. A later run therefore needs
	 * setContext, setSlotId and setPackageName again.
	 */
	private void reset() {
		context = null;
		packageName = null;
		slotId = null;
		TaskManager.getInstance().setStopped(true);
		LogUtils.logInfo("AdvertDispatcher", "清除线程数据！线程状态为："
				+ TaskManager.getInstance().getState(), true);
	}

	@Override
	@SuppressLint("NewApi")
	public void run() {
		// 时间戳
		long startTime = System.currentTimeMillis();
		// startTime is taken before any work, so the timeout below counts environment checks,
		// action refresh, tactic fetch and advert download.
		boolean download = false;
		HashMap<String, Integer> actions = null;
		String url = null;
		InputStream is = null;
		if (!prepareEnvironment()) {
			reset();
			return;
		}
		// cache and parser are assigned here, and fetchTactic, loadActionMap and downloadAdvert
		// all use them, so those methods depend on run having reached this point.
		cache = AdvertStore.getInstance();
		parser = JsonParser.getInstance();
		// Whether need to download action.
		try {
			// Any exception from the refresh or the load leaves actions null, which leads to the
			// failure branch below.
			download = isActionStale();
			// Download the action form.
			if (download) {
				// Store the action form to file.
				url = AppConfig.getBaseUrl() + File.separator
						+ config.getDeviceId() + "/actions?since="
						+ System.currentTimeMillis();
				is = NetworkUtils.openUrlStream(url);
				LogUtils.logInfo("AdvertDispatcher-downloadActions",
						"获取Action的url:" + AppConfig.getBaseUrl()
								+ File.separator + config.getDeviceId()
								+ "/actions?since=" + System.currentTimeMillis(),
						false);
				// Store the action.
				try {
					cache.saveActions(is);
				} finally {
					is.close();
				}
				// Store the update time of action form to the preference.
				SharedPreferences sp = context.getSharedPreferences("action",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("date", SystemUtils.getCurrentDate());
				editor.commit();
			}
			// Load the actions from file.
			actions = loadActionMap();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (AppException e) {
			e.printStackTrace();
		}
		// A slot with no entry in the map is handled the same way as a failed load.
		if (actions != null && actions.get(slotId) != null) {
			switch (actions.get(slotId)) {
			// TYPE_ANY proceeds over whichever connection prepareEnvironment found.
			case ActionCodes.TYPE_ANY:
				DownloadTask tactic = null;
				try {
					tactic = fetchTactic();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (tactic == null) {
					LogUtils.logWarn("AdvertDispatcher", "没有该策略或策略单获取失败，请求结束！", true);
					reset();
					return;
				}
				// Builds the seven-field return record that collectEvent expects, with the package
				// as field 6; a null package becomes the text "null".
				String actionString = tactic.getActionId() + "#"
						+ tactic.getActionName() + "#" + tactic.getTacticId()
						+ "#" + tactic.getTacticName() + "#" + tactic.getAdvertId()
						+ "#" + tactic.getAdvertName() + "#" + packageName;
				collectEvent(context, actionString,
						InfoCollectorRunnable.ActionType.TYPE_RETURN);
				try {
					downloadAdvert(tactic);
				} catch (IOException e1) {
					e1.printStackTrace();
					LogUtils.logWarn("AdvertDispatcher", "广告下载失败，请求结束！", true);
					reset();
					return;
				}
				// The tactic delays are multiplied by 1000 to compare with elapsed milliseconds.
				// Example: delayed 3 plus rateDelayed 2 allows display only if under 5000 ms have
				// passed since startTime.
				if ((System.currentTimeMillis() - startTime) > ((tactic
						.getDelayed() + tactic.getRateDelayed()) * 1000)) {
					LogUtils.logWarn("AdvertDispatcher", "获取广告超时，本次不展示！", true);
					reset();
					return;
				} else {
					Intent service = new Intent(context, ShowDateService.class);
					// The advert path is external storage, root, advert directory, advert name,
					// then the HTML file. The advert name is the folder name that downloadAdvert
					// checks in the cache.
					String mainUri = Environment.getExternalStorageDirectory()
							.toString()
							+ File.separator
							+ AppConfig.UUGO_ROOT
							+ File.separator
							+ AppConfig.ADVERT_DIR
							+ File.separator
							+ tactic.getAdvertName() + File.separator + AppConfig.HTML_NAME;
					service.putExtra("advertPath", mainUri);
					// An empty string replaces a null package, so the service always receives a
					// value for this extra.
					if (packageName != null) {
						service.putExtra("packageName", packageName);
					} else {
						service.putExtra("packageName", "");
					}
					service.putExtra("tactic", tactic);
					context.startService(service);
				}
				break;
			// Shows the advert only when wifi was connected at the time prepareEnvironment ran.
			case ActionCodes.TYPE_WIFI:
				if (NetworkInfo.State.CONNECTED == wifiState) {
					DownloadTask tac = null;
					try {
						tac = fetchTactic();
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (tac == null) {
						LogUtils.logWarn("AdvertDispatcher", "没有该策略或策略单获取失败，请求结束！",
								true);
						reset();
						return;
					}
					String as = tac.getActionId() + "#" + tac.getActionName() + "#"
							+ tac.getTacticId() + "#" + tac.getTacticName()
							+ "#" + tac.getAdvertId() + "#" + tac.getAdvertName()
							+ "#" + packageName;
					collectEvent(context, as,
							InfoCollectorRunnable.ActionType.TYPE_RETURN);
					try {
						downloadAdvert(tac);
					} catch (IOException e1) {
						e1.printStackTrace();
						LogUtils.logWarn("AdvertDispatcher", "广告下载失败，请求结束！", true);
						reset();
						return;
					}
					if ((System.currentTimeMillis() - startTime) > ((tac
							.getDelayed() + tac.getRateDelayed()) * 1000)) {
						LogUtils.logWarn("AdvertDispatcher", "获取广告超时，本次不展示！", true);
						reset();
						return;
					} else {
						Intent service = new Intent(context,
								ShowDateService.class);
						String mainUri = Environment
								.getExternalStorageDirectory().toString()
								+ File.separator
								+ AppConfig.UUGO_ROOT
								+ File.separator
								+ AppConfig.ADVERT_DIR
								+ File.separator
								+ tac.getAdvertName()
								+ File.separator
								+ AppConfig.HTML_NAME;
						service.putExtra("advertPath", mainUri);
						if (packageName != null) {
							service.putExtra("packageName", packageName);
						} else {
							service.putExtra("packageName", "");
						}
						service.putExtra("tactic", tac);
						context.startService(service);
						// This break leaves the switch, so the wifi message below is logged only
						// when wifi was not connected.
						break;
					}
				}
				LogUtils.logInfo("AdvertDispatcher-run",
						"手机不是wifi网络，此次不展示广告", true);
				break;
			case ActionCodes.TYPE_NO:
				LogUtils.logInfo("AdvertDispatcher-run", "此次动作无需展示广告", true);
				break;
			default:
				break;
			}
			// A single reset after the switch covers the shown, TYPE_NO and default outcomes.
			reset();
		}else{
			LogUtils.logWarn("AdvertDispatcher", "行动单获取失败，请求结束！", true);
			reset();
			return;
		}
	}

	@Override
	public void downloadAdvert(DownloadTask tactic) throws IOException {
		List<String> cacheTags = new ArrayList<String>();
		String cachePath = Environment.getExternalStorageDirectory().toString()
				+ File.separator + AppConfig.UUGO_ROOT + File.separator + AppConfig.ADVERT_DIR;
		File cacheFile = new File(cachePath);
		if (cacheFile.exists()) {
			File[] cacheTagsFile = cacheFile.listFiles();
			for (int i = 0; i < cacheTagsFile.length; i++) {
				cacheTags.add(cacheTagsFile[i].getName());
				LogUtils.logInfo("AdvertDispatcher-downloadAdvert",
						"广告缓存中文件夹名字：" + cacheTagsFile[i].getName() + "\n",
						false);
			}
		}
		if (!cacheTags.contains(tactic.getAdvertName())) {
			LogUtils.logInfo("AdvertDispatcher-downloadAdvert", "缓存中没有此广告，准备下载！",
					true);
			// The open stream is handed to saveAdvert, which stores the advert under the tactic's
			// advert name.
			InputStream in = NetworkUtils.openUrlStream(tactic.getUrl());
			// Store the advert to the file cache.
			cache.saveAdvert(in, tactic.getAdvertName());
		}
	}

	@Override
	public void showAdvert(DownloadTask tactic) {
		Intent service = new Intent(context, ShowDateService.class);
		String mainUri = Environment.getExternalStorageDirectory().toString()
				+ File.separator + AppConfig.UUGO_ROOT + File.separator + AppConfig.ADVERT_DIR
				+ File.separator + tactic.getAdvertName() + File.separator
				+ AppConfig.HTML_NAME;
		service.putExtra("advertPath", mainUri);
		if (packageName != null) {
			service.putExtra("packageName", packageName);
		} else {
			service.putExtra("packageName", "");
		}
		service.putExtra("tactic", tactic);
		context.startService(service);
	}

	@Override
	public DownloadTask fetchTactic() throws IOException, JSONException {
		// Fetch the tactic from network.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		String url = AppConfig.getBaseUrl() + File.separator
				+ "advertisements" + File.separator + config.getDeviceId()
				+ File.separator + slotId + File.separator
				+ "?uuid" + "=" + config.getToken()
				+ "&package" + "=" + packageName
				+ "&resolution" + "=" + width + "*" + height
				+ "&version" + "=" + config.getVersion()
				+ "&appName" + "="
				+ context.getPackageName() + "&since"
				+ "=" + System.currentTimeMillis();
		LogUtils.logInfo("AdvertDispatcher-fetchTactic", "获取策略单的url：" + url,
				true);
		InputStream is = NetworkUtils.openUrlStream(url);
		return parser.parseTactic(FileUtils.readStreamToString(is));
	}

	@Override
	public HashMap<String, Integer> loadActionMap() throws IOException,
			JSONException {
		HashMap<String, Integer> actions = null;
		// Load the action form file.
		String basePath = Environment.getExternalStorageDirectory().toString()
				+ File.separator + AppConfig.UUGO_ROOT + File.separator + AppConfig.FILE_CACHE_DIR
				+ File.separator + AppConfig.ACTION_FILE;
		File cacheFile = new File(basePath);
		if (!cacheFile.exists()) {
			actions = null;
		} else {
			InputStream in = new FileInputStream(cacheFile);
			String json = FileUtils.readStreamToString(in);
			actions = parser.parseActions(json);
		}
		return actions;
	}

	/**
	 * The three setters supply the per-request inputs; run reads them and reset clears them
	 * afterwards.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setSlotId(String slotId) {
		this.slotId = slotId;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
