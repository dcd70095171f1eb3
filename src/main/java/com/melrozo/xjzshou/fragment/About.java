/*
 * Shows the app and firmware versions and support links, and runs update checks and downloads for
 * both. When the view is created it asks for storage and then location permission, and only after
 * both are granted does it fetch the version-check JSON from the configured server. The reply sets
 * isUpdateAPP and isUpdateDevice, shows red dots and stores icon flags in the "atli" preferences.
 * The version titles react only while those flags are set: they open a dialog whose download
 * button streams the package to a temp file. The file is renamed, checked against the advertised
 * size, and then either installed (app) or recorded in preferences (firmware). The fields
 * isTimeout, downloadProgressDialog and isUserCancel are shared between the main thread and the
 * network and download callbacks.
 */
package com.melrozo.xjzshou.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valterix.bean.APPVersionBean;
import com.valterix.bean.DeviceBean;
import com.valterix.bean.HardwareVersionBean;
import com.valterix.log.L;
import com.valterix.tools.APKVersionCodeUtils;
import com.valterix.tools.DownloadUtil;
import com.valterix.tools.FileUtil;
import com.valterix.tools.SPUtil;
import com.valterix.utils.FileUtils;
import com.valterix.utils.ListDataSave;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.livechatinc.inappchat.ChatWindowActivity;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.Feedback;
import com.melrozo.xjzshou.activity.PrivacyActivity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class About extends DeviceFragment_Base {
    /**
     * Byte multipliers: MB = 1024 * 1024 = 1048576. The update dialogs divide the server's byte
     * size by it to get the megabyte figure they show.
     */
    public static final long KB = 1024;
    public static final long MB = KB * KB;
    private TextView vesion_text;
    /**
     * Built on the first successful firmware download and reused afterwards, so its message and
     * listener are fixed when it is first created.
     */
    AlertView alertView;
    AlertView alertViewError;
    private ProgressDialog progressDialog;
    /**
     * Holds the last parsed "appVersion" object. It is set only by the version-check reply and
     * read when the app version title is tapped.
     */
    private APPVersionBean appVersionBean;
    private HardwareVersionBean hardwareVersionBean;

    /**
     * Set to true before each request and cleared by either OkHttp callback. The 6-second check in
     * call() acts only while it is still true.
     */
    private boolean isTimeout = true;//判断服务器请求是否超时

    /**
     * Becomes true when a stored camera reports a version different from the server firmware, and
     * is cleared again by showDeviceSuccess.
     */
    private boolean isUpdateDevice = false;//是否需要更新固件
    private boolean isUpdateAPP = false;//是否需要更新APP

    /**
     * Replaced by each download start, and dismissed on cancel, completion or failure. The
     * 6-second timeout in call() also dismisses it and sets it to null.
     */
    public DownloadProgressDialog downloadProgressDialog;

    private PowerManager.WakeLock wakeLock;
    /**
     * The latest version-check request, kept so the delayed timeout runnable can cancel it.
     */
    private Call call;

    /**
     * Sets lanZH from the locale before wiring the buttons, because the chat button reads it to
     * pick a group. Ends by starting the permission chain that leads to the version check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            lanZH = true;
        }
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        loadData();
        // mDatas is read straight after loadData(). When it is empty, the firmware text keeps the
        // value from the layout.
        if (mDatas.size() != 0) {
            ((TextView) view.findViewById(R.id.firmwareVersion)).setText(mDatas.get(0).getVersion());
        }
        ((TextView) view.findViewById(R.id.appVersion)).setText(APKVersionCodeUtils.getVerName(getContext()));
        //在线客服

        view.findViewById(R.id.chatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat screen receives group "2" for a Chinese locale and "1" otherwise, plus
                // the app version name and a device string such as "Brand,Model;Android9".
                Intent intent = new Intent(oThis, ChatWindowActivity.class);
                intent.putExtra("KEY_GROUP_ID", lanZH ? "2" : "1");
                intent.putExtra("KEY_LICENCE_NUMBER", "YOUR_LIVECHAT_LICENCE_NUMBER");
                intent.putExtra("AppVersion", APKVersionCodeUtils.getVerName(getContext()));
                intent.putExtra("Device", Build.BRAND + "," + Build.MODEL + ";Android" + Build.VERSION.RELEASE);
                // Joins one "(ssid:version)" per entry of mDatas with commas. Two cameras give
                // "(A:1.0),(B:1.1)", and no cameras give an empty string.
                String cameraInfo = "";
                for (int i = 0; i < mDatas.size(); i++) {
                    if (cameraInfo != "") {
                        cameraInfo += ",";
                    }
                    cameraInfo += "(" + mDatas.get(i).getWifiSsid() + ":" + mDatas.get(i).getVersion() + ")";
                }
                Log.v("cameraInfo", cameraInfo);
                intent.putExtra("Camera", cameraInfo);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(oThis, PrivacyActivity.class));
            }
        });
        view.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(oThis, Feedback.class));
            }
        });
        //APP版本检查更新
        view.findViewById(R.id.appVersionTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a version-check reply has set isUpdateAPP. The dialog then
                // uses the appVersionBean stored by that reply.
                if (!isUpdateAPP) {
                    return;
                }
                showAppDownloadDialog(appVersionBean);
            }
        });

        //固件版本检查更新
        view.findViewById(R.id.firmwareVersionTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate for firmware: only after the reply found a camera with a mismatched
                // version.
                if (!isUpdateDevice) {
                    return;
                }
                showDeviceDownloadDialog(hardwareVersionBean);
            }
        });


        // Request code 1 is storage. onPermissionGranted continues with location as code 2, so the
        // version check runs only when both are granted in order.
        requestPermission(PERMISSION_STORAGE, 1);
        return view;
    }

    /**
     * Chains the permissions by request code: 1 leads to the location request, 2 leads to the
     * version check. Any other code is ignored.
     */
    @Override
    protected void onPermissionGranted(int resultCode) {
        L.v("权限成功---------------" + resultCode);
        if (resultCode == 1) {
            requestPermission(PERMISSION_LOCATION, 2);
        } else if (resultCode == 2) {
            // Posts call() to run on a later pass of the current looper, rather than inside the
            // permission callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    call();
                }
            }, 1);
        }
    }

    /**
     * Fetches the version-check JSON asynchronously. The reply is parsed on the UI thread, where
     * it updates the flags, red dots and stored icon preferences.
     */
    private void call() {
        isTimeout = true;
        // Cancels the request and closes any download dialog if neither callback has cleared
        // isTimeout within 6 seconds. Cancelling makes the callbacks return early because
        // call.isCanceled() is true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isTimeout) {
                    if (null != call) {
                        call.cancel();
                    }
                    if (null != downloadProgressDialog) {
                        downloadProgressDialog.dismiss();
                        downloadProgressDialog = null;
                    }
                }
            }
        }, 6000);//after the client's own timeouts (connect, write and read, 2 s each)
        String versionUrl = null;
        // The "TestVersionCheck" preference switches the path to "/versionCheck2". Both paths
        // share the "updateServer" base URL and its default.
        if (SPUtil.getBoolean(oThis, "TestVersionCheck", false, "atli")) {
            //测试用
            versionUrl = SPUtil.getString(oThis, "updateServer", "https://service.vendor.example", "atli") + "/versionCheck2";
        } else {
            versionUrl = SPUtil.getString(oThis, "updateServer", "https://service.vendor.example", "atli") + "/versionCheck";
        }
        L.v("versionCheck:" + versionUrl);
        // Builds a new client for every call, with 2-second timeouts and no retry after a
        // connection failure, so one failed connect ends the attempt.
        call = new OkHttpClient.Builder().connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS).writeTimeout(2, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).build()
                .newCall(
                        new Request.Builder()
                                .url(versionUrl)
                                .get()
                                .build()
                );
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(L.TAG, "onFailure: 当前是离线状态 ");
                isTimeout = false;
                if (call.isCanceled()) {
                    return;
                }
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isTimeout = false;
                if (call.isCanceled()) {
                    return;
                }
                String infoJson = response.body().string();
                Log.d(L.TAG, "onResponse: " + infoJson);
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {//the user left this screen before the answer came
                            return;
                        }
                        //代表读取网络数据成功
                        if (!TextUtils.isEmpty(infoJson)) {
                            try {
                                JsonParser parser = new JsonParser();  //创建JSON解析器
                                JsonObject object = (JsonObject) parser.parse(infoJson);  //创建JsonObject对象
                                //APP版本
                                JsonObject appVersion = object.getAsJsonObject("appVersion");
                                //设备版本
                                JsonObject deviceFirmware = object.getAsJsonObject("deviceFirmware");
                                JsonObject course_cn = object.getAsJsonObject("course_cn");
                                appVersionBean = new Gson().fromJson(appVersion, APPVersionBean.class);
                                int nowversionCode = APKVersionCodeUtils.getVersionCode(getContext());
                                //用户选择忽略不更新APP的版本号
                                String ignoreAPPVersion = SPUtil.getString(oThis, "ignoreVersion", "", "atli");
                                //有新的安装包版本
                                if (nowversionCode < appVersionBean.getAppVerID()) {
                                    isUpdateAPP = true;
                                    SPUtil.putBoolean(oThis, "showAppUpdateIcon", true, "atli");
                                    getView().findViewById(R.id.appVersionRedDot).setVisibility(View.VISIBLE);
                                }
                                hardwareVersionBean = new Gson().fromJson(deviceFirmware, HardwareVersionBean.class);
                                L.v("test" + hardwareVersionBean.getChangeLog_CN());
                                ListDataSave dataSave = new ListDataSave(oThis.getApplicationContext(), "cameraList");
                                // With no stored camera list, the method returns before the
                                // firmware check and before the icon flags can be cleared, so
                                // their stored values stay as they were.
                                if (dataSave.isNull()) {
                                    return;
                                }
                                String ignoreDeviceVersion = SPUtil.getString(oThis, "ignoreVersion_device", "", "atli");
                                // "firmware" holds the version of the last package that passed the
                                // size check in downFile_Hardware. When it equals the server
                                // firmware, the camera comparison is skipped because that package
                                // is already on disk.
                                String nowFirmware = SPUtil.getString(oThis, "firmware", "", "atli");
                                L.v("现有的APP版本:" + nowFirmware);
                                if (!TextUtils.equals(nowFirmware, hardwareVersionBean.getFirmware())) {
                                    ArrayList<DeviceBean> deviceList = (ArrayList<DeviceBean>) dataSave.getObjectList("javaBean", DeviceBean.class);
                                    L.v("列表设备个数：" + deviceList.size());
                                    // A single camera whose non-null version differs from the
                                    // server firmware is enough to flag an update. Cameras whose
                                    // version is still null are ignored.
                                    for (int i = 0; i < deviceList.size(); i++) {
                                        DeviceBean bean = deviceList.get(i);
                                        if (null != bean.getVersion()) {//当前设备的版本可能是还未同步过的
                                            L.v("当前设备的版本:" + bean.getVersion());
                                            if (!TextUtils.equals(bean.getVersion(), hardwareVersionBean.getFirmware())) {
                                                SPUtil.putBoolean(oThis, "showDevUpdateIcon", true, "atli");
                                                isUpdateDevice = true;
                                                getView().findViewById(R.id.firmwareVersionRedDot).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                                // Clears both stored icon flags only when neither field is true.
                                // The fields are never reset to false by a reply, so a flag set by
                                // an earlier check in this fragment still counts.
                                if (!isUpdateAPP && !isUpdateDevice) {//没有更新包
                                    L.v("已是最新版本，没有更新包");
                                    SPUtil.putBoolean(oThis, "showAppUpdateIcon", false, "atli");
                                    SPUtil.putBoolean(oThis, "showDevUpdateIcon", false, "atli");
                                }
                                L.v("硬件版本号：" + hardwareVersionBean.getFirmware());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toasty.info(getContext(), getString(R.string.FailedToParseData)).show();
                            }
                        } else {
                            Toasty.info(getContext(), getString(R.string.FailedToLoad)).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the firmware changelog, version and size. Download clears the ignored firmware and
     * starts downFile_Hardware; cancel records this firmware as ignored and keeps the icon flag
     * on.
     */
    private void showDeviceDownloadDialog(final HardwareVersionBean hardwareVersionBean) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.dialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_info_app, null);
        builder.setView(view);
        final android.support.v7.app.AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView title_vView = (TextView) view.findViewById(R.id.title_v);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        TextView sizeView = (TextView) view.findViewById(R.id.title_size);
        // Example: a size of 5242880 bytes gives 5.0 MB, and 157286400 bytes gives 150 MB, because
        // sizes above 100 MB drop the decimal.
        double sizeMB = Double.valueOf(hardwareVersionBean.getSize()) / MB;
        // String.format without a Locale uses the default locale, so the decimal separator follows
        // the device settings.
        String sizeStr = String.format(sizeMB > 100 ? "%.0f MB" : "%.1f MB", sizeMB);
        sizeView.setText(getString(R.string.size_) + sizeStr);
        titleView.setText(getString(R.string.new_EON_firmware_available));
        title_vView.setText(getString(R.string.version_number_) + hardwareVersionBean.getFirmware());
        String languageVersion = null;
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only a "zh" language picks the Chinese changelog; every other language gets the English
        // one.
        if (language.equals("zh")) {
            languageVersion = hardwareVersionBean.getChangeLog_CN();
            contentView.setText(languageVersion);
        } else {
            languageVersion = hardwareVersionBean.getChangeLog_EN();
            contentView.setText(languageVersion);
        }
        // Lets a long changelog scroll inside the fixed-height text view.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        final TextView download = (TextView) view.findViewById(R.id.download);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPUtil.putString(oThis, "ignoreVersion_device", "", "atli");
                mDialog.dismiss();
                downFile_Hardware(hardwareVersionBean);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPUtil.putString(oThis, "ignoreVersion_device", hardwareVersionBean.getFirmware(), "atli");
                SPUtil.putBoolean(oThis, "showDevUpdateIcon", true, "atli");
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * 下载APP安装包
     */
    public void downAppFile(final APPVersionBean appVersionBean) {
        getView().setKeepScreenOn(true);
        isUserCancel = false;
        downloadProgressDialog = new DownloadProgressDialog(oThis, getString(R.string.Downloading_app_installation_package), new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // The flag is set before cancelling, so that if the download then reports failure,
                // onDownloadFailed skips the error dialog.
                isUserCancel = true;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载失败");
                        }
                        DownloadUtil.get().cancel();
                    }
                });
            }
        });
        // Writes to "apk.temp" under a folder named after the package. The success handler renames
        // the file to the URL's file name and expects it at the path getFileURl builds.
        DownloadUtil.get().download(appVersionBean.getURL(), oThis.getPackageName(), "apk.temp", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(final String path) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载成功");
                        }
                        String downName = DownloadUtil.getNameFromUrl(appVersionBean.getURL());
                        FileUtil.renameTo(new File(path), downName);
                        String downPath = getFileURl(appVersionBean.getURL());
                        File file = new File(downPath);
                        L.v("下载app包 URL：" + appVersionBean.getURL());
                        L.v("下载app包 临时" + path);
                        L.v("下载app包：" + downPath);
                        L.v("下载app包：文件大小比对" + appVersionBean.getSize() + "|" + file.length());
                        //通过文件大小判定成功失败
                        if (Long.valueOf(appVersionBean.getSize()).longValue() == file.length()) {
                            SPUtil.putString(oThis, "appVerCode", appVersionBean.getAppVerCode(), "atli");
                            L.v("安装包路径：" + path);
                            // Deletes the "html" folder under the package's external folder before
                            // installing, then finishes the activity once the installer has been
                            // started.
                            String htmlPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oThis.getPackageName() + "/html";
                            File htmlDirName = new File(htmlPath);
                            FileUtils.deleteFile(htmlDirName);
                            installAPK(new File(downPath));
                            oThis.finish();
                        } else {//下载失败需要删除文件
                            FileUtil.deleteFile(file);
                            showDeviceError();
                        }
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                downloadProgressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed(final String path) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载失败");
                        }
                        FileUtil.deleteFile(new File(path));
                        if (!isUserCancel) {
                            showDeviceError();
                        }
                    }
                });
            }
        });
    }

    /**
     * 下载硬件Pkg安装包
     */
    public void downFile_Hardware(final HardwareVersionBean hardwareVersionBean) {
        L.v("硬件包下载地址：" + hardwareVersionBean.getURL());
        getView().setKeepScreenOn(true);
        isUserCancel = false;
        downloadProgressDialog = new DownloadProgressDialog(oThis, getString(R.string.Downloading_EON_firmware), new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Set inside the posted runnable, just before the download is cancelled,
                        // so a failure caused by the cancel skips the error dialog.
                        isUserCancel = true;
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载失败");
                        }
                        DownloadUtil.get().cancel();
                    }
                });
            }
        });
        DownloadUtil.get().download(hardwareVersionBean.getURL(), oThis.getPackageName(), "pkg.temp", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(final String path) {
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                        String downName = DownloadUtil.getNameFromUrl(hardwareVersionBean.getURL());
                        FileUtil.renameTo(new File(path), downName);
                        String downPath = getFileURl(hardwareVersionBean.getURL());
                        File file = new File(downPath);
                        L.v("下载硬件包 URL：" + hardwareVersionBean.getURL());
                        L.v("下载硬件包 临时" + path);
                        L.v("下载硬件包：" + downPath);
                        L.v("下载硬件包：文件大小比对" + hardwareVersionBean.getSize() + "|" + file.length());
                        //通过文件大小判定成功失败
                        if (Long.valueOf(hardwareVersionBean.getSize()).longValue() == file.length()) {
                            String oldDownPath = SPUtil.getString(oThis, "downPath", "", "atli");
                            FileUtil.deleteFile(new File(oldDownPath));
                            SPUtil.putString(oThis, "downPath", downPath, "atli");
                            SPUtil.putString(oThis, "firmware", hardwareVersionBean.getFirmware(), "atli");
                            showDeviceSuccess();
                        } else {//下载失败需要删除文件
                            FileUtil.deleteFile(file);
                            L.v("下载硬件包 下载失败：" + path);
                            showDeviceError();
                        }
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                downloadProgressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed(final String path) {
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                        FileUtil.deleteFile(new File(path));
                        L.v("下载硬件包 下载失败：" + path);
                        if (!isUserCancel) {
                            showDeviceError();
                        }
                    }
                });
            }
        });
    }

    /**
     * APP更新提示窗口
     */
    private void showAppDownloadDialog(final APPVersionBean appVersionBean) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.dialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_info_app, null);
        builder.setView(view);
        final android.support.v7.app.AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView title_vView = (TextView) view.findViewById(R.id.title_v);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        TextView sizeView = (TextView) view.findViewById(R.id.title_size);
        Double sizeMB = Double.valueOf(appVersionBean.getSize()) / MB;
        String sizeStr = String.format(sizeMB > 100 ? "%.0f MB" : "%.1f MB", sizeMB);
        sizeView.setText(getResources().getString(R.string.size_) + sizeStr);
        titleView.setText(getString(R.string.new_app_update_available));
        title_vView.setText(getResources().getString(R.string.version_number_) + appVersionBean.getAppVerCode());
        String languageVersion = null;
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.equals("zh")) {
            languageVersion = appVersionBean.getChangeLog_CN();
            contentView.setText(languageVersion);
        } else {
            languageVersion = appVersionBean.getChangeLog_EN();
            contentView.setText(languageVersion);
        }
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        final TextView download = (TextView) view.findViewById(R.id.download);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPUtil.putString(oThis, "ignoreVersion", "", "atli");
                mDialog.dismiss();
                downAppFile(appVersionBean);
            }
        });
        //忽略提示
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPUtil.putString(oThis, "ignoreVersion", appVersionBean.getAppVerCode(), "atli");
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    //获取下载文件的本地路径
    private String getFileURl(String url) {
        String name = DownloadUtil.getNameFromUrl(url);
        return new File(Environment.getExternalStorageDirectory(), getActivity().getPackageName()).getAbsolutePath() + "/" + name;
    }

    /**
     * Turns off keep-screen-on and shows the confirmation, whose button clears the stored device
     * icon flag. It also hides the red dot and clears isUpdateDevice, so the firmware title stops
     * opening the dialog.
     */
    public void showDeviceSuccess() {
        getView().setKeepScreenOn(false);
        if (null == alertView) {
            alertView = new AlertView(null, getString(R.string.Download_succeeded_msg), null, new String[]{getString(R.string.confirm)}, null, getContext(), AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    if (position == 0) {
                        SPUtil.putBoolean(oThis, "showDevUpdateIcon", false, "atli");
                        alertView.dismiss();
                    }
                }
            });
        }
        alertView.show();
        alertView.setCancelable(false);
        getView().findViewById(R.id.firmwareVersionRedDot).setVisibility(View.INVISIBLE);
        isUpdateDevice = false;
    }

    //显示下载失败
    public void showDeviceError() {
        getView().setKeepScreenOn(false);
        if (null == alertViewError) {
            alertViewError = new AlertView(null, getString(R.string.Download_failed), null, new String[]{getString(R.string.confirm)}, null, getContext(), AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    switch (position) {
                        case 0:
                            alertViewError.dismiss();
                            SPUtil.putBoolean(oThis, "showDevUpdateIcon", false, "atli");
                            break;
                        case 1:
                            alertViewError.dismiss();
                            break;
                    }
                }
            });
        }
        alertViewError.show();
        // Unlike the success alert, this one can be dismissed without pressing its button.
        alertViewError.setCancelable(true);
    }

    /**
     * Shared by both downloads and reset to false at the start of each one, so a cancel from an
     * earlier download does not hide a later error.
     */
    boolean isUserCancel = false;
    /**
     * Set to true only in onCreateView for a Chinese locale; it chooses the chat group.
     */
    boolean lanZH = false;

    /**
     * On Android 8.0 and later, missing install permission only shows a toast, and the installer
     * intent is still started. On 7.0 and later the file is shared through FileProvider with read
     * permission granted to the installer. The authority string must match the provider declared
     * in the manifest, or getUriForFile throws.
     */
    private void installAPK(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //8.0权限判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!oThis.getPackageManager().canRequestPackageInstalls()) {
                Toasty.info(oThis, getString(R.string.No_permission_to_install)).show();
            }
        }
        //Android7.0 兼容文件共享
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24，使用FileProvider兼容安装apk
            Uri apkUri = FileProvider.getUriForFile(getContext(), "com.melrozo.xjzshou", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // The stored app icon flag is cleared before the installer starts, so it stays off even if
        // the install is not completed.
        SPUtil.putBoolean(oThis, "showAppUpdateIcon", false, "atli");
        startActivity(intent);
    }
}
