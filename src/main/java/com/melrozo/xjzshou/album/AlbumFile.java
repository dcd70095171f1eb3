/*
 * Plain data carrier passed between album screens as a Parcelable: loaders and tasks fill it
 * through the setters, grids and the pager read it, and GalleryActivity flips its checked flag as
 * the user selects. The Parcel constructor and writeToParcel must keep the same field order, since
 * a Parcel holds values without names.
 */
package com.melrozo.xjzshou.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of an album: a photo or video on the phone or on the camera, a time-lapse folder on
 * the camera or one frame of such a folder.
 * Media type: 1 photo, 2 video, 3 time-lapse folder, 4 frame of a time-lapse folder.
 * For camera files path and thumbPath are full URLs with the access token and mUrl is the file's
 * URL without it (what a download is given); a time-lapse folder keeps in thumbPath the part
 * between "/media/" and "TLS_" of its frames' thumbnails (see Folder) and in path its cover.
 */
public class AlbumFile implements Parcelable {

    /**
     * Whether checking is switched off for every album grid (no check boxes, a tap previews).
     * Select mode switches it on.
     */
    public static boolean isDisabledChecked = true;

    /**
     * AlbumLoader falls back to this when thumbPath is missing or is neither a URL nor an absolute
     * path.
     */
    private String path;
    private String thumbPath;
    private String mUrl;
    /**
     * GalleryActivity builds the camera delete URL from this; PathConvertTask sets it to the bare
     * file name for local files.
     */
    private String mID;
    /**
     * Codes 1 to 4 as in the class comment; 0, the default, is what AlbumUtils.getMediaType gives
     * for names MediaReadTask skips.
     */
    private int mediaType;
    private long addDate;
    private long size;
    private long duration;
    private long timelapse_end_index;
    /**
     * Selection state; GalleryActivity flips it and keeps sCheckedCount in step.
     */
    private boolean checked;
    /**
     * Has no setter: only the Parcel constructor assigns it, so a new AlbumFile stays false unless
     * it is rebuilt from a Parcel carrying true.
     */
    private boolean disable;

    public AlbumFile() {
    }

    /**
     * Whether this file shows no check box; follows the static switch of the album grids.
     */
    public boolean isDisabledChecked() {
        // Reads the class-wide static, so every instance answers the same and one change affects
        // all grids at once.
        return isDisabledChecked;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getmID() {
        return mID;
    }

    public void setmID(String mID) {
        this.mID = mID;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Time the file was taken or saved, in milliseconds.
     */
    public long getAddDate() {
        return addDate;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    /**
     * Size in bytes.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Length of a video in seconds.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Number of frames of a time-lapse folder (frames are numbered 1 to this value).
     */
    public long getTimelapse_end_index() {
        return timelapse_end_index;
    }

    public void setTimelapse_end_index(long timelapse_end_index) {
        this.timelapse_end_index = timelapse_end_index;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isDisable() {
        return disable;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added at
     * the same spot in both.
     */
    protected AlbumFile(Parcel in) {
        path = in.readString();
        thumbPath = in.readString();
        mUrl = in.readString();
        mID = in.readString();
        mediaType = in.readInt();
        addDate = in.readLong();
        size = in.readLong();
        duration = in.readLong();
        timelapse_end_index = in.readLong();
        // Booleans travel as one byte each: any non-zero byte reads as true.
        checked = in.readByte() != 0;
        disable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(thumbPath);
        dest.writeString(mUrl);
        dest.writeString(mID);
        dest.writeInt(mediaType);
        dest.writeLong(addDate);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeLong(timelapse_end_index);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (disable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static CREATOR; Intent extras and getParcelable use it to
     * rebuild instances, such as the folderFile extra GalleryActivity sends.
     */
    public static final Creator<AlbumFile> CREATOR = new Creator<AlbumFile>() {
        @Override
        public AlbumFile createFromParcel(Parcel in) {
            return new AlbumFile(in);
        }

        @Override
        public AlbumFile[] newArray(int size) {
            return new AlbumFile[size];
        }
    };
}
