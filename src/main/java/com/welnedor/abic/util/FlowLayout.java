/*
 * Measures its children into wrapped lines, then places them line by line, for chip-like content
 * such as tag checkboxes. onMeasure decides where each line ends and records each line's width and
 * height in three parallel lists. onLayout reads only those lists, so it depends on the latest
 * measure pass over the same children. Children that do not fit within maxLines are left
 * unmeasured and get an empty frame.
 */
package com.welnedor.abic.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.welnedor.abic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right and wraps them onto a new line when the width runs out
 * (tag chips). Attributes: android:gravity (horizontal alignment of each line), android:maxLines,
 * elementSpacing or itemSpacing (gap between children), lineSpacing (gap between lines), and on
 * a child layout_breakLine (start a new line before it).
 */
public class FlowLayout extends ViewGroup {

	private int mGravity = Gravity.START;
	private int mMaxLines = Integer.MAX_VALUE;
	private int mElementSpacing;
	private int mLineSpacing;

	/** Per line: the index after its last child, its width and its height. */
	private final List<Integer> mLineEnds = new ArrayList<Integer>();
	private final List<Integer> mLineWidths = new ArrayList<Integer>();
	private final List<Integer> mLineHeights = new ArrayList<Integer>();

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		mGravity = a.getInt(R.styleable.FlowLayout_android_gravity, mGravity);
		mMaxLines = a.getInt(R.styleable.FlowLayout_android_maxLines, mMaxLines);
		// elementSpacing wins, and itemSpacing is read only as its fallback; both default to 0.
		mElementSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_elementSpacing,
				a.getDimensionPixelSize(R.styleable.FlowLayout_itemSpacing, 0));
		mLineSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_lineSpacing, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit, lines wrap only before layout_breakLine children.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

		mLineEnds.clear();
		mLineWidths.clear();
		mLineHeights.clear();
		int lineWidth = 0, lineHeight = 0, lineCount = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// The cast holds because checkLayoutParams makes the framework convert any other
			// params through generateLayoutParams first.
			boolean breakLine = ((LayoutParams) child.getLayoutParams()).breakLine;
			if (lineCount > 0 && (breakLine || lineWidth + mElementSpacing + w > maxWidth)) {
				mLineEnds.add(i);
				mLineWidths.add(lineWidth);
				mLineHeights.add(lineHeight);
				lineWidth = 0;
				lineHeight = 0;
				lineCount = 0;
				// The loop stops once maxLines lines are closed, so child i and every child after
				// it stay unmeasured.
				if (mLineEnds.size() == mMaxLines) break;
			}
			lineWidth += (lineCount > 0 ? mElementSpacing : 0) + w;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
			lineCount++;
		}
		if (lineCount > 0) {
			// The last open line ends at childCount, so onLayout's inner loop reaches every
			// remaining child.
			mLineEnds.add(childCount);
			mLineWidths.add(lineWidth);
			mLineHeights.add(lineHeight);
		}

		int width = 0, height = 0;
		for (int l = 0; l < mLineEnds.size(); l++) {
			width = Math.max(width, mLineWidths.get(l));
			height += mLineHeights.get(l) + (l > 0 ? mLineSpacing : 0);
		}
		width += getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int horizontal = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		int available = r - l - getPaddingLeft() - getPaddingRight();
		int start = 0;
		int y = getPaddingTop();
		for (int line = 0; line < mLineEnds.size(); line++) {
			int end = mLineEnds.get(line);
			int x = getPaddingLeft();
			// Each line is aligned on its own. With 100 px available, a centred 30 px line starts
			// 35 px in, and a right-aligned one starts 70 px in.
			if (horizontal == Gravity.CENTER_HORIZONTAL) x += (available - mLineWidths.get(line)) / 2;
			else if (horizontal == Gravity.RIGHT) x += available - mLineWidths.get(line);
			for (int i = start; i < end; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) continue;
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				// The spacing added after each child matches the gaps summed in onMeasure, so each
				// line spans its recorded width.
				x += child.getMeasuredWidth() + mElementSpacing;
			}
			y += mLineHeights.get(line) + mLineSpacing;
			start = end;
		}
		// Children past maxLines get no room.
		for (int i = start; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, 0, 0);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Child parameters with the layout_breakLine flag.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Read once from layout_breakLine; params built from width and height alone leave it
		 * false.
		 */
		public boolean breakLine;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
			breakLine = a.getBoolean(R.styleable.FlowLayout_Layout_layout_breakLine, false);
			a.recycle();
		}
	}
}
