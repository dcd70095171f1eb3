/*
 * Before starting this screen, the opener fills sAlbumFiles, sCurrentPosition, sCheckedCount and
 * sCallback, and it passes the Widget, the selection limit and the device in the intent. onCreate
 * copies the list and binds it to a GalleryView, which calls back clickItem, onCurrentChanged,
 * onCheckedChanged, download and delete; all of these act on sAlbumFiles at sCurrentPosition. A
 * delete goes to the camera over HTTP and changes the list only after the camera answers with
 * success, back on the main thread.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.DownloadActivity;
import com.melrozo.xjzshou.activity.VideoActivity;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.app.Contract;
import com.melrozo.xjzshou.album.mvp.BaseActivity;
import com.melrozo.xjzshou.album.util.AlbumUtils;
import com.melrozo.xjzshou.fragment.PhotoDeviceFragment_DateSort;
import com.valterix.bean.DeviceBean;
import com.valterix.download.DownloadBean;
import com.valterix.log.L;
import com.valterix.net.DeviceHTTPUtil;
import com.valterix.net.RequestBean;

import java.io.IOException;
import java.util.ArrayList;

import es.dmoral.toasty.Toasty;
import okhttp3.Call;
import okhttp3.Response;

/**
 * Preview of the camera's files ("devicBean" extra): download, delete on the camera, a video
 * plays in VideoActivity, a time-lapse folder opens Folder. Like GalleryActivity_local its input
 * comes in the statics, which finish() clears; sCallback (not set by Folder) hears of changes.
 */
public class GalleryActivity extends BaseActivity implements Contract.GalleryPresenter {

    /**
     * Index into sAlbumFiles of the page on screen; the opener sets it and onCurrentChanged keeps
     * it in range.
     */
    public static int sCurrentPosition;
    /**
     * Number of checked files, compared against mAllowSelectCount; finish resets it to 0.
     */
    public static int sCheckedCount;
    public static ArrayList<AlbumFile> sAlbumFiles;
    public static Callback sCallback;

