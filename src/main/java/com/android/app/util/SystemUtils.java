/*
 * Two helpers: today's date as text, and the package of the default home app.
 */
package com.android.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Calendar;

/**
 * 系统工具类
 * 
 */
public final class SystemUtils {
    /**
     * 获取当前日期
     * @return String 文本内容
     */
	public static String getCurrentDate() {
		 	Calendar cal = Calendar.getInstance();
		 	int y = cal.get(Calendar.YEAR);
		 	int m = cal.get(Calendar.MONTH);
		 	int d = cal.get(Calendar.DAY_OF_MONTH);
		 	// Calendar.MONTH counts from 0, hence m+1; nothing is zero-padded, so year y with
		 	// month index 2 and day 5 gives "y/3/5".
		 	return (y + "/" + (m+1) + "/" + d);
	}	
    
	/** 
     * 获取默认桌面启动器
     * @return 返回包名，未找到默认启动器，则返回空
     */
	 public static String getDefaultLauncherPackage(Context context) { 
       final Intent intent = new Intent(Intent.ACTION_MAIN);
       intent.addCategory(Intent.CATEGORY_HOME); 
       final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0); 
       if (res == null) { 
           return ""; 
       } else if(res.activityInfo.packageName.equals("android")){
           return ""; 
       }else{ 
           return res.activityInfo.packageName;
       }
	}	
}
