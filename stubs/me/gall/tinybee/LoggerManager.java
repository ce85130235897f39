// Stand-in for the TinyBee analytics SDK (me.gall.tinybee), which no package registry serves:
// only the members the ad library calls.
package me.gall.tinybee;

import android.content.Context;

public final class LoggerManager {

	/** One logger for the app, for the given ids and mode (the empty argument is unused). */
	public static Logger getLogger(Context context, String appId, String channelId, String unused,
			boolean testMode) {
		return new Logger(context.getPackageName(), appId, channelId, testMode);
	}
}
