/*
 * Hosts a device's web control page in a FrameLayout and bridges that page to the Android side.
 * setDate picks a device and stores its Wi-Fi values in per-SSID preferences. When something
 * changed, loadUrl() resets the WebView and opens the presentation URL with a language suffix. The
 * page calls back through JsInteration, registered as "valterixControl", to read and write those
 * preferences, open activities, reconnect Wi-Fi, upload firmware or ask for rediscovery.
 * MyWebViewClient keeps the URL stack behind back navigation, and several methods reload, edit and
 * rewrite the whole device list saved under "cameraList"/"javaBean".
 */
package com.melrozo.xjzshou.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.tools.DownloadUtil;
import com.valterix.tools.SPUtil;
import com.valterix.utils.DeviceDiscover;
import com.valterix.utils.DeviceTools;
import com.valterix.utils.ListDataSave;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.progressview.CustomProgressDialog2;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.DeviceListActivity;
import com.melrozo.xjzshou.activity.HelpActivity;
import com.melrozo.xjzshou.activity.PhotoDeviceActivity;
import com.melrozo.xjzshou.activity.WifiHintSetActivity;
import com.melrozo.xjzshou.main.MainActivity;

import es.dmoral.toasty.Toasty;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Owns the inflated WebView, its two clients, the loading-timeout timer, the discovery thread and
 * the dialogs around them. onPause, onDestroy and finish are ordinary public methods, so they run
 * only when a caller invokes them; the view does not track the activity's lifecycle on its own.
 */
public class XwebView extends FrameLayout {

    /**
     * Dismissed in onPause and onDestroy only when non-null.
     */
    AlertDialog dialog;
    private ImageView buttonMenu;
    private ProgressBar progressBar;
    private FrameLayout webParentView;
    private WebView webView;
    private MyWebViewClient webViewClient;
    /**
     * Cleared in onPageStarted, set in onPageFinished, and recomputed from the current URL in
     * setDate before it decides whether a reload is needed.
     */
    private boolean isLoadfinish = true;//当前页面是否加载完成
    /**
     * Read by onPageStarted and onPageFinished to choose between hiding the WebView and calling
     * showCTL(0) or showing it and calling showCTL(1).
     */
    private boolean isMin = false;//是否缩小窗口
    private OnWebViewListener onWebViewListener;
    private OnWebViewMinListener onWebVieMinListener;
    /**
     * Cleared when the page reports "LostConn" through notify; otherwise it changes only through
     * setLoad.
     */
    boolean isLoad = false;

    private View mErrorView;
    /**
     * While true, showErrorPage does nothing, so after a connection error the WebView is just left
     * on about:blank instead of being swapped for mErrorView.
     */
    private boolean isWebViewDbug = true;//如果想要直接显示服务器错误信息，不显示正规的错误界面，该值设为true即可
    /**
     * Delay in milliseconds before the loading-timeout task in onCreate fires: 20 * 1000 = 20000
     * ms, i.e. 20 seconds.
     */
    private long timeout = 20 * 1000;//设置请求超时时间
    private Timer timer; //定时器
    /**
     * Presentation URL currently loaded, normally with the "?language=" suffix from setDate;
     * setDate and refreshList test it with contains against a bare presentation URL.
     */
    private String url = "";
    /**
     * Every SPUtil read and write in this class passes ssid as its last argument, so the values
     * the page sees through getValue depend on which device was last set.
     */
    String ssid = "";
    String pwd = "";
    String key = "";
    String firmware = "";
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Rebuilt on each loadData and refreshList call; mDatas holds the in-memory copy that
     * refreshList edits and saves back.
     */
    protected ListDataSave listDataSave;
    protected ArrayList<DeviceBean> mDatas;
    private DeviceBean deviceBean;
    /**
     * Host activity found by unwrapping the construction context; it is null when no Activity is
     * in the chain, and almost every method dereferences it.
     */
    private Activity oThis;

    public Activity getoThis() {
        return oThis;
    }

    public void setoThis(Activity oThis) {
        this.oThis = oThis;
    }

    /**
     * oThis is assigned before onCreate because onCreate immediately uses it for ListDataSave,
     * SPUtil and the error page inflation.
     */
    public XwebView(Context context) {
        super(context);
        oThis = getActivityByContext(context);
        onCreate(context);
        L.v("我发送了变化1");

    }

