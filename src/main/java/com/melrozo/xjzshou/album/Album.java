/*
 * Lazily builds a single AlbumConfig on first request and returns that same instance afterwards;
 * the synchronized getter keeps two first callers from creating two configs.
 */
package com.melrozo.xjzshou.album;

/**
 * Entry point of the album module: holds the one configuration its screens share.
 */
public class Album {

    private static AlbumConfig sAlbumConfig;

    public static synchronized AlbumConfig getAlbumConfig() {
        if (sAlbumConfig == null) {
            sAlbumConfig = new AlbumConfig();
        }
        return sAlbumConfig;
    }
}
