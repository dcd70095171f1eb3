/*
 * Shows one device, passed in the "devicBean" extra, inside a web view that MyApplication keeps
 * and shares between activity instances. onCreate creates that view or rebinds it to this activity
 * and hands it the device. onResume attaches it to the page and registers callbacks, and onPause
 * takes it off the page again. The view's download callback leads to downFile, which skips names
 * already saved and downloads the full URL to a temporary file behind a cancellable progress
 * dialog. On success the temporary file is renamed to "<name>_<timestamp>.mp4" and the media
 * scanner is asked to index it. The screen is kept on from the start of a download until it
 * succeeds or fails.
 */
package com.melrozo.xjzshou.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.tools.DownloadUtil;
import com.valterix.tools.FileUtil;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.app.MyApplication;
import com.melrozo.xjzshou.fragment.DownloadProgressDialog;
import com.melrozo.xjzshou.view.XwebView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceActivity extends BaseActivity  {
    /**
     * Container from activity_device that the shared view is attached to; onCreate sets it before
     * any onResume or onPause uses it.
     */
    private FrameLayout mainView = null;

    private DeviceBean deviceBean;
    private XwebView xwebView;
    // 用户主动取消下载时为true，失败时不再提示
    private volatile boolean isSelfancel = false;

    public static final int RETURN_CODE = 666;


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Landscape switches the window to full screen and portrait clears the flag, so the page
        // can fill the display while turned.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //当前是横屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            //当前是竖屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onConfigurationChanged(newConfig);
        Log.e("TAG", "onConfigurationChanged");

    }

    @Override
    protected void onPause() {
        super.onPause();
        L.v("!!!=onPause");
        // The view is read again from the application because another instance may have installed
        // it. It is removed here so it has no parent when the next activity adds it; adding a view
        // that still has a parent throws.
        xwebView = ((MyApplication) getApplicationContext()).getXwebView();
        if (xwebView != null) {
            xwebView.minView();
            mainView.removeView(xwebView);
            xwebView.getWebView().onPause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 共用的xwebView保存在MyApplication中，每次恢复时重新取出并挂到当前页面
        xwebView = ((MyApplication) getApplicationContext()).getXwebView();

        if (xwebView != null) {
            // The listener is replaced on every resume, so download and finish callbacks reach
            // this instance and not an earlier one.
            xwebView.setOnWebViewListener(new XwebView.OnWebViewListener() {
                @Override
                public void onNotify(String toastInfo) {

                }

                @Override
                public void download(String sb) {
                    // The download request is moved onto the UI thread before downFile builds its
                    // dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downFile(sb);
                        }
                    });
                }

                @Override
                public void onFinish() {
                    DeviceActivity.this.finish();
                }

                @Override
                public void onBackButtonClick() {

                }
            });
            // -1 for width and height is MATCH_PARENT, so the view fills the container.
            mainView.addView(xwebView, -1, -1);
            xwebView.maxView();
            xwebView.getWebView().onResume();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        L.v("!!!=onDestroy");
        if (xwebView != null) // null when the page closed for a missing devicBean
            xwebView.getWebView().onResume();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.v("[inpage:"+Thread.currentThread().getStackTrace()[2].getFileName()+","+Thread.currentThread().getStackTrace()[2].getLineNumber()+"]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        mainView = findViewById(R.id.web_view_content);

        // Without the extra the page cannot work, so it shows a toast and closes; the return skips
        // setting up the shared view.
        deviceBean = getIntent().getParcelableExtra("devicBean");
        if (deviceBean == null) {
            Toasty.info(this, getString(R.string.PageException)).show();
            finish();
            return;
        }
        deviceBean.getWifiSsid();//这里不去检查
        MyApplication app = (MyApplication) getApplicationContext();
        xwebView = app.getXwebView();
        // The first device page creates the view with this activity and stores it in the
        // application; later pages only point the existing view at the new activity.
        if (xwebView == null) {
            xwebView = new XwebView(oThis);
            L.v("webView _重新生成了");
            //配置id
            xwebView.setId(R.id.web_view);
            app.setXwebView(xwebView);
        } else {
            xwebView.setoThis(oThis);
        }
        xwebView.setDate(deviceBean);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The web view gets the back key first; the page closes only when the web view reports it
        // did not handle it. False is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!xwebView.onKeyDown(keyCode, event)) {
                finish();
            }
        }
        return false;
    }


    AlertView alertView;

    /**
     * The confirmation dialog is built on the first call and reused afterwards, and it is made
     * non-cancellable each time it is shown.
     */
    public void downlaodSuccess() {
        if (alertView == null) {
            alertView = new AlertView(null, getString(R.string.Download_success), null, new String[]{getString(R.string.confirm)}, null, DeviceActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    switch (position) {
                        case 0:
                            alertView.dismiss();
                            break;
                    }
                }
            });
        }

        alertView.show();
        alertView.setCancelable(false);
    }

    DownloadProgressDialog downloadProgressDialog;

    /**
     * Entry point for a download requested by the web view. It can be called from any thread,
     * because each UI change is posted with runOnUiThread.
     */
    public void downFile(String UrlFile) {
        L.v(UrlFile);
        oThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //下载期间保持屏幕常亮
                oThis.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // The cancel flag is reset so an earlier user cancel does not hide the failure toast of
        // this download.
        isSelfancel = false;
        int queryStart = UrlFile.indexOf("?");
        final String url_no_permissions;//不含附带权限参数
        if (queryStart > 0) {
            url_no_permissions = UrlFile.substring(0, queryStart);
        } else {
            url_no_permissions = UrlFile;
        }

        String fileURL = getFileURl(url_no_permissions);
        L.v("fileURL:" + fileURL);
        // The check uses the name from the query-free URL under "<external storage>/<package>/photo".
        if (DownloadUtil.fileIsExists(fileURL)) {
            Toasty.info(oThis, getString(R.string.TheVideoAlreadyExists)).show();
            return;
        }
        // The dialog's button cancels the download. isSelfancel is set before cancel() so the
        // failure callback triggered by the cancel shows no "failed" toast.
        downloadProgressDialog = new DownloadProgressDialog(oThis, getString(R.string.DownloadingVideo), new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                            L.v("下载失败");
                        }
                        isSelfancel = true;
                        DownloadUtil.get().cancel();
                    }
                });

            }
        });
        downloadProgressDialog.isShowing();

        // The request uses the full URL, query included, and writes to
        // "<package>/photo/temporary.temp" until the download ends.
        DownloadUtil.get().download(UrlFile, oThis.getPackageName() + "/photo", "temporary.temp", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String fileName_) {
                // The final name is the URL's file name, an underscore, twelve digits (two each
                // for year, month, day, hour, minute, second) and ".mp4". The "<name>_" prefix is
                // what getFileURl searches for on the next request.
                String year = DownloadUtil.getNameFromUrl(url_no_permissions);
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                String data = sdf.format(new Date());
                String fileName = year + "_" + data + ".mp4";
                File tempPhoto = new File(fileName_);
                FileUtil.renameTo(tempPhoto, fileName);
                getFileURl(url_no_permissions);
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.info(oThis, getString(R.string.DownloadCompleted)).show();
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                        // If creating the directory throws, dir stays empty and the scan path is
                        // built from the bare file name.
                        String dir = "";
                        try {
                            dir = isExistDir(oThis.getPackageName() + "/photo/");
                        } catch (IOException e) {
                            L.v("创建文件夹失败" + fileName);
                            e.printStackTrace();
                        }

                        //判断文件的保存位置
                        File storePhoto = new File(dir, fileName);
                        //最后通知图库更新

                        if (Build.VERSION.SDK_INT >= 19) {
                            // On API 19 and later the single saved file is scanned and its URI is
                            // broadcast. Older versions get a MEDIA_MOUNTED broadcast for the
                            // whole directory.
                            MediaScannerConnection.scanFile(DeviceActivity.this, new String[]{
                                            storePhoto.getAbsolutePath()},
                                    null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                            localIntent.setData(uri);
                                            DeviceActivity.this.sendBroadcast(localIntent);
                                        }
                                    });
                        } else {
                            final String filePath = storePhoto.getParent();
                            File file = new File(filePath);
                            DeviceActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getAbsoluteFile())));
                        }

                    }
                });

                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        oThis.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                // Progress values are passed straight from the download callback to the dialog.
                downloadProgressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed(String fileName_) {
                // On failure the dialog is closed and the partial file is deleted. The toast
                // appears only when the user did not cancel, and the keep-screen-on flag is
                // cleared in both cases.
                if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                    downloadProgressDialog.dismiss();
                }
                File DelePhoto = new File(fileName_);
                FileUtil.deleteFile(DelePhoto);
                if (!isSelfancel) {
                    oThis.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toasty.info(oThis, getString(R.string.DownloadFailed)).show();
                        }
                    });
                }
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        oThis.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }
        });
    }

    /**
     * Returns the absolute path of "<external storage>/<saveDir>" whether or not mkdirs created it
     * on this call.
     */
    private String isExistDir(String saveDir) throws IOException {
        // 下载位置
        File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }

        return downloadFile.getAbsolutePath();
    }

    /**
     * The path checked before a download starts: the saved download of this name
     * ("<external storage>/<package name>/photo/<name from URL>_<time>.mp4") if there is one,
     * else "<external storage>/<package name>/photo/<name from URL>".
     */
    private String getFileURl(String UrlFile) {
        String year = DownloadUtil.getNameFromUrl(UrlFile);
        File dirFile = new File(Environment.getExternalStorageDirectory(),
                oThis.getPackageName() + "/photo");
        // list() returns null when the directory does not exist, which falls back to the bare
        // name. When several saved files match, whichever list() returns first is used.
        String[] saved = dirFile.list((dir, name) -> name.startsWith(year + "_"));
        return dirFile.getAbsolutePath() + "/" + (saved != null && saved.length > 0 ? saved[0] : year);
    }
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        L.v("回调" + requestCode);
        // Only request code 333 is handled: it triggers the web view's online check for the
        // device, and every other result is ignored.
        if (requestCode == 333) {
            xwebView.isDeviceOnline();
        }
    }

}
