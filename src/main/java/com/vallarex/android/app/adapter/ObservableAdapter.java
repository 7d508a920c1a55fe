/*
 * Lets an adapter drop its observer registration when asked.
 */
package com.vallarex.android.app.adapter;

public interface ObservableAdapter
{
	public void removeObserver();	
}
