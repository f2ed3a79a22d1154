/*
 * Holds one saved photo or video row for the Realm store: the post and user it came from, the
 * remote media and thumbnail addresses, and, once downloaded, the local file paths. Every public
 * getter and setter goes through the matching realmGet$ or realmSet$ method instead of the field.
 * On a managed object, such as the one copyToRealm returns, Realm's proxy overrides those methods,
 * so the calls become store reads and writes. On a plain object they just use the fields.
 */
package com.misalia.instagrab.Models;

import io.realm.DataDetailRealmProxyInterface;

import java.util.Date;

/**
 * One saved photo or video of a post. The date is set when the object is made, so that the Saved
 * list can sort newest first.
 */
public class DataDetail implements DataDetailRealmProxyInterface {
    /**
     * Queries find rows by the field name "Id" with a capital I, as in equalTo("Id", "newer"), so
     * renaming the field changes what those queries must spell.
     */
    private String Id;
    private String username;
    private String user_profile_picture;
    private String caption;
    private String instagramUrl;
    private boolean isVideo;
    private String video_url;
    private String thumbnail_image_url;
    /**
     * Set at construction and reachable only through realmGet$date and realmSet$date. A row given
     * new Date(0) sorts below every row made later, which is how the tests push a row to the
     * bottom of the newest-first list.
     */
    private Date date = new Date();
    private String saved_thumbnail_image_location;
    /**
     * Null until a download writes the video. The tests show that a row with a path plays and
     * shares that file, while a row with null asks before playing or downloads before sharing.
     */
    private String saved_video_location;

    public String getId() {
        return realmGet$Id();
    }

    public void setId(String Id) {
        realmSet$Id(Id);
    }

    public String getUsername() {
        return realmGet$username();
    }

    public void setUsername(String username) {
        realmSet$username(username);
    }

    public String getUser_profile_picture() {
        return realmGet$user_profile_picture();
    }

    public void setUser_profile_picture(String user_profile_picture) {
        realmSet$user_profile_picture(user_profile_picture);
    }

    public String getCaption() {
        return realmGet$caption();
    }

    public void setCaption(String caption) {
        realmSet$caption(caption);
    }

    public String getInstagramUrl() {
        return realmGet$instagramUrl();
    }

    public void setInstagramUrl(String instagramUrl) {
        realmSet$instagramUrl(instagramUrl);
    }

    /**
     * The getter is isVideo but the setter is setVideo; both use the isVideo field.
     */
    public boolean isVideo() {
        return realmGet$isVideo();
    }

    public void setVideo(boolean isVideo) {
        realmSet$isVideo(isVideo);
    }

    public String getVideo_url() {
        return realmGet$video_url();
    }

    public void setVideo_url(String video_url) {
        realmSet$video_url(video_url);
    }

    public String getThumbnail_image_url() {
        return realmGet$thumbnail_image_url();
    }

    public void setThumbnail_image_url(String thumbnail_image_url) {
        realmSet$thumbnail_image_url(thumbnail_image_url);
    }

    public String getSaved_thumbnail_image_location() {
        return realmGet$saved_thumbnail_image_location();
    }

    public void setSaved_thumbnail_image_location(String saved_thumbnail_image_location) {
        realmSet$saved_thumbnail_image_location(saved_thumbnail_image_location);
    }

    public String getSaved_video_location() {
        return realmGet$saved_video_location();
    }

    public void setSaved_video_location(String saved_video_location) {
        realmSet$saved_video_location(saved_video_location);
    }

    /**
     * Plain field access. These are the methods a Realm proxy overrides, so the public accessors
     * above must not bypass them.
     */
    @Override
    public String realmGet$Id() {
        return Id;
    }

    @Override
    public void realmSet$Id(String Id) {
        this.Id = Id;
    }

    @Override
    public String realmGet$username() {
        return username;
    }

    @Override
    public void realmSet$username(String username) {
        this.username = username;
    }

    @Override
    public String realmGet$user_profile_picture() {
        return user_profile_picture;
    }

    @Override
    public void realmSet$user_profile_picture(String user_profile_picture) {
        this.user_profile_picture = user_profile_picture;
    }

    @Override
    public String realmGet$caption() {
        return caption;
    }

    @Override
    public void realmSet$caption(String caption) {
        this.caption = caption;
    }

    @Override
    public String realmGet$instagramUrl() {
        return instagramUrl;
    }

    @Override
    public void realmSet$instagramUrl(String instagramUrl) {
        this.instagramUrl = instagramUrl;
    }

    @Override
    public boolean realmGet$isVideo() {
        return isVideo;
    }

    @Override
    public void realmSet$isVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    @Override
    public String realmGet$video_url() {
        return video_url;
    }

    @Override
    public void realmSet$video_url(String video_url) {
        this.video_url = video_url;
    }

    @Override
    public String realmGet$thumbnail_image_url() {
        return thumbnail_image_url;
    }

    @Override
    public void realmSet$thumbnail_image_url(String thumbnail_image_url) {
        this.thumbnail_image_url = thumbnail_image_url;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public String realmGet$saved_thumbnail_image_location() {
        return saved_thumbnail_image_location;
    }

    @Override
    public void realmSet$saved_thumbnail_image_location(String saved_thumbnail_image_location) {
        this.saved_thumbnail_image_location = saved_thumbnail_image_location;
    }

    @Override
    public String realmGet$saved_video_location() {
        return saved_video_location;
    }

    @Override
    public void realmSet$saved_video_location(String saved_video_location) {
        this.saved_video_location = saved_video_location;
    }
}
