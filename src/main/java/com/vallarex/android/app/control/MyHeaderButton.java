/*
 * Builds a row of equally weighted header buttons in code. Each button is a clickable LinearLayout
 * wrapping a framed view with an optional icon and a text. An optional spliter image goes between
 * buttons. Buttons are numbered in insertion order through their tag, and one shared click
 * listener forwards that index to the external MyOnClickListener. In radio-button mode the row
 * also tracks a selected index: the first button starts selected, taps on the selected button are
 * ignored, and the selected state moves to the tapped button. setType clears all buttons, so it
 * has to be called before addButton.
 */
package com.vallarex.android.app.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.util.ContextBridge;

public class MyHeaderButton extends LinearLayout {
	
	/**
	 * Receives the zero-based index of the tapped button, in the order addButton was called.
	 */
	public interface MyOnClickListener
	{
		void onClick(int tag);
	}
	
	/**
	 * type defaults to 0, which takes the same paths as TYPE_BUTTON: no selection tracking.
	 */
	public static final int TYPE_RADIOBUTTON = 1;
	public static final int TYPE_BUTTON = 2;
	
	MyOnClickListener externalListener;
	
	int type;
	int buttonCount = 0;
	/**
	 * -1 means nothing is selected. In radio mode addButton sets it to 0 for the first button.
	 */
	int selected = -1;
	
	OnClickListener listener = new OnClickListener(){

		@Override
		public void onClick(View view) {
			// The tag is the Integer index that addButton assigned.
			int tag = (Integer)view.getTag();
			
			if(type == TYPE_RADIOBUTTON && tag == selected)
			{
				return;
			}
			
			// The external listener runs before the selection moves, so getSelectedIndex called
			// inside it still returns the previous index. The listener is not checked for null, so
			// it must be set before any click.
			externalListener.onClick(tag);
			
			if(type == TYPE_RADIOBUTTON)
			{
				getButton(selected).setSelected(false);
				
				selected = tag;
				
				getButton(selected).setSelected(true);						
			}
		}				
	};
	
	/**
	 * Weight 1 on each button lets the row share spare width equally between buttons.
	 */
	static LayoutParams createLayoutParams(int width, int height, int weight)
	{
		LayoutParams lp = new LayoutParams(width, height);
		lp.weight = weight;
		
		return lp;
	}
	
	static LayoutParams createLayoutParams(int width, int height)
	{
		return new LayoutParams(width, height);
	}
	
	/**
	 * Changing the type removes all buttons and resets the counter and selection, since they were
	 * built for the old type.
	 */
	public MyHeaderButton setType(int type)
	{
		this.type = type;
		
		return this.clearButtons();
	}
	
	/**
	 * Each of these resource getters is checked against 0 in addButton, and a 0 skips that
	 * background, style or spliter.
	 */
	int getButtonBackground1Res()
	{
		return R.drawable.background_control;
	}
	
	int getButtonBackground2Res()
	{
		return R.drawable.myheaderbutton_buttonbackground;
	}
	
	int getButtonTextStyleRes()
	{
		return R.style.MyHeaderButton_Text;
	}
	
	int getSpliterRes()
	{
		return R.drawable.icon_header_spliter;
	}
	
	public MyHeaderButton(Context context) {
		super(context);
	}
	
	public MyHeaderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyHeaderButton clearButtons()
	{
		this.removeAllViews();
		
		buttonCount = 0;
		this.selected = -1;
		
		return this;
	}
	
	public MyHeaderButton addButton(String title)
	{
		return addButton(title, 0);
	}
	
	public MyHeaderButton addButton(String title, int iconRes)
	{
		// A spliter is added before every button except the first, so spliters only sit between
		// buttons.
		if(this.getChildCount() != 0)
		{
			if(getSpliterRes() != 0)
			{
				ImageView spliter = new ImageView(getContext());				
				spliter.setImageResource(getSpliterRes());
				int padding = ContextBridge.dipToPx(5);
				spliter.setPadding(padding, 0, padding, 0);
				
				this.addView(spliter, createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));				
			}
		}
		
		LinearLayout ll = new LinearLayout(getContext());
		
		// The current count becomes this button's index, then the count is incremented.
		ll.setTag(new Integer(buttonCount++));
		ll.setFocusable(true);
		ll.setClickable(true);
		ll.setOnClickListener(listener);
		if(getButtonBackground1Res() != 0)
		{
			ll.setBackgroundResource(getButtonBackground1Res());
		}		
		
		FrameLayout button = new FrameLayout(getContext());
		// Duplicating the parent state lets the outer layout's pressed and selected states drive
		// the drawables of the inner views.
		button.setDuplicateParentStateEnabled(true);
		if(getButtonBackground2Res() != 0)
		{
			button.setBackgroundResource(getButtonBackground2Res());
		}
		
		LinearLayout content = new LinearLayout(getContext());
		content.setDuplicateParentStateEnabled(true);
			
		if(iconRes != 0)
		{
			ImageView icon = new ImageView(getContext());
			icon.setDuplicateParentStateEnabled(true);
			icon.setImageResource(iconRes);
			
			int pw = ContextBridge.dipToPx(32);
			LayoutParams llp = createLayoutParams(pw, pw);
			// Negative right and bottom margins of 4 and 10 dp let the 32 dp icon overlap the text
			// and the space below it.
			llp.rightMargin = -ContextBridge.dipToPx(4);
			llp.bottomMargin = -ContextBridge.dipToPx(10);
			content.addView(icon, llp);
		}
		
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setText(title);
		tv.setDuplicateParentStateEnabled(true);
		if(getButtonTextStyleRes() != 0)
		{
			tv.setTextAppearance(getContext(), getButtonTextStyleRes());
		}
		
		int px = ContextBridge.dipToPx(3);
		tv.setPadding(px, 0, px, 0);
		tv.setMinimumHeight(ContextBridge.dipToPx(29));
		
		content.addView(tv, createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER;
		button.addView(content, flp);
			
		ll.addView(button, createLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		this.addView(ll, createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		
		// buttonCount was already incremented, so buttonCount - 1 == 0 means this is the first
		// button.
		if(buttonCount - 1 == 0 && this.type == TYPE_RADIOBUTTON)
		{
			ll.setSelected(true);
			
			this.selected = 0;
		}
		
		return this;
	}
	
	private LinearLayout getButton(int index)
	{
		// buttons alternate with spliter views
		int childViewIndex = index * 2;
		
		// With a spliter between each pair, the children run button, spliter, button and so on.
		// For example, button 2 is child 4.
		return (LinearLayout)getChildAt(childViewIndex);
	}
	
	/**
	 * Returns -1 when no buttons exist or when not in radio mode.
	 */
	public int getSelectedIndex()
	{
		return this.selected;
	}
	
	/**
	 * Overloads rather than overrides View.setOnClickListener: it only stores the per-index
	 * listener and sets no click handler on the row itself.
	 */
	public void setOnClickListener(MyOnClickListener listener)
	{
		this.externalListener = listener;
	}
}
