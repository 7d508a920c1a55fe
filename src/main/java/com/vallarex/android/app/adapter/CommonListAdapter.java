/*
 * Builds generic two-column list rows from CommonListItemData records. The left column has main
 * text, optional appended text and sub text, plus an optional icon; the right column has main and
 * sub text. Callers either pass ready-made items or pass a list with a Converter, which
 * groupConvert maps one-to-one. For each row, the nested ViewHolder looks up the containers of
 * common_list_item in prepare, then render clears and rebuilds the text views, sets height, icon
 * and backgrounds, and applies the enabled state. Selection goes to each item's own listener, and
 * getItem exposes the item's Tag rather than the item.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.Settings;
import com.vallarex.android.common.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class CommonListAdapter extends AbstractListAdapter<CommonListAdapter.CommonListItemData>		
{
	protected int listItemBackground;
	
	/**
	 * Turns one caller object into a row description; used by groupConvert and the generic
	 * constructor.
	 */
	public static interface Converter<T>
	{
		public CommonListItemData convert(T data);
	}
		
	/**
	 * Mutable row description read field by field in ViewHolder.render; null texts produce no
	 * view, and NONE backgrounds are cleared on the recycled row.
	 */
	public static class CommonListItemData
	{
		/**
		 * Sentinel meaning resolve at render time: LeftMainTextAppearanceResId then picks an
		 * enabled or disabled style, and HeightInDIP leaves the layout's own height in place.
		 */
		public static final int DEFAULT = -1;
		/**
		 * Sentinel meaning no resource; Android never assigns 0 as a resource id, so it cannot
		 * clash with a real style or drawable.
		 */
		public static final int NONE = 0;
		
		public String LeftMainText;
		public String LeftMainAppendedText;
		public String LeftSubText;
		public String RightMainText;
		public String RightSubText;		
		/**
		 * The icon is shown only when IconUri or IconResId is set, and IconUri wins when both are.
		 */
		public String IconUri;
		public Object Tag;
		public int LeftMainAppendedTextAppearanceResId = NONE;
		public int LeftMainAppendedTextBackgroundResId = NONE;
		public int LeftMainTextAppearanceResId = DEFAULT;
		public int LeftSubTextAppearanceResId = R.style.StandardList_ItemSubText;
		public int RightMainTextAppearanceResId = R.style.StandardList_ItemMainText;
		public int RightSubTextAppearanceResId = R.style.StandardList_ItemSubText;
		public int IconResId = NONE;
		public int BackgroundResourceId = R.drawable.standardlist_item_background;
		public int LeftOutterBackgroundResourceId = NONE;
		public int LeftInnerBackgroundResourceId = NONE;
		public int RightOutterBackgroundResourceId = NONE;
		public int RightInnerBackgroundResourceId = NONE;		
		public int IconBackgroundResourceId = R.drawable.photo_bg;		
		public int HeightInDIP = DEFAULT;
		/**
		 * Drives isEnabled and the row root's enabled state; with a DEFAULT main style it also
		 * selects the disabled text style.
		 */
		public boolean Enabled = true;
		/**
		 * Called by notifyRowSelected with Tag, position and the row view; when it is null,
		 * selecting the row does nothing.
		 */
		public AbstractListAdapter.ListAdapterOnRowSelectedListener<Object> OnRowSelectedListener;
	}
	
	/**
	 * Maps each element through the converter, keeping order and size; an empty list gives an
	 * empty result, and a null list throws NullPointerException in the for-each.
	 */
	public static <T> List<CommonListItemData> groupConvert(List<T> data, Converter<T> converter)
	{
		List<CommonListItemData> result = new ArrayList<CommonListItemData>();
		
		for (T t : data)
		{
			result.add(converter.convert(t));
		}
		
		return result;
	}
	
	/**
	 * The caller's list is converted eagerly into a new list, so later changes to it are not seen
	 * by the adapter.
	 */
	public <T> CommonListAdapter(Activity context, List<T> data, Converter<T> converter)
	{
		this(context, groupConvert(data, converter));
	}
	
	/**
	 * Every row gets a fresh CommonListAdapter.ViewHolder from this factory.
	 */
	public CommonListAdapter(Activity context, List<CommonListItemData> data)
	{
		super(context, data, new AbstractListAdapter.ViewHolderConstructor<CommonListItemData>()
		{
			@Override
			public AbstractListAdapter.ViewHolder<CommonListItemData> constructViewHolder()
			{
				return new CommonListAdapter.ViewHolder();
			}
		});
	}
	
	/**
	 * Lets subclasses supply a different holder factory; such holders can override the protected
	 * render helpers below.
	 */
	protected CommonListAdapter(Activity context, List<CommonListItemData> data,	AbstractListAdapter.ViewHolderConstructor<CommonListItemData> viewHolderConstructor)
	{
		super(context, data, viewHolderConstructor);
	}
	
	/**
	 * Caches the row's containers and icon; prepare must run before render, because render and its
	 * helpers use the fields that prepare fills.
	 */
	static class ViewHolder extends AbstractListAdapter.ViewHolder<CommonListAdapter.CommonListItemData>
	{
		protected Resources resources;
		protected View root;
		protected ViewGroup left_inner_container;
		protected ViewGroup left_outter_container;
		protected ViewGroup right_inner_container;
		protected ViewGroup right_outter_container;
		protected ImageView icon;
		
		@Override
		public void prepare(CommonListAdapter.CommonListItemData data, View listItemRootView)
		{
			// Kept for converting HeightInDIP to pixels in setHeight.
			resources = listItemRootView.getResources();
			root = listItemRootView;
			left_inner_container = (ViewGroup)root.findViewById(R.id.left_inner_container);
			left_outter_container = (ViewGroup)root.findViewById(R.id.left_outter_container);
			right_inner_container = (ViewGroup)root.findViewById(R.id.right_inner_container);
			right_outter_container = (ViewGroup)root.findViewById(R.id.right_outter_container);
			icon = (ImageView)root.findViewById(R.id.icon);			
		}
		
		/**
		 * Creates a single-line TextView with the given appearance, layout gravity and optional
		 * background (skipped for NONE), appends it to container and returns it. With null text
		 * nothing is created and null is returned, so callers null-check before adjusting the
		 * view.
		 */
		protected TextView addTextView(ViewGroup container, String text, int textAppearanceResId, int layoutGravity, int backgroundResId)
		{
			TextView tv = null;
			
			if (text == null)
			{
				// skip if no text
			}
			else
			{
				Context context = root.getContext();
				
				tv = new TextView(context);
				// The text view copies the row's pressed, selected and enabled state, so
				// state-list text colors and backgrounds change with the row.
				tv.setDuplicateParentStateEnabled(true);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// Layout gravity only takes effect when container is a LinearLayout, since these
				// are LinearLayout params.
				lp.gravity = layoutGravity;
				
				tv.setLayoutParams(lp);				
				tv.setSingleLine(true);
				
				if (backgroundResId != CommonListItemData.NONE)
				{
					tv.setBackgroundResource(backgroundResId);					
				}
				
				tv.setTextAppearance(context, textAppearanceResId);
				tv.setText(text);
				container.addView(tv);
			}
			
			return tv;
		}
		
		/**
		 * Applies HeightInDIP to both outer containers and uses it as the icon's width and height,
		 * so the icon stays square and as tall as the row; with DEFAULT nothing is changed.
		 */
		protected void setHeight(CommonListItemData data, boolean initialize)
		{
			if (data.HeightInDIP != CommonListItemData.DEFAULT)
			{
				// applyDimension multiplies by the display density and the cast truncates; for
				// example, 50 dip at density 1.33 gives 66.5, stored as 66 px.
				int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, data.HeightInDIP, resources.getDisplayMetrics());
				left_outter_container.getLayoutParams().height = px;
				right_outter_container.getLayoutParams().height = px;
				icon.setLayoutParams(new LinearLayout.LayoutParams(px, px));
			}			
		}
		
		/**
		 * Hides the icon with GONE, which frees its space, when there is no icon source. Otherwise
		 * it shows the icon, applies IconBackgroundResourceId unless NONE, and loads IconUri
		 * through UIHelper in preference to IconResId.
		 */
		protected void renderIcon(CommonListItemData data, boolean initialize)
		{
			// handle icon
			if (data.IconUri == null && data.IconResId == CommonListItemData.NONE)
			{
				icon.setVisibility(View.GONE);				
			}
			else
			{
				// A recycled row may come from an item without icon.
				icon.setVisibility(View.VISIBLE);
				if (data.IconBackgroundResourceId != CommonListItemData.NONE)
				{
					icon.setBackgroundResource(data.IconBackgroundResourceId);
				}
				
				if (data.IconUri != null)
				{
					UIHelper.renderImageView(icon, data.IconUri);
				}
				else if (data.IconResId != CommonListItemData.NONE)
				{
					icon.setImageResource(data.IconResId);
				}
			}
		}
		
		/**
		 * On SDK level 3 or lower both texts go into one TextView as main (appended), e.g. Inbox
		 * and 4 become Inbox (4). In that branch the appended text's own style and background are
		 * not used.
		 */
		protected void renderLeftMainText(CommonListItemData data, boolean initialize)
		{
			// old SDK levels: main and appended text share a single view
			if (Settings.CURRENT_SDK_LEVEL <= 3)
			{
				TextView leftMainText = 
					addTextView(
						left_inner_container, 
						data.LeftMainAppendedText == null ? data.LeftMainText : (data.LeftMainText + " (" + data.LeftMainAppendedText + ")"), 
						data.LeftMainTextAppearanceResId, 
						Gravity.LEFT,
						CommonListItemData.NONE);
				
				if (leftMainText != null)
				{
					// Lets the single line run past the view's width instead of wrapping.
					leftMainText.setHorizontallyScrolling(true);
				}
			}
			else
			{
				// Defaults to the left container; when appended text exists, a horizontal wrapper
				// replaces it so the main and appended texts sit side by side.
				ViewGroup container = left_inner_container;
				
				// handle left appended text
				if (data.LeftMainAppendedText != null)
				{
					LinearLayout linearLayout = new LinearLayout(root.getContext());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
					
					container = linearLayout;					
					// The wrapper is added before its children, so it takes the main-text slot
					// ahead of the sub text that renderLeftSubText adds later.
					left_inner_container.addView(linearLayout);
				}
				
				// handle main text			
				TextView leftMainText = addTextView(container, data.LeftMainText, data.LeftMainTextAppearanceResId, Gravity.LEFT, CommonListItemData.NONE);
				
				if (leftMainText != null)
				{
					leftMainText.setHorizontallyScrolling(true);
				}
				
				// handle left appended text
				if (data.LeftMainAppendedText != null)
				{
					// CENTER_VERTICAL centres the appended text vertically inside the horizontal
					// wrapper beside the main text.
					addTextView(container, data.LeftMainAppendedText, data.LeftMainAppendedTextAppearanceResId, Gravity.CENTER_VERTICAL, data.LeftMainAppendedTextBackgroundResId);
				}
			}
		}
		
		protected void renderLeftSubText(CommonListItemData data, boolean initialize)
		{
			TextView leftSubText = addTextView(left_inner_container, data.LeftSubText, data.LeftSubTextAppearanceResId, Gravity.LEFT, CommonListItemData.NONE);
			if (leftSubText != null)
			{
				leftSubText.setHorizontallyScrolling(true);
			}			
		}
		
		/**
		 * Clears first because addTextView always appends; without removeAllViews a recycled row
		 * would keep the previous item's text views alongside the new ones. Main text is added
		 * before sub text, which fixes their order.
		 */
		protected void renderLeftText(CommonListItemData data, boolean initialize)
		{
			left_inner_container.removeAllViews();
			
			renderLeftMainText(data, initialize);
			renderLeftSubText(data, initialize);
		}
		
		/**
		 * Rebuilds the whole row in a fixed order: height, icon, left texts, right texts, then
		 * backgrounds and enabled state.
		 */
		@Override
		public void render(CommonListItemData data, boolean initialize)
		{
			// The chosen style is written back into the item, replacing DEFAULT, so Enabled
			// decides it at the item's first render.
			if (data.LeftMainTextAppearanceResId == CommonListItemData.DEFAULT)
			{
				data.LeftMainTextAppearanceResId = data.Enabled ? R.style.StandardList_ItemMainText : R.style.StandardList_ItemMainTextDisabled;
			}
			
			setHeight(data, initialize);			
			renderIcon(data, initialize);
			renderLeftText(data, initialize);

			// Right texts are rebuilt from scratch for the same reason as the left ones; main is
			// added before sub, and both are right-aligned.
			right_inner_container.removeAllViews();
			
			// right text
			addTextView(right_inner_container, data.RightMainText, data.RightMainTextAppearanceResId, Gravity.RIGHT, CommonListItemData.NONE);
			addTextView(right_inner_container, data.RightSubText, data.RightSubTextAppearanceResId, Gravity.RIGHT, CommonListItemData.NONE);
			
			// set various background
			if (data.BackgroundResourceId != CommonListItemData.NONE)
			{
				root.setBackgroundResource(data.BackgroundResourceId);
			}
			else
			{
				// Each background is cleared explicitly when set to NONE, so a recycled row does
				// not keep the previous item's drawable.
				root.setBackgroundDrawable(null);
			}
			
			if (data.LeftInnerBackgroundResourceId != CommonListItemData.NONE)
			{
				left_inner_container.setBackgroundResource(data.LeftInnerBackgroundResourceId);
			}
			else
			{
				left_inner_container.setBackgroundDrawable(null);
			}
			
			if (data.LeftOutterBackgroundResourceId != CommonListItemData.NONE)
			{
				left_outter_container.setBackgroundResource(data.LeftOutterBackgroundResourceId);
			}
			else
			{
				left_outter_container.setBackgroundDrawable(null);
			}
			
			if (data.RightInnerBackgroundResourceId != CommonListItemData.NONE)
			{
				right_inner_container.setBackgroundResource(data.RightInnerBackgroundResourceId);
			}
			else
			{
				right_inner_container.setBackgroundDrawable(null);
			}
			
			if (data.RightOutterBackgroundResourceId != CommonListItemData.NONE)
			{
				right_outter_container.setBackgroundResource(data.RightOutterBackgroundResourceId);
			}
			else
			{
				right_outter_container.setBackgroundDrawable(null);
			}
			
			// The text views pick this up too, through duplicateParentState.
			root.setEnabled(data.Enabled);
			
			// Force refresh
			root.refreshDrawableState();
		}
		
		@Override
		public int getListItemLayoutId(CommonListItemData data)
		{
			// Every row shares one layout, which must contain the four container ids and the icon
			// id looked up in prepare.
			return R.layout.common_list_item;
		}
	}
	
	/**
	 * Looks up the item at position in getData() and calls that item's own listener with its Tag.
	 */
	public void notifyRowSelected(int position, View view)
	{
		CommonListItemData data = getData().get(position);
		
		if (data.OnRowSelectedListener != null)
		{
			data.OnRowSelectedListener.onListRowSelected(data.Tag, position, view);
		}
	}
	
	public void setListItemBackground(int resId)
	{
		this.listItemBackground = resId;
	}
	
	/**
	 * Returns the item's Tag, not the CommonListItemData; getListItemData returns the item itself.
	 */
	public Object getItem(int position)
	{
		return ((CommonListItemData)super.getItem(position)).Tag;		
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Rows with Enabled false are reported as disabled, so the list does not treat them as
		// clickable.
		return ((CommonListItemData)super.getItem(position)).Enabled;
	}
	
	public CommonListItemData getListItemData(int position)
	{
		return ((CommonListItemData)super.getItem(position));
	}
}
