package com.misalia.instagrab.Models;

/**
 * Posted when a caption is tapped: its position in the caption list.
 */
public class CaptionEvent {
    public int position;

    public CaptionEvent(int position) {
        this.position = position;
    }
}
