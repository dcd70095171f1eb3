/*
 * Wraps Android runtime permission requests for its subclasses. requestPermission keeps only the
 * permissions not yet granted and either reports success at once through onPermissionGranted or
 * asks the system. The system's answer comes back through onRequestPermissionsResult, which routes
 * it to onPermissionGranted or onPermissionDenied with the same request code. Subclasses override
 * those two hooks and switch on the code. onCreate stores the activity in oThis, which
 * permissionsAlertView uses to inflate and show its dialog, so that prompt may only be shown after
 * onCreate has run.
 */
package com.melrozo.xjzshou.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterix.log.L;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    // 动态权限：拍照、录制视频等所需的权限组
    public static final String[] PERMISSION_TAKE_PICTURE = {
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] PERMISSION_TAKE_VIDEO = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] PERMISSION_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] PERMISSION_CAMERA = {
            Manifest.permission.CAMERA
    };
    public static final String[] PERMISSION_FOREGROUND_SERVICE = {
            Manifest.permission.FOREGROUND_SERVICE
    };

    /**
     * Hook called with the caller's request code once every requested permission is held; the
     * default does nothing.
     */
    protected void onPermissionGranted(int requestCode) {
    }

    /**
     * Hook called when the system reports any denied permission or returns no results; the default
     * does nothing.
     */
    protected void onPermissionDenied(int requestCode) {
    }

    /**
     * Only the missing permissions reach the system. For example, PERMISSION_TAKE_PICTURE with
     * CAMERA already granted asks only for the two storage permissions. A granted result may
     * arrive later through onRequestPermissionsResult, so callers should act in the hooks rather
     * than after this call returns.
     */
    protected void requestPermission(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 版本判断
            //获取没有授予的权限
            List<String> deniedPermissions = getDeniedPermissions(this, permissions);
            if (deniedPermissions.isEmpty()) { // list为空,说明已经全部通过授权
                onPermissionGranted(requestCode);
            } else {
                String[] deniedPermissionArray = new String[deniedPermissions.size()];
                deniedPermissions.toArray(deniedPermissionArray);//转成数组
                ActivityCompat.requestPermissions(this, deniedPermissionArray, requestCode);
            }
        } else {
            // Below API 23 permissions are granted at install time, so success is reported
            // directly.
            onPermissionGranted(requestCode);
        }
    }

    /**
     * Final so subclasses react through the two hooks rather than here. An empty grantResults
     * array (the dialog was cancelled or interrupted) counts as denied.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //判断请求结果
        if (grantResults.length > 0 && isGrantedResult(grantResults)) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode);
        }

    }

    /**
     * 获取没有授予的权限
     */
    private static List<String> getDeniedPermissions(Context context, String... permissions) {
        List<String> requestList = new ArrayList<>(2);
        for (String permission : permissions) {
            //判断所需权限是否授予:  授予PackageManager.PERMISSION_GRANTED  拒绝PackageManager.PERMISSION_DENIED
            int permissionStatus = PermissionChecker.checkSelfPermission(context, permission);//v4包,可避免xml错误
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                //添加未授予的权限
                requestList.add(permission);
            }
        }

        return requestList;
    }

    /**
     * 权限判断
     */
    private static boolean isGrantedResult(int... grantResults) {
        // Returns true unless some entry equals PERMISSION_DENIED, so an empty array yields true;
        // that is why the caller checks the length first.
        for (int grantResult : grantResults) {
            //grantResults回调权限: 授予PackageManager.PERMISSION_GRANTED 拒绝PackageManager.PERMISSION_DENIED
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Holds this activity from onCreate on; it is null before that, and both permissionsAlertView
     * and subclasses dereference it.
     */
    public Activity oThis;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stack frame 0 is getStackTrace and frame 1 is this method, so frame 2 is whoever called
        // onCreate; for a subclass that is its own onCreate calling super.
        L.v("[inpage:" + Thread.currentThread().getStackTrace()[2].getFileName() + "," + Thread.currentThread().getStackTrace()[2].getLineNumber() + "]");
        super.onCreate(savedInstanceState);
        oThis = this;
    }
    private AlertView mAlertViewExt = null;//窗口拓展例子
    private InputMethodManager imm;

    /**
     * Shows an alert containing the given image and the navigation hint, with a Cancel button and
     * a Configure button. Position 0 opens the system Settings screen. The dialog is then
     * dismissed for every position, and the position is passed on to the caller's listener.
     */
    public void permissionsAlertView(int imageRes, OnItemClickListener onItemClickListener) {
        imm = (InputMethodManager) oThis.getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        ViewGroup extView = (ViewGroup) LayoutInflater.from(oThis).inflate(R.layout.alertext_form_permissions, null);
        TextView txt_title = (TextView) extView.findViewById(R.id.text_info);
        ImageView mImageView = (ImageView) extView.findViewById(R.id.image_view);

        mImageView.setImageResource(imageRes);
        txt_title.setText(getString(R.string.Nevigate_the_phone_as_follows));
        mAlertViewExt = new AlertView(null, null, getString(R.string.cancel), null, new String[]{getString(R.string.Configure)}, oThis, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    Intent intent_ = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent_);
                }
                mAlertViewExt.dismiss();
                onItemClickListener.onItemClick(o, position);

            }
        });
        mAlertViewExt.show();

        // The inflated image-and-text view is attached to the alert after it has been shown.
        mAlertViewExt.addExtView(extView);
    }
}
