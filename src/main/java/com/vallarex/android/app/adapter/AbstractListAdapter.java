package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vallarex.android.common.Releaseable;
import com.vallarex.android.common.util.ContextBridge;

import java.util.HashMap;
import java.util.List;

/**
 * Base list adapter that delegates row views to ViewHolder instances made by a
 * ViewHolderConstructor; rows with different layout ids get different view types.
 */
public class AbstractListAdapter<T> extends BaseAdapter implements NotifiableAdapter, Releaseable {
	

	/**
	 * Shared by every adapter instance and built once from ContextBridge's context, not from the
	 * activity passed in.
	 */
	private static LayoutInflater inflater; 
	
	protected ListAdapterOnRowSelectedListener<T> listener = null;

	/**
	 * Drops every reference the adapter holds; afterwards getCount reports 0 because data is null.
	 */
	public void release(){
		this.data = null;
		this.listener = null;
		this.vhc = null;
		this.activity = null;
	}
	
	public List<T> getData(){
		return this.data;
	}
	
	Activity activity;
	protected List<T> data;
	protected ViewHolderConstructor<T> vhc; 

	public AbstractListAdapter(Activity activity, List<T> data, ViewHolderConstructor<T> vhc)
	{
		if (inflater == null) {
			inflater = LayoutInflater.from(ContextBridge.getContext());
		}
		this.data = data;
		this.vhc = vhc;
		this.activity = activity;		
	}
	
	/**
	 * One holder per inflated row view, stored as that view's tag. prepare runs once per inflated
	 * view and render runs on every getView.
	 */
	public static abstract class ViewHolder<T> {
		
		public String getString(int stringId){
			return ContextBridge.getString(stringId);
		}
		
		public String getString(int stringId, Object... formatArgs){
			return ContextBridge.getString(stringId, formatArgs);
		}
		
		public abstract int getListItemLayoutId(T dataItem);

		public abstract void prepare(T dataItem, View listItemRootView);

		public abstract void render(T dataItem, boolean firstRendering);

		AbstractListAdapter<T> adapter; 
	}
	
	/**
	 * Wrap the ViewHolder object.
	 * @param <T> The type of data in the list row.
	 */
	public interface ViewHolderConstructor<T> {
		public ViewHolder<T> constructViewHolder();
	}
	
	/**
	 * The event handler when a list item is selected
	 * @param <T> The type of data in the list row.
	 */
	public static interface ListAdapterOnRowSelectedListener<T> {
		public void onListRowSelected(T data, int position, View v);
	}
		
	@Override
	public void notifyRowSelected(int position, View v) {
		if (listener != null)
			listener.onListRowSelected(data.get(position), position, v);
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = data.get(position);
		boolean firstRendering;
		ViewHolder<T> vh;
		// A recycled view already carries its holder in its tag, so only fresh views are inflated
		// and prepared; firstRendering tells render which case it is.
		if (convertView == null) {
			firstRendering = true;
			vh = vhc.constructViewHolder();
			// Set before any holder callback, so getListItemLayoutId, prepare and render can reach
			// the adapter.
			vh.adapter = this;
			convertView = inflater.inflate(vh.getListItemLayoutId(item), null);
			vh.prepare(item, convertView);
			convertView.setTag(vh);
		}else {
			firstRendering = false;
			vh = (ViewHolder<T>) convertView.getTag();
		}
		vh.render(item, firstRendering);
		return convertView;
	}

	 /**
     * A mapping of from layoutIds to ViewTypeIds
     */
    private HashMap<Integer, Integer> layoutIdToTypeIdMap;

    /**
     * Return map of layoutIds to view type ids - used by :
     * {@link #getViewTypeCount()}
     * {@link #getItemViewType(int)}
     */
    HashMap<Integer, Integer> getViewTypesMap() {
                       
            if (layoutIdToTypeIdMap == null) {
                  // One holder answers for every row, so getListItemLayoutId must depend only on
                  // the data item, not on holder state.
                  ViewHolder<T> vh = vhc.constructViewHolder();
                  vh.adapter = this;
                                    
                  layoutIdToTypeIdMap = new HashMap<Integer, Integer>();
                  // Type ids follow the order in which layouts first appear: layouts A, B, A, C
                  // give A→0, B→1, C→2.
                  for (int i = 0; i < data.size(); i++){
                        int lid = vh.getListItemLayoutId(data.get(i));
                        if (!layoutIdToTypeIdMap.containsKey(lid))
                              layoutIdToTypeIdMap.put(lid, layoutIdToTypeIdMap.keySet().size());
                  }
                  return layoutIdToTypeIdMap;  
            } 

            return layoutIdToTypeIdMap;
      }
      
      /**
     * The number of distinct layout ids in the data, at least 1.
     * Depends on the ViewHolderConstructor implementation to produce
     * view holder instances.
     */
    public int getViewTypeCount() {
    	// Never below 1, so an empty list still reports one view type.
    	return Math.max(1, getViewTypesMap().keySet().size());
	}
    
    /**
     * Returns the view type id mapped from the row's layout id.
     */
    @Override
	public int getItemViewType(int position) {
		// A new holder is built on each call just to look up the row's layout id.
		ViewHolder<T> vh = vhc.constructViewHolder();
		vh.adapter = this;
		
		Integer type = getViewTypesMap().get(vh.getListItemLayoutId(data.get(position)));
		// A layout first seen in rows added after the map was built has no type the list can
		// recycle, as the list reads the type count once, so such rows are not recycled.
		return type == null ? IGNORE_ITEM_VIEW_TYPE : type;
	}
    
}
