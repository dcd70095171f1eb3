/*
 * Both values are fixed when the config is built: the Locale is read once, so a later language
 * change does not reach this instance.
 */
package com.melrozo.xjzshou.album;

import java.util.Locale;

/**
 * Settings of the album module: the image loader and the language its screens use (the phone's).
 */
public class AlbumConfig {

    private final AlbumLoader mAlbumLoader = new AlbumLoader();
    private final Locale mLocale = Locale.getDefault();

    public AlbumLoader getAlbumLoader() {
        return mAlbumLoader;
    }

    public Locale getLocale() {
        return mLocale;
    }
}
