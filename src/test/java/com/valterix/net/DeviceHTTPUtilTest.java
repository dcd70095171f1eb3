/*
 * Runs DeviceHTTPUtil's request path against a local CameraStandIn that logs each path it serves.
 * A heartbeat sent with the wrong wifi key fails at the token step with a 401 and caches no token.
 * With the right key, the first heartbeat fetches a token and the second reuses it, so the logged
 * paths are /token, /token, /ka, /ka.
 */
package com.valterix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valterix.bean.DeviceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceHTTPUtilTest {
    private CameraStandIn camera;

    @Before
    public void setUp() throws IOException {
        camera = new CameraStandIn("aTLi_cam1", "k1", new File(System.getProperty("java.io.tmpdir")), 0);
        DeviceHTTPUtil.tokenBeanHashMap.clear();// earlier tests' tokens
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void aWrongKeyIsRefusedAndTheRightKeysTokenServesLaterRequests() throws Exception {
        DeviceBean bean = new DeviceBean();
        bean.setWifiSsid("aTLi_cam1");
        bean.setPresentationURL(camera.getBaseUrl());
        bean.setWifiKey("k2");
        assertEquals("token refused: 401", ka(bean));
        assertFalse(DeviceHTTPUtil.tokenBeanHashMap.containsKey("aTLi_cam1"));

        bean.setWifiKey("k1");
        assertEquals("ok", ka(bean));
        assertEquals("ok", ka(bean));
        assertEquals(Arrays.asList("/token", "/token", "/ka", "/ka"), camera.requests);
    }

    /** The answer to a heartbeat, or the failure's message. */
    private String ka(DeviceBean bean) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        // The path is the base URL plus "ka", so the base URL is expected to end in a slash, as
        // the logged "/ka" shows.
        new DeviceHTTPUtil().Call(RuntimeEnvironment.getApplication(), new RequestBean(bean.getPresentationURL() + "ka", bean, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures such as the refused token arrive here, and only their message is
                // compared.
                answer.complete(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answer.complete(response.body().string());
            }
        }));
        // Waits at most ten seconds, so a call that never answers fails the test with a timeout
        // instead of hanging the suite.
        return answer.get(10, TimeUnit.SECONDS);
    }
}
