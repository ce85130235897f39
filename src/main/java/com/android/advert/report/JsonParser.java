/*
 * Converts advert tactic data between JSON and DownloadTask objects. toJson writes a task's six
 * identifying fields as a JSON object string. parseTacticInfo reads those same six fields back
 * under the same keys. parseTactic reads a fuller tactic response, and parseActions turns an array
 * of action and config pairs into a map. All the work is in static methods; the instance returned
 * by getInstance holds no fields of its own.
 */
package com.android.advert.report;

import java.util.HashMap;

import com.android.app.model.DownloadTask;
import com.android.app.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON转换类
 */
public final class JsonParser {

	private static JsonParser instance = null;

	/**
	 * 将DownloadTask转换为JSON
	 * @param task 任务
	 * @return JSON
	 */
	public static String toJson(DownloadTask task){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("{");
		// A null task yields "{}".
		if (task != null) {
			// String.valueOf turns a null field into the text "null", which quote then wraps. A
			// missing id is therefore written as the quoted string "null", not as JSON null.
			sBuilder.append("\"actionId\":").append(JSONObject.quote(String.valueOf(task.getActionId())) + ",");
			sBuilder.append("\"action\":").append(JSONObject.quote(String.valueOf(task.getActionName())) + ",");
			sBuilder.append("\"tacticId\":").append(JSONObject.quote(String.valueOf(task.getTacticId())) + ",");
			sBuilder.append("\"tacticName\":").append(JSONObject.quote(String.valueOf(task.getTacticName())) + ",");
			sBuilder.append("\"advertId\":").append(JSONObject.quote(String.valueOf(task.getAdvertId())) + ",");
			// The last field carries no trailing comma, so the object closes cleanly.
			sBuilder.append("\"advertName\":").append(JSONObject.quote(String.valueOf(task.getAdvertName())));
		}
		sBuilder.append("}");
		LogUtils.logInfo("JsonParser", "转换的JSON是：" + sBuilder.toString(), false);
		return sBuilder.toString();
	}

	/**
	 * 返回JsonParser单例对象
	 * @return JsonParser对象
	 */
	public static JsonParser getInstance(){
		if (instance == null) {
			instance = new JsonParser();
		}
		return instance;
	}

	/**
	 * 获取Task
	 * @param json json
	 * @return DownloadTask
	 * @throws JSONException
	 */
	protected static DownloadTask parseTactic(String json) throws JSONException {
		LogUtils.logInfo("JsonParser-parseTactic", "json是：" + json, false);
		DownloadTask tactic = null;
		JSONObject jsob = new JSONObject(json);
		// A missing "status" key throws JSONException. Status "0" or "1" means there is no tactic,
		// and the method returns null.
		String tactStatus = jsob.getString("status");
		if("0".equals(tactStatus)||"1".equals(tactStatus)){
			return tactic;
		}else{
			tactic = new DownloadTask();
			// An empty type string returns a task with default fields, not null. Otherwise every
			// listed key must be present, and the int keys must be numeric, or JSONException is
			// thrown.
			if(!"".equals(jsob.getString("type"))){
				tactic.setType(jsob.getInt("type"));
				tactic.setDelayed(jsob.getInt("delayed"));
				tactic.setRateInterval(jsob.getInt("rateInterval"));
				tactic.setRateDelayed(jsob.getInt("rateDelayed"));
				tactic.setRateCount(jsob.getInt("rateCount"));
				tactic.setPosition(jsob.getInt("position"));
				tactic.setAdvertId(jsob.getString("advertId"));
				tactic.setUrl(jsob.getString("url"));
				tactic.setMd5(jsob.getString("md5"));
				tactic.setAdvertName(jsob.getString("advertName"));
				// Response keys here are tacticsId and tacticsName, while toJson writes tacticId
				// and tacticName.
				tactic.setTacticId(jsob.getString("tacticsId"));
				tactic.setTacticName(jsob.getString("tacticsName"));
				tactic.setActionId(jsob.getString("actionId"));
				tactic.setActionName(jsob.getString("actionName"));
			}
			return tactic;
		}
	}
	
	//解析广告反馈信息
	public static DownloadTask parseTacticInfo(String json) throws JSONException {
		DownloadTask tactic =new DownloadTask();
		JSONObject jsob = new JSONObject(json);
		// Every key is required, and a missing one throws JSONException. The "action" key fills
		// actionName.
		tactic.setActionId(jsob.getString("actionId"));
		tactic.setActionName(jsob.getString("action"));
		tactic.setTacticId(jsob.getString("tacticId"));
		tactic.setTacticName(jsob.getString("tacticName"));
		tactic.setAdvertId(jsob.getString("advertId"));
		tactic.setAdvertName(jsob.getString("advertName"));
		
		return tactic;
		
	}

	/**
	 * 返回动作配置
	 * @param json json
	 * @return 动作配置
	 * @throws JSONException
	 */
	protected static HashMap<String, Integer> parseActions(String json) throws JSONException {
		LogUtils.logInfo("JsonParser-parseActions", "json是：" + json, false);
		HashMap<String, Integer> actMap = new HashMap<String, Integer>();
		JSONArray ja = new JSONArray(json);
		for (int i = 0; i < ja.length(); i++) {
			// Each element must be an object or the cast fails. A repeated action overwrites the
			// earlier one, so the last entry wins. For example, show with 1 and then show with 0
			// leaves show mapped to 0.
			JSONObject jo = (JSONObject) ja.get(i);
			actMap.put(jo.getString("action"), jo.getInt("config"));
		}
		return actMap;
	}

}
