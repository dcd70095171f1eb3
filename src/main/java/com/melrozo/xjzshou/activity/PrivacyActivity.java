/*
 * Shows the privacy page bundled in the app assets in a WebView, choosing Chinese or English from
 * the device locale, and tears the WebView down when the activity is destroyed.
 */
package com.melrozo.xjzshou.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valterix.log.L;
import com.melrozo.xjzshou.R;

public class PrivacyActivity extends BaseActivity {
    private WebView webView;
    private String url = "http://www.camera-vendor.example/cameraHelp.html";

    private void loadUrl(String url){
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.v("[inpage:"+ Thread.currentThread().getStackTrace()[2].getFileName()+","+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }

        });
        TextView tv_titletext = (TextView)findViewById(R.id.title_text);

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript is switched on before any page loads, so scripts in the bundled page run.
        webView.getSettings().setJavaScriptEnabled(true);

        tv_titletext.setText("");

        // This local url shadows the field of the same name, so the asset page is what gets
        // loaded.
        String url = "file:////android_asset/privacy.html";


        // Only the language "zh" gets the Chinese page; every other language, for example "fr",
        // falls back to "?language=en".
        if(getResources().getConfiguration().locale.getLanguage().equals("zh")){

            url = url+"?language=zh";
        }else{
            url = url+"?language=en";
        }
        loadUrl(url);
    }



    @Override
    protected void onStart(){
        super.onStart();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Loading is stopped and history and cache are cleared before destroy. The field is then
        // nulled so no later code reaches the destroyed view.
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
}
