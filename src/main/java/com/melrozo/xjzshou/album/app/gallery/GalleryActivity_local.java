/*
 * Shows a full-screen pager over a shared static list of album files and acts as presenter for a
 * GalleryView_local, which reports page changes, taps, check toggles, share and delete requests
 * back here. The caller must fill sAlbumFiles, sCurrentPosition, sCheckedCount and sCallback
 * before starting the activity, and must pass the widget, function and limit count as intent
 * extras, because onCreate reads both. Check changes, completion and deletions update the shared
 * list and counter and are reported through sCallback. finish resets all four statics so nothing
 * carries over to the next launch. Media type 2 is handled as video throughout, and type 1 as a
 * picture when deleting.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valterix.log.L;
import com.valterix.tools.ShareUtil;
import com.valterix.utils.DeviceTools;
import com.valterix.utils.FileUtils;
import com.valterix.utils.ScreenAdapterUtil;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.VideoActivity;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.app.Contract;
import com.melrozo.xjzshou.album.mvp.BaseActivity;
import com.melrozo.xjzshou.album.util.AlbumUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>图片预览界面。</p>
 */
public class GalleryActivity_local extends BaseActivity implements Contract.GalleryPresenter {

    /**
     * 当前位置
     */
    public static int sCurrentPosition;
    /**
     * 已经勾选的个数。
     */
    public static int sCheckedCount;
    /**
     * 数据源。
     */
    public static ArrayList<AlbumFile> sAlbumFiles;
    /**
     * Receives check, completion and deletion events; it is called without a null check, so it
     * must be set before any check toggle, complete or delete.
     */
    public static Callback sCallback;

    /**
     * Delete confirmation dialog, built on the first delete request and reused for later ones.
     */
    AlertView alertView;

    private Contract.GalleryView<AlbumFile> mView;

    /**
     * Picks the message set: 0 image, 1 video, 2 album; any other value makes onCheckedChanged at
     * the limit, and complete with nothing checked, throw AssertionError.
     */
    private int mFunction;
    private Widget mWidget;
    /**
     * Maximum number of files that may be checked, shown as the denominator of the finish text; a
     * missing extra reads as 0.
     */
    private int mAllowSelectCount;
    private View mBtnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only screens without a notch drop the title bar and go full-screen; both must be
        // requested before super.onCreate and setContentView, because window features cannot be
        // requested once content is set.
        if (ScreenAdapterUtil.hasNotchScreen(this)) {
            L.v("这是异型屏");
        } else {
            L.v("这不是异型屏");
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_gallery_local);

        // The view looks up its widgets in its constructor, so it must be created after
        // setContentView.
        mView = new GalleryView_local<>(this, this);
        mBtnBack = findViewById(R.id.button_back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The launching intent must carry extras, since bundle is used without a null check;
        // getInt returns 0 for an absent key.
        Bundle bundle = getIntent().getExtras();
        mWidget = bundle.getParcelable("KEY_INPUT_WIDGET");
        mFunction = bundle.getInt("KEY_INPUT_FUNCTION");
        mAllowSelectCount = bundle.getInt("KEY_INPUT_LIMIT_COUNT");

        mView.setupViews(mWidget, true);
        mView.bindData(sAlbumFiles);
        // Position 0 is handled directly because ViewPager fires no page-selected callback when
        // set to the page it already shows, so the title would never be filled in; other positions
        // reach onCurrentChanged through the pager listener.
        if (sCurrentPosition == 0) onCurrentChanged(sCurrentPosition);
        else mView.setCurrentItem(sCurrentPosition);
        setCheckedCount();
    }

    /**
     * 设置已经选中的Check数量。
     */
    private void setCheckedCount() {
        // With label Done, 2 checked and a limit of 9, the text is Done(2 / 9).
        String check = getString(R.string.album_menu_finish) + "(" + sCheckedCount + " / " + mAllowSelectCount + ")";
        mView.setCompleteText(check);
    }

