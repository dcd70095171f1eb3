/*
 * Plain holder for one app version record: numeric id, version code, size, download URL, and the
 * ChangeLog_CN and ChangeLog_EN texts. Each field is set and read through its own getter and
 * setter, with no checks.
 */
package com.valterix.bean;

public class APPVersionBean {
    int appVerID;
    String appVerCode;
    /**
     * Size is kept as text, so any unit or formatting comes from whoever sets it.
     */
    String size;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getAppVerID() {
        return appVerID;
    }

    public void setAppVerID(int appVerID) {
        this.appVerID = appVerID;
    }

    public String getAppVerCode() {
        return appVerCode;
    }

    public void setAppVerCode(String appVerCode) {
        this.appVerCode = appVerCode;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getChangeLog_CN() {
        return ChangeLog_CN;
    }

    public void setChangeLog_CN(String changeLog_CN) {
        ChangeLog_CN = changeLog_CN;
    }

    public String getChangeLog_EN() {
        return ChangeLog_EN;
    }

    public void setChangeLog_EN(String changeLog_EN) {
        ChangeLog_EN = changeLog_EN;
    }

    /**
     * Package-private with no initializer, so these fields stay null until their setters run.
     */
    String URL;
    String ChangeLog_CN;
    String ChangeLog_EN;


}
