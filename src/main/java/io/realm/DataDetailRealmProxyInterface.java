/*
 * Declares a get and set accessor pair, using the realmGet$ and realmSet$ naming, for each of
 * eleven stored fields of one record: an identifier, a user name and picture, a caption, a link, a
 * video flag, media URLs, a date, and two saved-file locations. Implementers supply the storage,
 * and callers reach every field through these methods.
 */
package io.realm;

import java.util.Date;

public interface DataDetailRealmProxyInterface {
    public String realmGet$Id();
    public void realmSet$Id(String Id);
    public String realmGet$username();
    public void realmSet$username(String username);
    public String realmGet$user_profile_picture();
    public void realmSet$user_profile_picture(String user_profile_picture);
    public String realmGet$caption();
    public void realmSet$caption(String caption);
    public String realmGet$instagramUrl();
    public void realmSet$instagramUrl(String instagramUrl);
    /**
     * This is a primitive boolean, so unlike the String and Date fields it can never hold null; an
     * unset value reads as false.
     */
    public boolean realmGet$isVideo();
    public void realmSet$isVideo(boolean isVideo);
    public String realmGet$video_url();
    public void realmSet$video_url(String video_url);
    public String realmGet$thumbnail_image_url();
    public void realmSet$thumbnail_image_url(String thumbnail_image_url);
    public Date realmGet$date();
    public void realmSet$date(Date date);
    public String realmGet$saved_thumbnail_image_location();
    public void realmSet$saved_thumbnail_image_location(String saved_thumbnail_image_location);
    public String realmGet$saved_video_location();
    public void realmSet$saved_video_location(String saved_video_location);
}