    public XwebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        oThis = getActivityByContext(context);
        onCreate(context);
        L.v("我发送了变化2");
    }

    public XwebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        oThis = getActivityByContext(context);
        onCreate(context);
        L.v("我发送了变化2");
    }

    public boolean isMin() {
        return isMin;
    }

    public void setMin(boolean min) {
        isMin = min;
    }

    public boolean isLoadfinish() {
        return isLoadfinish;
    }

    public void setLoadfinish(boolean loadfinish) {
        isLoadfinish = loadfinish;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it meets an Activity. For
     * example, a ContextThemeWrapper around an Activity yields that Activity. It returns null once
     * the base context is not a ContextWrapper.
     */
    public static Activity getActivityByContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Entry point for switching this view to a device; it reloads the page only when the loaded
     * page, URL or SSID no longer match the given bean.
     */
    public void setDate(DeviceBean deviceBean) {
        L.v("webView对比=" + url + "   " + deviceBean.getPresentationURL());
        L.v("webView对比=" + ssid + "   " + deviceBean.getWifiSsid());
        // Only ever makes the view visible here; an offline device leaves the current visibility
        // unchanged.
        if (deviceBean.isOnline() == true) {
            setVisibility(View.VISIBLE);
        }

        // A null URL or about:blank counts as not loaded, because loadUrl() and both error
        // handlers park the WebView on about:blank.
        if (webView.getUrl() != null) {
            if (TextUtils.equals("about:blank", webView.getUrl())) {
                isLoadfinish = false;
            } else {
                isLoadfinish = true;
            }
        } else {
            isLoadfinish = false;
        }
        L.v("当前页面的内容=" + webView.getUrl() + " isLoadfinish=" + isLoadfinish);

        if (!(isLoadfinish == true && url.contains(deviceBean.getPresentationURL())
                && TextUtils.equals(ssid, deviceBean.getWifiSsid()))) {
            this.deviceBean = deviceBean;
            ssid = deviceBean.getWifiSsid();
            pwd = deviceBean.getWifiPwd();
            key = deviceBean.getWifiKey();
            // These keys are written under the new SSID so the page can read them back through
            // JsInteration.getValue, which uses the same ssid scope.
            SPUtil.putString(getContext(), "appVer", "2.2", ssid);//给页面传输app的版本号吧
            SPUtil.putString(getContext(), "SSID", ssid, ssid);
            SPUtil.putString(getContext(), "PASSWORD", pwd, ssid);
            SPUtil.putString(getContext(), "KEY", key, ssid);
            // The latest firmware is read from the "atli" scope and copied into the device's own
            // scope as "LatestFirmware".
            firmware = SPUtil.getString(oThis, "firmware", "", "atli");
            SPUtil.putString(oThis, "LatestFirmware", firmware, ssid);//向HTML页面传递固件最新版本
            url = deviceBean.getPresentationURL();
            if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                url += "?language=zh";
            } else {
                url += "?language=en";
            }

            // Uses the no-argument loadUrl, which also wipes the history and the back stack, so
            // back navigation starts again from this page.
            loadUrl();//加载来那页面


        }

    }

    public boolean isLoad() {
        return isLoad;
    }

    public void setLoad(boolean load) {
        isLoad = load;
    }

    /**
     * Runs from every constructor. It builds the layout, arms the loading-timeout timer when the
     * stored device matching ssid already has a version, seeds the page preferences, and
     * configures the WebView and its clients.
     */
    protected void onCreate(Context context) {
        L.v("加载webview");
        // Inflating with this as the root attaches the layout's children to this FrameLayout,
        // which is what lets the findViewById calls below find the WebView and progress bar.
        LayoutInflater.from(context).inflate(R.layout.x_webview, this);

        ListDataSave listDataSave = new ListDataSave(oThis.getApplicationContext(), "cameraList");
        //获取maps里面的数据
        ArrayList<DeviceBean> devs = (ArrayList<DeviceBean>) listDataSave.getObjectList("javaBean", DeviceBean.class);
        // Only the first stored device whose SSID matches is considered, because the break follows
        // the match whether or not a timer was armed.
        for (int i = 0; i < devs.size(); i++) {
            if (TextUtils.equals(devs.get(i).getWifiSsid(), ssid)) {
                if (!TextUtils.isEmpty(devs.get(i).getVersion())) {
                    L.v("test=" + devs.get(i).getVersion());
                    showWaitingDialog();
                    timer = new Timer();
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so the alert, dialog and
                            // progress bar are touched only inside runOnUiThread.
                            oThis.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertLodingError();
                                    closeWaitingDialog();
                                    progressBar.setVisibility(VISIBLE);
                                    timer.cancel(); //退出计时器
                                    timer.purge();
                                }
                            });
                        }
                    };
                    // The first run comes after timeout (20000 ms), then repeats every 10 ms until
                    // timer.cancel() runs; JsInteration.notify and onDestroy also cancel it, which
                    // is how a page that reports in time prevents the alert.
                    timer.schedule(task, timeout, 10);
                }
                break;
            }
        }
        // Writes the same preference keys that setDate writes, using whatever ssid, pwd and key
        // hold at this point.
        SPUtil.putString(oThis, "appVer", "2.2", ssid);//给页面传输app的版本号吧
        Log.v("mainActivity", "key=" + ssid);
        SPUtil.putString(oThis, "SSID", ssid, ssid);
        SPUtil.putString(oThis, "PASSWORD", pwd, ssid);
        SPUtil.putString(oThis, "KEY", key, ssid);
        firmware = SPUtil.getString(oThis, "firmware", "", "atli");
        SPUtil.putString(oThis, "LatestFirmware", firmware, ssid);//向HTML页面传递固件最新版本


        // Toasty.Config is a process-wide singleton, so these colours, typeface and size apply to
        // every Toasty toast in the app, not only to this view's toasts.
        Toasty.Config.getInstance()
                .setErrorColor(getResources().getColor(R.color.black50))//背景颜色
                .setInfoColor(getResources().getColor(R.color.black50))
                .setSuccessColor(getResources().getColor(R.color.black50))
                .setWarningColor(getResources().getColor(R.color.black50))
                .setTextColor(getResources().getColor(R.color.white))//字体颜色
                .tintIcon(false) // optional (apply textColor also to the icon)
                .setToastTypeface(Typeface.MONOSPACE) // optional
                .setTextSize(14) // 字体大小
                .apply();

        webView = findViewById(R.id.webView);
        // An all-zero alpha colour makes the WebView background transparent.
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        // Captured so showErrorPage can swap the WebView's parent contents for mErrorView.
        webParentView = (FrameLayout) webView.getParent();
        initErrorPage();//初始化自定义页面

        progressBar = findViewById(R.id.progressbar);
        // JavaScript is required both for the "valterixControl" bridge and for the "javascript:"
        // URLs that maxView, minView and upFirmware send into the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setBlockNetworkImage(false);

        webView.getSettings().setDomStorageEnabled(true);
        // A text zoom of 100 percent keeps page text at its authored size regardless of the system
        // font scale.
        webView.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the page start media without a user tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setWebChromeClient(webChromeClient);
        webViewClient = new MyWebViewClient();
        webView.setWebViewClient(webViewClient);

        // Page scripts reach the JsInteration methods through window.valterixControl. WebView
        // calls these methods on a background thread, not the UI thread, which is why the bridged
        // actions below post their view work with runOnUiThread.
        webView.addJavascriptInterface(new JsInteration(), "valterixControl");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                }
            });
        }


        // Returning false leaves the event unconsumed, so the WebView still scrolls and handles
        // clicks normally.
        this.webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                L.v("webview touch:" + event.getAction());
                return false;
            }
        });
    }


    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // onReceivedHttpError only exists from API 23 (M), so on older versions the page title
            // is the only sign of an HTTP error. For example, a title "404 Not Found" sends the
            // view to about:blank.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    && (title.contains("404") || title.contains("500") || title.contains("Error"))) {
                view.loadUrl("about:blank");// 避免出现默认的错误界面
                showErrorPage();//显示自定义的错误界面
            }
            Log.i("ansen", "网页标题:" + title);
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // newProgress runs from 0 to 100 and maps directly onto the bar; onPageStarted and
            // onPageFinished handle showing and hiding it.
            progressBar.setProgress(newProgress);

        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }
    };

    /**
     * Uploads the file named by the page to the given URL, keeping the screen on while it runs.
     * Each outcome reports back to the page through uploadDone. The upload is started from the
     * calling thread, so only the screen flag is posted to the UI thread first.
     */
    public void upFirmware(String url, String filename) {
        // The local source directory is read from the shared "atli" preference scope, not from the
        // device's SSID scope.
        String downPath = SPUtil.getString(oThis, "downPath", "", "atli");

        oThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setKeepScreenOn(true);
            }
        });
        DownloadUtil.get().uploadFile(downPath, url, filename, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Both callbacks post their view work to the UI thread before touching dialogs,
                // the screen flag or the WebView.
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setKeepScreenOn(false);
                        // Confirming the error alert also calls finish(), which only notifies the
                        // listener's onBackButtonClick.
                        alertViewLoging2 = new AlertView(null, e.toString(), null, new String[]{oThis.getString(R.string.confirm)},
                                null, oThis, AlertView.Style.Alert, new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                switch (position) {
                                    case 0:
                                        alertViewLoging2.dismiss();
                                        finish();
                                        break;
                                    case 1:
                                        alertViewLoging2.dismiss();
                                        break;
                                }
                            }
                        });
                        alertViewLoging2.show();
                        if (webView != null) {
                            // JSONObject.quote escapes the message into a JavaScript string
                            // literal, so quotes in it cannot break the call. For example, a
                            // refused upload produces uploadDone("HTTP 500"), and a null message
                            // becomes an empty string.
                            webView.loadUrl("javascript:uploadDone(" + JSONObject.quote(e.getMessage()) + ")");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so the response is closed at once; the status code stays
                // available for the check below.
                response.close();
                if (!response.isSuccessful()) {// the camera refused the file: shown as a failure
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setKeepScreenOn(false);
                        // Success is signalled with the number 0, while failures pass a quoted
                        // message string, which lets the page tell the two apart.
                        webView.loadUrl("javascript:uploadDone(0)");
                    }
                });
            }
        });
    }

    /**
     * Called from the page to record a new Wi-Fi password and key. It runs on the UI thread and
     * does nothing for an empty SSID. It edits the stored entry for wifiSSID, the pwd and key
     * fields and the current deviceBean, rewrites the list, and then stores the new values under
     * the current ssid.
     */
    public void updatePwd(String wifiSSID, String wifiPwd, String wifiKey) {
        oThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(wifiSSID)) {
                    ListDataSave listDataSave = new ListDataSave(oThis, "cameraList");
                    ArrayList<DeviceBean> devs = (ArrayList<DeviceBean>) listDataSave.getObjectList("javaBean", DeviceBean.class);
                    // Null when no stored device has this SSID; the list is still written back
                    // unchanged in that case.
                    DeviceBean deviceBean = getCurrentDeviceBean(devs, wifiSSID);
                    if (deviceBean != null) {
                        deviceBean.setWifiPwd(wifiPwd);
                        deviceBean.setWifiKey(wifiKey);
                    }
                    pwd = wifiPwd;
                    key = wifiKey;
                    XwebView.this.deviceBean.setWifiKey(wifiKey);
                    XwebView.this.deviceBean.setWifiPwd(wifiPwd);
                    listDataSave.setDataList("javaBean", devs);
                    SPUtil.putString(oThis, "PASSWORD", pwd, ssid);
                    SPUtil.putString(oThis, "KEY", key, ssid);
                    // This local shadows the key field, which was already updated above, so the
                    // preference writes before it used the new Wi-Fi key.
                    String key = "cameraList";
                    ListDataSave listDataSave1 = new ListDataSave(oThis, key);
                    //获取maps里面的数据
                    ArrayList<DeviceBean> devs1 = (ArrayList<DeviceBean>) listDataSave1.getObjectList("javaBean", DeviceBean.class);
                    L.v("列表设备个数：" + devs1.size());

                    for (int i = 0; i < devs1.size(); i++) {
                        DeviceBean deviceBean1 = devs1.get(i);
                        if (deviceBean1 != null) {
                            L.v("相机key" + deviceBean1.getWifiSsid());
                        }
                    }
                }
            }
        });

    }

    /**
     * Removes the first stored device with this SSID and saves the list. It runs on the UI thread
     * because the page calls it from the bridge thread, and the list is rewritten even when
     * nothing matched.
     */
    public void deleteFacility(String wifiSSID) {
        oThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListDataSave listDataSave = new ListDataSave(oThis, "cameraList");
                ArrayList<DeviceBean> devs = (ArrayList<DeviceBean>) listDataSave.getObjectList("javaBean", DeviceBean.class);
                DeviceBean deviceBean = getCurrentDeviceBean(devs, wifiSSID);
                if (deviceBean != null) {
                    devs.remove(deviceBean);
                }
                listDataSave.setDataList("javaBean", devs);
            }
        });
    }


    /**
     * Dispatches page navigation requests by name. Only the "DeviceListPage" check stands apart;
     * every other name goes through one if/else chain in which the first match wins. Prefix names
     * are found with indexOf, so they match anywhere in pageName.
     */
    public void startPage(String pageName) {
        oThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                L.v("相机动作" + pageName);
                if (TextUtils.equals("DeviceListPage", pageName)) {
                    if (onWebViewListener != null) {
                        onWebViewListener.onFinish();
                    }
                }
                if (TextUtils.equals("CameraManager", pageName)) {
                    if (onWebViewListener != null) {
                        onWebViewListener.onFinish();
                        L.v("loadUrl:" + webView.getUrl());
                        // Leaving the update or about page through "CameraManager" reloads the
                        // device's start page with a clean history.
                        if (webView.getUrl().contains("update.html") || webView.getUrl().contains("setting_about.html")) {
                            L.v("do loadUrl:" + webView.getUrl());
                            loadUrl();
                        }
                    }
                } else if (TextUtils.equals("CameraList", pageName)) {
                    Intent intent = new Intent(oThis, MainActivity.class);
                    // MainActivity is opened on a tab index; "tab2" additionally selects a sub-tab
                    // for the two help entries under tab 2.
                    intent.putExtra("tab", 0);
                    intent.putExtra("CameraList", true);

                    oThis.startActivity(intent);

                } else if (TextUtils.equals("LocalAlbum", pageName)) {
                    Intent intent = new Intent(oThis, MainActivity.class);
                    intent.putExtra("tab", 1);
                    oThis.startActivity(intent);
                } else if (TextUtils.equals("CameraAlbum", pageName)) {
                    Intent intent = new Intent(oThis, PhotoDeviceActivity.class);
                    intent.putExtra("devicBean", deviceBean);
                    oThis.startActivity(intent);
                } else if (TextUtils.equals("ShootCases", pageName)) {
                    Intent intent = new Intent(oThis, MainActivity.class);
                    intent.putExtra("tab", 2);
                    intent.putExtra("tab2", 1);
                    oThis.startActivity(intent);
                } else if (TextUtils.equals("Usages", pageName)) {
                    Intent intent = new Intent(oThis, MainActivity.class);
                    intent.putExtra("tab", 2);
                    intent.putExtra("tab2", 0);
                    oThis.startActivity(intent);

                } else if (TextUtils.indexOf(pageName, "usage_") > -1) {
                    // Everything after the first underscore names a help folder. For example,
                    // "usage_wifi" opens "wifi/index.html" in HelpActivity.
                    String helpUrl = pageName.substring(pageName.indexOf("_") + 1);
                    helpUrl += "/index.html";

                    Intent intent = new Intent(oThis, HelpActivity.class);
                    intent.putExtra("url", helpUrl);
                    oThis.startActivity(intent);
                } else if (TextUtils.indexOf(pageName, "shootcases_") > -1) {
                    String helpUrl = pageName.substring(pageName.indexOf("_") + 1);
                    helpUrl += "/index.html";

                    Intent intent = new Intent(oThis, HelpActivity.class);
                    intent.putExtra("url", helpUrl);
                    oThis.startActivity(intent);
                } else if (TextUtils.indexOf(pageName, "nodisplay_") > -1) {
                    String helpUrl = pageName.substring(pageName.indexOf("_") + 1);
                    helpUrl += "/index.html";
                    Intent intent = new Intent(oThis, HelpActivity.class);
                    intent.putExtra("url", helpUrl);
                    oThis.startActivity(intent);
                } else if (TextUtils.equals("ResetPage", pageName)) {
                    Intent intent = new Intent(oThis, DeviceListActivity.class);
                    // FLAG_ACTIVITY_SINGLE_TOP reuses the activity instead of stacking a new copy
                    // when it is already on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    oThis.startActivity(intent);

                } else if (TextUtils.equals("ConnectHelpPage", pageName)) {
                    Intent intent = new Intent(oThis, HelpActivity.class);
                    intent.putExtra("url", "learnmoreforconnfailed/index.html");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    oThis.startActivity(intent);
                } else if (TextUtils.equals("whatispowersaving", pageName)) {
                    Intent intent = new Intent(oThis, HelpActivity.class);
                    intent.putExtra("url", "whatispowersaving/index.html");
                    oThis.startActivity(intent);
                }

            }
        });
    }

    /**
     * Called from the page to join a device's Wi-Fi. On API 28 (P) and above it hands off to
     * WifiHintSetActivity, with request code 333 for the result. Below that it connects through
     * DeviceTools and, on success, refreshes the stored URL and the page.
     */
    public void connectFacility(String ssid, String pwd) {
        L.v("调用接口连接 wifi:" + ssid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Intent intent = new Intent(oThis, WifiHintSetActivity.class);
            // Reconnecting to the current SSID passes the full current bean; any other SSID gets a
            // fresh bean that holds only the SSID and password from the page.
            if (TextUtils.equals(ssid, this.ssid)) {
                intent.putExtra("devicBean", deviceBean);
            } else {
                DeviceBean deviceBean1 = new DeviceBean();
                deviceBean1.setWifiSsid(ssid);
                deviceBean1.setWifiPwd(pwd);
                intent.putExtra("devicBean", deviceBean1);
            }
            oThis.startActivityForResult(intent, 333);
        } else {
            oThis.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceTools deviceTools = new DeviceTools(oThis);
                    deviceTools.setConnectionListener(new DeviceTools.OnConnectionListener() {
                        @Override
                        public void onSucceed(DeviceBean deviceBean) {
                            //重新链接Wifi成功后执行
                            L.v("调用接口连接 wifi连接成功");
                            // The result is acted on only when the connected device is the one
                            // this view shows. Its online state and URL are persisted first, then
                            // the page is either reloaded in place or reopened at the new
                            // presentation URL.
                            if (TextUtils.equals(XwebView.this.ssid, deviceBean.getWifiSsid())) {
                                L.v("重新连接WIFI后的地址：" + deviceBean.getPresentationURL());
                                updateDeviceBean(deviceBean);
                                if (TextUtils.equals(ssid, XwebView.this.ssid)) {
                                    reload();
                                } else {
                                    url = deviceBean.getPresentationURL();
                                    XwebView.this.deviceBean = deviceBean;
                                    L.v("页面刷新了：" + deviceBean.getPresentationURL());
                                    loadUrl();
                                }

                            }

                        }

                        @Override
                        public void onError(String error) {
                            // Uses the custom error dialog, which can be cancelled by touching
                            // outside it.
                            showError(true);
                        }

                        @Override
                        public void reconnection(DeviceBean deivceBean) {

                        }
                    });
                    // DeviceTools is always told that the current device is the one this view
                    // shows; the type value and the bean passed to connectDevice then distinguish
                    // a reconnect (0) from a switch to another SSID (1).
                    DeviceBean deviceBean1 = new DeviceBean();
                    deviceBean1.setWifiSsid(XwebView.this.ssid);
                    deviceBean1.setWifiPwd(XwebView.this.pwd);
                    deviceTools.setCurrentDeviceBean(deviceBean1);
                    if (TextUtils.equals(ssid, XwebView.this.ssid)) {
                        deviceTools.setType(0);
                        deviceTools.connectDevice(deviceBean1);
                    } else {
                        deviceTools.setType(1);
                        DeviceBean deviceBean = new DeviceBean();
                        deviceBean.setWifiSsid(ssid);
                        deviceBean.setWifiPwd(pwd);
                        deviceTools.setCurrentDeviceBean(deviceBean1);
                        deviceTools.connectDevice(deviceBean);
                    }


                }
            });
        }

    }

    /**
     * Copies the online flag and presentation URL onto every stored entry with the same SSID,
     * without stopping at the first, and then saves the whole list.
     */
    public void updateDeviceBean(DeviceBean deviceBean) {

        ListDataSave listDataSave = new ListDataSave(getContext(), "cameraList");
        ArrayList<DeviceBean> devs = (ArrayList<DeviceBean>) listDataSave.getObjectList("javaBean", DeviceBean.class);
        for (int i = 0; i < devs.size(); i++) {
            L.v("当前设备列表：" + devs.get(i).getWifiSsid());
            if (TextUtils.equals(deviceBean.getWifiSsid(), devs.get(i).getWifiSsid())) {
                devs.get(i).setOnline(deviceBean.isOnline());
                devs.get(i).setPresentationURL(deviceBean.getPresentationURL());
            }

        }
        listDataSave.setDataList("javaBean", devs);
    }

    /**
     * The AlertView is built once and reused on later calls, so its message is fixed at the first
     * call.
     */
    public void showError() {
        if (alertView == null) {
            alertView = new AlertView(null, oThis.getString(R.string.Connection_failed) + "!", null,
                    new String[]{oThis.getString(R.string.confirm)}, null, oThis, AlertView.Style.Alert,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                alertView.dismiss();
                            }
                        }
                    });
        }
        alertView.show();
        alertView.setCancelable(true);
    }

    /**
     * Builds a new dialog on every call, offering manual Wi-Fi setup, the connection-failure help
     * page or cancel; isCancelable only controls dismissal by touching outside.
     */
    private void showError(boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(oThis, R.style.dialog);
        final View contentView = oThis.getLayoutInflater().inflate(R.layout.dialog_error_device, null);
        builder.setView(contentView);
        final AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(isCancelable);
        TextView content = (TextView) contentView.findViewById(R.id.content);
        TextView manual_connection_button = (TextView) contentView.findViewById(R.id.manual_connection_button);

        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView download = (TextView) contentView.findViewById(R.id.download);
        TextView cancel = (TextView) contentView.findViewById(R.id.cancel);

        //添加下划线
        manual_connection_button.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //设置抗锯齿（使处理后的图片边缘更加平滑）
        manual_connection_button.getPaint().setAntiAlias(true);
        manual_connection_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual setup needs the current device bean; without one the user only gets a
                // toast.
                if (deviceBean != null) {
                    mDialog.dismiss();
                    Intent intent = new Intent(oThis, WifiHintSetActivity.class);
                    intent.putExtra("devicBean", deviceBean);
                    oThis.startActivity(intent);
                } else {
                    Toasty.info(oThis, getContext().getString(R.string.SSIDIsNull)).show();

                }

            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(oThis, HelpActivity.class);
                intent.putExtra("url", "learnmoreforconnfailed/index.html");
                oThis.startActivity(intent);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();

    }


    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }


    /**
     * Plain navigation that keeps history and the URL stack, unlike the no-argument loadUrl.
     */
    public void loadUrl(String url) {

        webView.loadUrl(url);
    }

    public void reload() {
        webView.reload();
    }

    /**
     * showCTL(1) is sent to the page on every page start and finish while the view is not
     * minimised.
     */
    public void maxView() {//最大化
        setMin(false);
        webView.setVisibility(VISIBLE);
        webView.loadUrl("JavaScript:showCTL(1)");
    }

    /**
     * Resets the WebView before opening this.url. Loading is stopped, the cache is cleared, the
     * page is parked on about:blank, and history and the client's URL stack are emptied. Only then
     * is the target loaded, so back navigation cannot return to the previous device's pages.
     */
    public void loadUrl() {
        webView.stopLoading();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.clearHistory();
        webViewClient.getmUrls().clear();
        webView.loadUrl(this.url);
        webView.setVisibility(VISIBLE);
        L.v("test= 加载了新的页面" + this.url + "  " + ssid);
    }

    /**
     * Only records the minimised state and tells the page; the WebView itself is hidden on the
     * next onPageStarted.
     */
    public void minView() {//最小化
        setMin(true);
        webView.loadUrl("JavaScript:showCTL(0)");
    }

    /**
     * Pauses the WebView, dismisses the dialog if any, and drops the keep-screen-on flag that an
     * upload or updateStartTime may have set.
     */
    public void onPause() {
        webView.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }

        setKeepScreenOn(false);
    }


    /**
     * Any URL containing "index.html" is treated as a root page; for example
     * ".../index.html?language=en" returns false, so back leaves the view instead of navigating.
     */
    private boolean isCanBack(String url) {
        if (TextUtils.indexOf(url, "index.html") > -1) {
            return false;
        }
        return true;
    }

    /**
     * 设置webview 可以返回上一个页面
     */
    public boolean pageGoBack(WebView webView, MyWebViewClient iWebViewClient) {
        String url = iWebViewClient.popLastPageUrl();
        if (url != null && isCanBack(currentURL)) {
            if (TextUtils.indexOf(currentURL, "setting.html") > -1) {
                webView.goBack();
            } else {
                webView.loadUrl(url);
            }
            return true;
        } else {
            finish();
            return false;
        }
    }

    private void showWaitingDialog() {
    }

    /**
     * Posted to the UI thread so it can be called from the timer thread or the JavaScript bridge
     * thread.
     */
    private void closeWaitingDialog() {
        oThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CustomProgressDialog2.stopLoading();
            }
        });

    }

    /**
     * Replaces every child of the WebView's parent, the WebView included, with mErrorView, but
     * only when isWebViewDbug is false.
     */
    private void showErrorPage() {
        if (!isWebViewDbug) {
            webParentView.removeAllViews();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            webParentView.addView(mErrorView, 0, params);
        }

    }

    /**
     * Inflated once and kept, so repeated errors reuse the same view.
     */
    private void initErrorPage() {
        if (mErrorView == null) {
            mErrorView = View.inflate(oThis, R.layout.layout_load_error, null);
            mErrorView.findViewById(R.id.menu_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    AlertView alertView;
    AlertView alertViewLoging;


    /**
     * Builds a new alert on every call; confirming it dismisses it and calls finish(), which only
     * notifies the listener.
     */
    public void alertLodingError() {
        alertViewLoging = new AlertView(null, oThis.getString(R.string.LoadingTimeout), null, new String[]{oThis.getString(R.string.confirm)},
                null, oThis, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        alertViewLoging.dismiss();
                        finish();
                        break;
                    case 1:
                        alertViewLoging.dismiss();
                        break;
                }
            }
        });
        alertViewLoging.show();
        Toasty.info(oThis, "downloadVideo===" + url).show();
    }

    /**
     * Tear-down order matters: dialogs and timers go first so none fires into a destroyed WebView,
     * then the discovery thread quits, then the WebView is emptied and destroyed. webView is null
     * afterwards, so no method that uses it may run after this.
     */
    public void onDestroy() {
        if (null != dialog) {
            dialog.dismiss();
            dialog.cancel(); // 记得销毁
        }
        closeWaitingDialog();//关闭等待特效窗口
        if (timer != null) {
            timer.cancel(); //退出计时器
            timer.purge();
        }
        // quitSafely lets messages that are already due finish before the looper stops.
        if (thread != null)
            thread.quitSafely();
        if (null != webView) {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);

            webView.loadUrl("about:blank");
            webView.freeMemory();
            webView.destroy();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView = null;
        }

        L.v("DevicePagerFragment_我被销毁了哦");
        L.v("webView 我被销毁了哦！");
    }

    /**
     * Does not close any activity; it only forwards to onBackButtonClick on the listener, if one
     * is set.
     */
    public void finish() {
        L.v("finish！");
        if (onWebViewListener != null) {
            onWebViewListener.onBackButtonClick();
        }
    }

    // 监听键盘事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        L.v("按键=" + keyCode);

        // A View receives key events only while it has focus. Back returns pageGoBack's result,
        // which is false once the view has called finish(); every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //监听返回键并处理
            return pageGoBack(webView, webViewClient);
        }
        return false;
    }


    /**
     * URL of the page most recently started, written by onPageStarted and read by pageGoBack.
     */
    String currentURL = "";

    /**
     * Keeps a stack of visited URLs for pageGoBack. When a new page starts while the previous one
     * is still loading, the previous top is popped into mUrlBeforeRedirect, so a redirect replaces
     * it. For example, A starts (stack [A]) and redirects to B before finishing, which leaves [B].
     */
    class MyWebViewClient extends WebViewClient {
        private boolean mIsLoading;
        private String mUrlBeforeRedirect;
        private final Stack<String> mUrls = new Stack<>();

        public Stack<String> getmUrls() {
            return mUrls;
        }

        /**
         * Holds the handler from the latest SSL error; the dialog buttons and the back key resolve
         * whatever handler this field holds when they are pressed.
         */
        SslErrorHandler sslHandler;

        /**
         * The WebView keeps the load pending until proceed or cancel is called. Continue proceeds,
         * while Cancel and releasing the back key cancel.
         */
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            sslHandler = handler;
            AlertDialog.Builder build = new AlertDialog.Builder(oThis);
            int i = error.getPrimaryError();
            String description = "SSL Certificate error.";
            // The detail text is appended directly after "SSL Certificate error." with no space;
            // an expired certificate, for example, gives "SSL Certificate error.The certificate
            // has expired.".
            switch (i) {
                case SslError.SSL_DATE_INVALID:
                    description += "The date of the certificate is invalid";
                    break;
                case SslError.SSL_EXPIRED:
                    description += "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    description += "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    description += "The certificate is not yet valid.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    description += "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_INVALID:
                default:
                    description += "A generic error occurred";
                    break;
            }
            build.setMessage(description);
            build.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslHandler.proceed();
                }
            });
            build.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sslHandler.cancel();
                }
            });
            build.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        sslHandler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            final AlertDialog dialog = build.create();
            dialog.show();
        }

        @Override
        public void onReceivedError(WebView webView, int i, String s, String s1) {
            super.onReceivedError(webView, i, s, s1);
            // Only connection, host-lookup and timeout failures leave the page; other error codes
            // keep the WebView's default handling.
            if (i == ERROR_CONNECT || i == ERROR_HOST_LOOKUP || i == ERROR_TIMEOUT) {// 这里写自己要显示错误界面的一些错误状态码
                webView.loadUrl("about:blank");// 避免出现默认的错误界面
                showErrorPage();//显示自定义的错误界面

            }

        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            int statusCode = webResourceResponse.getStatusCode();
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mIsLoading) {
                mIsLoading = false;
            }
            progressBar.setVisibility(GONE);
            isLoadfinish = true;

            if (isMin) {
                minView();
                webView.setVisibility(VISIBLE);
            } else {
                webView.setVisibility(VISIBLE);
                maxView();

            }

        }


        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            L.v("webView=" + isMin);
            if (isMin) {
                XwebView.this.webView.setVisibility(GONE);
            } else {

                maxView();
            }

            currentURL = url;
            if (mIsLoading && mUrls.size() > 0) {
                mUrlBeforeRedirect = mUrls.pop();
            }
            recordUrl(url);
            mIsLoading = true;


            isLoadfinish = false;
            progressBar.setVisibility(VISIBLE);
        }

        /**
         * An empty URL or a repeat of the top entry is not pushed again; instead the URL popped
         * for a redirect is restored, once. Otherwise the new URL is pushed.
         */
        private void recordUrl(String url) {
            if (TextUtils.isEmpty(url) || url.equalsIgnoreCase(getLastPageUrl())) {
                if (!TextUtils.isEmpty(mUrlBeforeRedirect)) {
                    mUrls.push(mUrlBeforeRedirect);
                    mUrlBeforeRedirect = null;
                }
            } else {
                mUrls.push(url);
            }
        }

        /**
         * Get the last page url.
         *
         * @return last url
         */
        private synchronized String getLastPageUrl() {
            if (mUrls.size() > 0) {
                return mUrls.peek();
            }
            return null;
        }

        /**
         * Needs at least two entries: the top is the current page, and the one beneath it is the
         * page to return to. With fewer than two it returns null and pageGoBack calls finish().
         */
        public String popLastPageUrl() {
            if (mUrls.size() >= 2) {
                mUrls.pop();// 剔除当前url
                return mUrls.pop();
            }
            return null;
        }
    }

    /**
     * Object exposed to page scripts as "valterixControl". Its methods run on the WebView's bridge
     * thread, so anything that touches views is posted to the UI thread, directly or in the
     * methods it delegates to.
     */
    public class JsInteration {

        /**
         * Stores any key/value pair in the current SSID's scope. "CurrentFirmware" is also copied
         * into the version of the first stored device with that SSID, and onCreate checks that
         * field before arming its loading timeout.
         */
        @JavascriptInterface
        public void putValue(String key, String value) {
            L.v("有put数据");
            SPUtil.putString(oThis, key, value, ssid);
            if (TextUtils.equals("CurrentFirmware", key)) {
                L.v("版本比较" + firmware + "————————" + value);
                String key1 = "cameraList";
                ListDataSave listDataSave = new ListDataSave(oThis, key1);
                //获取maps里面的数据
                ArrayList<DeviceBean> devs = (ArrayList<DeviceBean>) listDataSave.getObjectList("javaBean", DeviceBean.class);
                for (int i = 0; i < devs.size(); i++) {
                    if (TextUtils.equals(devs.get(i).getWifiSsid(), ssid)) {
                        devs.get(i).setVersion(value);
                        break;
                    }
                }
                listDataSave.setDataList("javaBean", devs);
            }

        }

        /**
         * Reads from the same per-SSID scope that putValue and setDate write; call below does
         * exactly the same.
         */
        @JavascriptInterface
        public String getValue(String key, String defValue) {
            return SPUtil.getString(oThis, key, defValue, ssid);
        }

        @JavascriptInterface
        public String call(String key, String defValue) {
            return SPUtil.getString(oThis, key, defValue, ssid);
        }

        /**
         * Keeps the screen on, then releases it after 20 * 60 * 1000 = 1,200,000 ms, i.e. 20
         * minutes. Each call creates its own Timer with its own release task.
         */
        @JavascriptInterface
        public void updateStartTime(String startTime) {
            //禁止屏幕休眠
            L.v("updateStartTime:" + startTime);
            oThis.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setKeepScreenOn(true);
                }
            });
            Timer timer = new Timer();//设置定时器
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    L.v("禁止自动锁屏结束了！");
                    oThis.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setKeepScreenOn(false);
                        }
                    });
                }
            }, 20 * 60 * 1000);//设置执行时间

        }

        @JavascriptInterface
        public void downloadVideo(String url) {//下载视频
            if (onWebViewListener != null) {
                L.v("当前地址：" + XwebView.this.url);
                String url1 = XwebView.this.url;
                if (url1.contains("?")) {
                    url1 = url1.substring(0, url1.indexOf("?"));

                }
                L.v("处理后地址：" + url1.substring(0, url1.length() - 1));
                onWebViewListener.download(url1.substring(0, url1.length() - 1) + url);
            }

            L.v("下载地址" + url);
        }

        @JavascriptInterface
        public void shareVideo(String url) {//分享视频
            String vurl = url.substring(0, url.length() - 1) + url;

            alertLodingError();
        }

        /**
         * The bridge methods below hand straight to the outer class, whose own versions decide
         * which work is posted to the UI thread.
         */
        @JavascriptInterface
        public void updatePwd(String wifiSSID, String wifiPwd, String wifiKey) {//修改密码
            XwebView.this.updatePwd(wifiSSID, wifiPwd, wifiKey);
        }

        @JavascriptInterface
        public void deleteFacility(String wifiSSID) {//删除吧
            XwebView.this.deleteFacility(wifiSSID);
        }

        @JavascriptInterface
        public void startPage(String pageName) {//启动页面
            XwebView.this.startPage(pageName);
        }

        @JavascriptInterface
        public void connectFacility(String wifiSSID, String wifiPW) {//连接Wifi
            XwebView.this.connectFacility(wifiSSID, wifiPW);
        }

        @JavascriptInterface
        public void upFirmware(String filePath, String filesname) {//升级固件
            L.v("文件上传：" + filePath);
            XwebView.this.upFirmware(filePath, filesname);


        }

        /**
         * The page reports its state here. "LostConn" clears isLoad and forwards to the
         * minimised-view listener, and "Discovery" asks it to rediscover. Whatever the argument,
         * the waiting dialog is closed and the loading-timeout timer cancelled, which is what
         * stops the timeout alert from onCreate.
         */
        @JavascriptInterface
        public void notify(String arg) {
            L.v("webView接口 notify:" + arg);
            if (TextUtils.equals(arg, "LostConn")) {
                XwebView.this.isLoad = false;
                if (onWebVieMinListener != null) {
                    L.v("webView接口 notify: 接口调用了");
                    onWebVieMinListener.onNotify(arg);
                } else {
                    L.v("webView接口 notify: 没设置接口");
                }

            } else if (TextUtils.equals(arg, "Discovery")) {
                if (onWebVieMinListener != null) {
                    onWebVieMinListener.onDiscovery();
                }
            }
            closeWaitingDialog();
            if (timer != null) {

                timer.cancel(); //退出计时器
                timer.purge();
            }
        }

        @JavascriptInterface
        public void reDiscover(String arg) {
            L.v("通知断网，需要重新广播");
            isDeviceOnline();
        }


    }

    public OnWebViewListener getOnWebViewListener() {
        return onWebViewListener;
    }

    public void setOnWebViewListener(OnWebViewListener onWebViewListener) {
        this.onWebViewListener = onWebViewListener;
    }

    public OnWebViewMinListener getOnWebVieMinListener() {
        return onWebVieMinListener;
    }

    public void setOnWebVieMinListener(OnWebViewMinListener onWebVieMinListener) {
        this.onWebVieMinListener = onWebVieMinListener;
    }

    /**
     * download, onFinish and onBackButtonClick are triggered by downloadVideo, startPage and
     * finish respectively.
     */
    public interface OnWebViewListener {
        void download(String url);

        void onFinish();

        void onBackButtonClick();

        void onNotify(String arg);
    }

    /**
     * Triggered only from JsInteration.notify.
     */
    public interface OnWebViewMinListener {
        void onDiscovery();

        void onNotify(String arg);
    }


    /**
     * Reassigned on every upload failure, so its click handler always dismisses the latest failure
     * alert.
     */
    AlertView alertViewLoging2 = null;

    DeviceDiscover deviceDiscover;
    private HandlerThread thread;
    private Handler mHandler;

    /**
     * Starts one discovery round on a fresh HandlerThread, replacing the previous thread. The
     * DeviceDiscover runnable executes on that thread, and each reply is posted to the UI thread
     * for refreshList.
     */
    public void isDeviceOnline() {
        L.v("wifi测试   isDeviceOnline 发送广播");
        if (thread != null)
            thread.quitSafely();// ends once its discovery is done
        thread = new HandlerThread("MyHandlerThread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        if (deviceDiscover != null) {
            mHandler.removeCallbacks(deviceDiscover);
        }
        deviceDiscover = new DeviceDiscover(new DeviceDiscover.MyMessage() {
            @Override
            public void onMessage(Map<String, String> map) {
                Log.v("广播", "收到广播");

                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(map);
                    }
                });
            }
        });
        mHandler.post(deviceDiscover);
    }

    /**
     * Handles one discovery reply for a device. If it is the device on screen and its presentation
     * URL changed, the page is reopened there. Then every stored entry with the same name is
     * marked online with the new URL and the list is saved.
     */
    public void refreshList(Map<String, String> pmap) {
        Log.v("!!!=friendlyName", pmap.get("friendlyName"));
        Log.v("!!!=modelName", pmap.get("modelName"));
        Log.v("!!!=modelNumber", pmap.get("modelNumber"));
        Log.v("!!!=serialNumber", pmap.get("serialNumber"));
        Log.v("!!!=UDN", pmap.get("UDN"));
        Log.v("!!!=URLBase", pmap.get("URLBase"));
        Log.v("!!!=controlURL", pmap.get("controlURL"));
        Log.v("!!!=presentationURL", pmap.get("presentationURL"));
        if ((TextUtils.equals(pmap.get("friendlyName"), ssid))) {
            if (!url.contains(pmap.get("presentationURL"))) {
                L.v("页面刷新了,old url:" + url+", new url:"+deviceBean.getPresentationURL());
                // url becomes the bare presentation URL here, without the "?language=" suffix that
                // setDate appends.
                url = pmap.get("presentationURL");
                deviceBean.setPresentationURL(url);
                loadUrl();
            }
        }

        loadData();

        if (mDatas != null) {
            for (int i = 0; i < mDatas.size(); i++) {//判断收到广播的设备有列表上的哪个。
                DeviceBean deviceBean = mDatas.get(i);
                Log.v("!!!=wifiSSID", deviceBean.getWifiSsid());
                if (TextUtils.equals(pmap.get("friendlyName"), deviceBean.getWifiSsid())) {//找到列表中相机，并且修改了在线状态。
                    deviceBean.setOnline(true);
                    String presentationURL = pmap.get("presentationURL");
                    Log.v("test", "修改了连接状态" + deviceBean.getWifiSsid() + deviceBean.isOnline());
                    deviceBean.setPresentationURL(presentationURL);
                    // The whole mDatas list is written back each time a matching entry is updated.
                    listDataSave = new ListDataSave(oThis, "cameraList");
                    listDataSave.setDataList("javaBean", mDatas);// 保存数据。
                }
            }
        }

    }

    /**
     * Refills mDatas in place from the stored list, keeping the same list object if one already
     * exists.
     */
    public void loadData() {
        listDataSave = new ListDataSave(getContext(), "cameraList");

        //获取maps里面的数据
        Log.v("initData", "key=————————" + listDataSave.getDataList("javaBean").size());
        ArrayList<DeviceBean> devs = (ArrayList<DeviceBean>) listDataSave.getObjectList("javaBean", DeviceBean.class);
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        } else {
            mDatas.clear();
        }
        mDatas.addAll(devs);
    }

    /**
     * Returns the first entry whose SSID equals the argument, or null when none does.
     * TextUtils.equals treats two nulls as equal, so a null SSID matches an entry without one.
     */
    private DeviceBean getCurrentDeviceBean(ArrayList<DeviceBean> deviceBeans, String ssid) {
        DeviceBean bean = null;
        for (int i = 0; i < deviceBeans.size(); i++) {
            if (TextUtils.equals(deviceBeans.get(i).getWifiSsid(), ssid)) {
                bean = deviceBeans.get(i);
                break;
            }
        }

        return bean;
    }
}
