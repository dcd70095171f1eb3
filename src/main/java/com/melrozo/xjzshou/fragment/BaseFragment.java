/*
 * Shared base for the app's fragments. It keeps the host as oThis from onAttach, gives subclasses
 * a key hook that returns false by default, and wraps runtime permissions. A subclass calls
 * requestPermission and overrides onPermissionGranted and onPermissionDenied. The answer arrives
 * either at once, when nothing is missing or the platform is below Android 6, or later through
 * onRequestPermissionsResult.
 */
package com.melrozo.xjzshou.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every fragment. Asks for runtime permissions through the fragment itself, so it works in
 * any host activity, and routes the results to onPermissionGranted or onPermissionDenied.
 */
public class BaseFragment extends Fragment {

    public static final String[] PERMISSION_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Null until onAttach, so requestPermission and permissionsAlertView need the fragment to be
     * attached.
     */
    public Activity oThis;
    protected String currentTabTag;//切换到的tab
    /**
     * Kept in a field so the dialog's own listener can dismiss it.
     */
    private AlertView mAlertViewExt = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        oThis = (Activity) context;
    }

    /**
     * 返回true表示fragment已处理按键
     */
    public boolean onKeyDownChild(int keyCode, KeyEvent event) {
        // Subclasses that handle a key override this; AlbumTabFragment's version forwards the key
        // to its child.
        return false;
    }

    public void setCurrentTabTag(String tag) {
        currentTabTag = tag;
    }

    protected void onPermissionGranted(int requestCode) {
    }

    protected void onPermissionDenied(int requestCode) {
    }

    protected void requestPermission(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only missing permissions are asked for: if read is already granted and write is not,
            // the request lists write alone.
            List<String> deniedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(oThis, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            if (deniedPermissions.isEmpty()) {
                // Called synchronously, before requestPermission returns, so the caller must be
                // ready for the grant callback at that point.
                onPermissionGranted(requestCode);
            } else {
                requestPermissions(deniedPermissions.toArray(new String[0]), requestCode);
            }
        } else {
            // Below Android 6 permissions are granted at install time, so the grant callback
            // always fires.
            onPermissionGranted(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // One denial denies the whole request: {GRANTED, DENIED} calls onPermissionDenied once and
        // stops.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                onPermissionDenied(requestCode);
                return;
            }
        }
        if (grantResults.length == 0) {// the dialog was cancelled or interrupted
            onPermissionDenied(requestCode);
            return;
        }
        // Reached only with a non-empty result in which every entry is granted.
        onPermissionGranted(requestCode);
    }

    /**
     * 权限引导窗口：0 为设置，打开系统设置；每个位置都关闭窗口并交给调用者
     */
    public void permissionsAlertView(int imageRes, OnItemClickListener onItemClickListener) {
        ViewGroup extView = (ViewGroup) LayoutInflater.from(oThis).inflate(R.layout.alertext_form_permissions, null);
        TextView txt_title = (TextView) extView.findViewById(R.id.text_info);
        ImageView mImageView = (ImageView) extView.findViewById(R.id.image_view);
        mImageView.setImageResource(imageRes);
        txt_title.setText(getString(R.string.Nevigate_the_phone_as_follows));
        mAlertViewExt = new AlertView(null, null, getString(R.string.cancel), null, new String[]{getString(R.string.Configure)}, oThis, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    // Opens the general settings screen, not this app's detail page.
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                mAlertViewExt.dismiss();
                onItemClickListener.onItemClick(o, position);
            }
        });
        mAlertViewExt.show();
        mAlertViewExt.addExtView(extView);
    }
}
