package com.misalia.instagrab.Models;

/**
 * Posted when a post's link is copied: the link whose page SavedVideoFragment reads.
 */
public class MessageEvent {
    private String url;

    public MessageEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
