/*
 * Supplies AppTest's per-test setup and helpers under the Robolectric runner. The @Before method
 * starts StandIns, clears static state that would leak between tests and empties the Realm store.
 * launch records every ActivityController so the @After method can shut each one down. The other
 * helpers wait for fragments and rows, lay a list out so its row views exist, swipe through the
 * list's own ItemTouchHelper callback, check content URIs, and seed rows or files.
 */
package com.misalia.instagrab;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.Models.DataDetail;
import com.misalia.instagrab.Utils.Const;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-ins, empties the store before each test and closes the test's activities
 * after it, so that none stays registered on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every controller that launch built in this test, in order; closeActivities walks this list
     * after the test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    protected Context context;

    @Before
    public void startStandInsAndEmptyStore() throws ReflectiveOperationException {
        context = RuntimeEnvironment.getApplication();
        StandIns.start();
        StandIns.routeIonToStandIns(context);
        // notesDown is static and a test may leave it true, so it is reset before each test.
        StandIns.notesDown = false;
        // FileProvider keeps each authority's folders in a static cache, but each test has its
        // own external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Deleting needs a transaction. Every test starts with no DataDetail rows, which the
        // empty-card test relies on.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(DataDetail.class).findAll().deleteAllFromRealm());
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers) {
            // Activities a test already destroyed are skipped; the rest go through pause, stop and
            // destroy in that order.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start and resume, so MainActivity's onResume
        // has posted its clipboard read before this returns.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller;
    }

    protected ActivityController<MainActivity> launchMain() {
        return launch(MainActivity.class, new Intent(context, MainActivity.class));
    }

    protected void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text becomes the clip's first item, which is the only one readCopiedLink looks at.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** The fragment of that class that the activity's pager made, once its view is made. */
    protected <F extends Fragment> F fragment(MainActivity activity, Class<F> fragmentClass) {
        // The pager makes its fragments after launch, and callers need the fragment's view, so a
        // fragment with no view yet counts as not found.
        StandIns.waitFor(fragmentClass.getSimpleName(), () -> find(activity, fragmentClass) != null);
        return find(activity, fragmentClass);
    }

    private static <F extends Fragment> F find(MainActivity activity, Class<F> fragmentClass) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment) && fragment.getView() != null) {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }

    /** The Saved tab's list, once it holds that many rows. */
    protected RecyclerView savedList(MainActivity activity, int rows) {
        RecyclerView list = list(fragment(activity, com.misalia.instagrab.Fragments.SavedVideoFragment.class));
        // The count must match exactly, so waiting for 2 rows does not pass at 1 or 3.
        StandIns.waitFor(rows + " saved rows", () -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    protected static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.video_list);
    }

    /** A view of the row at that position, laid out first. */
    protected static View rowView(RecyclerView list, int position, int viewId) {
        // RecyclerView binds holders only for rows inside its bounds. A fixed 480 by 4000 layout
        // gives the first rows holders, and a row beyond that height fails the assertNotNull.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView.findViewById(viewId);
    }

    /** Opens ProfileActivity, waits for the profile page, and downloads the picture that shows. */
    protected File downloadProfilePicture(Intent intent) {
        ProfileActivity profile = launch(ProfileActivity.class, intent).get();
        // The profile page is taken as loaded once the latest dialog is no longer showing.
        StandIns.waitFor("the profile page", () -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.download_button).performClick();
        StandIns.waitFor("the download", () -> context.getString(R.string.saved_to_gallery).equals(ShadowToast.getTextOfLatestToast()));
        // Expects exactly one file in the download folder, so a test using this must not also
        // write files there with savedFile.
        File[] files = new File(Environment.getExternalStorageDirectory(), Const.FILE_NAME).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** Swipes the row at that position away, as ItemTouchHelper does. */
    protected static void swipeAway(RecyclerView list, int position) throws ReflectiveOperationException {
        // The list's first item decoration is taken as its ItemTouchHelper, and its private
        // mCallback is read by reflection. Calling onSwiped with START runs the same path as a
        // real swipe, which for SimpleItemTouchHelperCallback means onItemDismiss at the holder's
        // adapter position.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.START);
    }

    /** Checks that another app finds that file behind a content URI that the app hands it. */
    protected void assertHandsOn(File file, Uri uri) {
        // The URI must resolve through the content resolver to a row whose display name and size
        // equal the file's; a file from savedFile has a size of 4 bytes.
        assertEquals("content", uri.getScheme());
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    /** A file in the app's download folder, as a download leaves it. */
    protected static File savedFile(String name) throws IOException {
        File file = new File(new File(Environment.getExternalStorageDirectory(), Const.FILE_NAME), name);
        // The folder is created if missing, and the file holds four bytes, enough for the size
        // checks.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24});
        return file;
    }

    /** Stores a row as the Saved list keeps one, and answers the stored row. */
    protected static DataDetail store(String id, boolean isVideo, String videoUrl, String savedLocation) {
        DataDetail detail = new DataDetail();
        detail.setId(id);
        detail.setVideo(isVideo);
        detail.setUsername("nature.daily");
        detail.setCaption("Morning walk");
        detail.setVideo_url(videoUrl);
        detail.setThumbnail_image_url(StandIns.instagram("/media/lake_cover.jpg"));
        detail.setInstagramUrl(StandIns.instagram("/p/B1sidecar/"));
        detail.setUser_profile_picture(StandIns.instagram("/media/nature_daily_profile.jpg"));
        detail.setSaved_video_location(savedLocation);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // copyToRealm runs inside the transaction and answers the managed copy, so the test sees
        // later changes the app commits to that row, such as a download's saved path.
        DataDetail stored = realm.copyToRealm(detail);
        realm.commitTransaction();
        return stored;
    }
}
