/*
 * Keeps one lazily created settings object for the process: app id, device id, token, test mode
 * and a version. getInstance builds it on its first call and returns that same object afterwards,
 * which is how AppConfig reads the test mode set elsewhere.
 */
package com.android.app.model;

/**
 * 应用设置表类
 * 
 */
public final class AppSettings
{
	private static AppSettings instance = null;
	
	private String appId;
	private String deviceId;
	private String token;
	/**
	 * getVersion returns "1.1.0" unless the private setVersion replaces it.
	 */
	private String version = "1.1.0";
	private String testMode;
	
	public static AppSettings getInstance()  {
        if (instance == null) {
        	instance = new AppSettings();
        }
        return instance;
	}

	public final String getAppId()
	{
		return appId;
	}

	@SuppressWarnings("unused")
	private final void setVersion(String version)
	{
		this.version = version;
	}

	public final String getVersion()
	{
		return version;
	}

	public final void setTestMode(String testMode)
	{
		this.testMode = testMode;
	}

	public final String getTestMode()
	{
		return testMode;
	}

	public final void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public final String getDeviceId()
	{
		return deviceId;
	}

	public final void setToken(String token)
	{
		this.token = token;
	}

	public final String getToken()
	{
		return token;
	}
	
	public final void setAppId(String appId)
	{
		this.appId = appId;
	}
 	
}
