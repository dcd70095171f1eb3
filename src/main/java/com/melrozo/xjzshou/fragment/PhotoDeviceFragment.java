/*
 * Overrides only sortFiles, ordering by name ascending with String.compareTo, which is lexical and
 * case-sensitive, so "IMG_0002.JPG" comes before "IMG_0010.JPG".
 */
package com.melrozo.xjzshou.fragment;

import com.melrozo.xjzshou.album.AlbumFile;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The camera's album in file order (by name) instead of by date.
 */
public class PhotoDeviceFragment extends PhotoDeviceFragment_DateSort {

    @Override
    protected void sortFiles(List<AlbumFile> files) {
        Collections.sort(files, new Comparator<AlbumFile>() {
            @Override
            public int compare(AlbumFile a, AlbumFile b) {
                return a.getmID().compareTo(b.getmID());
            }
        });
    }
}
