package com.misalia.instagrab.Models;

/**
 * One caption choice in CaptionActivity, and whether it is the one copied.
 */
public class CaptionDetail {
    public String caption;
    public boolean isSelected;

    public CaptionDetail(String caption, boolean isSelected) {
        this.caption = caption;
        this.isSelected = isSelected;
    }
}
