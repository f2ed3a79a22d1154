package com.misalia.instagrab;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs MainActivity under Robolectric, with the stand-in servers already running (see
 * the README). With -Dlink=URL it first puts URL on the clipboard, as a user who copied a post's
 * link would. It lets the main looper run while replies arrive, for at most -Dseconds (15), then
 * prints what each tab lists. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("link", link));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 15);
        while (System.currentTimeMillis() < end && !(listed(activity, 0) && listed(activity, 1))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int tab = 0; tab < 2; tab++) {
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            RecyclerView list = list(activity, tab);
            for (int position = 0; list != null && position < list.getAdapter().getItemCount(); position++) {
                RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
                list.getAdapter().bindViewHolder(row, position);
                boolean video = row.itemView.findViewById(R.id.play_button).getVisibility() == View.VISIBLE;
                System.out.println((position + 1) + ". " + ((TextView) row.itemView.findViewById(R.id.username)).getText()
                        + (tab == 0 ? (video ? " (video)" : " (photo)") : ""));
            }
        }
    }

    private static boolean listed(MainActivity activity, int tab) {
        RecyclerView list = list(activity, tab);
        return list != null && list.getAdapter().getItemCount() > 0;
    }

    private static RecyclerView list(MainActivity activity, int tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            boolean saved = fragment instanceof com.misalia.instagrab.Fragments.SavedVideoFragment;
            if (fragment.getView() != null && saved == (tab == 0)) {
                return fragment.getView().findViewById(R.id.video_list);
            }
        }
        return null;
    }
}
