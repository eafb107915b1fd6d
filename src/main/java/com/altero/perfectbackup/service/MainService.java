/*
 * Runs list-loading and reporting jobs on a single background thread and delivers each list to the
 * screen that shows it. Callers start the thread with startService, then queue Tasks with
 * addNewTask; the worker waits on the queue's monitor, takes tasks in arrival order and runs
 * doTask. List results go back through a Handler on the main looper, where the receiving screen is
 * looked up by simple class name among the registered activities. exit finishes those screens,
 * drops queued tasks and makes the worker end.
 */
package com.altero.perfectbackup.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.altero.perfectbackup.R;
import com.altero.perfectbackup.UI.BaseActivity;
import com.altero.perfectbackup.domain.Task;
import com.obmedor.Utility.JNILIB;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's task worker. Screens register in allActivity and queue Tasks; one thread runs them off
 * the main thread and hands each list back on the main thread through refresh(1, result) of the
 * screen that asked for it.
 */
public class MainService implements Runnable {
	/**
	 * Not synchronized; the worker never reads it directly, since results look it up in a Runnable
	 * posted to the main thread.
	 */
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
	/**
	 * Guarded by its own monitor on every access; the worker also waits on that same monitor.
	 */
	private static final ArrayList<Task> allTask = new ArrayList<Task>();
	/**
	 * The screen that receives the result of tasks 0 to 3, by task id.
	 */
	private static final String[] RESULT_ACTIVITY = { "SoftwareInstallActivity",
			"DataFinishActivity", "UserAppManageActivity", "SysAppManageActivity" };
	/**
	 * volatile so the worker sees the null written by exit and leaves its loop after the task it
	 * is running.
	 */
	private static volatile Thread worker = null;
	private static Handler handler = null;

	/**
	 * Starts the worker unless it runs already.
	 */
	public static void startService(Context context) {
		if (worker == null) {
			// The Handler is bound to the main looper whichever thread calls, so results always
			// reach screens on the UI thread.
			handler = new Handler(Looper.getMainLooper());
			worker = new Thread(new MainService(), "MainService");
			worker.start();
		}
	}

	public static void addNewTask(Task task) {
		synchronized (allTask) {
			allTask.add(task);
			// Only one worker ever waits, so notify is enough to wake it.
			allTask.notify();
		}
	}

	/**
	 * The registered activity whose simple class name is name, or null.
	 */
	public static Activity getActivityByName(String name) {
		for (Activity activity : allActivity) {
			if (activity.getClass().getSimpleName().equals(name)) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * Finishes every registered activity and stops the worker with its queue.
	 */
	public static void exit(Context context) {
		for (Activity activity : allActivity) {
			activity.finish();
		}
		allActivity.clear();
		synchronized (allTask) {
			allTask.clear();
		}
		if (worker != null) {
			// The interrupt breaks the worker out of wait; a worker inside doTask finishes that
			// task first, then sees that worker no longer names it and stops.
			worker.interrupt();
			worker = null;
		}
	}

	@Override
	public void run() {
		while (worker == Thread.currentThread()) {
			Task task;
			synchronized (allTask) {
				try {
					// Looping on isEmpty guards against a wake-up with nothing queued, such as a
					// spurious one.
					while (allTask.isEmpty()) {
						allTask.wait();
					}
				} catch (InterruptedException e) {
					return;
				}
				task = allTask.remove(0);
			}
			try {
				doTask(task);
			} catch (Exception e) {
				// A failing task is printed and skipped; the worker goes on with the next one.
				e.printStackTrace();
			}
		}
	}

	private void doTask(Task task) {
		Map param = task.getTaskParam();
		Object result = null;
		switch (task.getTaskID()) {
		case Task.TASK_GET_ALL_APP_FROM_SD:
			result = loadAppFromSD((File) param.get("sd_scan_name"),
					new File((String) param.get("backup_scan_name")));
			break;
		case Task.TAKS_GET_ALL_BAK_APP_FROM_SD:
			result = DataFinishService.loadAppFromSD((File) param.get("backup_scan_name"));
			break;
		case Task.TASK_GET_ALL_INSTALLED_USER_APP:
			result = UserAppManageService.getAllUserApps((Context) param.get("context"));
			break;
		case Task.TASK_GET_ALL_INSTALLED_SYS_APP:
			result = SysAppManageService.getAllSysApps((Context) param.get("context"));
			break;
		// The two report tasks post nothing back and return here.
		case Task.TASK_FIRST_RUN_SEND_GET_REQUEST:
			JNILIB.reportInstall((Context) param.get("context"), R.xml.default_settings);
			return;
		case Task.TASK_APP_STARTUP_SEND_GET_REQUEST:
			JNILIB.reportRun((Context) param.get("context"), R.xml.default_settings);
			return;
		default:
			return;
		}
		final Object list = result;
		final String name = RESULT_ACTIVITY[task.getTaskID()];
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The screen is looked up when the Runnable runs, not when it is posted, so one
				// finished and removed in between gets nothing.
				BaseActivity activity = (BaseActivity) getActivityByName(name);
				if (activity != null) {
					activity.refresh(1, list);
				}
			}
		});
	}

	/**
	 * The .apk files under dir, leaving out those in the backup folder bakDir.
	 */
	private static ArrayList<File> loadAppFromSD(File dir, File bakDir) {
		ArrayList<File> files = DataFinishService.loadAppFromSD(dir);
		// The trailing slash keeps sibling folders that only share a prefix: with bakDir
		// /sdcard/bak, /sdcard/bak/a.apk is dropped but /sdcard/bak2/b.apk stays.
		String bakPath = bakDir.getAbsolutePath() + "/";
		Iterator<File> it = files.iterator();
		while (it.hasNext()) {
			if (it.next().getAbsolutePath().startsWith(bakPath)) {
				it.remove();
			}
		}
		return files;
	}
}
