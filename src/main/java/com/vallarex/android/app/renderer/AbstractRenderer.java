/*
 * Base for renderers that bind one value of type T to a root view. refreshView rebinds an existing
 * view, while renderView and renderEmptyView inflate a new one through inflectView. All three then
 * call render with flags saying whether the root view or the data reference changed, so subclasses
 * can re-find child views only when needed.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.vallarex.android.common.util.ContextBridge;

public abstract class AbstractRenderer<T> {

	/**
	 * Shared by all renderers; it is created once from ContextBridge's context when the class is
	 * first loaded.
	 */
	protected static LayoutInflater inflater = LayoutInflater.from(ContextBridge.getContext());

	protected View rootView;
	protected T data;
	protected Activity activity;

	protected AbstractRenderer(Activity activity) {
		this.activity = activity;
	}

	public void refreshView(View v, T data) {
		final boolean rootViewChanged = rootView != v;
		// Reference comparison: an equal but distinct object still counts as changed.
		final boolean dataChanged = this.data != data;
		
		rootView = v;
		this.data = data;
		render(rootViewChanged, dataChanged);
	}
	
	public View renderView(T data) {
		final boolean dataChanged = this.data != data;
		
		rootView = inflectView();
		this.data = data;
		this.render(true, dataChanged);
		return rootView;
	}
	
	public View renderEmptyView() {
		rootView = inflectView();
		data = null;
		// The data is null and dataChanged is false, so render must handle null data.
		this.render(true, false);
		return rootView;
	}

	protected abstract void render(boolean rootViewChanged, boolean dataChanged);

	protected abstract View inflectView();

	protected View findViewById(int id) {
		return rootView.findViewById(id);
	}

	protected String getString(int id) {
		return rootView.getContext().getString(id);
	}

	protected Resources getResources() {
		return activity.getResources();
	}
	
	public void release() {
		// Only the activity reference is dropped; rootView and data are kept.
		activity = null;
	}
}
