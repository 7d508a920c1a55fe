package com.vallarex.android.app.control.fsq;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Segmented button row. The app only declares a field of this type.
 */
public class ButtonGroup extends LinearLayout {

	public ButtonGroup(Context context) {
		super(context);
	}

	public ButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
