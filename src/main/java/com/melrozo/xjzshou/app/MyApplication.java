/*
 * An Application subclass that stores itself in a static field when created, and holds one
 * XwebView plus two public flags for other classes to read and write.
 */
package com.melrozo.xjzshou.app;

import android.app.Application;

import com.melrozo.xjzshou.view.XwebView;

/**
 * Keeps the one XwebView that the device pages share, and the flags of the camera list.
 */
public class MyApplication extends Application {

    public boolean isInitList = false;//设备列表已初始化
    public boolean isBroadcast = false;//网络变化广播已处理
    private XwebView xwebView;
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** For the classes that are made without a Context (settings of DeviceDiscover and Mail). */
    public static MyApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public XwebView getXwebView() {
        // Null until setXwebView is called.
        return xwebView;
    }

    public void setXwebView(XwebView xwebView) {
        this.xwebView = xwebView;
    }
}
