/*
 * Feeds a list of items to a list view by passing each row to an AbstractRenderer: renderView
 * builds a new row view and refreshView updates a recycled one. The singleData constructors wrap
 * one item in a one-element list. The two style flags are reported back to SeparatedListAdapter.
 * release drops the activity, the data and the renderer, and after that getCount reports zero
 * rows.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vallarex.android.app.renderer.AbstractRenderer;
import com.vallarex.android.common.Releaseable;

import java.util.ArrayList;
import java.util.List;

public class ViewRendererAdapter<T> extends BaseAdapter implements SeparatedListAdapter.StandardStyleListAdapter,
Releaseable {
	
	protected Activity activity;
	protected List<T> data;
	protected AbstractRenderer<T> renderer;
	protected boolean isStandardStyle;
	protected boolean isStaticStyle;

	@Override
	public void release() {
		activity = null;
		data = null;
		renderer.release();
		renderer = null;
	}

	public ViewRendererAdapter(Activity context, AbstractRenderer<T> renderer, List<T> data, boolean isStandardStyle) {
		this(context, renderer, data, isStandardStyle, false);
	}
	
	public ViewRendererAdapter(Activity context, AbstractRenderer<T> renderer, List<T> data, boolean isStandardStyle, boolean isStaticStyle) {
		this.activity = context;
		this.data = data;
		this.renderer = renderer;
		this.isStandardStyle = isStandardStyle;
		this.isStaticStyle = isStaticStyle;
	}
	
	public ViewRendererAdapter(Activity context, AbstractRenderer<T> renderer, T singleData, boolean isStandardStyle) {
		this(context, renderer, singleData, isStandardStyle, false);
	}
	
	public ViewRendererAdapter(Activity context, AbstractRenderer<T> renderer, T singleData, boolean isStandardStyle, boolean isStaticStyle) {
		this.activity = context;
		this.data = new ArrayList<T>();
		this.data.add(singleData);
		this.renderer = renderer;
		this.isStandardStyle = isStandardStyle;
		this.isStaticStyle = isStaticStyle;
	}
	
	@Override
	public int getCount() {
		// Null data, as after release, counts as an empty list instead of throwing.
		return this.data == null ? 0 : this.data.size();
	}

	@Override
	public Object getItem(int index) {
		return this.data.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// There is only one view type, so any recycled view came from this renderer and
		// refreshView can reuse it.
		if(convertView == null) 
			convertView = this.renderer.renderView(this.data.get(position));
		else 
			this.renderer.refreshView(convertView, this.data.get(position));
		return convertView;
	}
	
	public boolean isStandardStyleListAdapter() {
		return this.isStandardStyle;
	}

	public boolean isStaticStyle() {
		return this.isStaticStyle;
	}

	public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }
}
