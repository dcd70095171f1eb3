/*
 * Its three fields are set only in the constructor and have no setters. DeviceHTTPUtil reads
 * deviceBean to find the token, appends the token to url and passes callback to OkHttp for both
 * failure and answer.
 */
package com.valterix.net;

import com.valterix.bean.DeviceBean;

import okhttp3.Callback;

/**
 * One request to a camera for DeviceHTTPUtil: the URL without its token, the camera it goes to,
 * and the callback that gets the answer.
 */
public class RequestBean {
    private String url;
    private DeviceBean deviceBean;
    private Callback callback;

    public RequestBean(String url, DeviceBean deviceBean, Callback callback) {
        this.url = url;
        this.deviceBean = deviceBean;
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public Callback getCallback() {
        return callback;
    }
}
