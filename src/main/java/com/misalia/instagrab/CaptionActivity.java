/*
 * Shows three ready-made repost captions built from the intent's username and caption, copies the
 * one the user taps to the clipboard, and shares the saved media file to the Instagram app.
 * onCreate reads the intent extras into a DataDetail, fills captionList through setUpList, and
 * only then binds the list to the adapter, so the adapter starts with all three entries. Taps
 * arrive as CaptionEvent posts on the default EventBus, and onMessageEvent receives them only
 * between onStart and onStop. The repost button shares the file path held in dataDetail through
 * the FileProvider, or sends the user to the store listing when Instagram is absent.
 */
package com.misalia.instagrab;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.instagrab.Adapters.MyCaptionListAdapter;
import com.misalia.instagrab.Models.CaptionDetail;
import com.misalia.instagrab.Models.CaptionEvent;
import com.misalia.instagrab.Models.DataDetail;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CaptionActivity extends AppCompatActivity {
    /**
     * Caption entries, passed to the adapter in setUpRecyclerView; indexes 0 to 2 follow the order
     * setUpList adds them, and onMessageEvent flips their isSelected flags before asking the
     * adapter to redraw.
     */
    private ArrayList<CaptionDetail> captionList;
    private RecyclerView caption_rv;
    private TextView caption_title_tv;
    DataDetail dataDetail;
    private FirebaseAnalytics mFirebaseAnalytics;
    MyCaptionListAdapter myRecyclerViewListAdapter;
    private LinearLayout repost_button;
    /**
     * Text of the last caption copied; it starts empty and is set only in onMessageEvent.
     */
    private String selected_caption = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caption);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.caption_title_tv = findViewById(R.id.caption_title_tv);
        this.repost_button = findViewById(R.id.repost_button);
        this.dataDetail = new DataDetail();
        String username = getIntent().getStringExtra("user_name");
        String caption = getIntent().getStringExtra("caption");
        // A missing extra and the literal text "null" are treated alike, so the word null never
        // appears in a caption; for example, with caption "null", caption1 ends with an empty
        // caption line followed by " #repost".
        if (caption == null || caption.equals("null")) {
            caption = "";
        }
        // This extra holds a plain file path, and the repost button later wraps it in a File, so
        // it must name a local file that the FileProvider authority can serve.
        String videoFilePath = getIntent().getStringExtra("destination_uri");
        final boolean isVideo = getIntent().getBooleanExtra("isVideo", false);
        this.dataDetail.setUsername(username);
        this.dataDetail.setCaption(caption);
        this.dataDetail.setSaved_video_location(videoFilePath);
        this.captionList = new ArrayList<>();
        // setUpList reads dataDetail, so it must run after the setters above and before
        // setUpRecyclerView hands the list to the adapter.
        setUpList();
        this.caption_rv = findViewById(R.id.caption_rv);
        setUpRecyclerView();
        this.repost_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks for Instagram by asking for its launch intent; a null result takes the
                // store fallback below.
                if (CaptionActivity.this.getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {
                    CaptionActivity.this.mFirebaseAnalytics.logEvent("post_reposted", null);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setPackage("com.instagram.android");
                    // Exposes the file as a content URI through the provider named by
                    // file_provider_authority; getUriForFile throws IllegalArgumentException if
                    // the path lies outside that provider's configured roots.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(CaptionActivity.this, CaptionActivity.this.getString(R.string.file_provider_authority), new File(CaptionActivity.this.dataDetail.getSaved_video_location())));
                    // isVideo comes from an intent extra that defaults to false, so when the extra
                    // is missing the file is shared as an image.
                    if (isVideo) {
                        shareIntent.setType("video/mp4");
                    } else {
                        shareIntent.setType("image/*");
                    }
                    CaptionActivity.this.startActivity(Intent.createChooser(shareIntent, CaptionActivity.this.getString(R.string.repost_to)));
                    // Returning here means the not-installed fallback below runs only when the
                    // launch intent was null.
                    return;
                }
                Toast.makeText(CaptionActivity.this, R.string.insta_not_found, Toast.LENGTH_SHORT).show();
                // Tries the store app's market: scheme first; if no activity handles it, the web
                // listing opens instead.
                try {
                    CaptionActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
                } catch (ActivityNotFoundException e) {
                    CaptionActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so caption taps are handled only while the activity is
        // visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles a caption tap. With three captions, position 1 gives the selected flags false, true,
     * false, copies captionList[1] to the clipboard and logs caption_1_copied. The position must
     * be a valid index, or the get call below throws.
     */
    @Subscribe
    public void onMessageEvent(CaptionEvent captionEvent) {
        this.caption_title_tv.setText(R.string.caption_copied);
        for (int i = 0; i < this.captionList.size(); i++) {
            if (i == captionEvent.position) {
                this.captionList.get(i).isSelected = true;
            } else {
                this.captionList.get(i).isSelected = false;
            }
        }
        this.myRecyclerViewListAdapter.notifyDataSetChanged();
        this.selected_caption = this.captionList.get(captionEvent.position).caption;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", this.selected_caption);
        clipboard.setPrimaryClip(clip);
        this.mFirebaseAnalytics.logEvent("caption_" + captionEvent.position + "_copied", null);
    }

    private void setUpList() {
        // Each of the three variants is a prefix line with the username, a ・・・ line, and then the
        // caption; caption3 puts #repost in the prefix instead of appending it. For username "ann"
        // and caption "hi", caption1 is "Follow me: @ann", then "・・・", then "hi #repost", on three
        // lines joined by the system line separator.
        String caption1 = "Follow me: @" + this.dataDetail.getUsername() + System.getProperty("line.separator") + "・・・" + System.getProperty("line.separator") + this.dataDetail.getCaption() + " #repost";
        this.captionList.add(new CaptionDetail(caption1, false));
        String caption2 = "Artist: @" + this.dataDetail.getUsername() + System.getProperty("line.separator") + "・・・" + System.getProperty("line.separator") + this.dataDetail.getCaption() + " #repost";
        this.captionList.add(new CaptionDetail(caption2, false));
        String caption3 = "#repost @" + this.dataDetail.getUsername() + System.getProperty("line.separator") + "・・・" + System.getProperty("line.separator") + this.dataDetail.getCaption();
        this.captionList.add(new CaptionDetail(caption3, false));
    }

    private void setUpRecyclerView() {
        this.myRecyclerViewListAdapter = new MyCaptionListAdapter(this.captionList, this);
        // A horizontal layout, so the captions scroll side by side rather than stacked.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.caption_rv.setLayoutManager(mLayoutManager);
        this.caption_rv.setItemAnimator(new DefaultItemAnimator());
        this.caption_rv.setAdapter(this.myRecyclerViewListAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow enabled in onCreate behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
