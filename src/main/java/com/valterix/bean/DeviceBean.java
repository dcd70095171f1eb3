/*
 * Carries one device's state between Android components as a Parcelable: online flag, title and
 * description, Wi-Fi credentials and identity, device-description fields such as friendlyName, UDN
 * and controlURL, a version string and a nested TokenBean. writeToParcel and the Parcel
 * constructor handle the same fields in the same order. CREATOR is how the platform rebuilds an
 * instance from a Parcel.
 */
package com.valterix.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.valterix.log.L;

public class DeviceBean implements Parcelable {
    /**
     * Starts false. After construction only setOnline changes it, and it crosses a Parcel as a
     * single byte.
     */
    private boolean isOnline = false;


    /**
     * String fields start as empty strings, so getters on a fresh bean return "" rather than null.
     * After unparceling they hold whatever was written, which can include null.
     */
    private String title = "";
    private String desc = "";
    private String wifiTag = "";
    private String wifiType = "";
    private String wifiSsid = "";
    private String wifiPwd = "";
    private String wifiUserName = "";
    private String wifiKey = "";
    /**
     * Unlike the other strings, version has no default and is null until set.
     */
    private String version;

    public TokenBean getTokenBean() {
        return tokenBean;
    }

    public void setTokenBean(TokenBean tokenBean) {
        this.tokenBean = tokenBean;
    }

    /**
     * Travels inside this bean's Parcel as a nested Parcelable and may be null.
     */
    private TokenBean tokenBean;


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUDN() {
        return UDN;
    }

    public void setUDN(String UDN) {
        this.UDN = UDN;
    }

    public String getControlURL() {
        return controlURL;
    }

    public void setControlURL(String controlURL) {
        this.controlURL = controlURL;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getURLBase() {
        return URLBase;
    }

    public void setURLBase(String URLBase) {
        this.URLBase = URLBase;
    }

    public String getPresentationURL() {
        return presentationURL;
    }

    public void setPresentationURL(String presentationURL) {
        this.presentationURL = presentationURL;
    }

    /**
     * Device-description fields, which also default to empty strings.
     */
    private String friendlyName = "";
    private String modelName = "";
    private String modelNumber = "";
    private String serialNumber = "";
    private String UDN = "";
    private String URLBase= "";
    private String controlURL = "";
    private String presentationURL = "";

    public String getWifiUserName() {
        return wifiUserName;
    }

    public void setWifiUserName(String wifiUserName) {
        this.wifiUserName = wifiUserName;
    }

    public String getWifiKey() {
        return wifiKey;
    }

    public void setWifiKey(String wifiKey) {
        this.wifiKey = wifiKey;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        // Every call is logged with the new value before it is stored.
        L.v("最终连接成功 设置 " + online);
        isOnline = online;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public String getWifiType() {
        return wifiType;
    }

    public void setWifiType(String wifiType) {
        this.wifiType = wifiType;
    }

    public String getWifiPwd() {
        return wifiPwd;
    }

    public void setWifiPwd(String wifiPwd) {
        this.wifiPwd = wifiPwd;
    }

    public String getWifiTag() {
        return wifiTag;
    }

    public void setWifiTag(String wifiTag) {
        this.wifiTag = wifiTag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Keeps all field defaults.
     */
    public DeviceBean() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field in one method without the other shifts every later value.
     */
    protected DeviceBean(Parcel in) {
        // Any nonzero byte reads as true, matching the 1 or 0 written in writeToParcel.
        isOnline = in.readByte() != 0;
        title = in.readString();
        desc = in.readString();
        wifiTag = in.readString();
        wifiType = in.readString();
        wifiSsid = in.readString();
        wifiPwd = in.readString();
        wifiUserName = in.readString();
        wifiKey = in.readString();
        version = in.readString();
        friendlyName = in.readString();
        modelName = in.readString();
        modelNumber = in.readString();
        serialNumber = in.readString();
        UDN = in.readString();
        URLBase = in.readString();
        controlURL = in.readString();
        presentationURL = in.readString();
        // TokenBean's class loader is passed so that the nested Parcelable's class can be
        // resolved.
        tokenBean = in.readParcelable(TokenBean.class.getClassLoader());
    }



    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(wifiTag);
        dest.writeString(wifiType);
        dest.writeString(wifiSsid);
        dest.writeString(wifiPwd);
        dest.writeString(wifiUserName);
        dest.writeString(wifiKey);
        dest.writeString(version);
        dest.writeString(friendlyName);
        dest.writeString(modelName);
        dest.writeString(modelNumber);
        dest.writeString(serialNumber);
        dest.writeString(UDN);
        dest.writeString(URLBase);
        dest.writeString(controlURL);
        dest.writeString(presentationURL);
        // The caller's flags pass through unchanged to the nested TokenBean.
        dest.writeParcelable(tokenBean, flags);
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the Parcel constructor, and newArray
     * allocates a typed array of the given size.
     */
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };
}
