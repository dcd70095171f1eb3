/*
 * Connects the phone to a device's own Wi-Fi network, then confirms the device through a broadcast
 * discovery and reports the outcome to an optional listener. connectDevice shows a loading dialog,
 * makes sure location is on for API 28 and above, picks a cipher type from the password and hands
 * the SSID to WifiConnector. WifiConnector's success callback waits three seconds and runs
 * deviceDiscover. deviceDiscover compares the joined SSID with the device's SSID, then either
 * starts a discovery thread with a timeout or retries the connection once before failing. The
 * flags isOnline, isError and reconnectionTimes, and the listener, are shared by the UI thread,
 * the Wi-Fi callback thread and the discovery thread. Most failure paths clear the listener after
 * reporting, so set it again before a new connectDevice call if errors should still be delivered.
 */
package com.valterix.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.progressview.CustomProgressDialog;
import com.melrozo.xjzshou.R;

import es.dmoral.toasty.Toasty;

import java.util.Map;

/**
 * 描述 : 用于设备连接
 *
 * 使用说明:
 *
 * 1. 初始化 DeviceTools devicetools = new DeviceTools(this);
 *
 * 1.1 设置连接监听（可选） devicetools.setConnectionListener(this);
 *
 * 2. 调用 devicetools.connectDevice(deviceBean);
 *
 * 3. 加载中...(使用setConnectionListener的话接口有错误回调)
 *
 */

public class DeviceTools {

    public static final int REQUEST_CODE = 111;
    /**
     * Request code passed to startActivityForResult when showError opens the location settings, so
     * the activity's onActivityResult can recognise the return from that screen.
     */
    public static final int REQUEST_CODE_GPS = 222;

    private WifiManager wifiManager;
    private ProgressDialog waitingDialog;   //加载中蒙层
    private DeviceBean deviceBean;  //设备对象
    private Activity mActivity;
    private WifiConnector wac;
    /**
     * 30000 ms means the timeout runnable posted in deviceDiscover checks, 30 seconds after
     * discovery starts, whether a matching broadcast arrived.
     */
    private int discoverTimeout = 30000; //发现超时时间单位毫秒
    /**
     * Set to true by the discovery thread when a broadcast value matches the device SSID, read by
     * the timeout and retry branches, and reset to false before each discovery.
     */
    private boolean isOnline = false;//在线标志 false 不在线true在线
    /**
     * Set to true only when the single retry has been used up; it suppresses both the success
     * callback and the timeout error for that attempt.
     */
    private boolean isError = false;//过程中发生错误
    /**
     * Allows exactly one retry after an SSID mismatch: 0 permits a reconnect and is then
     * incremented, and any value of 1 or more leads to the failure branch.
     */
    private int reconnectionTimes = 0;//重连次数
    /**
     * Used as the match target in discovery when type is 1, or when deviceBean is null there.
     */
    private DeviceBean currentDeviceBean;//当前链接的设备
    /**
     * 0 matches broadcasts against the bean given to connectDevice; 1 swaps in currentDeviceBean
     * before every comparison.
     */
    private int type = 0;
    /***
     * 为 1 时使用 currentDeviceBean 比对广播结果
     */
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public DeviceBean getCurrentDeviceBean() {
        return currentDeviceBean;
    }
    public void setCurrentDeviceBean(DeviceBean currentDeviceBean) {
        this.currentDeviceBean = currentDeviceBean;
    }

