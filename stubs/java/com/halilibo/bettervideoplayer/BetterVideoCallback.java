/*
 * Here the player never sends onBuffering or onToggleControls.
 */
package com.halilibo.bettervideoplayer;

/**
 * Stand-in for BetterVideoPlayer's callback (the library is not served here).
 */
public interface BetterVideoCallback {
    void onStarted(BetterVideoPlayer player);

    void onPaused(BetterVideoPlayer player);

    void onPreparing(BetterVideoPlayer player);

    void onPrepared(BetterVideoPlayer player);

    void onBuffering(int percent);

    void onError(BetterVideoPlayer player, Exception e);

    void onCompletion(BetterVideoPlayer player);

    void onToggleControls(BetterVideoPlayer player, boolean isShowing);
}
