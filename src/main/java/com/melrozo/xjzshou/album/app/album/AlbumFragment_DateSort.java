/*
 * Shows one device's media in a sticky-header grid and lets the user pick, preview and act on
 * items. onCreateView reads the device from the parent tab fragment, wires the grid listeners and
 * the type radio group, and initializeArgument turns the checked radio button into a function code
 * and fixed limits. showDeviceMedia hands a folder to a StickyGridAdapter. Check clicks, gallery
 * callbacks and converted files all feed mCheckedList, which callbackResult passes to a
 * ThumbnailBuildTask whose callback delivers to the static sResult action. The static
 * AlbumFile.isDisabledChecked flag, flipped by initSelectButton, switches the grid between
 * browsing and select mode.
 */
package com.melrozo.xjzshou.album.app.album;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.adapter.StickyGridAdapter;
import com.melrozo.xjzshou.album.Action;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.AlbumFolder;
import com.melrozo.xjzshou.album.Filter;
import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.app.Contract;
import com.melrozo.xjzshou.album.app.album.data.MediaReadTask;
import com.melrozo.xjzshou.album.app.album.data.PathConvertTask;
import com.melrozo.xjzshou.album.app.album.data.ThumbnailBuildTask;
import com.melrozo.xjzshou.album.app.gallery.Folder;
import com.melrozo.xjzshou.album.app.gallery.GalleryActivity;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;
import com.melrozo.xjzshou.album.impl.OnLongClickListener;
import com.melrozo.xjzshou.album.widget.ColorProgressBar;
import com.melrozo.xjzshou.album.widget.LoadingDialog;
import com.melrozo.xjzshou.fragment.AlbumTabFragment;
import com.melrozo.xjzshou.fragment.BaseFragment;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumFragment_DateSort extends BaseFragment implements Contract.AlbumPresenter, MediaReadTask.Callback, GalleryActivity.Callback, PathConvertTask.Callback, ThumbnailBuildTask.Callback, View.OnClickListener {
    /**
     * These static filters and actions are cleared by finish(), which runs in onDestroy and after
     * a result is delivered. Callers must set them again before each use.
     */
    public static Filter<Long> sSizeFilter;
    public static Filter<String> sMimeFilter;
    public static Filter<Long> sDurationFilter;
    public static Action<ArrayList<AlbumFile>> sResult;
    public static Action<String> sCancel;
    /**
     * Both request codes are 1, but they travel separate channels: CODE_ACTIVITY_NULL is matched
     * in onActivityResult, while CODE_PERMISSION_STORAGE goes to requestPermission and comes back
     * through onPermissionGranted or onPermissionDenied.
     */
    private static final int CODE_ACTIVITY_NULL = 1;
    private static final int CODE_PERMISSION_STORAGE = 1;
    /**
     * Set by initializeArgument from the radio group: 0 for button_img, 1 for button_vid, 2 for
     * button_all or any unknown id, 3 for button_tls. It is also sent to the gallery as
     * KEY_INPUT_FUNCTION and gates tryCheckItem and complete.
     */
    public int mFunction;
    protected RadioGroup rb_album_show_type;
    private Widget mWidget;
    private int mColumnCount;
    private boolean mHasCamera;
    private int mLimitCount;
    private int mQuality;
    private long mLimitDuration;
    private long mLimitBytes;
    private boolean mFilterVisibility;
    private MediaReadTask mMediaReadTask;
    /**
     * Index into mAlbumFolders of the folder picked last; addFileToList and onPreviewChanged read
     * their file list from it.
     */
    private int mCurrentFolder;
    /**
     * Only 1 and 2 are accepted by the handlers: 1 lets items be previewed and checked, 2 delivers
     * a result as soon as one item is picked or converted. Any other value reaches an
     * AssertionError.
     */
    private int mChoiceMode;
    private FolderDialog mFolderDialog;
    private ArrayList<AlbumFile> mAlbumFiles;
    private List<AlbumFolder> mAlbumFolders;
    private LoadingDialog mLoadingDialog;
    private LinearLayout mLayoutLoading;
    private ColorProgressBar mProgressBar;
    private TextView titleTextView, localAlbumButton, deviceAlbumButton;
    private StickyGridHeadersGridView gvImage;
    public DeviceBean deviceBean;
    private StickyGridAdapter adapter;
    /**
     * Files the user has checked, in the order they were checked; showDeviceMedia replaces it with
     * a fresh list, and empty() clears it in place.
     */
    protected ArrayList<AlbumFile> mCheckedList;
    /**
     * Folder last passed to showDeviceMedia. Grid positions in tryCheckItem and tryPreviewItem
     * index its file list, so those need showDeviceMedia to have run with a non-null folder.
     */
    AlbumFolder albumFolder;
    private View toolbar_view;
    private TextView selectButton;

    private OnItemClickListener mItemClickListener;
    private OnCheckedClickListener mCheckedClickListener;
    private OnLongClickListener mLongClickListener;

    public View noImagebg;
    private Button mBtnDelete;
    private Button mBtnDownload;

    /**
     * Receives the paths of items deleted in the gallery, forwarded by onDeleteItem; being static,
     * one listener serves every instance and stays set until replaced.
     */
    public static Interface mInterface;
    public interface Interface {
        void onDeleteItem(String uri);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.v("[inpage:"+Thread.currentThread().getStackTrace()[2].getFileName()+","+ Thread.currentThread().getStackTrace()[2].getLineNumber()+"]");
        System.out.println("AlbumFragment_onCreateView");
        // The parent must be an AlbumTabFragment or this cast throws ClassCastException; the bean
        // it returns may be null, which the next lines allow for.
        this.deviceBean = ((AlbumTabFragment)getParentFragment()).getCurrentDeviceBean();

        View v = inflater.inflate(R.layout.album_fragment_album_dark_date, container, false);
        TextView ssidTv = (TextView) v.findViewById(R.id.ssid);
        if(deviceBean != null){
            // Shows the SSID after its first dash, so "CAM-1234" becomes "1234"; with no dash
            // indexOf gives -1, the start index becomes 0, and the whole SSID is shown.
            ssidTv.setText(deviceBean.getWifiSsid().substring(deviceBean.getWifiSsid().indexOf("-")+1));
        }
        TextView titleTv = (TextView) v.findViewById(R.id.etName);


        noImagebg = v.findViewById(R.id.noImage_view);
        gvImage = (StickyGridHeadersGridView) v.findViewById(R.id.asset_grid);
        mLayoutLoading = (LinearLayout) v.findViewById(R.id.layout_loading);
        mProgressBar = (ColorProgressBar) v.findViewById(R.id.progress_bar);
        mBtnDelete = (Button) v.findViewById(R.id.btn_delete);
        mBtnDownload = (Button)v.findViewById(R.id.btn_download);
        mLayoutLoading = (LinearLayout) v.findViewById(R.id.layout_loading);
        mProgressBar = (ColorProgressBar) v.findViewById(R.id.progress_bar);
        selectButton = (TextView) v.findViewById(R.id.button_select);
        toolbar_view = v.findViewById(R.id.toolbar_view);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Checks are cleared before the mode toggles, so entering or leaving select mode
               // never carries old checks.
               empty();
                initSelectButton();
            }
        });
        mBtnDelete.setOnClickListener(this);
        mBtnDownload.setOnClickListener(this);
        mItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                tryPreviewItem(position);
            }
        };
        mCheckedClickListener = new OnCheckedClickListener() {
            @Override
            public void onCheckedClick(CompoundButton checkBox, int position) {
                tryCheckItem(checkBox, position);
            }
        };
        mLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view, int position) {
                // A long press toggles select mode; returning false leaves the event unconsumed.
                initSelectButton();
                return false;
            }
        };
        // Media loading starts from onPermissionGranted, not here, so nothing is read until
        // storage access is granted.
        requestPermission(PERMISSION_STORAGE, CODE_PERMISSION_STORAGE);
        rb_album_show_type = (RadioGroup)v.findViewById(R.id.rb_album_show_type);

        rb_album_show_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) rb_album_show_type.findViewById(checkedId);
                // isPressed is true only for a user tap, so a check changed from code does not
                // rebuild the arguments or reread media.
                if (rb.isPressed()){
                    L.v("checkid:" + checkedId);
                    initializeArgument();
                    initMediaRead();
                }
            }
        });
        L.v("class initializeArgument");
        // Must run after rb_album_show_type is found above, since initializeArgument reads its
        // checked id.
        initializeArgument();
        return v;
    }


    /**
     * The flag is read before it is flipped. When checking is disabled, the cancel button and
     * toolbar appear and checking becomes enabled; otherwise they are hidden and checking is
     * disabled. The adapter is then refreshed so every cell redraws for the new mode.
     */
    public void initSelectButton() {
        if (AlbumFile.isDisabledChecked){
            selectButton.setText(getString(R.string.cancel));
            selectButton.setVisibility(View.VISIBLE);
            toolbar_view.setVisibility(View.VISIBLE);
        }else{
            selectButton.setText(getString(R.string.select));
            selectButton.setVisibility(View.GONE);

            toolbar_view.setVisibility(View.GONE);
        }
        AlbumFile.isDisabledChecked = !AlbumFile.isDisabledChecked;
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with checking disabled, so the next initSelectButton call enters
        // select mode. A select mode still shown is left as its cancel button leaves it.
        if (!AlbumFile.isDisabledChecked) {
            empty();
            initSelectButton();
        }
        System.out.println("AlbumFragment_onResume");
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        initMediaRead();
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        // The dialog is not cancelable, so the only way out is the OK button, which reports a
        // cancel through sCancel.
        new AlertDialog.Builder(getContext()).setCancelable(false).setTitle(R.string.album_title_permission_failed).setTitle(R.string.album_title_permission_failed)
                .setMessage(R.string.album_permission_storage_failed_hint).setPositiveButton(R.string.album_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbackCancel();
            }
        }).show();
    }

    @Override
    public void setArguments(Bundle bundle) {
        // Before the view exists there is no radio group to read; onCreateView initializes then.
        if (rb_album_show_type != null) initializeArgument();
        super.setArguments(bundle);
    }

    /**
     * Rebuilt on each call, so a radio change resets every limit: 3 columns, at most 30 checked
     * files, no camera cell, and duration and size limits of Integer.MAX_VALUE widened to long.
     * Disabled files are kept out of the list.
     */
    protected void initializeArgument() {
        mWidget = Widget.newDarkBuilder(getContext())
                .title("123")
                .build();
        L.v("initializeArgument:" + rb_album_show_type.getCheckedRadioButtonId());

        // Example: with button_vid checked, mFunction becomes 1; with no button checked the id is
        // -1, so the default branch gives 2.
        switch (rb_album_show_type.getCheckedRadioButtonId()){
            case R.id.button_all:
                mFunction = 2;
                break;
            case R.id.button_img:
                mFunction = 0;
                break;
            case R.id.button_vid:
                mFunction = 1;
                break;
            case R.id.button_tls:
                mFunction = 3;
                break;
            default:
                mFunction = 2;
                break;
        }
        mChoiceMode = 1;
        mColumnCount = 3;
        mHasCamera = false;
        mLimitCount = 30;
        mQuality = 1;
        mLimitDuration = Integer.MAX_VALUE;
        mLimitBytes = Integer.MAX_VALUE;
        mFilterVisibility = false;

    }

    protected void initMediaRead(){

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A dialog that is not showing is dropped so the next clickFolderSwitch builds a new one
        // under the new configuration; a dialog on screen is kept.
        if (mFolderDialog != null && !mFolderDialog.isShowing()) mFolderDialog = null;
    }

    /**
     * Marks the read as finished by clearing mMediaReadTask, then stores both lists. The first
     * folder is shown only when it has files and some folder is named "html"; otherwise nothing is
     * shown. Calling get(0) needs at least one folder.
     */
    @Override
    public void onScanCallback(ArrayList<AlbumFolder> albumFolders, final ArrayList<AlbumFile> defaultCheckedList) {
        System.out.println("查询回来了哦");
        mMediaReadTask = null;
        if(mChoiceMode == 1 || mChoiceMode == 2){
            this.mAlbumFolders = albumFolders;
            this.mCheckedList = defaultCheckedList;

            Boolean flag = false;
            if(!this.mAlbumFolders.get(0).getAlbumFiles().isEmpty()){
                for(int i = 0 ;i<this.mAlbumFolders.size();i++){
                    Log.v("相册=",""+this.mAlbumFolders.get(i).getName());
                    if(TextUtils.equals("html", this.mAlbumFolders.get(i).getName())){
                        flag = true;
                        break;
                    }
                }
                if(flag){
                    //默认显示第一个文件夹的内容
                    showFolderAlbumFiles(0);
                    int itemCount = defaultCheckedList.size();
                }
            }
        } else {
            throw new AssertionError("This should not be the case.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CODE_ACTIVITY_NULL == requestCode) {
            if (Activity.RESULT_OK != resultCode) callbackCancel();
        }
    }

    @Override
    public void clickFolderSwitch() {
        // The dialog is built only on the first call; later calls reuse it and show it again if it
        // is hidden.
        if (mFolderDialog == null) {
            mFolderDialog = new FolderDialog(getContext(), mWidget, mAlbumFolders, new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    mCurrentFolder = position;
                    showFolderAlbumFiles(mCurrentFolder);
                }
            });
        }
        if (!mFolderDialog.isShowing()) {
            mFolderDialog.show();
        }
    }

    /**
     * Records the chosen index; fetching the folder makes an out-of-range position fail here with
     * IndexOutOfBoundsException.
     */
    private void showFolderAlbumFiles(int position) {
        mCurrentFolder = position;
        AlbumFolder albumFolder = mAlbumFolders.get(position);
    }



    /**
     * A null folder shows the empty view and returns, leaving the grid as it was. An empty folder
     * shows the empty view but still gets a new adapter. Each call starts a new checked list, so
     * checks made in the previous folder no longer count.
     */
    public void showDeviceMedia(AlbumFolder albumFolder){
        if(albumFolder == null){
            noImagebg.setVisibility(View.VISIBLE);
            return;
        }else if(albumFolder != null && albumFolder.getAlbumFiles().size() <= 0){
            noImagebg.setVisibility(View.VISIBLE);
        }else{
            noImagebg.setVisibility(View.GONE);
        }
        mMediaReadTask = null;
        if(mChoiceMode == 1 || mChoiceMode == 2){
            this.mCheckedList = new ArrayList<AlbumFile>();
            this.albumFolder = albumFolder;
            adapter = new StickyGridAdapter(
                    oThis, albumFolder != null ? this.albumFolder.getAlbumFiles() : null, mItemClickListener, mCheckedClickListener, mLongClickListener);
            gvImage.setAdapter(adapter);
        } else {
            throw new AssertionError("This should not be the case.");
        }
    }


    public void notifyDataSetChanged() {
    }

    public void setCheckedCount(int checkedCount) {
    }

    /**
     * Passes the current size to the public setCheckedCount, the hook for showing the count.
     */
    private void setCheckedCount() {
        setCheckedCount(mCheckedList.size());
    }







    @Override
    public void onConvertStart() {
        showLoadingDialog();
        mLoadingDialog.setMessage(R.string.album_converting);
    }

    /**
     * A file is checked unless it is disabled; disabled files are kept only when mFilterVisibility
     * is true, which initializeArgument sets to false. The loading dialog opened by onConvertStart
     * is dismissed either way.
     */
    @Override
    public void onConvertCallback(AlbumFile data) {
        data.setChecked(!data.isDisable());
        if (!data.isDisable()) {
            addFileToList(data);
        } else if (mFilterVisibility) {
            addFileToList(data);
        }

        dismissLoadingDialog();
    }

    /**
     * Newest first: the file goes to the front of the current folder and, when that is not folder
     * 0, to the front of folder 0 as well. For example, current folder 2 adds it to folders 0 and
     * 2, while current folder 0 adds it once. In mode 2 the result is delivered at once.
     */
    private void addFileToList(AlbumFile data) {
        if(mCurrentFolder != 0){
            List<AlbumFile> albumFiles = mAlbumFolders.get(0).getAlbumFiles();
            if(albumFiles.size() > 0){
                albumFiles.add(0,data);
            }else{
                albumFiles.add(data);
            }
        }
        List<AlbumFile> albumFiles = mAlbumFolders.get(mCurrentFolder).getAlbumFiles();
        if (albumFiles.isEmpty()) {
            albumFiles.add(data);
        } else {
            albumFiles.add(0, data);
        }
        mCheckedList.add(data);

        switch (mChoiceMode) {
            case 1: {
                break;
            }
            case 2: {
                callbackResult();
                break;
            }
            default: {
                throw new AssertionError("This should not be the case.");
            }
        }
    }

    /**
     * Enforces mLimitCount: with 30 files already checked, a 31st check is undone by clearing the
     * box, and the file's flag and mCheckedList stay unchanged. Unchecking removes the file and
     * updates the count. An mFunction outside 0–3 that hits the limit throws.
     */
    @Override
    public void tryCheckItem(CompoundButton checkBox, int position) {
        Log.v("相册","选择了图片");
        AlbumFile albumFile = albumFolder.getAlbumFiles().get(position);
        if (checkBox.isChecked()) {
            if (mCheckedList.size() >= mLimitCount) {
                switch (mFunction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        checkBox.setChecked(false);
                        break;
                    }
                    default: {
                        throw new AssertionError("This should not be the case.");
                    }
                }
            } else {
                albumFile.setChecked(true);
                mCheckedList.add(albumFile);
                setCheckedCount();
            }
        } else {
            albumFile.setChecked(false);
            mCheckedList.remove(albumFile);
            setCheckedCount();
        }

    }

    @Override
    public void tryPreviewItem(int position) {
        Log.v("#","我跳了");
        switch (mChoiceMode) {
            case 1: {
                AlbumFile albumFile = albumFolder.getAlbumFiles().get(position);
                if(albumFile.getMediaType() == 3){
                    L.v("这是文件夹！");
                    Intent intent = new Intent(getContext(), Folder.class);
                    intent.putExtra("devicBean",deviceBean);
                    intent.putExtra("folderFile",albumFile);
                    startActivity(intent);
                }else{
                    GalleryActivity.sAlbumFiles = albumFolder.getAlbumFiles();
                    GalleryActivity.sCheckedCount = mCheckedList.size();
                    GalleryActivity.sCurrentPosition = position;
                    GalleryActivity.sCallback = this;

                        Log.v("#","我跳了");
                        Intent intent = new Intent(getContext(), GalleryActivity.class);
                        intent.putExtra("KEY_INPUT_WIDGET", mWidget);
                        intent.putExtra("KEY_INPUT_FUNCTION", mFunction);
                        intent.putExtra("KEY_INPUT_LIMIT_COUNT", 6);
                        intent.putExtra("devicBean",deviceBean);

                        // onActivityResult acts only on request code 1, so this request code 2
                        // triggers nothing there; the callback set above is this fragment's
                        // GalleryActivity.Callback.
                        startActivityForResult(intent, 2);
                }
                break;
            }
            case 2: {
                AlbumFile albumFile = albumFolder.getAlbumFiles().get(position);
                albumFile.setChecked(true);
                mCheckedList.add(albumFile);
                setCheckedCount();
                callbackResult();
                break;
            }
            default: {
                throw new AssertionError("This should not be the case.");
            }
        }

    }

    @Override
    public void tryShare() {
    }

    @Override
    public void tryPreviewChecked() {
        // Media is reloaded only when at least one file is checked.
        if (mCheckedList.size()>0){
            for (int i = 0; i < mCheckedList.size(); i++) {
                mCheckedList.get(i).getPath();
            }
            initMediaRead();
        }

    }

    // 传入文件路径，通知系统进行媒体文件更新
    public void updateMediaStore(final Context context, String filePath) {
        // On KITKAT and later the single file is scanned and the URI it gets is broadcast. Earlier
        // versions broadcast ACTION_MEDIA_MOUNTED for the parent directory, so
        // "/sdcard/DCIM/a.jpg" announces "/sdcard/DCIM".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() { // 扫描完成后广播通知系统
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(uri);
                    context.sendBroadcast(mediaScanIntent);
                }
            });
        } else { // 4.4之前直接广播，通知系统
            String folderPath = new File(filePath).getParent();
            File file = new File(folderPath);
            context.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getAbsoluteFile())));
        }
    }


    @Override
    public void onPreviewComplete() {
        callbackResult();
    }

    /**
     * Brings mCheckedList in line with the checked flag the gallery set on the file; the contains
     * checks keep the list free of duplicates and make repeated calls harmless.
     */
    @Override
    public void onPreviewChanged(AlbumFile data) {
        List<AlbumFile> albumFiles = mAlbumFolders.get(mCurrentFolder).getAlbumFiles();
        int index = albumFiles.indexOf(data);

        boolean hasCamera = mHasCamera;
        if (data.isChecked()) {
            if (!mCheckedList.contains(data)) {
                mCheckedList.add(data);
            }
        } else {
            if (mCheckedList.contains(data)) {
                mCheckedList.remove(data);
            }
        }
        setCheckedCount();
    }

    @Override
    public void onDeleteItem(String filePath) {
        L.v("onDeleteItem:"+filePath);
        if (mInterface != null) mInterface.onDeleteItem(filePath);
    }







    /**
     * With nothing checked, function codes 0–2 leave the screen as it is and other codes throw;
     * otherwise the checked files go to callbackResult.
     */
    @Override
    public void complete() {
        if (mCheckedList.isEmpty()) {
            switch (mFunction) {
                case 0:
                case 1:
                case 2:{
                    break;
                }
                default:{
                    throw new AssertionError("This should not be the case.");
                }
            }
        } else {
            callbackResult();
        }
    }

    /**
     * Each file is unchecked before the list is cleared, so the files' own checked flags do not
     * outlive the list; a null list, as before any folder is shown, is skipped.
     */
    @Override
    public void empty() {
        if (mCheckedList != null) {
            for (AlbumFile albumFile : mCheckedList) {
                albumFile.setChecked(false);
            }
            mCheckedList.clear();
        }
    }

    /**
     * Any pending read is cancelled first, then a cancel is reported.
     */
    public void onBackPressed() {
        if (mMediaReadTask != null) mMediaReadTask.cancel(true);
        callbackCancel();
    }

    /**
     * Starts the thumbnail step with this fragment as callback; progress returns to
     * onThumbnailStart and the result to onThumbnailCallback.
     */
    private void callbackResult() {
        new ThumbnailBuildTask(getContext(), mCheckedList, this).execute();
    }

    @Override
    public void onThumbnailStart() {
        showLoadingDialog();
        mLoadingDialog.setMessage(R.string.album_thumbnail);
    }

    /**
     * Delivers to sResult if one is set, then closes the loading dialog and clears all static
     * hooks, so each setup of the hooks yields one result.
     */
    @Override
    public void onThumbnailCallback(ArrayList<AlbumFile> callbackList) {
        Action<ArrayList<AlbumFile>> action = sResult;
        if (action != null) action.onAction(callbackList);

        dismissLoadingDialog();
        finish();
    }

    /**
     * Does nothing when no cancel action is set.
     */
    private void callbackCancel() {
        Action<String> action = sCancel;
        if (action != null) action.onAction("User canceled.");
    }

    /**
     * Created lazily once and styled from mWidget, so initializeArgument must have run. It is
     * shown only if hidden, so back-to-back starts open a single dialog.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getContext());
            mLoadingDialog.setupViews(mWidget);
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Compares view identity against the two buttons found in onCreateView; any other view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == mBtnDelete) {
            delete();
        } else if (view == mBtnDownload) {
            download();
        }
    }

    /**
     * Logs the path of each checked file; an empty list does nothing.
     */
    @Override
    public void download() {
        if (mCheckedList.size()>0){
            for (int i = 0; i < mCheckedList.size(); i++) {
                Log.v("相机相册",mCheckedList.get(i).getPath());
            }
        }
    }

    @Override
    public void delete() {
        if (mCheckedList.size()>0){
            for (int i = 0; i < mCheckedList.size(); i++) {
                Log.v("相机相册",mCheckedList.get(i).getPath());
            }
        }

    }



    /**
     * Only the static filters and actions are cleared; mInterface and the fragment's own state
     * stay as they are.
     */
    public void finish() {
        sSizeFilter = null;
        sMimeFilter = null;
        sDurationFilter = null;
        sResult = null;
        sCancel = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("AlbumFragment_onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static hooks stay while a screen opened from here (the gallery) covers this one, so
        // a result completed there still finds its action; they are cleared when this ends.
        finish();
        System.out.println("AlbumFragment_onDestroy");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.out.println("AlbumFragment_onLowMemory");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("AlbumFragment_onDetach");
    }

    /**
     * Returning false leaves the key unhandled so the caller can process it.
     */
    @Override
    public boolean onKeyDownChild(int keyCode, KeyEvent event) {
        L.v("我收到了返回键2");
        return false;
    }

    public void playVideo(AlbumFile file) {
    }

}
