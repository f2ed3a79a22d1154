/*
 * Drives the whole app under Robolectric through MainActivity. Each test seeds what it needs
 * first: rows through store, a link through copyToClipboard, permissions through the shadow
 * application, or the StandIns.notesDown flag that makes the Most saved list fail. Results that
 * arrive later are awaited with StandIns.waitFor on a named condition before the assertions. Row
 * views come from rowView, which lays the list out first.
 */
package com.misalia.instagrab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.misalia.instagrab.Fragments.MostSavedVideoFragment;
import com.misalia.instagrab.Fragments.SavedVideoFragment;
import com.misalia.instagrab.Models.DataDetail;
import com.misalia.instagrab.Utils.Const;
import com.misalia.instagrab.Utils.SharedPreferencesUtils;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One short test for each thing the app does, through the app as MainActivity joins it.
 */
public class AppTest extends AppTestBase {
    /**
     * Read back as an int: the Integer default 0 makes getParam use getInt, so one finished
     * download reads as 1.
     */
    private static final String COUNT = "com.misalia.musesave.COUNT";

    @Test
    public void startShowsBothTabsAndAnEmptySavedTabShowsTheEmptyCard() {
        MainActivity activity = launchMain().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals("Saved", pager.getAdapter().getPageTitle(0));
        assertEquals("Most saved", pager.getAdapter().getPageTitle(1));
        SavedVideoFragment saved = fragment(activity, SavedVideoFragment.class);
        // The store is emptied before each test, so the Saved tab starts with no rows and shows
        // its empty card.
        assertEquals(View.VISIBLE, saved.getView().findViewById(R.id.empty_card).getVisibility());
    }

