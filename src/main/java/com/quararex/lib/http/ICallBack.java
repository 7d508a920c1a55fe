package com.quararex.lib.http;

import java.util.Map;

/**
 * Receives a task's result on the main thread. The map is keyed by the HttpUtil KEY_* constants.
 */
public interface ICallBack {
	void doCallBack(Map<String, Object> map);
}
