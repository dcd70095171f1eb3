/*
 * Runs the back camera in step with the lifecycle: onResume asks for the camera permission, a
 * grant opens the camera, and onPause always releases it. The preview needs both an open camera
 * and a ready surface, and whichever of openCamera and surfaceCreated comes second starts it;
 * surfaceReady records the surface side. Each preview frame goes to onPreviewFrame, and the first
 * decoded code, or a camera that fails to open, calls returnResult. returnResult releases the
 * camera, sets RESULT_OK with the result extras and finishes.
 */
package com.melrozo.xjzshou.activity.scan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.BaseActivity;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

/**
 * Reads a QR code from the back camera's preview frames (NV21: the Y plane in front is the
 * luminance ZXing reads), with CircleView's frame over the preview. Frames without a readable
 * code are skipped. Returns result_type 1 with result_string, the code's text; or result_type 2
 * when no code can be read: the camera does not open, or the code holds no text.
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_CAMERA = 1;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady = false;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        surfaceHolder = ((SurfaceView) findViewById(R.id.scan_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is asked for on every resume because onPause closes the camera; the null
        // check in openCamera makes a repeated grant do nothing while a camera is open.
        requestPermission(PERMISSION_CAMERA, REQUEST_CAMERA);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera on pause frees it for other apps, and the next onResume opens it
        // again.
        closeCamera();
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        openCamera();
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        Toasty.info(this, getString(R.string.scan_no_camera_permission)).show();
        // Without the permission the screen closes with no result set, so the caller receives
        // RESULT_CANCELED.
        finish();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws when the camera is busy or unavailable and returns null when
            // there is no back camera; both cases end up in the null check below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            L.v("camera open failed: " + e);
        }
        if (camera == null) {
            // A camera that cannot be opened returns type 2 with null text.
            returnResult(2, null);
            return;
        }
        // The preview display is turned 90 degrees for portrait; the frame bytes handed to
        // onPreviewFrame are not rotated by this.
        camera.setDisplayOrientation(90);
        // From now on every preview frame is delivered to onPreviewFrame, as soon as the preview
        // runs.
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // If the display cannot be attached, the failure is only logged and the preview is
            // started anyway.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            L.v("preview display failed: " + e);
        }
        camera.startPreview();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame reaches onPreviewFrame while or after the
            // camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The first width × height bytes of an NV21 frame are the luminance, and the source reads
        // that full area with no crop.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // A code that decodes to empty text still ends the scan, but as type 2.
            returnResult(TextUtils.isEmpty(result.getText()) ? 2 : 1, result.getText());
        } catch (ReaderException e) {
            // No readable code in this frame: wait for the next one.
        } finally {
            // The reader is reset after every frame, whether the decode succeeded or not, so no
            // state carries over to the next one.
            reader.reset();
        }
    }

    private void returnResult(int type, String text) {
        // closeCamera clears the preview callback, so no later frame can reach returnResult a
        // second time.
        closeCamera();
        Intent intent = new Intent();
        intent.putExtra("result_type", type);
        intent.putExtra("result_string", text);
        // Both outcomes are returned as RESULT_OK, and callers tell them apart by result_type.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops while the camera stays open; the next surfaceCreated attaches the
        // new surface and starts it again.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
