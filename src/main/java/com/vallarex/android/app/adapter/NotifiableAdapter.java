/*
 * Lets an adapter react when the row at a position is selected, receiving the row's view.
 */
package com.vallarex.android.app.adapter;

import android.view.View;

public interface NotifiableAdapter
{
	public void notifyRowSelected(int position, View view);
}
