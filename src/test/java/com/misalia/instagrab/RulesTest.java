package com.misalia.instagrab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.Fragments.MostSavedVideoFragment;
import com.misalia.instagrab.Fragments.SavedVideoFragment;
import com.misalia.instagrab.Models.DataDetail;
import com.misalia.instagrab.Utils.SharedPreferencesUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules and error paths that the app's features rest on.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void postWithoutCaptionEdgesGivesARowWithoutCaptionAndAPageWithoutPostDataShowsTheDialog() {
        copyToClipboard(StandIns.instagram("/p/D3nocaption/"));
        ActivityController<MainActivity> main = launchMain();
        RecyclerView list = savedList(main.get(), 1);
        // Reads the stored row from Realm itself, so the checks cover what was saved and not only
        // what the list shows.
        DataDetail row = Realm.getDefaultInstance().where(DataDetail.class).findAll().get(0);
        assertNull(row.getCaption());
        assertFalse(row.isVideo());
        assertEquals(StandIns.instagram("/media/street_photo.jpg"), row.getThumbnail_image_url());
        assertEquals("city.lights", row.getUsername());

        // A profile page has a _sharedData script, but no PostPage in it.
        copyToClipboard(StandIns.instagram("/city.lights"));
        // Pausing and resuming is how the test makes the app read the clipboard again.
        main.pause().resume();
        // The condition also needs ok_tv in the dialog, so only the app's dialog with an OK view
        // ends the wait, not any other dialog.
        StandIns.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv) != null);
        // Still one row: the profile page added nothing.
        assertEquals(1, Realm.getDefaultInstance().where(DataDetail.class).findAll().size());
    }

    @Test
    public void copiedTextWithoutAnInstagramLinkAndALinkAlreadyHandledAreNotRead() {
        // The host is not Instagram's, so this copied text must not be read at all.
        copyToClipboard("https://example.com/p/B1sidecar/");
        ActivityController<MainActivity> main = launchMain();
        RecyclerView list = list(fragment(main.get(), SavedVideoFragment.class));
        // An always-true condition idles the main looper exactly once and then returns, which
        // gives the app one chance to act before the null check.
        StandIns.waitFor("nothing", () -> true);
        assertNull(ShadowDialog.getLatestDialog());

        copyToClipboard(StandIns.instagram("/p/C2single/"));
        main.pause().resume();
        StandIns.waitFor("the row", () -> list.getAdapter().getItemCount() == 1);
        // Clears the dialog record so the check below sees only a dialog from the second resume,
        // with the same link still on the clipboard.
        ShadowDialog.reset();
        main.pause().resume();
        StandIns.waitFor("nothing", () -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, Realm.getDefaultInstance().where(DataDetail.class).findAll().size());
    }

    @Test
    public void failedDownloadKeepsTheRowAsItWasAndSaysSo() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DataDetail row = store("gone", true, StandIns.instagram("/media/missing.mp4"), null);
        RecyclerView list = savedList(launchMain().get(), 1);

        rowView(list, 0, R.id.download_button).performClick();
        // Checked right after the click, before the looper runs, so the progress view must show at
        // once.
        assertEquals(View.VISIBLE, rowView(list, 0, R.id.donut_progress).getVisibility());
        StandIns.waitFor("the failure", () -> "Download failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row.getSaved_video_location());
        // The count under this preference key stays 0 because nothing was saved.
        assertEquals(0, SharedPreferencesUtils.getParam(context, "com.misalia.musesave.COUNT", 0));
        assertEquals(View.GONE, rowView(list, 0, R.id.donut_progress).getVisibility());
        assertEquals(View.VISIBLE, rowView(list, 0, R.id.play_button).getVisibility());
    }

    @Test
    public void mostSavedDownloadOfAStoredNoteUpdatesItsRowInsteadOfAddingOne() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = list(fragment(launchMain().get(), MostSavedVideoFragment.class));
        // Nine and not ten: StandIns posts twelve notes and the page holds ten, but the fifth has
        // no web URL and is left out.
        StandIns.waitFor("page 1", () -> list.getAdapter().getItemCount() == 9);

        rowView(list, 1, R.id.download_button).performClick();
        StandIns.waitFor("the stored row", () -> Realm.getDefaultInstance().where(DataDetail.class).findAll().size() == 1);
        String first = Realm.getDefaultInstance().where(DataDetail.class).findAll().get(0).getSaved_video_location();
        // Without this reset, the first download's toast would end the wait below at once.
        ShadowToast.reset();
        rowView(list, 1, R.id.download_button).performClick();
        StandIns.waitFor("the second download", () -> "Saved Successfully!".equals(ShadowToast.getTextOfLatestToast()));

        RealmResults<DataDetail> stored = Realm.getDefaultInstance().where(DataDetail.class).findAll();
        assertEquals(1, stored.size());
        assertEquals("note2", stored.get(0).getUsername());
        // The second download must write a new file and point the same row at it, not reuse the
        // first path.
        assertTrue(!first.equals(stored.get(0).getSaved_video_location()));
        assertTrue(new File(stored.get(0).getSaved_video_location()).exists());
    }

    @Test
    public void captionNullIsLeftOutOfTheCaptions() {
        // The caption extra is the text "null", not a null reference; the app is expected to leave
        // it out like a missing caption.
        Intent intent = new Intent(context, CaptionActivity.class)
                .putExtra("user_name", "city.lights").putExtra("caption", "null");
        RecyclerView captions = launch(CaptionActivity.class, intent).get().findViewById(R.id.caption_rv);
        // The expected text joins its lines with the platform's line separator, so it is read
        // here, not hard-coded.
        String line = System.getProperty("line.separator");
        assertEquals("Follow me: @city.lights" + line + "・・・" + line + " #repost",
                ((TextView) rowView(captions, 0, R.id.caption_tv)).getText().toString());
    }

    @Test
    public void profileOfAUserWithoutAProfilePageKeepsThePictureFromTheRow() throws IOException {
        Intent intent = new Intent(context, ProfileActivity.class)
                .putExtra("profile_picture", StandIns.instagram("/media/city_lights_profile.jpg"))
                .putExtra("user_name", "nobody");
        File picture = downloadProfilePicture(intent);
        assertArrayEquals(Files.readAllBytes(new File("stubs/instagram/media/city_lights_profile.jpg").toPath()),
                Files.readAllBytes(picture.toPath()));
    }
}
