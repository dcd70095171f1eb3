/*
 * Plain holder for one firmware release record: firmware string, download URL, size, and the
 * ChangeLog_CN and ChangeLog_EN texts. Each field is exposed through an unchecked getter and
 * setter.
 */
package com.valterix.bean;

public class HardwareVersionBean {
    public String getFirmware() {
        return firmware;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Null until setFirmware is called, as every field here has no initializer.
     */
    String firmware;

    public void setFirmware(String firmware) {
        this.firmware = firmware;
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

    String URL;
    String ChangeLog_CN;
    String ChangeLog_EN;
    String size;
}
