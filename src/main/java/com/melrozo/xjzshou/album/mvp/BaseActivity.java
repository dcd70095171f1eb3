/*
 * Base activity that applies the configured locale on creation and wraps runtime permission
 * requests. Subclasses call requestPermission with one of the permission arrays and a request
 * code. They get the answer in onPermissionGranted or onPermissionDenied, either at once when
 * nothing is missing or, after the system dialog, through the final onRequestPermissionsResult.
 * bye() goes back as if the back key were pressed.
 */
package com.melrozo.xjzshou.album.mvp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;

import com.melrozo.xjzshou.album.Album;
import com.melrozo.xjzshou.album.util.AlbumUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Module call the base class of the Activity.</p>
 */
public class BaseActivity extends AppCompatActivity implements Bye {

    public static final String[] PERMISSION_TAKE_PICTURE = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSION_TAKE_VIDEO = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSION_STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public Activity oThis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on creation, so it is null before onCreate runs.
        oThis = this;

        // Applied after super.onCreate and before any subclass code that follows, using the locale
        // from the album configuration.
        AlbumUtils.applyLanguageForContext(this, Album.getAlbumConfig().getLocale());
    }

    protected void requestPermission(String[] permissions, int requestCode) {
        // Below API 23 permissions are granted at install time, so the request counts as granted
        // without asking.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> deniedPermissions = getDeniedPermissions(this, permissions);
            // Only missing permissions are requested; if none are missing, the granted callback
            // runs synchronously inside this call.
            if (deniedPermissions.isEmpty())
                onPermissionGranted(requestCode);
            else {
                String[] array = new String[deniedPermissions.size()];
                deniedPermissions.toArray(array);
                ActivityCompat.requestPermissions(this, array, requestCode);
            }
        } else
            onPermissionGranted(requestCode);
    }

    /**
     * Final so subclasses answer through onPermissionGranted and onPermissionDenied. One denied
     * entry, or none at all (the dialog was cancelled or interrupted), makes the whole request denied.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check matters because isGrantedResult returns true for an empty array.
        if (grantResults.length > 0 && isGrantedResult(grantResults)) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode);
        }
    }

    protected void onPermissionGranted(int requestCode) {
    }

    protected void onPermissionDenied(int requestCode) {
    }

    @Override
    public void bye() {
        onBackPressed();
    }

    private static List<String> getDeniedPermissions(Context context, String... permissions) {
        // Capacity 2 is only a starting size; the list grows to hold every denied permission.
        List<String> deniedPermissionList = new ArrayList<>(2);
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED)
                deniedPermissionList.add(permission);
        }
        return deniedPermissionList;
    }

    /**
     * Returns false if any entry is PERMISSION_DENIED, so {GRANTED, DENIED} gives false, while an
     * empty array gives true.
     */
    private static boolean isGrantedResult(int... grantResults) {
        boolean result = true;
        for (int grantResult : grantResults)
            if (grantResult == PackageManager.PERMISSION_DENIED)
                result = false;
        return result;
    }
}
