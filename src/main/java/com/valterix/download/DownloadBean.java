/*
 * A Parcelable value carrier: setters fill it on the sending side, and the receiver gets a copy
 * rebuilt by CREATOR. The Parcel constructor and writeToParcel must keep the same field order (id,
 * fileName, url, deviceBean, status, progress), because a Parcel is read back by position. A field
 * added to one and not the other shifts every value after it.
 */
package com.valterix.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.valterix.bean.DeviceBean;

/**
 * One camera file to download, handed to DownloadActivity in the "download_list" extra. url is the
 * file's address without the access token, which DownloadService appends from the camera's token
 * (looked up by deviceBean's Wi-Fi SSID). id is also the file's notification id. status and
 * progress are set by DownloadService: 0 progressing, 1 paused, 2 started, 3 canceled,
 * 4 succeeded, 5 failed.
 */
public class DownloadBean implements Parcelable {
    private int id;
    /**
     * Starts as "" so a bean from the no-argument constructor gives no null name or URL.
     */
    private String fileName = "";
    private String url = "";
    private DeviceBean deviceBean;
    private int status;
    private int progress;

    public DownloadBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public void setDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected DownloadBean(Parcel in) {
        id = in.readInt();
        fileName = in.readString();
        url = in.readString();
        // The class loader lets the Parcel find DeviceBean's CREATOR when it rebuilds the nested
        // object.
        deviceBean = in.readParcelable(DeviceBean.class.getClassLoader());
        status = in.readInt();
        progress = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(fileName);
        dest.writeString(url);
        // writeParcelable also writes the class name, so a null deviceBean is written and read
        // back as null.
        dest.writeParcelable(deviceBean, flags);
        dest.writeInt(status);
        dest.writeInt(progress);
    }

    public static final Creator<DownloadBean> CREATOR = new Creator<DownloadBean>() {
        @Override
        public DownloadBean createFromParcel(Parcel in) {
            return new DownloadBean(in);
        }

        @Override
        public DownloadBean[] newArray(int size) {
            return new DownloadBean[size];
        }
    };
}
