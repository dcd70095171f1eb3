/*
 * Every connect call starts its own thread over the shared WifiManager and listener, so
 * overlapping calls run side by side and each one reports once. A single deadline, taken before
 * Wi-Fi is switched on, bounds both polling waits, which check every 500 ms. The callback runs on
 * that background thread, not the main thread, so listeners that touch views must post back
 * themselves.
 */
package com.valterix.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.valterix.log.L;

/**
 * Joins a Wi-Fi network through WifiManager. connect() returns at once; a new thread (one without
 * a Looper, as DeviceTools prepares one on it) turns Wi-Fi on if it is off, adds and enables the
 * network unless the phone is on it already, waits up to 15 s until the phone is on it, and then
 * calls onSucceed(). It calls onSucceed() after the wait in any case: DeviceTools compares the
 * SSID itself and retries.
 */
public class WifiConnector {
    /**
     * Shared by both waits: if turning Wi-Fi on takes 6 s, only 9 s remain for joining the
     * network.
     */
    private static final int WAIT_TIME = 15000;

    private WifiManager wifiManager;
    /**
     * Read from the worker thread when the wait ends, so a listener set after connect() but before
     * that moment is still called.
     */
    private OnConnectionListener connectionListener;

    public enum WifiCipherType {
        WIFICIPHER_NOPASS, WIFICIPHER_WPA
    }

    public interface OnConnectionListener {
        void onSucceed();
    }

    public WifiConnector(Context context, WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public void setConnectionListener(OnConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void connect(final String ssid, final String pwd, final WifiCipherType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + WAIT_TIME;
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && System.currentTimeMillis() < end) {
                    pause();
                }
                if (!isOn(ssid)) {
                    int netId = wifiManager.addNetwork(createConfig(ssid, pwd, type));
                    L.v("wifi测试 addNetwork " + ssid + " = " + netId);
                    wifiManager.enableNetwork(netId, true);
                    wifiManager.reconnect();
                }
                while (!isOn(ssid) && System.currentTimeMillis() < end) {
                    pause();
                }
                if (connectionListener != null) {
                    connectionListener.onSucceed();
                }
            }
        }).start();
    }

    private WifiConfiguration createConfig(String ssid, String pwd, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID and passphrase inside double quotes.
        config.SSID = "\"" + ssid + "\"";
        // Any type other than WIFICIPHER_NOPASS is configured as WPA-PSK.
        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    private boolean isOn(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // getSSID() reports the name in quotes, so the quotes are stripped before the
        // case-sensitive comparison.
        return info != null && info.getSSID() != null && TextUtils.equals(ssid, info.getSSID().replace("\"", ""));
    }

    private static void pause() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it; the waiting loops still run on
            // to their deadline.
            Thread.currentThread().interrupt();
        }
    }
}
