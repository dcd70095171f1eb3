/*
 * Chooses between two bodies when the view is created: a child PhotoDeviceFragment_DateSort when
 * the host reports a current camera, or a local grid filled by MediaReadTask. The local path runs
 * initLocalAlbum and asks for storage permission, and the grant starts the read. onScanCallback
 * copies the result into albumFiles, the one list that both the adapter and GalleryActivity_local
 * hold. Changes made in the gallery come back through the GalleryActivity_local.Callback methods,
 * which redraw the grid. mediaReadTask also serves as a guard, so at most one read runs at a time.
 */
package com.melrozo.xjzshou.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.AlbumFolder;
import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.app.album.AlbumAdapter;
import com.melrozo.xjzshou.album.app.album.data.MediaReadTask;
import com.melrozo.xjzshou.album.app.gallery.GalleryActivity_local;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;
import com.valterix.bean.DeviceBean;
import com.valterix.log.L;

import java.util.ArrayList;

/**
 * The album tab (and the body of PhotoDeviceActivity). With a current camera it shows that
 * camera's album as a child fragment (PhotoDeviceFragment_DateSort); otherwise the local album of
 * downloaded photos and videos, whose items open GalleryActivity_local.
 */
public class AlbumTabFragment extends BaseFragment implements MediaReadTask.Callback, GalleryActivity_local.Callback {

    /**
     * Implemented by the hosting activity.
     */
    public interface ActivityCallback {
        DeviceBean getCurrentDeviceBean(String tag);

        /**
         * Whether the activity asked for the camera album since it was last shown.
         */
        boolean getToOnlineAlbum();

        void resetToOnlineAlbum();
    }

    private static final int CODE_PERMISSION_STORAGE = 1;