    /**
     * 构造方法 过程获取context对象
     * @param activity
     */
    public DeviceTools(Activity activity) {
        // The activity is kept for dialogs, resources and runOnUiThread, while the system services
        // and the connector use the application context.
        this.mActivity = activity;
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wac = new WifiConnector(activity.getApplicationContext(), wifiManager);
        wac.setConnectionListener(new WifiConnector.OnConnectionListener() {
            @Override
            public void onSucceed() {
                L.v("666=连接WiFi回来了");
                // 延迟3秒后开始发现设备
                Looper.prepare();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceDiscover();
                    }
                }, 3000);
                Looper.loop();
            }
        });
    }

    /**
     * 连接回调监听
     */
    private OnConnectionListener connectionListener;

    /***
     *
     * @return 连接回调监听
     */
    public OnConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * 连接回调监听
     * @param connectionListener 连接回调监听
     */
    public void setConnectionListener(OnConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * 连接回调监听
     */
    public interface OnConnectionListener {
        /***
         *
         * @param s 错误提示语
         */
        void onError(String s);

        /***
         *
         * @param devicebean 设备对象
         */
        void reconnection(DeviceBean devicebean);

        /***
         *
         * @param devicebean 连接成功的设备对象
         */
        void onSucceed(DeviceBean devicebean);
    }
    /**
     * Counts location as on when either the GPS provider or the network provider is enabled, so
     * network-only location also passes the check in connectDevice.
     */
    public static final boolean isGPSOPen(Context context) {
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (isGpsProviderEnabled || isNetworkProviderEnabled);
    }
    /**
     * Sends the settings widget intent twice, once through a PendingIntent and once as a plain
     * broadcast. Nothing reports whether it worked, so connectDevice checks isGPSOPen again
     * afterwards.
     */
    public static final void openGPS(Context context) {
        Intent gpsIntent = new Intent();
        gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
        gpsIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, gpsIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(gpsIntent);
    }

    /***
     * 获取当前连接Wi-Fi的SSID
     * @return
     */
    public static String getWIFISSID(Activity activity) {
        // On every API level except 27 the SSID comes from WifiInfo; from KitKat on, the quotes
        // are stripped, e.g. "\"Cam_01\"" becomes Cam_01. On 27 it comes from the active network's
        // extra info. When neither gives a value the method returns "unknown id".
        if (Build.VERSION.SDK_INT!=27){
            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            L.v("info.getSSID():"+info.getSSID()+" build.version:"+Build.VERSION.SDK_INT);
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
                return info.getSSID();
            }else{
                return info.getSSID().replace("\"","");
            }
        }else if (Build.VERSION.SDK_INT==27){
            ConnectivityManager conManager = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conManager != null) {
                NetworkInfo netInfo = conManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    // wifi connected - detect the name
                    String ssid ;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (ssid = netInfo.getExtraInfo()) != null) {
                        return ssid.replace("\"","");
                    }
                }
            }
        }
        return "unknown id";
    }
    /**
     * Created on the first showError call and reused by later calls, so its listener keeps the
     * activity captured at that first call.
     */
    AlertView alertView;
    public void showError(){
        if (alertView==null){
            // Button 0 is cancel and only dismisses the dialog; button 1 opens the system location
            // settings for a result with REQUEST_CODE_GPS.
            alertView = new AlertView(null, mActivity.getString(R.string.NeedGPS), null, new String[]{mActivity.getString(R.string.cancel), mActivity.getString(R.string.open)}, null, mActivity, AlertView.Style.Alert, new OnItemClickListener(){
                @Override
                public void onItemClick(Object o, int position) {
                    switch(position) {
                        case 0: {
                            alertView.dismiss();
                            break;
                        }
                        case 1: {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mActivity.startActivityForResult(intent, REQUEST_CODE_GPS);
                            break;
                        }
                    }
                }
            });
        }
        alertView.show();
        alertView.setCancelable(true);
    }
    /**
     * 连接方法
     *
     * @param devicebean 设备对象，为空时使用上次的设备对象
     */
    public void connectDevice(DeviceBean devicebean) {
        // The dialog is shown first, so each exit below, such as the location refusal or a connect
        // exception, closes it again.
        showWaitingDialog();
        // Null reuses the bean from the previous call; deviceDiscover's retry passes the current
        // bean back in.
        if (devicebean == null) {
            deviceBean = this.deviceBean;
        }else{
            deviceBean = devicebean;
        }
        /**
         * 判断当前手机的型号
         */
        if (Build.VERSION.SDK_INT >= 28) {
            Log.v("wifi测试","我是9.0的版本");
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            Log.v("wifi测试","手机型号="+model);
            Log.v("wifi测试","手机厂商="+manufacturer);
            if (!isGPSOPen(mActivity)){//如果没有打开GPS
                openGPS(mActivity);//打开
                if (!isGPSOPen(mActivity)){//再次判断GPS是否打开
                    showError();//如果还未打开GPS功能继续弹窗
                    closeWaitingDialog();
                    return;
                }
                Log.v("wifi测试","打开GPS功能！");
            }else{//如果已经打开了GPS
                Log.v("wifi测试","GPS已打开！");
            }
            // For one exact model string, Wi-Fi is switched off before connect is called.
            if (TextUtils.equals("MI 9",model)){
                wifiManager.setWifiEnabled(false);
                Log.v("wifi测试","我先关闭WiFi");
            }
        }

        WifiConnector.WifiCipherType wifiCipherType = null;
        // TextUtils.isEmpty treats null and "" alike, so a bean with no password joins as an open
        // network, while "12345678" would use WPA.
        if (TextUtils.isEmpty(deviceBean.getWifiPwd())) {
            wifiCipherType = WifiConnector.WifiCipherType.WIFICIPHER_NOPASS;
        } else {
            wifiCipherType = WifiConnector.WifiCipherType.WIFICIPHER_WPA;
        }
        try {
            Log.v("wifi测试","连接开始！" + deviceBean.getWifiSsid() + "     " + reconnectionTimes);
            // Success comes back through the listener set in the constructor, which leads to
            // deviceDiscover. An exception here is reported on the UI thread as a toast and an
            // onError call.
            wac.connect(deviceBean.getWifiSsid(), deviceBean.getWifiPwd(), wifiCipherType);
        } catch (Exception e) {
            e.printStackTrace();
            closeWaitingDialog();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toasty.error(mActivity,mActivity.getString(R.string.Connection_failed)).show();
                    if (connectionListener != null) {
                        connectionListener.onError(mActivity.getString(R.string.Connection_failed));
                    }
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * 广播发现设备
     */
    private void deviceDiscover() {
        // Runs three seconds after the Wi-Fi success callback, on the thread that delivered that
        // callback.
        Log.v("wifi测试", "__________________wifi连接成功！_________________");
        // With no bean there is nothing to compare, so the attempt ends. The listener is cleared
        // after onError, so later results of this instance are not delivered.
        if (deviceBean == null) {
            closeWaitingDialog();
            if (connectionListener != null) {
                Log.v("wifi测试", "对象为空");
                connectionListener.onError("设备连接失败");
                connectionListener = null;
            }
            return;
        }
        final String ssid = deviceBean.getWifiSsid();
        String wifissid = getWIFISSID(mActivity);
        // Matches the platform's placeholder returned when the SSID cannot be read; the attempt is
        // treated as failed rather than retried.
        if (TextUtils.equals("<unknown ssid>",wifissid)){
            closeWaitingDialog();
            if (connectionListener != null) {
                Log.v("wifi测试", "遇到 unknown ssid");
                connectionListener.onError("设备连接失败");
                connectionListener = null;
            }
            return;
        }
        Log.v("wifi测试 比对是否连接正确",ssid+"  _____"+wifissid);
        //当连接正确再开始广播
        isOnline=false;
        // Both flags are reset before each discovery, so a result from an earlier attempt cannot
        // end this one.
        isError=false;
        // Equal SSIDs mean the phone joined the device's network and discovery can start; any
        // other value goes to the retry branch.
        if (TextUtils.equals(ssid, wifissid)) {
            Log.v("wifi测试 连接正确",ssid+"  _____"+wifissid);
            //广播 discoverTimeout 毫秒内没有找到则表示设备不在线
            Log.v("wifi测试 开始发送广播",ssid+"  _____"+wifissid);
            // onMessage is called on the discovery thread with the device properties, so all
            // dialog and listener work is posted to the UI thread.
            new Thread(new DeviceDiscover(new DeviceDiscover.MyMessage() {
                @Override
                public void onMessage(final Map<String,String> deviceProperties) {
                    Log.v("wifi测试","工具类收到广播");
                    Log.v("wifi测试=friendlyName",deviceProperties.get("friendlyName"));
                    Log.v("wifi测试=modelName",deviceProperties.get("modelName"));
                    Log.v("wifi测试=modelNumber",deviceProperties.get("modelNumber"));
                    Log.v("wifi测试=serialNumber",deviceProperties.get("serialNumber"));
                    Log.v("wifi测试=UDN",deviceProperties.get("UDN"));
                    Log.v("!wifi测试=URLBase",deviceProperties.get("URLBase"));
                    Log.v("wifi测试=controlURL",deviceProperties.get("controlURL"));

                    Log.v("wifi测试=presentationURL",deviceProperties.get("presentationURL"));
                    // The device counts as found when any property value equals the target SSID,
                    // e.g. a friendlyName of Cam_01 against a wifiSsid of Cam_01.
                    for (Map.Entry entry : deviceProperties.entrySet()) {
                        Log.v("wifi测试",entry.getKey() + "________" + entry.getValue());
                        //比对是否是当前连接的那个设备
                        Log.v("wifi测试",deviceBean.getWifiSsid());
                        if (deviceBean==null){
                            deviceBean=currentDeviceBean;
                        }
                        // With type 1 the comparison and the success callback use the bean from
                        // setCurrentDeviceBean instead of the one passed to connectDevice.
                        if (type==1){
                            deviceBean=currentDeviceBean;
                        }
                        Log.v("wifi测试","比对广播回来的数据"+entry.getValue()+"-----"+deviceBean.getWifiSsid());
                        if (TextUtils.equals((CharSequence) entry.getValue(), deviceBean.getWifiSsid())) {

                            Log.v("wifi测试", entry.getValue() + "找到了设备" + deviceBean.getWifiSsid());

                            //这里判断的是设备是否在线 只会赋值给这个变量 表示在线或者离线
                            isOnline = true;
                            // isOnline is still set, so the timeout stays silent, but success is
                            // not reported once the retry budget has been declared exhausted.
                            if (!isError) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeWaitingDialog();
                                        // The broadcast properties are copied into the bean before
                                        // onSucceed, so the listener receives the discovered names
                                        // and URLs.
                                        deviceBean.setFriendlyName(deviceProperties.get("friendlyName"));
                                        deviceBean.setModelName(deviceProperties.get("modelName"));
                                        deviceBean.setModelNumber(deviceProperties.get("modelNumber"));
                                        deviceBean.setSerialNumber(deviceProperties.get("serialNumber"));
                                        deviceBean.setUDN(deviceProperties.get("UDN"));
                                        deviceBean.setURLBase(deviceProperties.get("URLBase"));
                                        deviceBean.setControlURL(deviceProperties.get("controlURL"));
                                        deviceBean.setPresentationURL(deviceProperties.get("presentationURL"));
                                        if (connectionListener != null) {
                                            Log.v("wifi测试", "回调到主页");
                                            connectionListener.onSucceed(deviceBean);
                                        }
                                    }
                                });
                            }
                            Log.v("wifi测试", "广播结束");
                            // Stops scanning after the first matching value, so at most one
                            // success callback runs per message.
                            break;
                        }
                    }
                }
            })).start();
            //开始广播后 discoverTimeout 毫秒后查看是否成功连接
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires discoverTimeout ms after discovery starts and reports a timeout only
                    // if no match was found and no retry failure was already reported.
                    if (!isOnline && !isError) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeWaitingDialog();
                                if (connectionListener != null) {
                                    Log.v("wifi测试", "广播超时 时间是" + discoverTimeout+"毫秒");
                                    connectionListener.onError("设备连接超时");
                                    connectionListener = null;
                                }
                            }
                        });
                    }
                }
            }, discoverTimeout);
        } else {
            // Mismatch path: the dialog is closed here, and a retry through connectDevice opens it
            // again.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v("wifi测试","关闭提示");
                    closeWaitingDialog();
                }
            });
            // Trace: on the first mismatch the counter is 0, so connectDevice runs again and the
            // counter becomes 1. On the next mismatch the failure branch sets isError and calls
            // onError. If isOnline was already true, the counter goes to 1 and then 2, ending
            // retries without an error.
            if (reconnectionTimes < 1) {
                if (!isOnline) {
                    if (deviceBean != null) {
                        Log.v("wifi测试", "重新连接" + reconnectionTimes);
                        Log.v("wifi测试", "先关闭wifi" + reconnectionTimes);
                        connectDevice(deviceBean);
                    }
                } else {
                    Log.v("wifi测试", "已经连接 取消循环连接");
                    reconnectionTimes = 1;
                }
                reconnectionTimes++;
            } else {
                // With no retries left, failure is reported only if discovery never marked the
                // device online.
                if (!isOnline) {
                    isError = true;
                    closeWaitingDialog();
                    if (connectionListener != null) {
                        connectionListener.onError("设备连接失败");
                        connectionListener = null;
                    }
                }
            }
        }
    }


    /**
     * 显示等待框
     */
    private void showWaitingDialog() {
        // Posted to the UI thread because callers include the Wi-Fi callback thread. The message
        // combines two string resources.
        L.v("wifi测试=waitingDialog打开了");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressDialog.showLoading(mActivity,mActivity.getString(R.string.Connecting),"  "+mActivity.getString(R.string.Some_cellphones_may_),false);
            }
        });
    }

    /**
     * 关闭等待框
     */
    private void closeWaitingDialog() {
        // Also posted to the UI thread, since it is called from the discovery, timeout and Wi-Fi
        // callback paths as well as from connectDevice.
        L.v("wifi测试=aitingDialog关闭了");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressDialog.stopLoading();
            }
        });
    }

    /**
     * Has an empty body, so it cancels neither the discovery thread nor the pending timeout and
     * does not close the dialog.
     */
    public void onDestroy() {

    }
}
