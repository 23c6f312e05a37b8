/*
 * Shows one ImageView per URL in a ViewPager and keeps a row of dots below it in step. The
 * constructor rebuilds the indicator, and the pager calls setPrimaryItem on page changes, which
 * repaints the dots. Each page's image loads asynchronously, so a page may show empty until its
 * image arrives.
 */
package com.tapcrowd.app.utils;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import resources.ResourceStrings;

/**
 * Pages of images loaded from their URLs, with a dot for each page in the indicator; the current
 * page's dot is filled.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<String> urls;
    private final LinearLayout indicator;
    private final ImageView.ScaleType scaleType;

    public ImagePagerAdapter(Activity activity, List<String> urls, LinearLayout indicator, ImageView.ScaleType scaleType) {
        this.activity = activity;
        this.urls = urls;
        this.indicator = indicator;
        this.scaleType = scaleType;
        indicator.removeAllViews();
        // Dots are added only when there are two or more URLs; with zero or one the indicator
        // stays empty and showPage has nothing to paint.
        for (int i = 0; urls.size() > 1 && i < urls.size(); i++) {
            View dot = new View(activity);
            // Each dot is 8dp square with a 4dp margin on every side.
            int size = ViewUtils.dpToPx(8);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            indicator.addView(dot, params);
        }
        // Fills the first dot before any swipe happens.
        showPage(0);
    }

    private void showPage(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            // Each dot gets its own drawable so that only one dot can take the filled colour.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? ResourceStrings.getColor("actionImageOverlayColor") : ResourceStrings.getColor("grey"));
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the ImageView itself, as instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(activity);
        image.setScaleType(scaleType);
        // The load runs asynchronously; a failed load leaves the view blank.
        ImageLoader.load(image, urls.get(position));
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager may call this repeatedly for the same page; repainting is harmless. With three
        // URLs and position 1, the middle dot is filled and the other two are grey.
        showPage(position);
    }
}
