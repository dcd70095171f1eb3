/*
 * Builds one still picture from a camera's time-lapse frames. onCreate reads the camera and folder
 * from the intent, sizes the frame array from the folder's end index and starts loadFrames.
 * loadFrames downloads every frame on a background thread and posts progress, and at the end the
 * outcome, to the main thread. compose draws each strip from its chosen frame into a new bitmap;
 * it runs once after loading and again whenever TimesliceSetting returns an order. The loading
 * thread writes frames, width and height, and compose reads them only after the posted callback
 * has set framesLoaded; destroyed stops both the loop and that final callback.
 */
package com.melrozo.xjzshou.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.AlbumFile;
import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.net.DeviceHTTPUtil;

import java.io.IOException;

import es.dmoral.toasty.Toasty;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Time slice of a time-lapse folder ("folderFile", camera "devicBean"): the picture is cut into as
 * many vertical strips as the folder has frames, and strip i (from the left) is taken from frame
 * i + 1, or from the frames in reverse order when the order is 1. The setting button chooses the
 * order in TimesliceSetting.
 */
public class Timeslice extends BaseActivity {

    /**
     * A single client is shared by every frame request of this screen.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DeviceBean deviceBean;
    private AlbumFile folderFile;
    /**
     * Starts at 0, which keeps the frame order from left to right; it is sent to TimesliceSetting
     * and replaced by the result code it returns.
     */
    private int seq = 0;
    private ImageView imageView;
    private TextView progressText;

    /**
     * Taken from the folder's end index, and also the number of strips; frames are numbered from 1
     * to this value in their URLs.
     */
    private int frameCount;
    /**
     * Width and height come from the first frame that loads and stay 0 until then; a width of 0
     * means there is nothing to compose.
     */
    private int width;
    private int height;
    private Bitmap[] frames;
    private boolean framesLoaded;
    /**
     * Volatile because onDestroy sets it on the main thread while the loading thread reads it.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeslice);
        deviceBean = getIntent().getParcelableExtra("devicBean");
        folderFile = getIntent().getParcelableExtra("folderFile");
        imageView = (ImageView) findViewById(R.id.iv_timeslice);
        progressText = (TextView) findViewById(R.id.tv_timeslice_progress);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_timeslice_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TimesliceSetting.class);
                intent.putExtra("seq", seq);
                startActivityForResult(intent, 1);
            }
        });

        // An end index of 0 gives an empty array, so no request is made and nothing is drawn.
        frameCount = (int) folderFile.getTimelapse_end_index();
        frames = new Bitmap[frameCount];
        loadFrames();
    }

    /**
     * TimesliceSetting returns the chosen order as the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The result code itself is the new order, and any code other than 1 draws in frame
            // order; a settings screen closed without a result returns RESULT_CANCELED, which is
            // 0.
            seq = resultCode;
            // Before loading has finished nothing is drawn here; the load callback composes later
            // using whatever seq holds at that time.
            if (framesLoaded && width > 0) {
                compose();
            }
        }
    }

    /**
     * Index of the frame (0-based) that strip i of n comes from for the given order.
     */
    static int frameForStrip(int strip, int count, int order) {
        // For example, with count 5 and order 1, strip 0 takes frame 4 and strip 4 takes frame 0;
        // with any other order, strip i takes frame i.
        return order == 1 ? count - 1 - strip : strip;
    }

    /**
     * Left edge of strip i when a picture of the given width is cut into count strips.
     */
    static int stripLeft(int strip, int count, int width) {
        // The product is formed in long so that strip times width cannot overflow an int. The
        // rounding spreads evenly and stripLeft(count) equals width, so the strips tile the
        // picture with no gaps; width 1000 cut into 3 strips gives edges at 0, 333, 666 and 1000.
        return (int) ((long) strip * width / count);
    }

    /**
     * Fetches the frames one after the other (the same URLs as Folder).
     */
    private void loadFrames() {
        String domainURL = deviceBean.getPresentationURL();
        // The last character of the presentation URL is dropped before "/media/" is appended.
        final String presen = domainURL.substring(0, domainURL.length() - 1);
        // The access token is looked up by the camera's Wi-Fi SSID and added as a query to every
        // frame URL.
        final String tail = "?access_token=" + DeviceHTTPUtil.tokenBeanHashMap.get(deviceBean.getWifiSsid()).getAccess_token();
        final String folder = folderFile.getmID();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int failed = 0;
                // Frames are fetched one at a time; if the activity is destroyed the loop stops,
                // and the frames it has not reached stay null.
                for (int j = 0; j < frameCount && !destroyed; j++) {
                    // Progress is shown 1-based, so the first request reads 1 of frameCount.
                    final int loaded = j;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText(getString(R.string.timeslice_loading, loaded + 1, frameCount));
                        }
                    });
                    // Frame numbers are 1-based and padded with zeros to nine digits, so j = 0
                    // requests TLS_000000001.jpg.
                    String url = presen + "/media/" + folder + "/TLS_" + String.format("%09d", j + 1) + ".jpg" + tail;
                    Bitmap frame = fetch(url);
                    // A failed frame stays null, and its strip is left empty in the composed
                    // picture.
                    if (frame == null) {
                        failed++;
                        continue;
                    }
                    // Only the first successful frame sets the size, and compose cuts every frame
                    // with rectangles measured from it.
                    if (width == 0) {
                        width = frame.getWidth();
                        height = frame.getHeight();
                    }
                    frames[j] = frame;
                }
                final int failedFrames = failed;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the activity has been destroyed its views are gone, so this
                        // callback does nothing.
                        if (destroyed) return;
                        framesLoaded = true;
                        progressText.setVisibility(View.GONE);
                        // One toast covers any number of failed frames.
                        if (failedFrames > 0) {
                            Toasty.info(Timeslice.this, getString(R.string.FailedToLoad)).show();
                        }
                        // If no frame loaded, width is still 0 and only the progress text is
                        // hidden.
                        if (width > 0) {
                            compose();
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap fetch(String url) {
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-success status is logged and reported as null, which the loader counts as a
            // failed frame.
            if (!response.isSuccessful()) {
                L.v("Timeslice " + response.code() + " " + url);
                return null;
            }
            byte[] bytes = response.body().bytes();
            // decodeByteArray returns null for bytes it cannot decode, and the loader counts that
            // as a failure as well.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            L.v("Timeslice failed " + url + " " + e);
            return null;
        }
    }

    /**
     * Puts strip i of the frame that frameForStrip names at strip i's place.
     */
    private void compose() {
        // Each call starts from a new transparent bitmap, so a new order redraws the whole picture
        // from nothing.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        for (int i = 0; i < frameCount; i++) {
            Bitmap frame = frames[frameForStrip(i, frameCount, seq)];
            if (frame != null) {
                Rect strip = new Rect(stripLeft(i, frameCount, width), 0, stripLeft(i + 1, frameCount, width), height);
                // The same rectangle serves as source and destination, so each strip is copied
                // from the same place in its frame.
                canvas.drawBitmap(frame, strip, strip, null);
            }
        }
        imageView.setImageBitmap(picture);
    }

    @Override
    protected void onDestroy() {
        // The flag stops the loading thread after its current request and cancels its final
        // callback.
        destroyed = true;
        super.onDestroy();
    }
}
