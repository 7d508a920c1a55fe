package com.quararex.lib.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quararex.lib.task.BaseAsyncTask;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on worker threads and keeps each running task under an int cookie until it ends.
 * Results go to the task's callback on the main thread.
 */
public class TaskManager {

	private static TaskManager instance = null;

	private final HashMap<Integer, BaseAsyncTask> mapTasks = new HashMap<Integer, BaseAsyncTask>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "sndalib-task");
			thread.setDaemon(true);
			return thread;
		}
	});
	private int nLastCookie = 0;

	private TaskManager() {
	}

	public static synchronized TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}

	/**
	 * Starts the task under a new cookie with params as its request parameters. With bUnique a
	 * task is not started while another of the same class runs, and -1 is returned.
	 */
	public static int addTask(BaseAsyncTask task, Bundle params, boolean bUnique) {
		TaskManager manager = getInstance();
		return manager.startTask(manager.newCookie(), task, params, bUnique);
	}

	/**
	 * Starts the task under a cookie already used, so whatever is keyed by it stays the same. A
	 * cookie of 0 or less gets a new one.
	 */
	public static int continueTask(int nCookie, BaseAsyncTask task, Bundle params, boolean bUnique) {
		TaskManager manager = getInstance();
		if (nCookie <= 0) {
			nCookie = manager.newCookie();
		}
		return manager.startTask(nCookie, task, params, bUnique);
	}

	public synchronized BaseAsyncTask getTask(int nCookie) {
		return mapTasks.get(nCookie);
	}

	/**
	 * Called by a task when it ends; a cookie already taken over by a newer task is kept.
	 */
	public synchronized void removeTask(int nCookie, BaseAsyncTask task) {
		if (mapTasks.get(nCookie) == task) {
			mapTasks.remove(nCookie);
		}
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	private synchronized int newCookie() {
		return ++nLastCookie;
	}

	private synchronized int startTask(int nCookie, BaseAsyncTask task, Bundle params, boolean bUnique) {
		if (bUnique) {
			for (BaseAsyncTask running : mapTasks.values()) {
				if (running.getClass() == task.getClass()) {
					return -1;
				}
			}
		}
		task.prepare(nCookie, params);
		mapTasks.put(nCookie, task);
		executor.execute(task);
		return nCookie;
	}
}
