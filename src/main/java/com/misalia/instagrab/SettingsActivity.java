/*
 * Shows a pager of how-to pages, each pairing one picture with the string at the same index of
 * how_to_subtexts, and lets the up arrow act like Back.
 */
package com.misalia.instagrab;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.misalia.instagrab.Adapters.ViewPagerAdapter;

/**
 * Opened from the header's settings button: pages that tell how a post's link reaches the app.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Page order follows this array order; the tests expect three pages.
        int[] images = {R.drawable.how_to_copy_link, R.drawable.how_to_come_back, R.drawable.how_to_swipe};
        ViewPager pager = findViewById(R.id.settings_pager);
        pager.setAdapter(new ViewPagerAdapter(this, images, getResources().getStringArray(R.array.how_to_subtexts)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home is handled as Back, and the call then still falls through to the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
