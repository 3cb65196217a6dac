// Stands in for the Google I/O app's com.google.samples.apps.iosched.ui.widget.SlidingTabLayout (not
// served by any registry): a tab strip with one icon tab per ViewPager page; a tap selects the page and
// the selected tab is underlined in the indicator colour.
package com.google.samples.apps.iosched.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A plain LinearLayout that never scrolls, unlike the I/O class, which is a HorizontalScrollView
 * that keeps the selected tab in view.
 */
public class SlidingTabLayout extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private final int indicatorThickness = (int) (3 * getResources().getDisplayMetrics().density);
    private int tabLayoutId;
    private int tabIconViewId;
    private boolean distributeEvenly;
    private int selected;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Each tab is inflated from {@code layoutResId}; the page's icon goes into its view {@code imageViewId}. */
    public void setCustomTabView(int layoutResId, int imageViewId) {
        tabLayoutId = layoutResId;
        tabIconViewId = imageViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used; the I/O class picks colors[position % length] for each
        // tab.
        indicatorPaint.setColor(colors[0]);
        invalidate();
    }

    /** With true, the tabs share the strip's width equally. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Builds one tab per page of the pager's adapter, with {@code icons[page]} and the page title as its description. */
    public void setViewPager(final ViewPager viewPager, int[] icons) {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabLayoutId, this, false);
            ((ImageView) tab.findViewById(tabIconViewId)).setImageResource(icons[i]);
            tab.setContentDescription(adapter.getPageTitle(i));
            if (distributeEvenly) tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            final int page = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            addView(tab);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == position);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = getChildAt(selected);
        if (tab != null) canvas.drawRect(tab.getLeft(), getHeight() - indicatorThickness, tab.getRight(), getHeight(), indicatorPaint);
    }
}
