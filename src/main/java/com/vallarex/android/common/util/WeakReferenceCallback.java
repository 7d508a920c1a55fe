/*
 * Base for callbacks that wrap another callback through a weak reference, so the wrapper does not
 * keep it reachable.
 */
package com.vallarex.android.common.util;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceCallback<T> implements Callback<T> {
	protected WeakReference<Callback<T>> originCallback = null;
	public WeakReferenceCallback(Callback<T> oCallback) {
		originCallback = new WeakReference<Callback<T>>(oCallback);
	}
}
