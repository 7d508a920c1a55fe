package com.vallarex.android.app.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout: children go left to right and a child that does not fit on the current line starts
 * a new one. Each child carries its own spacing, kept after it (horizontal) and below its line
 * (vertical). Padding is honoured and GONE children are skipped.
 *
 * Child widths: a size in px; MATCH_PARENT (-1) takes a whole line of its own; WRAP_CONTENT (-2)
 * wraps its content up to a full line; REST_OF_LINE (-1231231) wraps its content up to the room
 * left on the current line (for example a single-line ellipsized word).
 */
public class PredicateLayout extends ViewGroup {
	public static final int REST_OF_LINE = -1231231;

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final int horizontalSpacing;
		public final int verticalSpacing;

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			this(horizontalSpacing, verticalSpacing, WRAP_CONTENT, WRAP_CONTENT);
		}

		public LayoutParams(int horizontalSpacing, int verticalSpacing, int width, int height) {
			super(width, height);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			this.horizontalSpacing = 0;
			this.verticalSpacing = 0;
		}
	}

	/** Child positions worked out while measuring (one params object may be shared by children). */
	private int[] childX = new int[0];
	private int[] childY = new int[0];

	public PredicateLayout(Context context) {
		super(context);
	}

	public PredicateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean unlimited = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		int lineWidth = unlimited ? Integer.MAX_VALUE / 2
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		if (lineWidth < 0)
			lineWidth = 0;

		int xpos = 0;
		int ypos = 0;
		int lineHeight = 0;
		int widest = 0;
		int count = getChildCount();
		if (childX.length < count) {
			childX = new int[count];
			childY = new int[count];
		}
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int widthSpec;
			if (lp.width >= 0) {
				widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
			} else if (unlimited) {
				widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else if (lp.width == LayoutParams.MATCH_PARENT) {
				widthSpec = MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY);
			} else if (lp.width == REST_OF_LINE) {
				if (xpos >= lineWidth) {
					xpos = 0;
					ypos += lineHeight;
					lineHeight = 0;
				}
				widthSpec = MeasureSpec.makeMeasureSpec(lineWidth - xpos, MeasureSpec.AT_MOST);
			} else {
				widthSpec = MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.AT_MOST);
			}
			child.measure(widthSpec, heightSpec);

			int childWidth = child.getMeasuredWidth();
			boolean newLine = xpos > 0
					&& (lp.width == LayoutParams.MATCH_PARENT || xpos + childWidth > lineWidth);
			if (newLine) {
				xpos = 0;
				ypos += lineHeight;
				lineHeight = 0;
			}
			childX[i] = getPaddingLeft() + xpos;
			childY[i] = getPaddingTop() + ypos;
			widest = Math.max(widest, xpos + childWidth);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.verticalSpacing);
			xpos += childWidth + lp.horizontalSpacing;
		}

		int width = widest + getPaddingLeft() + getPaddingRight();
		int height = ypos + lineHeight + getPaddingTop() + getPaddingBottom();
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = Math.min(getChildCount(), childX.length);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.layout(childX[i], childY[i], childX[i] + child.getMeasuredWidth(), childY[i] + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(0, 0, p.width, p.height);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
}
