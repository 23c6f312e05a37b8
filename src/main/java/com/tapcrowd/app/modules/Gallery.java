package com.tapcrowd.app.modules;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.tapcrowd.app.utils.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows images full screen, one page each: extra "urls" (comma-separated), starting at "index".
 */
public class Gallery extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> urls = new ArrayList<>();
        // Entries are trimmed and blank ones dropped: "a.jpg, ,b.jpg," gives two pages.
        for (String url : getIntent().getStringExtra("urls").split(",")) {
            if (!url.trim().isEmpty()) {
                urls.add(url.trim());
            }
        }
        FrameLayout root = new FrameLayout(this);
        ViewPager pager = new ViewPager(this);
        // The pager needs an id to save and restore its current page.
        pager.setId(android.R.id.list);
        LinearLayout indicator = new LinearLayout(this);
        root.addView(pager);
        // The indicator sits over the bottom centre of the pager; the adapter fills it.
        root.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        pager.setAdapter(new ImagePagerAdapter(this, urls, indicator, ImageView.ScaleType.FIT_CENTER));
        // Set after setAdapter, so the start page falls within the adapter's pages.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
