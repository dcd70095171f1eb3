/*
 * Shows one help page from the app's html folder on external storage in a WebView. The intent
 * extra "url" names the page file. That name is first used to look up a localized title in
 * html/list.json, then checked to resolve inside the html folder before the page loads. Every load
 * goes through loadUrl, which appends a language query parameter from the device locale. A tapped
 * link is loaded in the same view and sets backFlag, so Back returns to the starting page instead
 * of closing.
 */
package com.melrozo.xjzshou.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valterix.bean.ExampleBean;
import com.valterix.log.L;
import com.valterix.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrozo.xjzshou.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HelpActivity extends BaseActivity {
    private WebView webView;
    private String url = "http://www.help.example/cameraHelp.html";
    private String path;
    /**
     * True after any link tap; tells onBackPress to reload path instead of finishing.
     */
    private boolean backFlag = false;
    /**
     * Set from the locale in onCreate before the first loadUrl, so every load carries the right
     * language.
     */
    private boolean lanZH = false;

    /**
     * Appends language=zh or language=en to whatever query the URL already has, e.g.
     * ".../html/a.html" becomes ".../html/a.html?language=zh".
     */
    private void loadUrl(String url){
        webView.loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("language", lanZH?"zh":"en").build().toString());
    }

    /**
     * Canonical paths resolve ".." and links before comparing; the trailing separator stops a
     * sibling like "html2" from matching the "html" prefix. Any IOException counts as outside.
     */
    private boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Merges the "usage", "shootcase" and "nodisplay" arrays of list.json into one map keyed by
     * article, with later entries overwriting earlier ones of the same article. Returns null when
     * the file is empty or the title is absent; malformed JSON throws to the caller.
     */
    private ExampleBean getJosnText(String titlt){
        String filename=Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+oThis.getPackageName()+"/html/list.json";
        String result = FileUtils.readTextFile(new File(filename));
        ExampleBean constant=null;
        if (!(TextUtils.isEmpty(result))) {
            JsonParser parser=new JsonParser();
            JsonObject jsonObject=parser.parse(result).getAsJsonObject();
            JsonArray jsonArray= jsonObject.getAsJsonArray("usage");
            Map<String,ExampleBean> map=new HashMap<String,ExampleBean>();
            for(int i=0;i<jsonArray.size();i++){
                JsonObject item = jsonArray.get(i).getAsJsonObject();
                // Each array element wraps its object under an indexed key, e.g. element 1 of
                // "usage" is read from key "usage1".
                item = item.getAsJsonObject("usage"+i);
                ExampleBean exampleBean = new Gson().fromJson(item,ExampleBean.class);
                map.put(exampleBean.getArticle(), exampleBean);
            }
            jsonArray= jsonObject.getAsJsonArray("shootcase");
            for(int i=0;i<jsonArray.size();i++){
                JsonObject item = jsonArray.get(i).getAsJsonObject();
                item = item.getAsJsonObject("shootcase"+i);
                ExampleBean exampleBean = new Gson().fromJson(item,ExampleBean.class);
                map.put(exampleBean.getArticle(), exampleBean);
            }
            //此json数组记录的是不在前面展示的,只能通过此页面下载
            jsonArray= jsonObject.getAsJsonArray("nodisplay");
            for(int i=0;i<jsonArray.size();i++){
                JsonObject item = jsonArray.get(i).getAsJsonObject();
                item = item.getAsJsonObject("nodisplay"+i);
                ExampleBean exampleBean = new Gson().fromJson(item,ExampleBean.class);
                map.put(exampleBean.getArticle(), exampleBean);
            }

            constant=map.get(titlt);
        }
        return constant;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.v("[inpage:"+Thread.currentThread().getStackTrace()[2].getFileName()+","+Thread.currentThread().getStackTrace()[2].getLineNumber()+"]");
        StrictMode.VmPolicy.Builder localBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(localBuilder.build());
        if (Build.VERSION.SDK_INT >= 24) localBuilder.detectFileUriExposure();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        TextView textviewTilte = (TextView) findViewById(R.id.title_text);

        webView = (WebView) findViewById(R.id.webView);
        webView.setHorizontalScrollBarEnabled(false);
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
        // Fixed 100% zoom keeps page text size independent of the system font-scale setting.
        webView.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // 是否自动加载图片
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView loading the link itself; loadUrl reloads it
                // with the language parameter instead.
                if(url!="") {
                    loadUrl(url);
                    System.out.println("url:" + url);
                    backFlag = true;
                }
                return true;
            }
        });
        // May be null when the extra is absent; the lookups below then run with null.
        String isCase = getIntent().getStringExtra("url");

        Locale locale = getResources().getConfiguration().locale;
        // Only the language code is compared, so any "zh" region selects Chinese titles and pages.
        if(locale.getLanguage().equals("zh")){
            lanZH =true;
        }
        try{
            ExampleBean exam=getJosnText(isCase);
            if(exam!=null){
                if(lanZH){
                    textviewTilte.setText(exam.getTitle());
                }else{
                    textviewTilte.setText(exam.getTitleEN());
                }
                L.v("getTitle="+exam.getTitle()+" getTitleEN="+exam.getTitleEN());
            }
        }
        catch (Exception e){
            e.printStackTrace();
            textviewTilte.setText("标题");
        }

            L.v("helpActivity="+isCase+" lan:"+getResources().getConfiguration().locale);
            File htmlDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/html");
            // A name such as "../x" resolves outside htmlDir, fails the check and closes the page
            // before anything loads; a null extra becomes the file name "null" via String.valueOf.
            if (!isInsideFolder(htmlDir, new File(htmlDir, String.valueOf(isCase)))) {
                finish();
                return;
            }
            path = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/html/"+isCase;

        L.v("helpActivity path="+path +" "+locale.getLanguage()+" "+locale.getCountry()+" "+lanZH);
        webView.getSettings().setJavaScriptEnabled(true);
        loadUrl(path);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading about:blank before destroy clears the page; nulling the field makes later calls
        // skip this block.
        if (webView != null) {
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
    }

    /**
     * 返回键
     */
    private void onBackPress() {
        // After a followed link, Back reloads the start page rather than stepping through history;
        // on the start page it closes the activity.
        if (backFlag) {
            backFlag = false;
            loadUrl(path);
        } else
            finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 监控/拦截/屏蔽返回键
                // Back is routed to onBackPress and super.onKeyDown is not reached for it, so
                // default back handling does not also run.
                onBackPress();
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class JsInteration {
    }
}