    private ActivityCallback activityCallback;
    /**
     * Set in onCreateView; onResume reads it to tell which body is shown.
     */
    private DeviceBean currentDeviceBean;
    private View localLayout;
    private View emptyView;
    private AlbumAdapter albumAdapter;
    /**
     * Final and, in this class, only cleared and refilled, so the adapter and the gallery keep
     * seeing the same list object.
     */
    private final ArrayList<AlbumFile> albumFiles = new ArrayList<>();
    private Widget widget;
    private MediaReadTask mediaReadTask;
    /**
     * Set once the storage grant arrives; until then onResume does not read media.
     */
    private boolean storageGranted;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ActivityCallback; any other activity fails this cast.
        activityCallback = (ActivityCallback) context;
    }

    public DeviceBean getCurrentDeviceBean() {
        return currentDeviceBean;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_album_tab, container, false);
        localLayout = v.findViewById(R.id.album_tab_local);
        emptyView = v.findViewById(R.id.album_tab_empty_view);
        ((TextView) v.findViewById(R.id.album_tab_title)).setText(R.string.album);

        currentDeviceBean = activityCallback.getCurrentDeviceBean(getTag());
        // The activity's request for the camera album is used up here; the camera album needs a
        // current camera to list.
        if (activityCallback.getToOnlineAlbum()) {
            activityCallback.resetToOnlineAlbum();
        }
        L.v("AlbumTabFragment camera:" + (currentDeviceBean != null ? currentDeviceBean.getWifiSsid() : null));
        if (currentDeviceBean != null) {
            localLayout.setVisibility(View.GONE);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.album_tab_content, new PhotoDeviceFragment_DateSort()).commit();
        } else {
            // With no camera, a child left in the child fragment manager from an earlier view,
            // when a camera was current, is removed so that only the local album shows.
            Fragment child = getChildFragmentManager().findFragmentById(R.id.album_tab_content);
            if (child != null) {
                getChildFragmentManager().beginTransaction().remove(child).commit();
            }
            initLocalAlbum(v);
        }
        return v;
    }

    private void initLocalAlbum(View v) {
        widget = Widget.newDarkBuilder(getContext()).build();
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.album_tab_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        albumAdapter = new AlbumAdapter(getContext(), false, 1, widget.getMediaItemCheckSelector());
        // Because albumFiles itself is handed over, later refills only need notifyDataSetChanged.
        albumAdapter.setAlbumFiles(albumFiles);
        albumAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openGallery(position);
            }
        });
        albumAdapter.setCheckedClickListener(new OnCheckedClickListener() {
            @Override
            public void onCheckedClick(CompoundButton compoundButton, int position) {
                // Writes the box state back into the shared AlbumFile so it survives rebinding.
                albumFiles.get(position).setChecked(compoundButton.isChecked());
            }
        });
        albumAdapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The local album has no select mode: a long press opens nothing.
                return false;
            }
        });
        recyclerView.setAdapter(albumAdapter);
        // This comes last because a grant already held calls onPermissionGranted at once, and that
        // starts a read whose callback needs albumAdapter in place.
        requestPermission(PERMISSION_STORAGE, CODE_PERMISSION_STORAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Files downloaded meanwhile show up when the tab comes back.
        if (currentDeviceBean == null && storageGranted) {
            readLocalMedia();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        storageGranted = true;
        readLocalMedia();
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        // When storage is denied the grid stays empty and only the empty view shows; no read is
        // started, and onResume keeps skipping the read.
        emptyView.setVisibility(View.VISIBLE);
    }

    private void readLocalMedia() {
        // A read already running is not started twice; onScanCallback clears the field.
        if (mediaReadTask != null) return;
        // The local album opens files with a tap; no check boxes are shown.
        AlbumFile.isDisabledChecked = true;
        mediaReadTask = new MediaReadTask(getContext(), this);
        mediaReadTask.execute();
    }

    @Override
    public void onScanCallback(ArrayList<AlbumFolder> albumFolders, ArrayList<AlbumFile> checkedFiles) {
        mediaReadTask = null;
        // The result can arrive after the view is destroyed and is then dropped, but mediaReadTask
        // is already cleared, so a later resume can read again.
        if (getView() == null || albumAdapter == null) return;
        albumFiles.clear();
        // Only the files of the first folder are shown.
        albumFiles.addAll(albumFolders.get(0).getAlbumFiles());
        albumAdapter.notifyDataSetChanged();
        emptyView.setVisibility(albumFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The gallery gets this tab's own list, so a file it deletes leaves the grid as well.
     */
    private void openGallery(int position) {
        // Static fields pass the list and the callback by reference instead of through the Intent.
        GalleryActivity_local.sAlbumFiles = albumFiles;
        GalleryActivity_local.sCheckedCount = 0;
        GalleryActivity_local.sCurrentPosition = position;
        GalleryActivity_local.sCallback = this;
        Intent intent = new Intent(getContext(), GalleryActivity_local.class);
        intent.putExtra("KEY_INPUT_WIDGET", widget);
        intent.putExtra("KEY_INPUT_FUNCTION", 2);
        intent.putExtra("KEY_INPUT_LIMIT_COUNT", albumFiles.size());
        startActivity(intent);
    }

    @Override
    public void onPreviewChanged(AlbumFile file) {
        // The gallery works on albumFiles itself, so a redraw is all that is needed here.
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPreviewComplete() {
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteItem(String file) {
        albumAdapter.notifyDataSetChanged();
        // A delete in the gallery may have emptied the list, so the empty view is checked again.
        emptyView.setVisibility(albumFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The camera album, when shown, sees the key first.
     */
    @Override
    public boolean onKeyDownChild(int keyCode, KeyEvent event) {
        Fragment child = getChildFragmentManager().findFragmentById(R.id.album_tab_content);
        // Returns false when no child is shown or the child is not a BaseFragment, which leaves
        // the key to the caller.
        return child instanceof BaseFragment && ((BaseFragment) child).onKeyDownChild(keyCode, event);
    }
}
