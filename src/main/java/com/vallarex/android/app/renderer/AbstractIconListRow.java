/*
 * Renders a list as a row of at most maxSize tiles inside the containerView of the icon_list_row
 * layout. Each tile is an image with an optional caption under it. Subclasses supply the image
 * URI, the caption and the click action for each item. One shared click listener reads the item
 * back from the tapped tile's tag. Every render clears the container and rebuilds all tiles, so no
 * tile from earlier data survives.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;

import java.util.List;

public abstract class AbstractIconListRow<T> extends AbstractRenderer<List<T>> {

	LinearLayout containerView;
	/**
	 * This default is always overwritten by the constructor.
	 */
	int maxSize = 4;
	/**
	 * Field initializers run after super(activity) has stored activity, so this holds the
	 * constructor argument; release() does not clear it.
	 */
	Activity me = activity;
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// render stores each item as its tile's tag, so this cast recovers that same item.
			final T item = (T)v.getTag();
			onImageClick(item);
		}
	};

	public AbstractIconListRow(Activity activity, int maxSize) {
		super(activity);
		this.maxSize = maxSize;
	}
	
	protected int getWidth() {
		return ContextBridge.dipToPx(75);
	}

	protected int getPadding() {
		return ContextBridge.dipToPx(3);
	}

	/**
	 * Extra left padding added before every tile except the first; zero by default.
	 */
	protected int getSplittingWidth() {
		return 0;
	}
	
	protected void configImageView(ImageView iv, T item) {
	}

	@Override
	public void render(boolean rootViewChanged, boolean dataChanged) {
		if (rootViewChanged) {
			// Looked up only when the root view is new; otherwise the cached container is reused.
			containerView = (LinearLayout) findViewById(R.id.containerView);
		}

		// The container is cleared before the empty check, so null or empty data leaves an empty
		// row rather than stale tiles.
		containerView.removeAllViews();
		if (data == null || data.size() == 0) {
			return;
		}
		
		final int width = getWidth();
		final int padding = getPadding();

		int index = 0;
		for (final T item : data) {
			// Example: with maxSize 4 and 6 items, tiles are built for items 0 to 3 and the loop
			// stops.
			if (index >= maxSize)
				break;
			
			LinearLayout ll = new LinearLayout(me);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setFocusable(true);
			ll.setClickable(true);
			ll.setBackgroundResource(R.drawable.background_focusable_white);

			// padding
			ll.setPadding(
					(index > 0 ? getSplittingWidth() : 0) + padding,
					padding,
					padding,
					padding);

			// add image view
			ImageView iv = new ImageView(me);
			// The image is a square of getWidth() px on each side, 75 dp by default.
			LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(width, width);
			// Runs before the image is loaded, so subclass changes to the view are in place when
			// renderImageView is called.
			configImageView(iv, item);
			UIHelper.renderImageView(iv, getImageUri(item));
			ll.addView(iv, ivlp);

			// add text view
			String name = getImageName(item);
			// Only a null name drops the caption; an empty string still adds an empty TextView.
			if (name != null) {
				TextView tv = new TextView(me);
				tv.setText(name);
				LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(ContextBridge.getResources().getColor(R.color.dark));
				ll.addView(tv, tvlp);
			}

			// add clickable container
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ContextBridge.dipToPx(75), LinearLayout.LayoutParams.WRAP_CONTENT);
			// The tag carries the item to the shared onClickListener.
			ll.setTag(item);
			ll.setOnClickListener(onClickListener);
			containerView.addView(ll, llp);
			index++;
		}
	}

	@Override
	protected View inflectView() {
		return inflater.inflate(R.layout.icon_list_row, null);
	}
	
	protected abstract void onImageClick(T item);
	protected abstract String getImageName(T item);
	protected abstract String getImageUri(T item);
}
