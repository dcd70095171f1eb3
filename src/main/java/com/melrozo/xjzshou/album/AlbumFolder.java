/*
 * Pairs a display name with a file list; getAlbumFiles returns the live list, so MediaReadTask's
 * in-place sort changes the folder itself.
 */
package com.melrozo.xjzshou.album;

import java.util.ArrayList;

/**
 * A named group of album files.
 */
public class AlbumFolder {

    private String name;
    private ArrayList<AlbumFile> mAlbumFiles = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<AlbumFile> getAlbumFiles() {
        return mAlbumFiles;
    }

    public void addAlbumFile(AlbumFile albumFile) {
        mAlbumFiles.add(albumFile);
    }
}
