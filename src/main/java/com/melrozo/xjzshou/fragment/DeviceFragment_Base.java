/*
 * Keeps a saved list of Wi-Fi cameras, adds new ones from scanned QR codes, connects to them and
 * marks which ones can be reached. A scan result arrives in onActivityResult and is parsed into a
 * DeviceBean. addDeviceBean saves it and loadData reloads the list before connectionDevice starts
 * a connection; on success every entry is reset to offline, the connected bean is stored as online
 * and DeviceActivity opens. A WifiReceiver watches Wi-Fi state: a disconnect marks the list
 * offline, while a connect rebinds the process network and may run a discovery thread whose
 * replies mark matching SSIDs online in refreshList. The static mDatas list is shared by all
 * instances and is saved as a whole after changes; notifyDataSetChanged and initAdapter are hooks
 * that subclasses fill in.
 */
package com.melrozo.xjzshou.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.utils.DeviceDiscover;
import com.valterix.utils.DeviceTools;
import com.valterix.utils.ListDataSave;
import com.bigkoo.alertview.AlertView;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.DeviceActivity;
import com.melrozo.xjzshou.activity.HelpActivity;
import com.melrozo.xjzshou.activity.WifiHintSetActivity;
import com.melrozo.xjzshou.activity.scan.ScanActivity;
import com.melrozo.xjzshou.app.MyApplication;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceFragment_Base extends BaseFragment {
    /**
     * Request codes for activities started from here; onActivityResult below acts on REQUEST_CODE
     * (the scanner) and REQUEST_CODE_GPS.
     */
    public static final int REQUEST_CONFIRM = 333;
    public static final int REQUEST_CODE = 111;
    public static final int REQUEST_CODE_GPS = 222;
    public static final int REQUEST_CODE_UPDATE = 444;
    final int REQUEST_CODE_WIFI_SET = 15;

    /**
     * Cleared by the first Wi-Fi broadcast that reports a connection, so that broadcast never
     * starts discovery; a broadcast reporting any other state returns early and leaves it true.
     */
    boolean isFirst = true;
    /**
     * True from the start of connectionDevice until DeviceTools reports success or error; while it
     * is true, Wi-Fi change broadcasts rebind the network but skip discovery.
     */
    boolean isConnectionWifi = false;
    protected int state = 0;//0是将设备添加到列表，1是直接链接

    /**
     * Static, so every instance of this fragment and its subclasses shares one list; once created,
     * loadData clears and refills the same object instead of replacing it.
     */
    public static ArrayList<DeviceBean> mDatas;
    /**
     * Saves and loads under the name "cameraList" and key "javaBean"; updateDeviceBean saves
     * through whatever instance was set last, so loadData, initList, addDeviceBean or refreshList
     * must have set it first.
     */
    protected ListDataSave listDataSave;
    DeviceDiscover deviceDiscover;
    private IntentFilter intentFilter;
    private WifiReceiver wifiReceiver;
    public MyApplication app;
    /**
     * Both are recreated on each isDeviceOnline call; onDestroy stops the last thread.
     */
    private HandlerThread thread;//广播发现
    private Handler mHandler;//广播发现
    public DeviceFragment_Base() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((MyApplication)oThis.getApplication());
        //---注册网络变化广播
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiReceiver = new WifiReceiver();
        // Registered on the host activity and unregistered in onDestroy; a receiver registered
        // this way runs on the main thread, so it can work on mDatas directly.
        getActivity().registerReceiver(wifiReceiver, intentFilter);
        //---
        bindToNetwork();
    }

    /**
     * Counter that only appears in log output, like succeedCount below.
     */
    int runCount = 0;
    DeviceTools deviceTools;
    /**
     * Starts a connection attempt, with a new DeviceTools and listener on every call. On success
     * the list is touched only if an entry with the same SSID already exists in mDatas, which is
     * why a scanned device is added before this is called. A reconnection request from DeviceTools
     * restarts this method with the bean it supplies.
     */
    private void connectionDevice(DeviceBean currentDeviceBean) {
        String manufacturer = android.os.Build.MANUFACTURER;
        String  model = android.os.Build.MODEL;
        int version = android.os.Build.VERSION.SDK_INT;
        L.v("当前Android系统版本："+version);
        //寻找当前设备的状态
        for (int i = 0; i < mDatas.size(); i++) {
            DeviceBean bean = mDatas.get(i);
            Log.d("xmf","xmf="+currentDeviceBean.getWifiSsid()+" ____  "+bean.getWifiSsid());
            if(TextUtils.equals(currentDeviceBean.getWifiSsid(), bean.getWifiSsid())){
                Log.v("wifi测试","@最终连接成功"+bean.isOnline());
                bean.isOnline();
                break;
            }
        }
        isConnectionWifi = true;
        deviceTools = new DeviceTools(oThis);
        deviceTools.setConnectionListener(new DeviceTools.OnConnectionListener() {
            @Override
            public void onSucceed(DeviceBean deviceBean) {
                Log.v("wifi测试","最终连接成功"+deviceBean.getWifiSsid());
                // Posts to the main thread, so the list update and the activity start happen there
                // whichever thread DeviceTools calls back on.
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("wifi测试","test成功a"+runCount++);
                        L.v("url="+deviceBean.getPresentationURL());
                        L.v("ssid="+deviceBean.getWifiSsid());
                        L.v("pwd=***");
                        L.v("key=***");
                        boolean flag = false;
                        for (int i = 0; i < mDatas.size(); i++) {
                            DeviceBean bean = mDatas.get(i);
                            Log.d("xmf","xmf="+deviceBean.getWifiSsid()+" ____  "+bean.getWifiSsid());
                            if(TextUtils.equals(deviceBean.getWifiSsid(), bean.getWifiSsid())){
                                Log.v("wifi测试","最终连接成功"+bean.isOnline()+"     "+deviceBean.getWifiSsid());
                                flag = true;
                                break;
                            }
                        }
                        // When no entry has this SSID, nothing is saved and no page opens.
                        if (flag) {
                            //保存当前设备信息
                            initList();
                            deviceBean.setOnline(true);
                            updateDeviceBean(deviceBean);
                            notifyDataSetChanged();
                            connectionSucceed(deviceBean);
                        }
                    }
                });
                // Cleared right after posting, so it can be false before the posted work has run.
                isConnectionWifi = false;
            }
            @Override
            public void onError(String errorStr) {
                Log.v("wifi测试","连接失败");
                isConnectionWifi = false;
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // false means a touch outside the dialog does not close it.
                        showError(false);
                    }
                });
            }

            @Override
            public void reconnection(DeviceBean deviceBean) {
                // Detaches this listener from the old DeviceTools; the call below builds a new
                // DeviceTools and listener for the bean it was given.
                deviceTools.setConnectionListener(null);
                connectionDevice(deviceBean);
            }
        });
        deviceTools.connectDevice(currentDeviceBean);
    }

    int succeedCount = 0;
    /**
     * Opens DeviceActivity with the bean under the extra key "devicBean", the same key used by
     * startDevicePage and the manual-connection button in showError.
     */
    public void connectionSucceed(DeviceBean deviceBean) {
        Intent intent = new Intent(oThis, DeviceActivity.class);
        intent.putExtra("devicBean",deviceBean);
        startActivity(intent);
        Log.v("wifi测试","test成功b"+succeedCount++);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded by deviceDiscover because isDeviceOnline sets mHandler before it sets
        // deviceDiscover, so a non-null deviceDiscover means mHandler exists.
        if (deviceDiscover != null)
            mHandler.removeCallbacks(deviceDiscover);
        if (thread != null)
            thread.quitSafely();
        if (wifiReceiver != null) {
            // Nulled after unregistering so a later call finds nothing to unregister.
            getActivity().unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Replaces the contents of mDatas with the saved list. Example: saved [A, B] with mDatas
     * holding [C] leaves mDatas as [A, B]; the first call creates the list.
     */
    public void loadData(){
        listDataSave = new ListDataSave(getContext(), "cameraList");
        // Reads the saved data once more just to log its size.
        Log.v("initData","key=————————"+listDataSave.getDataList("javaBean").size());
        ArrayList<DeviceBean> addCameraList = (ArrayList<DeviceBean>)listDataSave.getObjectList("javaBean",DeviceBean.class);
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        } else {
            mDatas.clear();
        }
        mDatas.addAll(addCameraList);
        for (int i=0; i < mDatas.size(); i++) {
            Log.v("initData",mDatas.get(i).getWifiSsid()+" "+mDatas.get(i).getSerialNumber()+" "+mDatas.get(i).getVersion());
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    protected DeviceBean currentDeviceBean;//当前链接到的设备
    /**
     * Handles results from started activities. A result code of 555 starts a new scan whatever the
     * request code, and processing then goes on by request code. For REQUEST_CODE with result_type
     * 1 the QR text is parsed, the device is added and saved, the list is reloaded and a
     * connection starts. result_type 2 only shows a parse error, and a null intent or null extras
     * end the method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.v("回调","回调回来咯！"+resultCode+"   "+resultCode);
        // Tested before and apart from requestCode, so a 555 from any child resets state to 0 and
        // reopens ScanActivity, and the checks below still run on the same data.
        if (resultCode == 555) {//重新开始
            state = 0;
            Intent intent = new Intent(oThis, ScanActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
        L.v("!!!=onActivityResult");
        if(requestCode == REQUEST_CODE) {
            //处理扫描结果
            if(null != data) {
                Bundle bundle = data.getExtras();
                if(bundle == null) {
                    return;
                }
                if(bundle.getInt("result_type") == 1) {
                    String resultString = bundle.getString("result_string");
                    // Defaults kept when the scan text is empty: the bean is then built with empty
                    // strings and none of the checks below run.
                    String pwd = "";
                    String userName = "";
                    String ssid = "";
                    String key = "";
                    if (!TextUtils.isEmpty(resultString)) {//自己扫描二维码才需要校验，如果为空则本地添加
                        if (!resultString.startsWith("WIFI")) {//校验二维码是否合法
                            Toasty.error(oThis,getString(R.string.Invalid_QR_Code)).show();
                            return;
                        }
                        // The text must start with "WIFI" and split on ';' into more than two
                        // parts. The first part is skipped, and each later non-empty part is split
                        // as key:value (one without ':' makes the code invalid). For example,
                        // "WIFI;S:cam;P:pw;K:abc" gives S=cam, P=pw, K=abc.
                        String[] split = TextUtils.split(resultString, ";");
                        if (split.length <= 2) {//校验二维码是否合法
                            Toasty.error(oThis,getString(R.string.Invalid_QR_Code)).show();
                            return;
                        }
                        // A key seen twice keeps its last value, and only the text between the
                        // first and second ':' is stored, so "P:a:b" gives P=a.
                        HashMap<String, String> hashMap = new HashMap<>();
                        for(int i = 1; i < split.length; i++) {//解析每一项 key:value
                            // Empty parts, such as those from ";;" or a trailing ';', are skipped
                            // instead of rejected.
                            if(TextUtils.isEmpty(split[i])){
                            } else {
                                String[] split1 = TextUtils.split(split[i], ":");
                                if (split1.length < 2) {//校验二维码是否合法
                                    Toasty.error(oThis,getString(R.string.Invalid_QR_Code)).show();
                                    return;
                                }
                                hashMap.put(split1[0],split1[1]);
                            }
                        }
                        // Only K is required: a missing P or S stays null and is stored that way
                        // on the bean, and a missing U keeps the empty default.
                        pwd = hashMap.get("P");
                        ssid = hashMap.get("S");
                        if (!TextUtils.isEmpty(hashMap.get("U")))
                            userName = hashMap.get("U");
                        if (TextUtils.isEmpty(hashMap.get("K"))){//校验二维码是否合法
                            Toasty.error(oThis,getString(R.string.Invalid_QR_Code)).show();
                            return;
                        }
                        key = hashMap.get("K");
                    }
                    DeviceBean deviceBean = new DeviceBean();
                    deviceBean.setWifiUserName(userName);
                    deviceBean.setTitle(ssid);
                    deviceBean.setWifiSsid(ssid);
                    deviceBean.setWifiPwd(pwd);
                    deviceBean.setWifiKey(key);
                    currentDeviceBean = deviceBean;
                    // addDeviceBean needs mDatas already loaded. It saves the new bean so the
                    // loadData that follows includes it. For a duplicate SSID it only shows a
                    // toast, and a later successful connection replaces the old entry with this
                    // bean.
                    addDeviceBean(deviceBean);
                    app.isInitList = true;
                    loadData();
                    connectionDevice(deviceBean);
                } else if (bundle.getInt("result_type") == 2) {
                    Toasty.error(oThis,getString(R.string.Failed_to_parse_QR_code)).show();
                }
            }
        } else if(requestCode == REQUEST_CODE_GPS) {
            Log.v("回调","GPS设置回调了");
        }
    }

    /**
     * Appends the bean and saves the whole list unless an entry with the same SSID exists, in
     * which case only a toast is shown. Example: [A, B] plus C saves [A, B, C]; [A, B] plus
     * another A saves nothing.
     */
    public void addDeviceBean(DeviceBean deviceBean) {
        boolean flag = false;
        for (int i = 0; i < mDatas.size(); i++) {
            DeviceBean bean = mDatas.get(i);
            if(TextUtils.equals(deviceBean.getWifiSsid(), bean.getWifiSsid())){
                Log.v("wifi测试","列表已经有此设备了！");
                Toasty.info(oThis,getString(R.string.CameraAlreadyOnList)).show();
                flag = true;
                break;
            }
        }
        //已经有了的相机就不执行添加
        if (!flag) {
            mDatas.add(deviceBean);
            //保存相机信息
            listDataSave = new ListDataSave(getContext(), "cameraList");
            listDataSave.setDataList("javaBean", mDatas);
            // Reads back the saved list only to log its size.
            ArrayList<DeviceBean> addCameraList = (ArrayList<DeviceBean>)listDataSave.getObjectList("javaBean",DeviceBean.class);
            L.v("initData 加入了新的设备"+addCameraList.size());
            // Hook for subclasses; the base version does nothing.
            initAdapter();
        }
    }
    /**
     * Puts the bean in place of the first entry with the same SSID at the same index, or appends
     * it when none matches, then saves the list. Example: [A, B, C] with B' gives [A, B', C]; with
     * D gives [A, B, C, D].
     */
    public void updateDeviceBean(DeviceBean deviceBean) {
        boolean flag = false;
        for (int i = 0; i < mDatas.size(); i++) {
            DeviceBean bean = mDatas.get(i);
            Log.d("xmf","xmf="+deviceBean.getWifiSsid()+" ____  "+bean.getWifiSsid());
            if(TextUtils.equals(deviceBean.getWifiSsid(), bean.getWifiSsid())){
                Log.d("xmf","xmf=2"+deviceBean.getWifiSsid()+" ____  "+bean.getWifiSsid());
                Log.v("wifi测试","列表已经有此设备了！");
                int pos = i;
                // Removing and then inserting at pos keeps the other entries in their order.
                mDatas.remove(i);
                mDatas.add(pos, deviceBean);
                Log.v("wifi测试","列表已经有此设备了！1");
                flag = true;
                break;
            }
        }
        Log.v("wifi测试","列表已经有此设备了！2");
        //已经有了的相机就不执行添加
        if (!flag) {
            mDatas.add(deviceBean);
            // Only the append path notifies here; after a replacement the caller notifies, as
            // connectionDevice does.
            notifyDataSetChanged();
            Log.v("wifi测试","列表已经有此设备了！3");
            int size = mDatas.size();
        }
        //保存相机信息
        listDataSave.setDataList("javaBean", mDatas);
    }

    AlertView alertView;
    /**
     * Shows the connection-failure dialog from a custom layout with three actions: manual setup of
     * currentDeviceBean in WifiHintSetActivity, a help page in HelpActivity, or closing the
     * dialog.
     */
    private void showError(boolean isMustUpdate) {
    AlertDialog.Builder builder = new AlertDialog.Builder(oThis, R.style.dialog);
    View view = getLayoutInflater().inflate(R.layout.dialog_error_device, null);
    builder.setView(view);
    final AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(isMustUpdate);
        TextView textView = (TextView) view.findViewById(R.id.content);
        TextView manual_connection_button = (TextView) view.findViewById(R.id.manual_connection_button);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView download = (TextView) view.findViewById(R.id.download);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        manual_connection_button.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        manual_connection_button.getPaint().setAntiAlias(true);
        manual_connection_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentDeviceBean is set by a completed scan or by startDevicePage; without it
                // the user only sees a toast.
                if (currentDeviceBean != null) {
                    mDialog.dismiss();
                    Intent intent = new Intent(oThis, WifiHintSetActivity.class);
                    intent.putExtra("devicBean",currentDeviceBean);
                    startActivity(intent);
                } else {
                    Toasty.info(oThis,getContext().getString(R.string.SSIDIsNull)).show();
                }
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(oThis, HelpActivity.class);
                intent.putExtra("url","learnmoreforconnfailed/index.html");
                oThis.startActivity(intent);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
        }

    /**
     * Hook that subclasses override to redraw the list; the base version only logs. It runs after
     * each change to online flags.
     */
    public void notifyDataSetChanged() {
        L.v("test 父类");
    }

    /**
     * Opens the page for a list entry, so position must be a valid index into mDatas. An online
     * device opens DeviceActivity at once with its URL, SSID, password, key and bean. An offline
     * one sets state to 1 and starts connectionDevice, whose success opens the page instead.
     */
    public void startDevicePage(int position) {
        currentDeviceBean = mDatas.get(position);
        if (currentDeviceBean != null) {
            if (currentDeviceBean.isOnline()) {
                Intent intent = new Intent(oThis, DeviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//标记为栈顶启动
                intent.putExtra("url", currentDeviceBean.getPresentationURL());
                intent.putExtra("ssid", currentDeviceBean.getWifiSsid());
                intent.putExtra("pwd", currentDeviceBean.getWifiPwd());
                intent.putExtra("key", currentDeviceBean.getWifiKey());
                Log.v("test","key=——— send —————***");
                intent.putExtra("devicBean", currentDeviceBean);
                // Fragment.startActivity needs an attached host, so nothing opens after the
                // fragment is detached.
                if (isAdded()) {
                    startActivity(intent);
                    // Zero for both animations makes the page appear without a transition.
                    oThis.overridePendingTransition(0, 0);
                }
            } else {
                state = 1;
                connectionDevice(currentDeviceBean);
            }
        } else {
            Toasty.error(oThis,getString(R.string.UnitException)).show();
        }
    }

    public void initAdapter(){}

    /**
     * Reloads the saved list, marks every device offline, saves that state and notifies
     * subclasses. It does nothing until mDatas has been created by loadData. refreshList and a
     * successful connection later set devices back online.
     */
    public void initList() {
        if (mDatas != null) {
            loadData();// the camera page may have saved the list since
            for (int i = 0; i < mDatas.size(); i++) {
                mDatas.get(i).setOnline(false);
            }
            //保存相机信息
            listDataSave = new ListDataSave(getContext(), "cameraList");
            listDataSave.setDataList("javaBean", mDatas);
            notifyDataSetChanged();
        }
    }
    /**
     * Sets which network the process uses for its connections on Android 5.0 and later; on older
     * versions the method does nothing. If the current SSID does not contain "aTLi", the process
     * binding is cleared at once. It then requests a Wi-Fi network, and when one becomes available
     * it clears the binding again and binds to that network only if the SSID contains "aTLi" at
     * that moment.
     */
    private void bindToNetwork() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) oThis.getSystemService(Context.CONNECTIVITY_SERVICE);
        String wifissid = DeviceTools.getWIFISSID(oThis);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {//android5.0加入的API
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            L.v("now SSID:" + wifissid);
            if (!wifissid.contains("aTLi")) {//若当前的热点有摄像头，不重置链接
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android6.0起改用bindProcessToNetwork
                    connectivityManager.bindProcessToNetwork(null);
                    L.v("bindProcessToNetwork set null");
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
            // Each call adds one callback, and the receiver calls this on every connected
            // broadcast, so several requests can be waiting at once; each one acts a single time.
            connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android6.0起改用bindProcessToNetwork
                        // Cleared first so a binding to an earlier network is dropped even when
                        // the new SSID does not match.
                        connectivityManager.bindProcessToNetwork(null);
                        if (DeviceTools.getWIFISSID(oThis).contains("aTLi")) {//若当前的热点有摄像头，恢复链接
                            connectivityManager.bindProcessToNetwork(network);
                            L.v("bindProcessToNetwork set network");
                        }
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        if (DeviceTools.getWIFISSID(oThis).contains("aTLi")) {//若当前的热点有摄像头，恢复链接
                            ConnectivityManager.setProcessDefaultNetwork(network);
                            L.v("setProcessDefaultNetwork");
                        }
                    }
                    connectivityManager.unregisterNetworkCallback(this);//请求一次就停止
                }
            });
        }
    }
    //发送广播
    public void isDeviceOnline(){
        // Resets every device to offline through initList first, so only devices that answer this
        // discovery are shown online again.
        app.isBroadcast = false;
        L.v("wifi测试   isDeviceOnline 发送广播");
        initList();
        // Every call starts a new HandlerThread. The handler runs discovery off the UI thread.
        // The previous thread ends once its discovery is done.
        if (thread != null)
            thread.quitSafely();
        thread = new HandlerThread("MyHandlerThread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        //发现设备所有信息
        if (deviceDiscover != null)
            mHandler.removeCallbacks(deviceDiscover);
        // Each reply is posted to the main thread before refreshList changes mDatas, since the
        // discovery itself runs on the HandlerThread.
        deviceDiscover = new DeviceDiscover(new DeviceDiscover.MyMessage() {
            @Override
            public void onMessage(Map<String, String> deviceProperties) {
                Log.v("广播","收到广播");
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(deviceProperties);
                    }
                });
            }
        });
        // Runs the discovery once on the new thread.
        mHandler.post(deviceDiscover);
    }
    //广播后更新列表相机的状态
    public void refreshList(Map<String, String> deviceProperties) {
        // Compares the reply's friendlyName with each saved SSID. Each match is marked online,
        // gets the reply's presentationURL, and the whole list is saved. Subclasses are notified
        // once, and only when something matched. Example: friendlyName "cam" with list [cam,
        // other] marks the first online and leaves the second as initList left it.
        Log.v("!!!=friendlyName", deviceProperties.get("friendlyName"));
        Log.v("!!!=modelName", deviceProperties.get("modelName"));
        Log.v("!!!=modelNumber", deviceProperties.get("modelNumber"));
        Log.v("!!!=serialNumber", deviceProperties.get("serialNumber"));
        Log.v("!!!=UDN", deviceProperties.get("UDN"));
        Log.v("!!!=URLBase", deviceProperties.get("URLBase"));
        Log.v("!!!=controlURL", deviceProperties.get("controlURL"));
        Log.v("!!!=presentationURL", deviceProperties.get("presentationURL"));
        if(mDatas != null) {
            boolean isModify = false;//是否修改了连接状态
            for (int i = 0; i < mDatas.size(); i++) {
                DeviceBean deviceBean = mDatas.get(i);
                Log.v("!!!=wifiSSID", deviceBean.getWifiSsid());
                if (TextUtils.equals(deviceProperties.get("friendlyName"), deviceBean.getWifiSsid())) {
                    deviceBean.setOnline(true);
                    String presentationURL = deviceProperties.get("presentationURL");//更新URL地址
                    Log.v("test","修改了连接状态"+deviceBean.getWifiSsid()+deviceBean.isOnline());
                    deviceBean.setPresentationURL(presentationURL);
                    isModify = true;
                    // Saving inside the loop writes the full list once for each match.
                    listDataSave = new ListDataSave(app.getApplicationContext(), "cameraList");
                    listDataSave.setDataList("javaBean", mDatas);
                }
            }
            if (isModify) {
                Log.v("test","修改了连接状态");
                notifyDataSetChanged();
            }
        }
    }
    //网络状态改变的广播
    class WifiReceiver extends BroadcastReceiver {
        /**
         * Handles each Wi-Fi network state broadcast. A state other than CONNECTED resets all
         * devices to offline and stops. Otherwise, including a broadcast without network info, it
         * rebinds the process network. Discovery also starts, but only after the first connected
         * broadcast and while no connection attempt is running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            L.v("收到了网络变化的广播");
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                Log.e("CONNECTIVITY_ACTION", "info.getTypeName()" + info.getTypeName());
                Log.e("CONNECTIVITY_ACTION", "getSubtypeName()" + info.getSubtypeName());
                Log.e("CONNECTIVITY_ACTION", "getState()" + info.getState());
                Log.e("CONNECTIVITY_ACTION", "getDetailedState()" + info.getDetailedState().name());
                Log.e("CONNECTIVITY_ACTION", "getDetailedState()" + info.getExtraInfo());
                Log.e("CONNECTIVITY_ACTION", "getType()" + info.getType());
            }
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra)
            {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.e("H3c", "isConnected:" + isConnected);
                // Example: a CONNECTING or DISCONNECTED state ends here, before isFirst is
                // cleared.
                if(!isConnected){
                    L.v("initList");
                    initList();
                    return;
                }
            }
            ConnectivityManager cm = (ConnectivityManager) oThis.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();//获取状态
            if (activeNetwork != null) {
                boolean available = activeNetwork.isAvailable();
            }
            bindToNetwork();
            // isFirst is still true on the first connected broadcast, so that one never starts
            // discovery; isConnectionWifi holds discovery back while connectionDevice waits for a
            // result.
            if(!isFirst && !isConnectionWifi) {
                L.v("wifi 网络监听 发送广播");
                isDeviceOnline();
            }
            isFirst = false;
        }
    }
}
