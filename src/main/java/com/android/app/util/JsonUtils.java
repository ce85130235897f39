package com.android.app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json工具类
 * 
 */
public final class JsonUtils
{
	/**
	 * 清除Json字符串内无用数据   
	 * @param String json字符串
	 * @return String
	 */
	private static String cleanJsonString(String s1)
	{
		// Strips one empty-string element from array text, applying only the first pattern that
		// matches: [1,"",2] → [1,2], ["",2] → [2], [1,""] → [1], [""] → "".
		String s = s1;
		if (s1.contains(",\"\","))
			s = s1.replace(",\"\",", ","); // ("",""),
		else if (s1.contains("\"\","))
			s = s1.replace("\"\",", ""); // ("", "),
		else if (s1.contains(",\"\""))
			s = s1.replace(",\"\"", ""); // ""),
		else if (s1.contains("[\"\"]"))
			s = "";
		return s;
	}

	/**
	 * 删除json数组内元素  
	 * @param array json数组
	 * @param key 查询关键字
	 * @param value 值
	 * @return 删除后的json数组，为空时返回null
	 */
	public static JSONArray removeJsonObject(JSONArray array, String key, String value) throws JSONException
	{
		// Null array or null value returns null; only the first element whose key equals value is
		// removed.
		if (array == null || value == null)
			return null;
		JSONObject o;
		for (int i = 0; i < array.length(); i++)
		{
			// Every element up to the match must be a JSONObject holding key, otherwise get or
			// getString throws.
			o = (JSONObject) array.get(i);
			if (value.equals(o.getString(key)))
			{
				// The match is removed from the array itself.
				array.remove(i);
				break;
			}
		}
		// Returns null when no element is left.
		return array.length() == 0?null:array;
	}

	/**
	 * 插入Json对象  
	 * @param array json数组
	 * @param item Json对象
	 * @return void
	 */
	private static void addJsonObject(JSONArray array, String item) throws JSONException
	{
		// Parsing first makes a malformed item throw before the array changes. Duplicates are
		// compared as exact text, so the same fields in a different order count as new.
		JSONObject o = new JSONObject(item);
		for (int i = 0; i < array.length(); i++)
		{
			if (item.equals(array.get(i).toString()))
			{
				LogUtils.logInfo("JsonUtils", "该条记录已存在，不能插入相同记录！", true);
				return;
			}
		}
		array.put(o);
	}	
}
