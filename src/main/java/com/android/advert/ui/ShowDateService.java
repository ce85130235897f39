package com.android.advert.ui;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.android.advert.report.AdvertDispatcher;
import com.android.advert.report.InfoCollectorRunnable;
import com.android.advert.report.SendResultRunnable;
import com.android.advert.report.TaskManager;
import com.android.app.model.DownloadTask;

/**
 * 广告展示服务：在其他界面之上展示缓存的广告页，关闭时汇报展示与点击
 *
 */
public final class ShowDateService extends Service implements View.OnTouchListener {

	private WebView page;
	private DownloadTask tactic;
	private String packageName;
	private int clickCount;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new advert replaces the one still shown, which is reported first.
		closePage();
		tactic = (DownloadTask) intent.getSerializableExtra("tactic");
		packageName = intent.getStringExtra("packageName");
		clickCount = 0;
		page = new WebView(this);
		page.loadUrl("file://" + intent.getStringExtra("advertPath"));
		page.setOnTouchListener(this);
		getWindowManager().addView(page, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
		return START_NOT_STICKY;
	}

	/**
	 * 点击广告页：记一次点击并关闭
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			clickCount++;
			closePage();
			stopSelf();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		closePage();
		super.onDestroy();
	}

	/**
	 * 移除广告页，向第三方与服务器汇报一次展示及其点击数
	 */
	private void closePage() {
		if (page == null) {
			return;
		}
		getWindowManager().removeView(page);
		page.destroy();
		page = null;
		AdvertDispatcher.collectEvent(this, tactic.getActionId() + "#"
				+ tactic.getActionName() + "#" + tactic.getTacticId() + "#"
				+ tactic.getTacticName() + "#" + tactic.getAdvertId() + "#"
				+ tactic.getAdvertName() + "#1#" + clickCount,
				InfoCollectorRunnable.ActionType.TYPE_SHOW);
		SendResultRunnable send = SendResultRunnable.getInstance();
		send.setTactic(tactic);
		send.setShowCount(1);
		send.setClickCount(clickCount);
		send.setChannel(packageName);
		TaskManager.getInstance().addTask(send, TaskManager.TaskType.TYPE_SEND);
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}
}
