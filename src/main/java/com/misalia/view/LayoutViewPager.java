/*
 * Builds a PagerAdapter from a list of layout resource ids. getCount is the list's size,
 * instantiateItem inflates the id at that position and adds it to the container, and destroyItem
 * removes it. The inflated view itself is the page key, which isViewFromObject checks by identity.
 */
package com.misalia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * A ViewPager whose pages are the given layouts, one page each.
 */
public class LayoutViewPager extends ViewPager {

    public LayoutViewPager(Context context) {
        super(context);
    }

    public LayoutViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list reference is kept, not copied, so getCount reads its current size on each call.
     */
    public void setLayouts(final List<Integer> layouts) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return layouts.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflating with attachToRoot false returns the page itself with the container's
                // layout params, so it is added exactly once here and returned as the key.
                View page = LayoutInflater.from(getContext()).inflate(layouts.get(position), container, false);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
