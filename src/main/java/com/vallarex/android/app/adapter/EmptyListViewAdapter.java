/*
 * Provides a one-row, non-selectable list that shows either a text message or a caller-supplied
 * view, optionally stretched to the list's full height. The backing list holds a single null
 * element, so there is exactly one row and the holder ignores its data. The text or view and the
 * fullHeight flag reach the holder through the factory's captured final parameters.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.data.AbstractDataObject;

import java.util.Arrays;

public class EmptyListViewAdapter extends AbstractListAdapter<AbstractDataObject> implements SeparatedListAdapter.StandardStyleListAdapter 
{
	public EmptyListViewAdapter(final Activity context, final boolean fullHeight)
	{
		// The (String) cast selects the text constructor; a bare null would be ambiguous between
		// the String and View overloads.
		this(context, (String)null, fullHeight);
	}
	
	public EmptyListViewAdapter(final Activity context)
	{
		this(context, (String)null, true);
	}
	
	public EmptyListViewAdapter(final Activity context, final String text)
	{
		this(context, text, true);
	}
	
	public EmptyListViewAdapter(final Activity context, final View view)
	{
		this(context, view, true);
	}
	
	public EmptyListViewAdapter(final Activity context, final String text, final boolean fullHeight)
	{
		// A one-element array of nulls gives exactly one row whose data is null.
		super(context, Arrays.asList(new AbstractDataObject[1]), new AbstractListAdapter.ViewHolderConstructor<AbstractDataObject>() {
			@Override
			public AbstractListAdapter.ViewHolder<AbstractDataObject> constructViewHolder() {
				return new EmptyListViewAdapter.ViewHolder(context, text, fullHeight);
			}
		});
	}
	
	public EmptyListViewAdapter(final Activity context, final View view, final boolean fullHeight)
	{
		super(context, Arrays.asList(new AbstractDataObject[1]), new AbstractListAdapter.ViewHolderConstructor<AbstractDataObject>() {
			@Override
			public AbstractListAdapter.ViewHolder<AbstractDataObject> constructViewHolder() {
				return new EmptyListViewAdapter.ViewHolder(context, view, fullHeight);
			}
		});
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The only row is never enabled, so it cannot be clicked or selected.
		return false;
	}
	
	@Override
	public boolean isStandardStyleListAdapter()
	{
		return true;
	}
	
	@Override
	public boolean isStaticStyle()
	{
		return true;
	}	
	
	private static class ViewHolder extends AbstractListAdapter.ViewHolder<AbstractDataObject>
	{
		TextView content;
		View custom;
		String text;
		boolean fullHeight;
		
		ViewHolder(Activity context, String text, boolean fullHeight)
		{
			this.text = text;
			this.fullHeight = fullHeight;
		}
		
		ViewHolder(Activity context, View view, boolean fullHeight)
		{
			this.custom = view;
			this.fullHeight = fullHeight;
		}
		
		@Override
		public void prepare(AbstractDataObject data, View listItemRootView)
		{
			// MATCH_PARENT in both directions lets the single row fill the list's area.
			if (fullHeight)
			{
				listItemRootView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));
			}
			
			// A custom view replaces everything in the inflated layout, whose root must be a
			// ViewGroup; content then stays null, so render leaves the row alone.
			if (custom != null)
			{
				((ViewGroup)listItemRootView).removeAllViews();
				((ViewGroup)listItemRootView).addView(custom);
			}
			else
			{
				content = (TextView)listItemRootView.findViewById(R.id.content);
			}			
		}
		
		@Override
		public int getListItemLayoutId(AbstractDataObject data) {			
			return R.layout.empty_list_item;
		}
		
		@Override
		public void render(AbstractDataObject data, boolean initialize)
		{
			// Nothing is set when a custom view is used or text is null, so the layout's own text
			// remains.
			if (content != null && text != null)
			{
				content.setText(text);
			}
		}
	}
}
