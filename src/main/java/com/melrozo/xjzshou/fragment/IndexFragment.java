/*
 * Runs the launch screen. It shows the app version and, on a first start with a zh-CN locale, a
 * privacy dialog. It then asks for location permission and after that storage permission. Once
 * storage is granted it unpacks the bundled HTML course to external storage and asks an update
 * server for version data, racing that request against a one-second timer. The reply is checked in
 * a fixed order (app, then HTML course, then device firmware), and the first item that needs
 * action opens a dialog or download and ends the check; otherwise the user goes to MainActivity.
 * The three download flows share one progress dialog, the isUserCancel flag, the error dialog and
 * the same preferences file.
 */
package com.melrozo.xjzshou.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valterix.bean.APPVersionBean;
import com.valterix.bean.DeviceBean;
import com.valterix.bean.HTMLVersionBean;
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
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.IndexActivity;
import com.melrozo.xjzshou.activity.PrivacyActivity;
import com.melrozo.xjzshou.main.MainActivity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 程序入口
 */
public class IndexFragment extends BaseFragment {

    public static final long KB = 1024L;
    /**
     * Divisor that turns byte counts from the server into megabytes for the size lines in the
     * update dialogs.
     */
    public static final long MB = 1024 * 1024L;
    public static final String TAG = "IndexFragment";
    private HardwareVersionBean hardwareVersionBean;
    private ProgressDialog progressDialog;
    private TextView vesion_text;

