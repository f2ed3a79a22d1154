package com.misalia.instagrab.Utils;

public class Const {
    /**
     * The app's download folder on external storage.
     */
    public static final String FILE_NAME = "InstaGrab";
}
