/*
 * Holds one app's advert record as plain fields: package and app name, advert, action and tactic
 * identifiers and names, show and click counts as strings, and three int statuses. Each setter
 * stores its argument as given and each getter returns the stored value, with no checks or
 * conversion, so null and empty strings pass through. Fields never set read as null for strings
 * and 0 for ints.
 */
package com.android.app.model;

/** 
 * 应用信息
 */
public final class ApkInfo
{
	/**
	 * The identifiers are independent fields; nothing here ties an advert to its tactic or action,
	 * so callers must set them consistently.
	 */
	private String packageName;
	private String advertId;
	private String actionId;
	private String action;
	private String appName;
	private String advertName; //广告名称
	private String tacticName;
	private String tacticId;
	/**
	 * The show and click counts are kept as text and never parsed, so callers must convert them before
	 * adding or comparing counts.
	 */
	private String showCount;
	private String clickCount;

	/**
	 * These int fields stay 0 until set; this class gives installStatus and startStatus no defined meanings.
	 */
	private int downloadStatus;
	private int installStatus;
	private int startStatus;
	
	public final void setTacticName(String tacticName)
	{
		this.tacticName = tacticName;
	}

	public final String getTacticName()
	{
		return tacticName;
	}

	/**
	 * Any int is accepted, negatives included, and getDownloadStatus returns it unchanged.
	 */
	public final void setDownloadStatus(int downloadStatus)
	{
		this.downloadStatus = downloadStatus;
	}
	
	public final void setInstallStatus(int installStatus)
	{
		this.installStatus = installStatus;
	}

	
	public final void setStartStatus(int startStatus)
	{
		this.startStatus = startStatus;
	}

	public final void setAdvertId(String advertId)
	{
		this.advertId = advertId;
	}
	
	public final void setAppName(String appName)
	{
		this.appName = appName;
	}
 
	public final void setAction(String action)
	{
		this.action = action;
	}

	public final void setActionId(String actionId)
	{
		this.actionId = actionId;
	}

	public final void setTacticId(String tacticId)
	{
		this.tacticId = tacticId;
	}

	public final void setAdvertName(String advertName)
	{
		this.advertName = advertName;
	}

	/**
	 * The count is stored as the exact text given, so "07" and "7" stay different values when
	 * compared as strings.
	 */
	public final void setShowCount(String showCount)
	{
		this.showCount = showCount;
	}

	public final void setClickCount(String clickCount)
	{
		this.clickCount = clickCount;
	}

	public final String getAppName()
	{
		return appName;
	}
	
	public final String getAdvertName()
	{
		return advertName;
	}

	public final String getShowCount()
	{
		return showCount;
	}

	public final String getClickCount()
	{
		return clickCount;
	}

	public final String getActionId()
	{
		return actionId;
	}

	public final int getDownloadStatus()
	{
		return downloadStatus;
	}

	public final int getInstallStatus()
	{
		return installStatus;
	}

	public final int getStartStatus()
	{
		return startStatus;
	}

	public final String getAdvertId()
	{
		return advertId;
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
 
	public final String getTacticId()
	{
		return tacticId;
	}


}
