package com.android.advert.report;

import java.util.LinkedList;

import com.android.app.util.LogUtils;

/**
 * 任务管理类，在工作线程上依次执行加入的任务
 *
 */
public final class TaskManager implements Runnable {

	/**
	 * 任务类型
	 *
	 */
	public static enum TaskType {
		/** 收集广告信息 */
		TYPE_COLLECT,
		/** 回传展示与点击 */
		TYPE_SEND
	}

	private static TaskManager instance = null;

	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private Thread worker;
	private boolean stopped;

	public static synchronized TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}

	/**
	 * 加入任务，没有工作线程时启动一个
	 * @param task 任务
	 * @param type 任务类型
	 */
	public synchronized void addTask(Runnable task, TaskType type) {
		LogUtils.logInfo("TaskManager", "加入任务：" + type, false);
		tasks.add(task);
		if (worker == null) {
			worker = new Thread(this, "TaskManager");
			worker.start();
		}
		notifyAll();
	}

	/**
	 * Stopped, the worker thread ends once it has run every queued task; a later task starts a new
	 * one. Not stopped, it waits for more tasks.
	 */
	public synchronized void setStopped(boolean stopped) {
		this.stopped = stopped;
		notifyAll();
	}

	/**
	 * 工作线程的状态
	 * @return 状态，没有工作线程时为TERMINATED
	 */
	public synchronized Thread.State getState() {
		return worker == null ? Thread.State.TERMINATED : worker.getState();
	}

	@Override
	public void run() {
		while (true) {
			Runnable task;
			synchronized (this) {
				while (tasks.isEmpty() && !stopped) {
					try {
						wait();
					} catch (InterruptedException e) {
						stopped = true;
					}
				}
				if (tasks.isEmpty()) {
					worker = null;
					return;
				}
				task = tasks.removeFirst();
			}
			try {
				task.run();
			} catch (RuntimeException e) {
				LogUtils.logWarn("TaskManager", "任务执行出错：" + e, true);
				e.printStackTrace();
			}
		}
	}
}