    private Contract.GalleryView<AlbumFile> mView;
    /**
     * Maximum number of checked files; it is 0 when the extra is absent, which refuses every
     * check.
     */
    private int mAllowSelectCount;
    private DeviceBean mDeviceBean;
    private final DeviceHTTPUtil deviceHTTPUtil = new DeviceHTTPUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_gallery);

        // The view takes this activity as both its screen and its presenter.
        mView = new GalleryView<>(this, this);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras, because the bundle is used without a null check.
        Widget widget = bundle.getParcelable("KEY_INPUT_WIDGET");
        mAllowSelectCount = bundle.getInt("KEY_INPUT_LIMIT_COUNT");
        mDeviceBean = bundle.getParcelable("devicBean");

        // The pager works on its own copy: the opener's grid keeps its list until it reads the
        // camera again after a delete.
        sAlbumFiles = new ArrayList<>(sAlbumFiles);
        mView.setupViews(widget, true);
        mView.bindData(sAlbumFiles);
        // On page 0 the pager reports no change, so the page is shown directly.
        if (sCurrentPosition == 0) onCurrentChanged(sCurrentPosition);
        else mView.setCurrentItem(sCurrentPosition);
    }

    @Override
    public void clickItem(int currentItem) {
        // Type 2 plays, type 3 opens the folder screen, and anything else toggles the top and
        // bottom bars.
        AlbumFile file = sAlbumFiles.get(currentItem);
        if (file.getMediaType() == 2) {
            Intent intent = new Intent(getBaseContext(), VideoActivity.class);
            intent.putExtra("path", file.getPath());
            startActivity(intent);
        } else if (file.getMediaType() == 3) {
            Intent intent = new Intent(getBaseContext(), Folder.class);
            intent.putExtra("devicBean", mDeviceBean);
            intent.putExtra("folderFile", file);
            startActivity(intent);
        } else {
            View bar = findViewById(R.id.layout_bottom);
            View top = findViewById(R.id.layout_top);
            // Both bars take the opposite of the bottom bar's state, so they always show or hide
            // together.
            int visibility = bar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
            bar.setVisibility(visibility);
            top.setVisibility(visibility);
        }
    }

    @Override
    public void longClickItem(int currentItem) {
    }

    @Override
    public void onCurrentChanged(int currentItem) {
        // Clamps to the last page: after a delete shrinks the list to 3 files, a reported position
        // 3 becomes 2.
        sCurrentPosition = Math.min(currentItem, sAlbumFiles.size() - 1);
        mView.setTitle((sCurrentPosition + 1) + " / " + sAlbumFiles.size());
        AlbumFile file = sAlbumFiles.get(sCurrentPosition);
        mView.setChecked(file.isChecked());
        mView.setLayerDisplay(file.isDisable());
        mView.setDurationDisplay(file.getMediaType() == 2);
        // Duration is stored in seconds and convertDuration takes milliseconds, so 75 s is passed
        // as 75000.
        mView.setDuration(AlbumUtils.convertDuration(file.getDuration() * 1000L));
        // The same buttons GalleryView sets on a page change, here for the first page as well:
        // a frame can be downloaded only, a folder opens on a tap.
        int type = file.getMediaType();
        findViewById(R.id.btn_download).setVisibility(type == 3 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_delete).setVisibility(type == 3 || type == 4 ? View.GONE : View.VISIBLE);
        findViewById(R.id.folder_img).setVisibility(type == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged() {
        // Unchecking always succeeds; checking succeeds only below the limit. Example: with a
        // limit of 3 and 3 already checked, a fourth check is refused and the box is reset.
        AlbumFile file = sAlbumFiles.get(sCurrentPosition);
        if (file.isChecked()) {
            file.setChecked(false);
            sCheckedCount--;
        } else if (sCheckedCount < mAllowSelectCount) {
            file.setChecked(true);
            sCheckedCount++;
        } else {
            mView.setChecked(false);
            return;
        }
        // The opener hears only real changes, because a refused check has already returned.
        if (sCallback != null) sCallback.onPreviewChanged(file);
    }

    @Override
    public void download() {
        AlbumFile file = sAlbumFiles.get(sCurrentPosition);
        ArrayList<DownloadBean> list = new ArrayList<>();
        // Reuses PhotoDeviceFragment_DateSort's builder to turn the file and the device into one
        // DownloadBean.
        list.add(PhotoDeviceFragment_DateSort.newDownloadBean(file, mDeviceBean));
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putParcelableArrayListExtra("download_list", list);
        startActivity(intent);
    }

    @Override
    public void delete() {
        // Captured now, so the confirmed delete targets the page shown when the dialog opened,
        // even if the pager moves meanwhile.
        final AlbumFile file = sAlbumFiles.get(sCurrentPosition);
        AlertView alertView = new AlertView(null, getString(R.string.Confirm_to_delete), getString(R.string.cancel), null,
                new String[]{getString(R.string.delete_str)}, oThis, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Position 0 is the single entry of the button array, the delete button.
                if (position == 0) {
                    deleteOnCamera(file);
                }
            }
        });
        alertView.show();
        alertView.setCancelable(true);
    }

    /**
     * Deletes the file on the camera; once the camera confirms, the file leaves the pager (the
     * screen closes after the last one) and sCallback is told.
     */
    private void deleteOnCamera(final AlbumFile file) {
        // The URL is the device's presentation URL plus "delete/" and the file's ID. OkHttp
        // callbacks arrive off the main thread, hence the runOnUiThread calls below.
        deviceHTTPUtil.Call(this, new RequestBean(mDeviceBean.getPresentationURL() + "delete/" + file.getmID(), mDeviceBean, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.v("delete failed " + file.getmID() + " " + e);
                showDeleteFailed();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // Success is read before close; the body is not needed.
                final boolean deleted = response.isSuccessful();
                response.close();
                if (!deleted) {
                    L.v("delete refused " + file.getmID() + " " + response.code());
                    showDeleteFailed();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finish may have run while the request was in flight and cleared the
                        // list.
                        if (sAlbumFiles == null) return;
                        // AlbumFile does not override equals, so this removes the very object
                        // captured in delete.
                        sAlbumFiles.remove(file);
                        mView.bindData(sAlbumFiles);
                        // The opener is told which file went, by its path.
                        if (sCallback != null) sCallback.onDeleteItem(file.getPath());
                        if (sAlbumFiles.isEmpty()) {
                            finish();
                        } else {
                            // Example: deleting index 3, the last of 4 pages, leaves 3 files, so
                            // the index moves to 2.
                            if (sCurrentPosition >= sAlbumFiles.size()) {
                                sCurrentPosition = sAlbumFiles.size() - 1;
                            }
                            mView.setCurrentItem(sCurrentPosition);
                            // Called directly because the page at this index now holds a different
                            // file, and the pager may report no change for an unchanged index.
                            onCurrentChanged(sCurrentPosition);
                        }
                    }
                });
            }
        }));
    }

    private void showDeleteFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toasty.info(oThis, getString(R.string.album_delete_failed)).show();
            }
        });
    }

    @Override
    public void complete() {
        // Notified before finish, since finish clears sCallback.
        if (sCallback != null) sCallback.onPreviewComplete();
        finish();
    }

    /**
     * Camera files are not shared from here (this preview has no share button).
     */
    @Override
    public void tryShare() {
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Clearing the statics ends this session's shared state; the next opener must set them
        // again before starting the screen, or copying a null list in onCreate fails.
        sAlbumFiles = null;
        sCheckedCount = 0;
        sCurrentPosition = 0;
        sCallback = null;
        super.finish();
    }

    public interface Callback {
        void onPreviewChanged(AlbumFile file);

        void onPreviewComplete();

        void onDeleteItem(String file);
    }
}
