/*
 * Plays through a plain VideoView with no controls drawn, unlike the library, which overlays its
 * own playback controls; here playback starts only by auto-play once the video is prepared.
 */
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Stand-in for BetterVideoPlayer (not served here): hands the playing to an
 * android.widget.VideoView and tells the callback as the video prepares, starts, pauses,
 * completes or fails.
 */
public class BetterVideoPlayer extends FrameLayout {
    private final VideoView videoView;
    private BetterVideoCallback callback;
    private boolean autoPlay;
    private boolean loop;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(loop);
                callback.onPrepared(BetterVideoPlayer.this);
                if (autoPlay) {
                    videoView.start();
                    callback.onStarted(BetterVideoPlayer.this);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                callback.onCompletion(BetterVideoPlayer.this);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                callback.onError(BetterVideoPlayer.this, new Exception("Playback failed: " + what + ", " + extra));
                return true;
            }
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        callback.onPreparing(this);
        videoView.setVideoURI(source);
    }

    /**
     * Does nothing when nothing plays.
     */
    public void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            callback.onPaused(this);
        }
    }

    public void stop() {
        videoView.stopPlayback();
    }
}
