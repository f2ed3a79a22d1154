/*
 * Shows two tabs in a ViewPager, Saved at index 0 and Most saved at index 1, and talks to them
 * through EventBus. Each resume reads the clipboard once the pager's posted work has run. Text
 * that contains Endpoints.instagram_domain and differs from the link kept under LAST_LINK is
 * stored there and then posted as a MessageEvent. Selecting page 0 posts a MessageSavedRecheck.
 */
package com.misalia.instagrab;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misalia.instagrab.Fragments.MostSavedVideoFragment;
import com.misalia.instagrab.Fragments.SavedVideoFragment;
import com.misalia.instagrab.Models.MessageEvent;
import com.misalia.instagrab.Models.MessageSavedRecheck;
import com.misalia.instagrab.Utils.SharedPreferencesUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher: the Saved and Most saved tabs. When the app comes to the front, a copied post
 * link that was not handled before is posted for SavedVideoFragment to read.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Preference key of the last link posted; comparing against it keeps a link that stays on the
     * clipboard from being posted again on every resume.
     */
    private static final String LAST_LINK = "last_link";
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 makes the Most saved fragment; getCount limits
                // positions to 0 and 1.
                return position == 0 ? new SavedVideoFragment() : new MostSavedVideoFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_saved : R.string.tab_most_saved);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    EventBus.getDefault().post(new MessageSavedRecheck());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the pager, so that on a cold start it runs once the pager has made and started
        // its fragments.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                readCopiedLink();
            }
        });
    }

    private void readCopiedLink() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // An empty clipboard, a clip with no items, or a first item with no text ends the read
        // quietly.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return;
        }
        String link = clip.getItemAt(0).getText().toString();
        // Only the first item is read. For example, if the same link is copied and the app resumes
        // twice, one MessageEvent is posted: the second read finds the link equal to the stored
        // one and returns here.
        if (!link.contains(Endpoints.instagram_domain) || link.equals(SharedPreferencesUtils.getParam(this, LAST_LINK, ""))) {
            return;
        }
        // The link is stored before posting, so the same link is not posted again on the next
        // resume.
        SharedPreferencesUtils.setParam(this, LAST_LINK, link);
        EventBus.getDefault().post(new MessageEvent(link));
    }
}
