// Stand-in for the TinyBee analytics SDK (me.gall.tinybee), which no package registry serves:
// getUUID keeps one id per app in its preferences; send records the event in SENT instead of
// sending it anywhere.
package me.gall.tinybee;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Logger {

	/** Every event sent, oldest first: {package, appId, channelId, testMode, tag, fields}. */
	public static final BlockingQueue<Object[]> SENT = new LinkedBlockingQueue<Object[]>();

	private final String packageName;
	private final String appId;
	private final String channelId;
	private final boolean testMode;

	Logger(String packageName, String appId, String channelId, boolean testMode) {
		this.packageName = packageName;
		this.appId = appId;
		this.channelId = channelId;
		this.testMode = testMode;
	}

	/** The app's id, made on the first call and kept in the app's preferences. */
	public String getUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("tinybee", Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public void send(String tag, HashMap<String, String> fields) {
		SENT.add(new Object[] {packageName, appId, channelId, testMode, tag,
				new HashMap<String, String>(fields)});
	}
}
