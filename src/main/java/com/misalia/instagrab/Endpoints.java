/*
 * Holds static URL strings; getVideoUrl appends a key, unencoded, to a share-info path fixed at
 * class load.
 */
package com.misalia.instagrab;

public class Endpoints {
    public static String base_url = "https://www.musical.ly";
    public static String instagram_domain = "instagram.com";
    private static String shareUrl = base_url + "/rest/v2/musicals/shareInfo?key=";

    public static String getVideoUrl(String key) {
        return shareUrl + key;
    }
}
