/*
 * Call looks up the camera's token in the shared static map. With a token it sends the request at
 * once. Without one it first asks the camera for a token and sends the request from that answer.
 * Both requests use the one static OkHttpClient, and every outcome reaches the RequestBean's
 * callback on an OkHttp background thread.
 */
package com.valterix.net;

import android.content.Context;

import com.google.gson.Gson;
import com.valterix.bean.DeviceBean;
import com.valterix.bean.TokenBean;
import com.valterix.log.L;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to a camera. The camera answers a request only with its access token, which it gives
 * for its key K:
 *   GET presentationURL + "token?key=K"  ->  {"access_token":"..."}  (401 for a wrong key)
 * The token is kept per SSID in tokenBeanHashMap (and in the camera's DeviceBean), and every
 * request goes out as GET url + "?access_token=" + token.
 */
public class DeviceHTTPUtil {

    /** Access tokens by the camera's Wi-Fi SSID. */
    public static HashMap<String, TokenBean> tokenBeanHashMap = new HashMap<>();

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Gets a token first when none is stored for the camera's SSID, then makes the request. The
     * answer, a failure, or a refused token (as an IOException) goes to the request's callback.
     */
    public void Call(Context context, final RequestBean requestBean) {
        final DeviceBean deviceBean = requestBean.getDeviceBean();
        // Keyed by Wi-Fi SSID; a stored token is reused as it is.
        TokenBean tokenBean = tokenBeanHashMap.get(deviceBean.getWifiSsid());
        if (tokenBean != null) {
            request(requestBean, tokenBean);
            return;
        }
        // "token" is appended directly to presentationURL, so that URL must end with "/".
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, and addQueryParameter
        // percent-encodes the key.
        HttpUrl tokenUrl = HttpUrl.get(deviceBean.getPresentationURL() + "token").newBuilder()
                .addQueryParameter("key", deviceBean.getWifiKey()).build();
        client.newCall(new Request.Builder().url(tokenUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                requestBean.getCallback().onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it; it is read before the status check
                // so that a refusal's body can be logged.
                String result = response.body().string();
                if (!response.isSuccessful()) {
                    L.v("token refused " + response.code() + " " + result);
                    requestBean.getCallback().onFailure(call, new IOException("token refused: " + response.code()));
                    return;
                }
                TokenBean tokenBean = new Gson().fromJson(result, TokenBean.class);
                // Stored before the request is sent, so later Calls for the same SSID skip the
                // token step.
                tokenBeanHashMap.put(deviceBean.getWifiSsid(), tokenBean);
                deviceBean.setTokenBean(tokenBean);
                request(requestBean, tokenBean);
            }
        });
    }

    private void request(RequestBean requestBean, TokenBean tokenBean) {
        // The token is appended as it is after "?", so the request URL must not carry a query of
        // its own.
        String url = requestBean.getUrl() + "?access_token=" + tokenBean.getAccess_token();
        client.newCall(new Request.Builder().url(url).build()).enqueue(requestBean.getCallback());
    }
}
