/*
 * Supplies a fixed strip of ten place-category buttons, each a centred label with a button
 * background, built anew for every position. Labels and ids are parallel arrays matched by index,
 * with the search entry first. The adapter reports ids as items, and the default entry's view
 * starts selected. release drops the context that getView relies on.
 */
package com.vallarex.android.app.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.Releaseable;
import com.vallarex.android.common.util.ContextBridge;

public class PlaceCategoryImageAdapter extends BaseAdapter implements Releaseable {
    public static final int SEARCH_ID = -1;
    /**
     * Labels shown on the buttons; index i pairs with mCategory_ids[i], so both arrays must stay
     * the same length.
     */
    private String[] mCategories = {"搜索", "全部", "餐饮", "娱乐", "购物", "服务", "住宅", "交通", "公用", "企业"};
    /**
     * Position 0 holds SEARCH_ID (-1), matching getSearchSelection.
     */
    private int[] mCategory_ids = {SEARCH_ID, 0, 1, 2, 3, 4, 6, 7, 8, 9};
    private Context mContext;

    public PlaceCategoryImageAdapter(Context context) {
        mContext = context;
    }
    
    /**
     * Drops the context reference; getView builds its views from mContext, so it must not run
     * after this.
     */
    public void release()
    {
    	mContext = null;
    }
    
    public int getSearchSelection()
    {
    	return 0;
    }

    public int getDefaultSelection() {
        return 1;
    }

    @Override
    public int getCount() {
        return mCategories.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the category id, boxed as an Integer, not the label; getItemId returns the same
        // value.
        return mCategory_ids[position];
    }

    @Override
    public long getItemId(int position) {
        return mCategory_ids[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view tree is built on every call, and convertView is not reused.
        LinearLayout outer = new LinearLayout(mContext);
        LinearLayout inner = new LinearLayout(mContext);
        inner.setBackgroundResource(R.drawable.background_control);
        inner.setDuplicateParentStateEnabled(true);

        TextView label = new TextView(mContext);
        label.setDuplicateParentStateEnabled(true);

        label.setText(mCategories[position]);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 10, 0, 10);
        label.setTextAppearance(mContext, R.style.Gallery_TextStyle);
        // Width and minimum height are given in dip and converted with ContextBridge.dipToPx; the
        // vertical padding of 10 above is passed to setPadding, which takes raw pixels.
        label.setWidth(ContextBridge.dipToPx(80));
        label.setMinimumHeight(ContextBridge.dipToPx(33));
        label.setBackgroundResource(R.drawable.myheaderbutton_buttonbackground);
        inner.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Only the default position starts selected, and the label copies the inner layout's
        // selected state through duplicateParentState.
        if (position == getDefaultSelection()) {
            inner.setSelected(true);
        }

        // 5 dip on the left and right of each outer layout leaves a gap between neighbouring
        // buttons.
        int padding = ContextBridge.dipToPx(5);

        outer.setPadding(padding, 0, padding, 0);
        outer.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return outer;
    }
}
