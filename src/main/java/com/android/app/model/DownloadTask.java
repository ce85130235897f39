/*
 * Describes one download as a serializable set of values: source URL, save path, MD5 text, advert,
 * tactic and action identifiers, and ints for type, position, size, delays, retries and rate
 * settings. Public setters and getters store and return values unchanged. Status, progress and
 * type have only private accessors, and rateInterval and rateCount have setters but no getters, so
 * outside code can write those two but not read them back.
 */
package com.android.app.model;

import java.io.Serializable;

/**
 * 下载任务
 * 
 */
public final class DownloadTask implements Serializable
{
	/**
	 * The explicit value keeps saved tasks readable while it stays 1L; changing it makes earlier
	 * serialized tasks fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int type;
	private int position;
	/**
	 * totalBytes is an int, so a size above Integer.MAX_VALUE, about 2 GB, cannot be held.
	 */
	private int totalBytes;
	private int delayed;
	private int rateDelayed;
	private int status;
	private int progress;
	/**
	 * retryCount is stored and returned as given; nothing here increments or caps it.
	 */
	private int retryCount;
	
	private String url;
	private String advertName;
	private String advertId;
	private String savePath;
	private String tacticId;
	private String tacticName;
	private String actionName;
	/**
	 * The MD5 is kept as given text; this class checks neither its length nor its letter case.
	 */
	private String md5;
	private String actionId;
	private int rateInterval;
	private int rateCount;
	
	public final void setAdvertId(String advertId)
	{
		this.advertId = advertId;
	}
	
	/**
	 * Status and progress have private accessors, so outside code can neither set nor read them.
	 */
	private void setStatus(int status)
	{
		this.status = status;
	}
 
	private void setProgress(int progress)
	{
		this.progress = progress;
	}
	
	public final void setDelayed(int delayed)
	{
		this.delayed = delayed;
	}
	
	public final void setMd5(String md5)
	{
		this.md5 = md5;
	}
	
	public final void setActionName(String actionName)
	{
		this.actionName = actionName;
	}
	
	public final String getActionName()
	{
		return actionName;
	}
	
	public final void setTacticName(String tacticName)
	{
		this.tacticName = tacticName;
	}

	public final void setTacticId(String tacticId)
	{
		this.tacticId = tacticId;
	}
	
	public final void setSavePath(String savePath)
	{
		this.savePath = savePath;
	}
	
	public final void setAdvertName(String advertName)
	{
		this.advertName = advertName;
	}

	public final void setType(int type)
	{
		this.type = type;
	}

	public final void setUrl(String url)
	{
		this.url = url;
	}
	
	public final void setTotalBytes(int totalBytes)
	{
		this.totalBytes = totalBytes;
	}
	
	public final void setRateDelayed(int rateDelayed)
	{
		this.rateDelayed = rateDelayed;
	}
	
	public final void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}
	
	public final void setPosition(int position)
	{
		this.position = position;
	}
	
	public final int getPosition()
	{
		return position;
	}
 
	public final String getUrl()
	{
		return url;
	}

	private int getType()
	{
		return type;
	}

	private int getStatus()
	{
		return status;
	}

	private int getProgress()
	{
		return progress;
	}
	
	public final String getAdvertId()
	{
		return advertId;
	}
	
	public final String getSavePath()
	{
		return savePath;
	}
	
	public final String getAdvertName()
	{
		return advertName;
	}
	
	public final int getDelayed()
	{
		return delayed;
	}
	
	public final int getTotalBytes()
	{
		return totalBytes;
	}
	
	public final int getRateDelayed()
	{
		return rateDelayed;
	}
	
	public final int getRetryCount()
	{
		return retryCount;
	}
	
	public final String getTacticId()
	{
		return tacticId;
	}
	
	public final String getTacticName()
	{
		return tacticName;
	}
	
	public final String getMd5()
	{
		return md5;
	}

	public final void setActionId(String actionId)
	{
		this.actionId = actionId;
	}

	public final String getActionId()
	{
		return actionId;
	}

	public final void setRateInterval(int rateInterval)
	{
		this.rateInterval = rateInterval;
	}

	public final void setRateCount(int rateCount)
	{
		this.rateCount = rateCount;
	}

}
