package com.android.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具类
 * 
 */
public final class NetworkUtils {
	
	/**
	 * 获取网络状态
	 * @param type
	 * @return 当前网络状态
	 */	
	public static NetworkInfo.State getNetworkState(int type, Context ctx) 
	{
		// A device with no network of the given type has no NetworkInfo for it; that counts as
		// DISCONNECTED.
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(type);
		return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
	}
    
	/**
	 * 获取网络请求流对象
	 * @param String path 网络路径
	 * @return InputStream
	 */	
	 public static InputStream openUrlStream(String path) throws IOException 
	 {
		// Any "?" makes the request a POST: "a/b?x=1" goes to "a/b" with body "x=1", and for
		// "a?x=1?y" the part after the second "?" is not sent.
		boolean isPostMode = path.contains("?"); // get or post

		String params[] = path.split("\\?", -1);
		HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
		// Only the connect phase has a 10-second limit; no read timeout is set here.
		connection.setConnectTimeout(10000);
		if (isPostMode) 
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream outstream = connection.getOutputStream();
			outstream.write(params[1].getBytes());
		}
		connection.connect();
		return connection.getInputStream();
	}
}