    @Override
    public void clickItem(int currentItem) {
        // Video (type 2) opens VideoActivity with the file path; any other type toggles the top
        // and bottom bars together, keyed off the bottom bar's visibility.
        AlbumFile file = sAlbumFiles.get(currentItem);

        if (file.getMediaType() == 2) {
            Intent intent = new Intent(getBaseContext(), VideoActivity.class);
            String path = file.getPath();
            intent.putExtra("path", path);
            L.v("clickItem playVideo:" + path);
            startActivity(intent);
        } else {
            View bar = findViewById(R.id.layout_bottom);
            View top = findViewById(R.id.layout_top);
            if (bar.getVisibility() == View.GONE) {
                bar.setVisibility(View.VISIBLE);
                top.setVisibility(View.VISIBLE);
            } else {
                bar.setVisibility(View.GONE);
                top.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void longClickItem(int currentItem) {

    }

    @Override
    public void onCurrentChanged(int currentItem) {
        sCurrentPosition = currentItem;
        // Clamps the stored position to the last index, e.g. currentItem 5 with 5 files becomes 4
        // and the title reads 5 / 5; with an empty list it becomes -1 and the title reads 0 / 0.
        if (sCurrentPosition > (sAlbumFiles.size() - 1)) {
            sCurrentPosition = sAlbumFiles.size() - 1;
        }
        mView.setTitle((sCurrentPosition + 1) + " / " + sAlbumFiles.size());
        // Per-file state is refreshed only when the raw index is in range.
        if (currentItem < sAlbumFiles.size()) {
            AlbumFile file = sAlbumFiles.get(currentItem);
            mView.setChecked(file.isChecked());
            mView.setLayerDisplay(file.isDisable());
            if (file.getMediaType() == 2) {
                // Videos get a formatted duration and the play icon; other types hide the icon.
                mView.setDuration(AlbumUtils.convertDuration(file.getDuration()));
                mView.setDurationDisplay(true);
            } else {
                mView.setDurationDisplay(false);
            }
        }
    }

    @Override
    public void onCheckedChanged() {
        // Unchecking always succeeds; checking is refused once the count has reached the limit,
        // e.g. limit 3 with 3 checked shows a toast and resets the view's check mark without
        // touching the file or the count.
        AlbumFile file = sAlbumFiles.get(sCurrentPosition);
        if (file.isChecked()) {
            file.setChecked(false);
            sCallback.onPreviewChanged(file);
            sCheckedCount--;
        } else {
            if (sCheckedCount >= mAllowSelectCount) {
                int message;
                switch (mFunction) {
                    case 0: {
                        message = R.plurals.album_check_image_limit;
                        break;
                    }
                    case 1: {
                        message = R.plurals.album_check_video_limit;
                        break;
                    }
                    case 2: {
                        message = R.plurals.album_check_album_limit;
                        break;
                    }
                    default: {
                        throw new AssertionError("This should not be the case.");
                    }
                }
                // The limit is passed twice, once to pick the plural form and once to fill the
                // placeholder.
                mView.toast(getResources().getQuantityString(message, mAllowSelectCount, mAllowSelectCount));
                mView.setChecked(false);
            } else {
                file.setChecked(true);
                sCallback.onPreviewChanged(file);
                sCheckedCount++;
            }
        }
        setCheckedCount();
    }

    @Override
    public void download() {

    }

    @Override
    public void delete() {
        deleteAlert();
    }

    @Override
    public void complete() {
        // Refuses to finish with a function-specific toast when nothing is checked.
        if (sCheckedCount == 0) {
            int message;
            switch (mFunction) {
                case 0: {
                    message = R.string.album_check_image_little;
                    break;
                }
                case 1: {
                    message = R.string.album_check_video_little;
                    break;
                }
                case 2: {
                    message = R.string.album_check_album_little;
                    break;
                }
                default: {
                    throw new AssertionError("This should not be the case.");
                }
            }
            mView.toast(message);
        } else {
            // Must run before finish, which sets sCallback to null.
            sCallback.onPreviewComplete();
            finish();
        }

    }

    @Override
    public void tryShare() {
        Log.v("#", "调用了分享一个");

        // When the connected Wi-Fi SSID starts with a fixed prefix, a dialog is shown instead of
        // sharing.
        String wifissid = DeviceTools.getWIFISSID(oThis);
        L.v("当前连接的WIFI:" + wifissid);
        if (!TextUtils.isEmpty(wifissid) && wifissid.startsWith("aTLi")) {
            showWifiError(true);
            return;
        }


        String path = sAlbumFiles.get(sCurrentPosition).getPath();
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(path);
        // The grant flags let the receiving app open the file URI built below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = ShareUtil.getFileUri(oThis, file);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        String fileType = null;
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            fileType = oThis.getContentResolver().getType(uri);
        }
        if (TextUtils.isEmpty(fileType)) {
            fileType = ShareUtil.getFileType(path);
        }
        if (TextUtils.isEmpty(fileType)) {
            fileType = "*/*";
        }
        L.v("分享=" + fileType);

        intent.setDataAndType(uri, fileType);
        try {
            // The chooser is titled with the file name; a failure to start it is caught and only
            // logged.
            oThis.startActivity(Intent.createChooser(intent, file.getName()));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // The back button, back key, complete and deleting the last item all end here, so the
        // statics are cleared on every exit through finish.
        sAlbumFiles = null;
        sCheckedCount = 0;
        sCurrentPosition = 0;
        sCallback = null;
        super.finish();
    }

    /**
     * Callback.
     */
    public interface Callback {
        /**
         * Called after a file's checked flag flips, so the caller can mirror the change.
         */
        void onPreviewChanged(AlbumFile file);

        /**
         * Called only when the user confirms with at least one file checked.
         */
        void onPreviewComplete();

        /**
         * Receives the path of a file just removed from the list.
         */
        void onDeleteItem(String file);

    }


    public void deleteAlert() {
        if (alertView == null) {
            alertView = new AlertView(null, getString(R.string.Confirm_to_delete), getString(R.string.cancel), null,
                    new String[]{getString(R.string.delete_str)},
                    oThis, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, final int position) {
                    // Position 0 runs the deletion; position 1 dismisses the dialog.
                    switch (position) {
                        case 0:
                            AlbumFile.isDisabledChecked = true;
                            Log.v("#", sCurrentPosition + "我跳了1=" + sAlbumFiles.size());

                            AlbumFile albumFile = sAlbumFiles.get(sCurrentPosition);
                            String path = albumFile.getPath();
                            // Keeps the counter equal to the checked files still in the list.
                            if (albumFile.isChecked()) {
                                sCheckedCount--;
                            }


                            // Type 2 is deleted as a video and type 1 as a picture; other types
                            // are only removed from the list.
                            if (albumFile.getMediaType() == 2) {
                                FileUtils.deleteVideo(path, oThis);
                            } else if (albumFile.getMediaType() == 1) {
                                FileUtils.deletePicture(path, oThis);
                            }
                            // Removes by index, rebuilds the pager with a fresh adapter, then
                            // reports the path.
                            sAlbumFiles.remove(sCurrentPosition);
                            mView.bindData(sAlbumFiles);
                            sCallback.onDeleteItem(path);

                            Log.v("#", sCurrentPosition + "我跳了2=" + sAlbumFiles.size());
                            if (sAlbumFiles.size() == 0) {
                                finish();
                            } else {

                                // Clamps after removing the last page, e.g. deleting index 3 of 4
                                // leaves size 3, so the position becomes 2.
                                if (sCurrentPosition >= sAlbumFiles.size()) {
                                    sCurrentPosition = sAlbumFiles.size() - 1;
                                }
                                mView.setCurrentItem(sCurrentPosition);
                                // Called directly so the title and state refresh even when the
                                // pager reports no page change.
                                onCurrentChanged(sCurrentPosition);
                            }
                            break;
                        case 1:
                            alertView.dismiss();
                            break;
                    }
                }
            });

        }
        // Cancelable is reapplied on every show.
        alertView.show();
        alertView.setCancelable(true);
    }

    /**
     * Shows a custom dialog whose first button opens the system Wi-Fi settings, choosing the
     * activity class by SDK level; the parameter controls whether a touch outside closes it.
     */
    private void showWifiError(boolean cancelabled) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(oThis, R.style.dialog);
        View mView = getLayoutInflater().inflate(R.layout.dialog_error_wifi, null);
        builder.setView(mView);
        final android.support.v7.app.AlertDialog mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(cancelabled);
        TextView title = (TextView) mView.findViewById(R.id.title);
        title.setText(getString(R.string.Attention));
        TextView content = (TextView) mView.findViewById(R.id.content);
        content.setText(getString(R.string.AP_not_share));
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView download = (TextView) mView.findViewById(R.id.download);
        TextView cancel = (TextView) mView.findViewById(R.id.cancel);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                Intent intent = new Intent();
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
                } else {
                    intent.setClassName("com.android.settings", "com.android.settings.wifi.WifiSettings");
                }
                oThis.startActivityForResult(intent, 1);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

}
