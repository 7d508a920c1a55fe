/*
 * Generic completion hook that hands back either a result or the exception that stopped it.
 */
package com.vallarex.android.common.util;

public interface Callback<T> {
	void onCallback(T result,Exception exp);
	
}
