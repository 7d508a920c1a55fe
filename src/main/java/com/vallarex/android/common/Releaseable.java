package com.vallarex.android.common;

/**
 * Interface with {@link #release()}. 
 *
 */
public interface Releaseable {

	/**
	 * Release resources.
	 */
	void release();
}
