package com.misalia.instagrab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misalia.instagrab.Fragments.SavedVideoFragment;
import com.misalia.instagrab.Models.DataDetail;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * One short test a job, through the app as MainActivity joins it.
 */
public class JobsTest extends AppTestBase {

    @Test
    public void startShowsBothTabsAndAnEmptySavedTabShowsTheEmptyCard() {
        MainActivity activity = launchMain().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals("Saved", pager.getAdapter().getPageTitle(0));
        assertEquals("Most saved", pager.getAdapter().getPageTitle(1));
        SavedVideoFragment saved = fragment(activity, SavedVideoFragment.class);
        assertEquals(View.VISIBLE, saved.getView().findViewById(R.id.empty_card).getVisibility());
    }

    @Test
    public void copiedLinkAddsThePostsRowsAndAnUnknownPostShowsTheDialog() {
        copyToClipboard(StandIns.instagram("/p/B1sidecar/"));
        ActivityController<MainActivity> main = launchMain();
        RecyclerView list = list(fragment(main.get(), SavedVideoFragment.class));
        StandIns.waitFor("two rows", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, Realm.getDefaultInstance().where(DataDetail.class).findAll().size());
        assertEquals(View.GONE, rowView(list, 0, R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, rowView(list, 1, R.id.play_button).getVisibility());

        copyToClipboard(StandIns.instagram("/p/missing/"));
        ShadowDialog.reset();
        // Back to the front: the new link is read.
        main.pause().resume();
        StandIns.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv) != null);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
