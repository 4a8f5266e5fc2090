/*
 * GridLayout that picks its column count from its own width and a fixed item width given as an XML
 * attribute. After each layout it compares its width with the last width it saw. When the width
 * has changed and an item width is set, it divides the inner width by the item width. If the
 * result differs from the last applied count, it posts a task that removes every child and adds it
 * back at the item size under the new column count.
 */
package de.calvania.specialpro.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import de.calvania.specialpro.R;

import java.util.ArrayList;
import java.util.List;

public class AutoFitGridLayout extends GridLayout {

    private int mItemWidth;
    private int mItemHeight;

    /**
     * Holds the last column count applied, despite its name.
     */
    private int mRowCount;
    /**
     * Starts at 0, so the first layout with a non-zero width always triggers the check.
     */
    private int mSelfWidth;

    /**
     * This constructor reads no attributes, so the item width stays 0 and the column count is
     * left as it is.
     */
    public AutoFitGridLayout(Context context) {
        super(context);
    }

    public AutoFitGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttrs(attrs, context);
    }

    public AutoFitGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttrs(attrs, context);
    }

    public AutoFitGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttrs(attrs, context);
    }

    private void applyAttrs(AttributeSet attrs, Context context) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AutoFitGridLayout, 0, 0);
        try {
            // styleable indices: 1 = item width, 0 = item height
            mItemWidth = (int) a.getDimension(1, 0);
            mItemHeight = (int) a.getDimension(0, 0);
            // Asks for a new layout pass so onLayout recomputes columns from the new item size.
            requestLayout();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        checkWidth();
    }

    private void checkWidth() {
        final int currentWidth = getWidth();
        // An item width of 0, as left by the single-argument constructor, disables the automatic
        // column count.
        if (currentWidth != mSelfWidth && mItemWidth > 0) {
            mSelfWidth = currentWidth;
            // For example, width 1000 with padding 20 on each side and item width 300 gives 960 /
            // 300 = 3 columns; a width of 250 gives 0, which is raised to 1.
            final int columnCount = Math.max((currentWidth - getPaddingLeft() - getPaddingRight()) / mItemWidth, 1);
            if (mRowCount != columnCount) {
                mRowCount = columnCount;
                // Posted so that removing and re-adding children happens after the current layout
                // pass, not inside it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // re-add all children so they flow into the new column count
                            List<View> children = new ArrayList<>(getChildCount());
                            for (int i = 0; i < getChildCount(); i++) {
                                children.add(getChildAt(i));
                            }
                            removeAllViews();
                            // Set before the children are added back, so they flow into the new
                            // number of columns.
                            setColumnCount(columnCount);
                            for (View child : children) {
                                // Each child gets new layout params of item width by item height,
                                // which replace whatever params it had before.
                                addView(child, getItemWidth(), getItemHeight());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getItemHeight() {
        return mItemHeight;
    }
}