    @Test
    public void copiedLinkAddsThePostsRowsAndAnUnknownPostShowsTheDialog() {
        // The link is copied before launch because setup resumes MainActivity, and its posted
        // clipboard read picks the link up.
        copyToClipboard(StandIns.instagram("/p/B1sidecar/"));
        ActivityController<MainActivity> main = launchMain();
        // That post yields two rows, a video and a photo, and both are written to the store.
        RecyclerView list = savedList(main.get(), 2);
        assertEquals(2, Realm.getDefaultInstance().where(DataDetail.class).findAll().size());
        // Newest first: the post's photo, added last, above its video.
        assertEquals(View.GONE, rowView(list, 0, R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, rowView(list, 1, R.id.play_button).getVisibility());

        // A second, different link. Pause and resume trigger another clipboard read, and because
        // the link differs from the stored last link it is posted. The unknown post opens the
        // dialog with ok_tv, and the two rows stay.
        copyToClipboard(StandIns.instagram("/p/missing/"));
        main.pause().resume();
        StandIns.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv) != null);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void swipeDeletesTheRowFromTheStoreAndTheList() throws Exception {
        // The older row's date is set to 0 so it sorts last; row 0 is then the newer photo, which
        // has no play button.
        DataDetail older = store("older", true, StandIns.instagram("/media/lake_clip.mp4"), null);
        older.realmSet$date(new Date(0));
        store("newer", false, null, null);
        RecyclerView list = savedList(launchMain().get(), 2);
        assertEquals(View.GONE, rowView(list, 0, R.id.play_button).getVisibility());

        // Swiping row 0 must remove exactly the newer row, from both the adapter and the store.
        swipeAway(list, 0);

        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Realm.getDefaultInstance().where(DataDetail.class).equalTo("Id", "newer").findAll().isEmpty());
        assertEquals(1, Realm.getDefaultInstance().where(DataDetail.class).equalTo("Id", "older").findAll().size());
    }

    @Test
    public void downloadWritesTheFileKeepsItsPathAndCountsItOnceThePermissionIsGiven() throws IOException {
        DataDetail row = store("clip", true, StandIns.instagram("/media/lake_clip.mp4"), null);
        MainActivity activity = launchMain().get();
        RecyclerView list = savedList(activity, 1);

        rowView(list, 0, R.id.download_button).performClick();
        // Because the permission is not granted yet, the first click only asks for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // An always-true wait just lets queued work run, so the null check below would see any
        // download the first click had started.
        StandIns.waitFor("nothing", () -> true);
        assertNull(row.getSaved_video_location());

        // After the permission is granted, the second click downloads. The file lands in the
        // download folder on external storage, byte for byte the source file, and the row gets its
        // path.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowView(list, 0, R.id.download_button).performClick();
        StandIns.waitFor("the download", () -> row.getSaved_video_location() != null);
        File file = new File(row.getSaved_video_location());
        assertEquals(new File(Environment.getExternalStorageDirectory(), Const.FILE_NAME), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/instagram/media/lake_clip.mp4").toPath()), Files.readAllBytes(file.toPath()));
        // The count, the toast and the notification each reflect one finished download; the
        // notification's content intent must open the same file through a content URI.
        assertEquals(1, SharedPreferencesUtils.getParam(context, COUNT, 0));
        assertEquals(context.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast());
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertHandsOn(file, shadowOf(done.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void playPlaysASavedFileOfflineAndWithNoneJustPlayStreamsIt() throws IOException {
        // The saved file's path is stored on the row, so play starts the player on that file's
        // URI.
        File saved = savedFile("saved.mp4");
        DataDetail row = store("clip", true, StandIns.instagram("/media/lake_clip.mp4"), saved.getPath());
        MainActivity activity = launchMain().get();
        RecyclerView list = savedList(activity, 1);

        rowView(list, 0, R.id.play_button).performClick();
        assertEquals(Uri.fromFile(saved).toString(), playedUri(shadowOf(activity).getNextStartedActivity()));

        Realm realm = Realm.getDefaultInstance();
        // The row is a managed Realm object, so clearing the path needs a transaction.
        realm.executeTransaction(r -> row.setSaved_video_location(null));
        rowView(list, 0, R.id.play_button).performClick();
        // With no saved path, play asks first. The negative button chooses streaming, and idling
        // the main looper lets the click's work start the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(row.getVideo_url(), playedUri(shadowOf(activity).getNextStartedActivity()));
    }

    /**
     * Checks that the intent targets VideoPlayActivity, launches it, and reads the URI from the
     * VideoView that is the player's first child.
     */
    private String playedUri(Intent intent) {
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        BetterVideoPlayer player = launch(VideoPlayActivity.class, intent).get().findViewById(R.id.player);
        return shadowOf((VideoView) player.getChildAt(0)).getVideoURIString();
    }

    @Test
    public void shareOfASavedFileStartsAChooserWithThatFileAndWithoutOneDownloadsItFirst() throws Exception {
        File saved = savedFile("shared.mp4");
        // The older row has no saved file and sorts to position 1, below the saved clip at 0.
        DataDetail older = store("older", true, StandIns.instagram("/media/lake_clip.mp4"), null);
        older.realmSet$date(new Date(0));
        store("clip", true, StandIns.instagram("/media/lake_clip.mp4"), saved.getPath());
        MainActivity activity = launchMain().get();
        RecyclerView list = savedList(activity, 2);

        // Sharing a row that has a saved path goes straight to the chooser with that file.
        rowView(list, 0, R.id.share_button).performClick();
        assertHandsOn(saved, sharedStream(shadowOf(activity).getNextStartedActivity()));

        // The download runs on while the row above it is swiped away.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowView(list, 1, R.id.share_button).performClick();
        // Row 0 is swiped away during the download. The download still completes for the row that
        // was at position 1, and the chooser receives its new file.
        swipeAway(list, 0);
        StandIns.waitFor("the download", () -> older.getSaved_video_location() != null);
        assertHandsOn(new File(older.getSaved_video_location()), sharedStream(shadowOf(activity).getNextStartedActivity()));
    }

    /**
     * Unwraps the chooser, checks that the inner intent is a video/mp4 send, and answers the
     * stream URI it carries.
     */
    private static Uri sharedStream(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void goToPostOpensThePostsLink() {
        store("clip", true, StandIns.instagram("/media/lake_clip.mp4"), null);
        MainActivity activity = launchMain().get();
        RecyclerView list = savedList(activity, 1);

        // The go-to button opens the row's stored post link, the one store sets as instagramUrl.
        rowView(list, 0, R.id.go_to_button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(StandIns.instagram("/p/B1sidecar/")), view.getData());
    }

    @Test
    public void profileShowsTheHdPictureFromTheProfilePageAndDownloadsIt() throws IOException {
        store("clip", true, StandIns.instagram("/media/lake_clip.mp4"), null);
        MainActivity activity = launchMain().get();
        RecyclerView list = savedList(activity, 1);
        rowView(list, 0, R.id.profile_button).performClick();

        // The name starts with the username from store plus _profile_. The bytes match the HD
        // picture, not the file behind the row's stored profile picture URL.
        File picture = downloadProfilePicture(shadowOf(activity).getNextStartedActivity());
        assertTrue(picture.getName().startsWith("nature.daily_profile_"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/instagram/media/nature_daily_profile_hd.jpg").toPath()),
                Files.readAllBytes(picture.toPath()));
    }

    @Test
    public void repostListsThreeCaptionsCopiesTheTappedOneAndWithoutInstagramOpensItsStorePage() throws IOException {
        store("clip", true, StandIns.instagram("/media/lake_clip.mp4"), savedFile("repost.mp4").getPath());
        MainActivity activity = launchMain().get();
        RecyclerView list = savedList(activity, 1);
        rowView(list, 0, R.id.repost_button).performClick();

        // Robolectric does not start activities itself, so the started intent is launched by hand.
        CaptionActivity captions = launch(CaptionActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        RecyclerView captionList = captions.findViewById(R.id.caption_rv);
        assertEquals(3, captionList.getAdapter().getItemCount());
        // Tapping the second of three captions copies it. The username and caption from store
        // combine as Artist: @nature.daily, a line of dots, then Morning walk #repost, joined by
        // the platform line separator.
        rowView(captionList, 1, R.id.caption_tv).performClick();
        String line = System.getProperty("line.separator");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Artist: @nature.daily" + line + "・・・" + line + "Morning walk #repost",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, rowView(captionList, 1, R.id.selected_iv).getVisibility());
        assertEquals(View.GONE, rowView(captionList, 0, R.id.selected_iv).getVisibility());

        // No target app is installed here, so repost shows the toast and opens the store page for
        // that package.
        captions.findViewById(R.id.repost_button).performClick();
        assertEquals(context.getString(R.string.insta_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("market://details?id=com.instagram.android"),
                shadowOf(captions).getNextStartedActivity().getData());
    }

    @Test
    public void mostSavedListsTheNotesWithWebUrlsAndAsksForPageTwoAtTheEndAgainAfterAFailure() {
        // notesDown is set before launch, so the first load fails with the toast; clearing the
        // flag and resuming then loads page one.
        StandIns.notesDown = true;
        ActivityController<MainActivity> main = launchMain();
        RecyclerView list = list(fragment(main.get(), MostSavedVideoFragment.class));
        StandIns.waitFor("the failure", () -> "Could not load the list".equals(ShadowToast.getTextOfLatestToast()));
        StandIns.notesDown = false;
        main.pause().resume();
        // Page one gives 9 rows. Because note6 is at position 4, not every note up to note6 gets a
        // row.
        StandIns.waitFor("page 1", () -> list.getAdapter().getItemCount() == 9);
        assertEquals("note1", ((TextView) rowView(list, 0, R.id.username)).getText().toString());
        assertEquals("note6", ((TextView) rowView(list, 4, R.id.username)).getText().toString());

        // A list 800 pixels tall, shorter than rowView's 4000, so scrolling can reach an end.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The old failure toast is cleared; otherwise the wait below would pass at once on it.
        ShadowToast.reset();
        StandIns.notesDown = true;
        list.scrollBy(0, 100000);
        StandIns.waitFor("the failure", () -> "Could not load the list".equals(ShadowToast.getTextOfLatestToast()));
        StandIns.notesDown = false;
        // Scrolling back and then to the end again asks for page two once more. This time it adds
        // 2 rows, taking the count from 9 to 11.
        list.scrollBy(0, -300);
        list.scrollBy(0, 100000);
        StandIns.waitFor("page 2", () -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void mostSavedDownloadStoresTheRowAndItAppearsUnderSaved() {
        // Granted up front so the download from Most saved proceeds at once.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launchMain().get();
        RecyclerView mostSaved = list(fragment(activity, MostSavedVideoFragment.class));
        RecyclerView saved = list(fragment(activity, SavedVideoFragment.class));
        StandIns.waitFor("page 1", () -> mostSaved.getAdapter().getItemCount() == 9);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Most saved is shown first so that returning to index 0 fires onPageSelected and its
        // recheck.
        pager.setCurrentItem(1);

        rowView(mostSaved, 0, R.id.download_button).performClick();
        StandIns.waitFor("the stored row", () -> Realm.getDefaultInstance().where(DataDetail.class).findAll().size() == 1);
        DataDetail stored = Realm.getDefaultInstance().where(DataDetail.class).findAll().get(0);
        assertTrue(new File(stored.getSaved_video_location()).exists());
        // The Saved list has not reloaded yet, because no recheck was posted while Most saved was
        // showing.
        assertEquals(0, saved.getAdapter().getItemCount());

        // Selecting page 0 posts MessageSavedRecheck, and the Saved list now shows the stored row.
        pager.setCurrentItem(0);
        assertEquals(1, saved.getAdapter().getItemCount());
        assertEquals("note1", ((TextView) rowView(saved, 0, R.id.username)).getText().toString());
    }

    @Test
    public void headerSettingsOpensItsPagesAndInstaLogoWithoutInstagramShowsTheToast() {
        MainActivity activity = launchMain().get();
        View header = fragment(activity, SavedVideoFragment.class).getView();

        header.findViewById(R.id.settings).performClick();
        // The settings button starts SettingsActivity, which is launched by hand from the started
        // intent.
        SettingsActivity settings = launch(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        ViewPager pages = settings.findViewById(R.id.settings_pager);
        assertEquals(3, pages.getAdapter().getCount());
        // Waits until the pager has made its first page before reading that page's subtext.
        StandIns.waitFor("the first page", () -> pages.getChildCount() > 0);
        assertEquals(context.getResources().getStringArray(R.array.how_to_subtexts)[0],
                ((TextView) pages.getChildAt(0).findViewById(R.id.subtext_tv)).getText().toString());

        // No target app is installed, so the logo button shows the failure toast.
        header.findViewById(R.id.insta_logo).performClick();
        assertEquals("Could not open Instagram", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoUrlAppendsTheKey() {
        // The key is appended as the key query parameter: "abc" gives the fixed address ending in
        // ?key=abc.
        assertEquals("https://www.musical.ly/rest/v2/musicals/shareInfo?key=abc", Endpoints.getVideoUrl("abc"));
    }
}
