/*
 * Plays one video full screen with autoplay and looping, from either a local file path or a URL
 * chosen by the intent's "mode" extra, and logs which kind was played.
 */
package com.misalia.instagrab;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;

public class VideoPlayActivity extends AppCompatActivity implements BetterVideoCallback {
    private FirebaseAnalytics mFirebaseAnalytics;
    private BetterVideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.player = findViewById(R.id.player);
        this.player.setAutoPlay(true);
        this.player.setLoop(true);
        this.player.setCallback(this);
        try {
            // getSupportActionBar() returns null when the theme has no action bar, so the try
            // turns that case into a logged stack trace instead of a crash.
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both extras default to empty strings, but getExtras() must be non-null, so the intent
        // has to carry extras. Any mode other than "offline", including a missing one, treats uri
        // as a URL.
        String getFrom = getIntent().getExtras().getString("mode", "");
        String videoPath = getIntent().getExtras().getString("uri", "");
        if (getFrom.equals("offline")) {
            this.mFirebaseAnalytics.logEvent("offline_video_played", null);
            // Offline values are plain file-system paths, so they are wrapped with Uri.fromFile
            // instead of parsed.
            this.player.setSource(Uri.fromFile(new File(videoPath)));
            return;
        }
        this.mFirebaseAnalytics.logEvent("online_video_played", null);
        this.player.setSource(Uri.parse(videoPath));
    }

    @Override
    public void onBackPressed() {
        // Stops the looping player before the activity finishes, so playback does not run on
        // during the exit.
        this.player.stop();
        super.onBackPressed();
    }

    /**
     * These player callbacks are left empty; only onPaused acts, by pausing the player it is
     * given.
     */
    @Override
    public void onStarted(BetterVideoPlayer player) {
    }

    @Override
    public void onPaused(BetterVideoPlayer player) {
        player.pause();
    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {
    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {
    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
    }
}
