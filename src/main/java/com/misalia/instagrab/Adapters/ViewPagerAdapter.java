/*
 * Builds the pages of a ViewPager from two parallel arrays, one image resource and one subtitle
 * per page. The page count comes from the image array, so subtexts needs at least as many entries.
 * Each page is inflated, filled and added to the container on demand, and removed again when the
 * pager discards it.
 */
package com.misalia.instagrab.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.misalia.instagrab.R;
import com.bumptech.glide.Glide;

public class ViewPagerAdapter extends PagerAdapter {

    private Activity mContext;
    private int[] cat_images;
    private String[] subtexts;

    public ViewPagerAdapter(Activity mContext, int[] cat_images, String[] subtexts) {
        this.mContext = mContext;
        this.cat_images = cat_images;
        this.subtexts = subtexts;
    }

    @Override
    public int getCount() {
        return cat_images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the inflated view itself, so identity comparison is enough; the cast
        // requires pager_item's root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.pager_item, container, false);

        ImageView imageView = view.findViewById(R.id.img_pager_item);
        TextView subText = view.findViewById(R.id.subtext_tv);
        Glide.with(mContext).load(cat_images[position]).into(imageView);
        subText.setText(subtexts[position]);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem added and returned for this page.
        container.removeView(((LinearLayout) object));
    }
}