    /**
     * Request codes passed to requestPermission and matched in
     * onPermissionGranted/onPermissionDenied; location is always asked first and storage second.
     */
    private static final int CODE_PERMISSION_STORAGE = 1;//外存储权限
    private static final int CODE_PERMISSION_LOCATION = 2;//获取位置权限

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_index, container,false);

        // The id and field keep the spelling "vesion" and must match the layout.
        vesion_text = view.findViewById(R.id.vesion_text);

        String verName = APKVersionCodeUtils.getVerName(getContext());
        vesion_text.setText("Version "+verName);
        // The privacy dialog needs both language zh and country CN; a zh locale with any other
        // country skips straight to the permission request.
        Locale locale = getResources().getConfiguration().locale;
        //中国版用户首次启动，显示隐私协议
        if (locale.getLanguage().equals("zh") && locale.getCountry().equals("CN") &&
                SPUtil.getBoolean(oThis,"firstStart",true,"atli")) {
            //show privacy policy
            showPrivacy();
        } else {
            //request location permission
            L.v("获取位置权限");
            // Starts the permission chain; the next step happens in onPermissionGranted or
            // onPermissionDenied with CODE_PERMISSION_LOCATION.
            requestPermission(PERMISSION_LOCATION, CODE_PERMISSION_LOCATION);
       }

        //强制升级窗口已显示
        forcedDialog = SPUtil.getBoolean(oThis,"forcedUpdateDialog",false,"atli");
        return view;
    }

    @Override
    public void onStart() {
        // isUserCancel is cleared on every start so that a cancel from an earlier visible period
        // does not hide download-failure dialogs.
        L.v("downPath:"+SPUtil.getString(oThis,"downPath","","atli"));
        super.onStart();
        isUserCancel = false;
    }

    /**
     * Moves the startup sequence on as each permission is granted. A location grant only leads to
     * the storage request. A storage grant unpacks the course when needed and then starts the
     * version check.
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        L.v("权限成功---------------" + requestCode);

        switch(requestCode) {
            case CODE_PERMISSION_STORAGE:
                // Course root is external storage, then the package name, then "html"; the same
                // path is rebuilt in downAppFile and downFile_html and must stay identical there.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oThis.getPackageName() + "/html";
                //首次运行或重新安装时，解压html教程到存储卡
                if(SPUtil.getBoolean(oThis,"reinstall",true,"atli") || !FileUtils.isFileExists(path + "/v16")) {
                    //delete the old path if not empty
                    if (!FileUtils.isDirectoryEmpty(path)) {
                        // Clears a partial or old tree first so files from the earlier course do
                        // not mix with the new unpack.
                        FileUtils.deleteFile(new File(path));
                    }
                    try {
                        L.v("解压缩开始！");
                        FileUtils.unZipRaw(oThis, R.raw.course_cn_v2, path);
                        L.v("解压缩成功，路径="+path);
                        // The flag is cleared only after a successful unpack; on IOException it
                        // stays true so the next launch tries again.
                        SPUtil.putBoolean(oThis,"reinstall",false,"atli");
                    } catch (IOException e) {
                        e.printStackTrace();
                        SPUtil.putBoolean(oThis,"reinstall",true,"atli");
                    }
                }
                // Posts call() to the main looper with zero delay, so it runs after this callback
                // returns and not inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        call();
                    }
                },0);
                break;
            case CODE_PERMISSION_LOCATION:
                //request permission for external storage
                requestPermission(PERMISSION_STORAGE, CODE_PERMISSION_STORAGE);
                break;
        }
    }

    /**
     * Both denials show a dialog whose only action is to close the host activity, so the app
     * cannot continue without either permission.
     */
    @Override
    protected void onPermissionDenied(int requestCode) {
        if(requestCode == CODE_PERMISSION_STORAGE) {
            permissionsAlertView(R.drawable.img_storage, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                  oThis.finish();
                }
            });
        } else if(requestCode == CODE_PERMISSION_LOCATION) {
            permissionsAlertView(R.drawable.img_location, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    oThis.finish();
                }
            });
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    private Call call;
    /**
     * Starts the version check. It first arms a one-second fallback and then sends a GET. If the
     * server answers within 400 ms, onResponse clears isTimeout and the fallback does nothing. If
     * 1000 ms pass with no answer, the fallback cancels the call and opens MainActivity, and the
     * cancelled call then ends in onFailure and returns early.
     */
    private void call() {
        // Must be set before the timer and the request are armed; both callbacks clear it to tell
        // the timer the response has arrived.
        isTimeout = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //流量比较差，直接让用户操作
                if(isTimeout) {
                    if(call != null) {
                        call.cancel();
                    }
                    // A download dialog can already be up if a callback got that far, so the timer
                    // dismisses it before leaving.
                    if(downloadProgressDialog != null) {
                        downloadProgressDialog.dismiss();
                        downloadProgressDialog = null;
                    }
                    startActivity();
                }
            }
        },1000);

        String str = null;
        // The "TestVersionCheck" preference switches to the versionCheck2 endpoint; both endpoints
        // share the same stored server base.
        if(SPUtil.getBoolean(oThis,"TestVersionCheck",false,"atli")) {
            str = SPUtil.getString(oThis, "updateServer", "https://updates.example", "atli") + "/versionCheck2";
        } else {
            str = SPUtil.getString(oThis, "updateServer", "https://updates.example", "atli") + "/versionCheck";
        }
        L.v("versionCheck:"+ str);
        // Each check builds its own client with two-second connect, read and write limits and no
        // retry. In practice the one-second timer above usually ends a slow check first.
        call = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false) //失败不重试 0尝试次数
                .build()
                .newCall(new Request.Builder()
                        .url(str)
                        .get()
                        .build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: 当前是离线状态 ");
                isTimeout = false;
                // A call cancelled by the timer or by onDestroy arrives here too; returning stops
                // a second navigation to MainActivity.
                if(call.isCanceled()) {
                    //已经超时不在继续处理
                    return;
                }
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //校验失败，直接进入应用使用
                        startActivity();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isTimeout = false;
                if(call.isCanceled()) {
                    //已经超时不在继续处理
                    return;
                }
                // The body is read on OkHttp's background thread, and only the finished string is
                // passed to the UI thread.
                final String infoJson = response.body().string();
                Log.d(TAG, "onResponse: " + infoJson);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty body skips parsing and goes straight to MainActivity with a
                        // load-failure toast.
                        if (!TextUtils.isEmpty(infoJson)) {
                            try {
                                JsonParser parser = new JsonParser();
                                // Expects an object holding appVersion, deviceFirmware and
                                // course_cn. A missing key gives null here, and Gson's fromJson
                                // then returns null for it, so a later null access lands in the
                                // catch below, which shows a toast and moves on.
                                JsonObject totalObj = parser.parse(infoJson).getAsJsonObject();
                                //APP
                                JsonObject appVersionObj = totalObj.getAsJsonObject("appVersion");
                                //硬件
                                JsonObject hardwareVersionObj = totalObj.getAsJsonObject("deviceFirmware");
                                //HTML
                                JsonObject htmlVersionObj = totalObj.getAsJsonObject("course_cn");
                                //解析数据
                                //APP
                                Gson gson1 = new Gson();
                                APPVersionBean appVersionBean = gson1.fromJson(appVersionObj, APPVersionBean.class);
                                // These flags record that an update exists but its prompt was
                                // skipped as ignored; they decide below whether the update icons
                                // are cleared.
                                boolean app = false;
                                boolean device = false;
                                //APP检测
                                int versionCode = APKVersionCodeUtils.getVersionCode(getContext());
                                String ignoreVersion = SPUtil.getString(oThis,"ignoreVersion","","atli"); //忽略的版本
                                // Compares the numeric app version code; for example, installed 12
                                // against server 13 means an update exists, and equal or higher
                                // codes skip the app step.
                                if (versionCode < appVersionBean.getAppVerID()) {
                                    //拥有新版本
                                    SPUtil.putBoolean(oThis, "showAppUpdateIcon", true,"atli");
                                    // The prompt is skipped only when forced mode is off and the
                                    // offered version equals the one the user ignored; otherwise
                                    // the dialog opens and the check ends here, leaving later
                                    // steps for another launch.
                                    if(!forcedDialog && TextUtils.equals(appVersionBean.getAppVerCode(),ignoreVersion)){
                                        //不触发热更新弹窗
                                    } else {
                                        showAppDownloadDialog(appVersionBean);
                                        return;
                                    }
                                    app = true;
                                }
                                //HTML
                                Gson gson2 = new Gson();
                                HTMLVersionBean htmlVersionBean = gson2.fromJson(htmlVersionObj, HTMLVersionBean.class);
                                // The course version is compared by string equality, not by order,
                                // and defaults to "0". Any difference from the server value, such
                                // as "0" against "3", starts a download. The download in turn ends
                                // the check.
                                String HTMLVersion = SPUtil.getString(oThis, "HTMLVersion", "0", "atli");
                                if (!TextUtils.equals(htmlVersionBean.getVersion(),HTMLVersion)) {
                                    //重新下载解压
                                    SPUtil.putBoolean(oThis, "showAppUpdateIcon", true,"atli");
                                    downFile_html(htmlVersionBean);
                                    return;
                                }
                                //固件
                                Gson gson0 = new Gson();
                                hardwareVersionBean = gson0.fromJson(hardwareVersionObj, HardwareVersionBean.class);
                                L.v("test" + hardwareVersionBean.getChangeLog_CN());

                                String currentDev_version = "";//设备当前版本号
                                ListDataSave dataSave = new ListDataSave(oThis.getApplicationContext(), "cameraList");
                                //上次忽略更新的版本号
                                String ignore_version = SPUtil.getString(oThis, "ignoreVersion_device", "", "atli");
                                String version = SPUtil.getString(oThis, "firmware", "", "atli"); //上次版本号
                                L.v("现有的APP版本:" + version);
                                // "firmware" holds the version of the last firmware package fully
                                // downloaded, written by downFile_Hardware, so a finished download
                                // skips all of the device checks below.
                                if (!TextUtils.equals(version, hardwareVersionBean.getFirmware())) {//之前不是最新版本
                                    List<DeviceBean> deviceBeanList = dataSave.getObjectList("javaBean", DeviceBean.class);
                                    L.v("列表设备个数：" + deviceBeanList.size());
                                    // An empty saved camera list means no device has been linked
                                    // yet, and the first-run dialog layout is used.
                                    if (deviceBeanList.size() == 0) {//从没连接过设备
                                        //第一次启动
                                        L.v("第一次启动！");
                                        showDeviceDownloadDialog(hardwareVersionBean, true);
                                        return;
                                    } else {//连接过设备
                                        L.v("非第一次启动！");
                                        // Devices with a null version are skipped. The first
                                        // outdated device whose firmware isn't the ignored one
                                        // opens the dialog and ends the check. Ignored versions
                                        // only set device and let the loop continue.
                                        for (int i = 0; i < deviceBeanList.size(); i++) {
                                            DeviceBean deviceBean = deviceBeanList.get(i);
                                            if (deviceBean.getVersion() != null) {
                                                currentDev_version = deviceBean.getVersion();
                                                L.v("当前设备的版本:" + currentDev_version);
                                                if (!TextUtils.equals(deviceBean.getVersion(), hardwareVersionBean.getFirmware())) {//之前不是最新版本
                                                    //显示升级设备弹窗
                                                    SPUtil.putBoolean(oThis, "showDevUpdateIcon", true,"atli");
                                                    L.v("ignoreVersion_device:"+ ignore_version + ",forcedDialog"+ forcedDialog);
                                                    if(!forcedDialog && TextUtils.equals(hardwareVersionBean.getFirmware(),ignore_version)) {
                                                        //不触发热更新弹窗
                                                    }else {
                                                        showDeviceDownloadDialog(hardwareVersionBean, false);
                                                        return;
                                                    }
                                                    device = true;
                                                }
                                            }
                                        }
                                    }

                                }
                                // The icons are cleared only when nothing was found, not even an
                                // ignored update; an ignored update keeps its icon flag set above.
                                if (!app && !device) {
                                    L.v("已是最新版本，没有更新包");
                                    SPUtil.putBoolean(oThis, "showAppUpdateIcon", false, "atli");
                                    SPUtil.putBoolean(oThis, "showDevUpdateIcon", false,"atli");
                                }
                                startActivity();
                                L.v("硬件版本号：" + hardwareVersionBean.getFirmware());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toasty.info(getContext(), getString(R.string.FailedToParseData)).show();
                                startActivity();
                            }
                        } else {
                            startActivity();
                            Toasty.info(getContext(),getString(R.string.FailedToLoad)).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * One dialog field shared by the app, firmware and course downloads and by the version-check
     * timer; each flow replaces it, and onDestroy dismisses it.
     */
    public DownloadProgressDialog downloadProgressDialog;
    /**
     * Set when the user cancels a download, so the onDownloadFailed that follows the cancel does
     * not also show the error dialog.
     */
    boolean isUserCancel = false;
    /**
     * True while the version check is pending; the one-second timer acts only while it is still
     * true.
     */
    private boolean isTimeout = true;
    /**
     * Downloads the APK to a temporary name, renames it to the file name from the URL, and checks
     * its length against the advertised size. If the size matches it installs the file and closes
     * the host activity; otherwise it deletes the file and shows the error dialog.
     */
    public void downAppFile(APPVersionBean appVersionBean) {
        downloadProgressDialog = new DownloadProgressDialog(oThis, getString(R.string.Downloading_app_installation_package),new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Set before the posted runnable runs, so a failure callback caused by the cancel
                // already sees it.
                isUserCancel = true;
                /**
                 * 判断是否下载完成的dialog还在显示，是就去隐藏它
                 */
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载失败");
                        }
                        DownloadUtil.get().cancel();
                        startActivity();
                    }
                });

            }
        });

        DownloadUtil.get().download(appVersionBean.getURL(), oThis.getPackageName(), "apk.temp", new DownloadUtil.OnDownloadListener() {
            /**
             * 下载成功
             */
            @Override
            public void onDownloadSuccess(final String downPath) {
                /**
                 * 判断是否下载完成的dialog还在显示，是就去隐藏它
                 */
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载成功");
                        }
                        String filename = DownloadUtil.getNameFromUrl(appVersionBean.getURL());
                        // The size check reads the path from getFileURl, so the renamed file must
                        // end up in that directory for the lengths to match.
                        FileUtil.renameTo(new File(downPath),filename);

                        String URL = getFileURl(appVersionBean.getURL());
                        File file = new File(URL);
                        L.v("下载app包 URL：" + appVersionBean.getURL());
                        L.v("下载app包 临时" + downPath);
                        L.v("下载app包：" + URL);
                        L.v("下载app包：文件大小比对"+ appVersionBean.getSize()+ "|" + file.length());
                        // The server size must be a decimal byte count; Long.valueOf throws
                        // NumberFormatException for anything else. A match needs exact byte
                        // equality.
                        long length = Long.valueOf(appVersionBean.getSize()).longValue();
                        if (length == file.length()) {
                            /**
                             * 保存版本号
                             */
                            SPUtil.putString(oThis, "appVerCode", appVersionBean.getAppVerCode(), "atli");
                            L.v("安装包路径：" + downPath);
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oThis.getPackageName() + "/html";
                            // Removes the unpacked course so the new build unpacks it again on
                            // first launch, because the v16 check in onPermissionGranted will
                            // fail.
                            FileUtils.deleteFile(new File(path));
                            installAPK(new File(URL));
                            oThis.finish();
                        } else {
                            // A size mismatch deletes the file so a partial APK is never kept or
                            // installed.
                            FileUtil.deleteFile(file);
                            showDeviceError();
                        }

                    }
                });
            }

            /**
             * 下载进度
             */
            @Override
            public void onDownloading(int progress) {
                downloadProgressDialog.setProgress(progress);
            }

            /**
             * 下载异常
             */
            @Override
            public void onDownloadFailed(final String downPath) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载失败");
                        }
                        FileUtil.deleteFile(new File(downPath));
                        // Failures caused by the user's own cancel end silently; the cancel
                        // handler has already opened MainActivity.
                        if(!isUserCancel) {
                            showDeviceError();
                        }
                    }
                });

            }
        });
    }

    /**
     * Builds the expected final path: external storage root, the package name, then the name
     * DownloadUtil.getNameFromUrl derives from the URL.
     */
    private String getFileURl(String downUrl) {
        String filename = DownloadUtil.getNameFromUrl(downUrl);
        File file = new File(Environment.getExternalStorageDirectory(), getActivity().getPackageName());
        return file.getAbsolutePath() + "/" + filename;
    }

    /**
     * 安装apk
     */
    private void installAPK(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //Android 8.0 未授权
        if(Build.VERSION.SDK_INT >= 26){
            boolean haveInstallPermission = oThis.getPackageManager().canRequestPackageInstalls();
            if(!haveInstallPermission){
                Toasty.info(oThis,getString(R.string.No_permission_to_install)).show();
            }
        }

        if (Build.VERSION.SDK_INT >= 24) { //适配安卓7.0
            Uri uri = FileProvider.getUriForFile(getContext(), "com.melrozo.xjzshou", file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        //安装了app，则标志更新图标消失
        SPUtil.putBoolean(oThis, "showAppUpdateIcon", false, "atli");
        startActivity(intent);
    }

    /**
     * Static, so every instance of this fragment shares it. Loaded from "forcedUpdateDialog" in
     * onCreateView; when true, ignored app and firmware versions still prompt. onDestroy resets
     * the stored value to false.
     */
    private static boolean forcedDialog = false;
    //硬件
    private void showDeviceDownloadDialog(HardwareVersionBean hardwareVersionBean, boolean isFirst) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.dialog);
        View view = null;
        if (isFirst) {
            view = getLayoutInflater().inflate(R.layout.dialog_first_update_info, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.dialog_info_app, null);
        }
        builder.setView(view);
        final AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        TextView title = view.findViewById(R.id.title);
        TextView title_v = view.findViewById(R.id.title_v);
        TextView content = view.findViewById(R.id.content);
        TextView title_size = view.findViewById(R.id.title_size);
        title.setText(getString(R.string.new_EON_firmware_available));

        // Bytes to megabytes, with one decimal up to 100 MB and none above; for example 5242880
        // gives "5.0 MB" and 157286400 gives "150 MB".
        double v = Double.valueOf(hardwareVersionBean.getSize()) / MB ;
        String format = v > 100 ? "%.0f MB" : "%.1f MB";
        String s = String.format(format, v);
        title_size.setText(getString(R.string.size_) + s);
        title_v.setText(getString(R.string.version_number_) + hardwareVersionBean.getFirmware());
            //设备升级日志
            Locale locale = getResources().getConfiguration().locale;

            // Only the language decides; any zh locale, not just zh-CN, gets the Chinese change
            // log.
            if(locale.getLanguage().equals("zh")){
                content.setText(hardwareVersionBean.getChangeLog_CN());
            }else{
                content.setText(hardwareVersionBean.getChangeLog_EN());
            }

        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        View download = view.findViewById(R.id.download);
        View cancel = view.findViewById(R.id.cancel);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //为了不重复提示更新，清空忽略的版本号
                SPUtil.putString(oThis,"ignoreVersion_device","","atli");
                mDialog.dismiss();
                downFile_Hardware(hardwareVersionBean);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //忽略此版本，下次不提醒
                SPUtil.putString(oThis,"ignoreVersion_device",hardwareVersionBean.getFirmware(),"atli");
                SPUtil.putBoolean(oThis, "showDevUpdateIcon", true, "atli");
                mDialog.dismiss();
                startActivity();
            }
        });
        mDialog.show();
    }

    //固件下载
    public void downFile_Hardware(HardwareVersionBean hardwareVersionBean) {
        L.v("硬件包下载地址：" + hardwareVersionBean.getURL());
        downloadProgressDialog = new DownloadProgressDialog(oThis, getString(R.string.Downloading_EON_firmware),new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                /**
                 * 判断是否下载完成的dialog还在显示，是就去隐藏它
                 */
                new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the other two flows, the cancel flag is set inside the posted
                            // runnable rather than before posting.
                            isUserCancel = true;
                            if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                                downloadProgressDialog.dismiss();
                                L.v("下载失败");
                            }
                            DownloadUtil.get().cancel();
                            startActivity();
                        }
                });

            }
        });

        DownloadUtil.get().download(hardwareVersionBean.getURL(), oThis.getPackageName(), "pkg.temp", new DownloadUtil.OnDownloadListener() {
            /**
             * 下载成功
             */
            @Override
            public void onDownloadSuccess(final String downPath) {
                /**
                 * 判断是否下载完成的dialog还在显示，是就去隐藏它
                 */
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }

                        String filename = DownloadUtil.getNameFromUrl(hardwareVersionBean.getURL());
                        FileUtil.renameTo(new File(downPath),filename);
                        String URL = getFileURl(hardwareVersionBean.getURL());
                        File file = new File(URL);
                        L.v("下载硬件包 URL：" + hardwareVersionBean.getURL());
                        L.v("下载硬件包 临时" + downPath);
                        L.v("下载硬件包：" + URL);
                        L.v("下载硬件包：文件大小比对"+ hardwareVersionBean.getSize()+ "|" + file.length());
                        long length = Long.valueOf(hardwareVersionBean.getSize());
                        if (length == file.length()) {
                            /**
                             * 下载完成,删除旧的固件包
                             */
                            String path = SPUtil.getString(oThis, "downPath", "", "atli");
                            FileUtil.deleteFile(new File(path));
                            SPUtil.putString(oThis, "downPath", URL, "atli");//记录新地址
                            // Recording the firmware version makes the next version check skip the
                            // device comparison for this release.
                            SPUtil.putString(oThis, "firmware", hardwareVersionBean.getFirmware(), "atli");//记录新版本

                            //下载完成后,弹出提示框
                            showDeviceSuccess();
                        } else {
                            FileUtil.deleteFile(file);
                            L.v("下载硬件包 下载失败：" + downPath);
                            showDeviceError();
                        }

                    }
                });
            }

            /**
             * 下载进度
             */
            @Override
            public void onDownloading(int progress) {
                downloadProgressDialog.setProgress(progress);
            }

            /**
             * 下载异常
             */
            @Override
            public void onDownloadFailed(final String downPath) {
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                        FileUtil.deleteFile(new File(downPath));
                        L.v("下载硬件包 下载失败：" + downPath);
                        if(!isUserCancel) {
                            showDeviceError();
                        }
                    }
                });

            }
        });
    }

    AlertView alertView;
    AlertView alertView_Hardware;
    /**
     * Shows the app update dialog with the same layout and size formatting as the firmware dialog.
     * Download clears the ignored version and starts downAppFile. Cancel records this version as
     * ignored and goes to MainActivity.
     */
    private void showAppDownloadDialog(APPVersionBean appVersionBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.dialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_info_app, null);
        builder.setView(view);
        final AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        TextView title = view.findViewById(R.id.title);
        TextView title_v = view.findViewById(R.id.title_v);
        TextView content = view.findViewById(R.id.content);
        TextView title_size = view.findViewById(R.id.title_size);
        title.setText(getString(R.string.new_app_update_available));
        Double v = Double.valueOf(appVersionBean.getSize()) / MB;
        String format = v > 100 ? "%.0f MB" : "%.1f MB";
        String s = String.format(format, v);
        title_size.setText(getResources().getString(R.string.size_)+ s);
        title_v.setText(getResources().getString(R.string.version_number_) + appVersionBean.getAppVerCode());
            Locale locale = getResources().getConfiguration().locale;

            if(locale.getLanguage().equals("zh")){
                content.setText(appVersionBean.getChangeLog_CN());
            }else{
                content.setText(appVersionBean.getChangeLog_EN());
            }

        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView download = view.findViewById(R.id.download);
        TextView cancel = view.findViewById(R.id.cancel);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //为了不重复提示更新，清空忽略的版本号
                SPUtil.putString(oThis,"ignoreVersion","","atli");
                mDialog.dismiss();
                downAppFile(appVersionBean);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //忽略此版本，下次不提醒
                SPUtil.putString(oThis,"ignoreVersion",appVersionBean.getAppVerCode(),"atli");
                mDialog.dismiss();
                startActivity();
            }
        });
        mDialog.show();
    }

    /**
     * Downloads the course archive under its own URL file name and replaces the unpacked course
     * tree with its contents, then goes to MainActivity whether or not the unpack worked.
     */
    public void downFile_html(HTMLVersionBean htmlVersionBean) {
        L.v("html压缩下载地址：" + htmlVersionBean.getArchive());
        downloadProgressDialog = new DownloadProgressDialog(oThis, getString(R.string.Updating_tutorial_content),new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                isUserCancel = true;
                /**
                 * 判断是否下载完成的dialog还在显示，是就去隐藏它
                 */
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载失败");
                        }
                        DownloadUtil.get().cancel();
                        startActivity();
                    }
                });

            }
        });

        String archive = htmlVersionBean.getArchive();
        // Takes the text after the last slash, for example ".../course_v3.zip" gives
        // "course_v3.zip"; with no slash, lastIndexOf gives -1 and the whole string is used.
        String filename = archive.substring(archive.lastIndexOf("/") + 1);
        DownloadUtil.get().download(htmlVersionBean.getArchive(), oThis.getPackageName(), filename, new DownloadUtil.OnDownloadListener() {
            /**
             * 下载成功
             */
            @Override
            public void onDownloadSuccess(final String downPath) {
                L.v("下载成功！" + downPath);
                isUserCancel = true;
                /**
                 * 判断是否下载完成的dialog还在显示，是就去隐藏它
                 */
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }

                        String URL = getFileURl(htmlVersionBean.getArchive());
                        File file = new File(URL);
                        L.v("下载html包 URL：" + htmlVersionBean.getArchive());
                        L.v("下载html包 临时" + downPath);
                        L.v("下载html包：" + URL);
                        L.v("下载html包：文件大小比对"+ htmlVersionBean.getArchive()+ "|" + file.length());

                        try {
                            // The old tree is deleted before unpacking, so a failed unpack leaves
                            // the course folder empty or partial until the next unpack.
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oThis.getPackageName() + "/html";//html目录
                            L.v("路径=" + downPath);
                            L.v("路径=" + path);
                            FileUtils.deleteFile(new File(path));
                            //解压缩
                            FileUtils.UnZipFolder(downPath,path);
                            L.v("解压缩完成");
                            // The course version is saved only if the unpack finished without an
                            // exception; otherwise the stored version stays different and the next
                            // check downloads the archive again.
                            SPUtil.putString(oThis,"HTMLVersion",htmlVersionBean.getVersion(),"atli");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The success toast and the move to MainActivity happen even when the
                        // unpack threw.
                        Toasty.info(oThis,getString(R.string.Download_success_jump_page)).show();
                        startActivity();
                    }
                });
            }

            /**
             * 下载进度
             */
            @Override
            public void onDownloading(int progress) {
                downloadProgressDialog.setProgress(progress);
            }

            /**
             * 下载异常
             */
            @Override
            public void onDownloadFailed(final String downPath) {
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                        FileUtil.deleteFile(new File(downPath));
                        L.v("下载html压缩包 下载失败：" + downPath);
                        if(!isUserCancel) {
                            showDeviceError();
                        }
                    }
                });
            }
        });
    }

    /**
     * The dialog is created once and reused; its single button (position 0) clears the device
     * update icon and goes to MainActivity.
     */
    public void showDeviceSuccess() {
        if(alertView == null) {
            alertView = new AlertView(null,getString(R.string.Download_succeeded_msg),null,new String[]{getString(R.string.confirm)},null,getContext(),AlertView.Style.Alert,new OnItemClickListener(){
                public void onItemClick(Object o,int position) {
                    //点击监听
                    if(position == 0) {
                        //更新完硬件包，相当于硬件升级提醒可取消显示！
                        SPUtil.putBoolean(oThis, "showDevUpdateIcon", false, "atli");
                        alertView.dismiss();
                        startActivity();
                    }
                }
            });
        }
        alertView.show();
        alertView.setCancelable(false);
    }

    /**
     * Shared failure dialog for all three downloads. Cancel (position 0) clears the device update
     * icon and goes to MainActivity. Retry (position 1) starts IndexActivity again with CLEAR_TOP,
     * so the whole check runs once more.
     */
    public void showDeviceError() {
        if(alertViewError == null) {
            alertViewError = new AlertView(null,getString(R.string.Download_failed),null,new String[]{getString(R.string.cancel),getString(R.string.Retry)},null,getContext(),AlertView.Style.Alert,new OnItemClickListener(){
                public void onItemClick(Object o,int position) {
                    //点击监听
                    if(position == 0){
                        //点击取消，相当于从此不提示硬件更新了
                        alertViewError.dismiss();
                        SPUtil.putBoolean(oThis, "showDevUpdateIcon", false, "atli");
                        startActivity();
                    } else if(position == 1){
                        //重启App
                        alertViewError.dismiss();
                        Intent intent = new Intent(getContext(),IndexActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });
        }
        alertViewError.show();
        // Unlike the success dialog, this one can be dismissed with back, which leaves the user on
        // this screen.
        alertViewError.setCancelable(true);
    }
    AlertView alertViewError;
    /**
     * 隐私协议弹窗
     * 用户首次启动应用和卸载应用后首次启动应用需要弹出，同意后则不再弹出；用户不同意则必须退出应用。
     */
    private void showPrivacy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.dialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        TextView privacy_msg = (TextView) view.findViewById(R.id.privacy_msg);
        builder.setView(view);
        final AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        SpannableStringBuilder spannableString = new SpannableStringBuilder("        请你务必慎重阅读、充分理解《隐私政策与服务协议》 的各项条款。如你同意，请点击“同意”继续使用本应用。");
        class MyClickableSpan extends ClickableSpan {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                //修改下划线和文字颜色
                ds.setColor(0xFF5874FF);
                ds.setUnderlineText(false);
            }
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(oThis, PrivacyActivity.class));
            }
        }
        // The clickable span uses fixed character offsets (start 22, end 31 exclusive) into the
        // message above, so changing that text means changing these offsets as well.
        spannableString.setSpan(new MyClickableSpan(), 22, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //添加超链接显示和点击事件需要有此句代码
        privacy_msg.setMovementMethod(LinkMovementMethod.getInstance());
        privacy_msg.setText(spannableString);

        TextView agree = view.findViewById(R.id.agree);
        TextView cancel = view.findViewById(R.id.cancel);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtil.putBoolean(oThis,"firstStart",false,"atli");
                mDialog.dismiss();
                L.v("获取位置权限");
                requestPermission(PERMISSION_LOCATION, CODE_PERMISSION_LOCATION);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               getActivity().finish();
            }
        });
        mDialog.show();
    }
    /**
     * Shared exit of every path: opens MainActivity and finishes the host activity, so it can run
     * only once per launch and any later call meets a finishing activity.
     */
    private void startActivity() {
        Intent intent = new Intent(oThis, MainActivity.class);
        startActivity(intent);
        oThis.finish();
    }
    /**
     * Cancelling the pending call makes its callbacks return early through isCanceled. Resetting
     * the stored forced-update flag means a later launch prompts in normal mode unless it is set
     * again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(call != null) {
            call.cancel();
        }
        if(downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();
            downloadProgressDialog = null;
        }
        SPUtil.putBoolean(oThis,"forcedUpdateDialog",false,"atli");
    }

}
