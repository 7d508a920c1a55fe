package com.quararex.lib;

import com.quararex.lib.http.TaskManager;

/**
 * 基础库入口，单件。
 */
public class SNBaseLib {

	private static SNBaseLib instance = new SNBaseLib();

	public static SNBaseLib getInstance() {
		return instance;
	}

	private SNBaseLib() {
	}

	/**
	 * Creates the task manager, whose results are handed to the main thread. Repeated calls keep
	 * the one already made.
	 */
	public boolean init() {
		return TaskManager.getInstance() != null;
	}
}
