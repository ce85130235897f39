package com.android.app.model;

/** 
 * 应用信息
 */
public final class ApkInfo
{
	/**
	 * Plain holder with no checks: every field is stored and returned exactly as given, null
	 * included.
	 */
	private String packageName;
	private String appName;
	private String versionName;
	private String action;
	private String apkPath;
	private String targetDir; //目标路径
	private String sourceUrl;
	private String filePath;
	/**
	 * Size and md5 are kept as text and never parsed, so callers must convert them before
	 * comparing sizes or digests.
	 */
	private String fileSize;
	private String md5;

	/**
	 * These int fields stay 0 until set; this class gives state and flags no defined meanings.
	 */
	private int versionCode;
	private int state;
	private int flags;
	
	public final void setSourceUrl(String sourceUrl)
	{
		this.sourceUrl = sourceUrl;
	}

	public final String getSourceUrl()
	{
		return sourceUrl;
	}

	public final void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}
	
	public final void setState(int state)
	{
		this.state = state;
	}

	
	public final void setFlags(int flags)
	{
		this.flags = flags;
	}

	public final void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public final void setApkPath(String apkPath)
	{
		this.apkPath = apkPath;
	}
 
	public final void setAction(String action)
	{
		this.action = action;
	}

	public final void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public final void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public final void setTargetDir(String targetDir)
	{
		this.targetDir = targetDir;
	}

	public final void setFileSize(String fileSize)
	{
		this.fileSize = fileSize;
	}

	public final void setMd5(String md5)
	{
		this.md5 = md5;
	}

	public final String getApkPath()
	{
		return apkPath;
	}
	
	public final String getTargetDir()
	{
		return targetDir;
	}

	public final String getFileSize()
	{
		return fileSize;
	}

	public final String getMd5()
	{
		return md5;
	}

	public final String getVersionName()
	{
		return versionName;
	}

	public final int getVersionCode()
	{
		return versionCode;
	}

	public final int getState()
	{
		return state;
	}

	public final int getFlags()
	{
		return flags;
	}

	public final String getAppName()
	{
		return appName;
	}

	public final String getAction()
	{
		return action;
	}

	public final String getPackageName()
	{
		return packageName;
	}

	public final void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
 
	public final String getFilePath()
	{
		return filePath;
	}


}
