/*
 * Binds a ViewPager and its surrounding controls to a presenter. Page selections, taps and long
 * presses on previews, and the delete and download buttons are forwarded to the presenter, while
 * the presenter pushes title, duration, play icon, layer and bottom-bar state back through the
 * setters. bindData also stores the list in the static sAlbumFiles, so the page listener can read
 * each file's media type and switch the buttons. The constructor looks up the views, so the
 * activity's layout must already be set. setChecked, setCompleteText and the menu hooks do
 * nothing.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.Album;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.app.Contract;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>预览界面实现。</p>
 */
public class GalleryView<Data> extends Contract.GalleryView<Data> implements View.OnClickListener {

    private Activity mActivity;

    private ViewPager mViewPager;
    private RelativeLayout mLayoutBottom;
    private TextView mTvDuration;
    private FrameLayout mLayoutLayer;
    private Button mBtnDownload;
    private Button mBtnDelete;
    private View mPlayImg;
    private View mFolderImg;
    private TextView mTitle;

    @Override
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public GalleryView(Activity activity, Contract.GalleryPresenter presenter) {
        super(activity, presenter);
        this.mActivity = activity;

        this.mViewPager = (ViewPager) activity.findViewById(R.id.view_pager);
        this.mLayoutBottom = (RelativeLayout) activity.findViewById(R.id.layout_bottom);
        this.mTvDuration = (TextView) activity.findViewById(R.id.tv_duration);
        this.mLayoutLayer = (FrameLayout) activity.findViewById(R.id.layout_layer);
        this.mPlayImg = activity.findViewById(R.id.play_img);
        this.mFolderImg = activity.findViewById(R.id.folder_img);
        this.mBtnDownload = (Button) activity.findViewById(R.id.btn_download);
        this.mBtnDelete = (Button) activity.findViewById(R.id.btn_delete);
        this.mTitle = (TextView) activity.findViewById(R.id.title_text);

        mBtnDownload.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);

        // onClick acts only on delete and download, so a tap on the layer goes no further.
        mLayoutLayer.setOnClickListener(this);
        mLayoutLayer.setOnClickListener(this);

        // Duration text starts hidden; setDurationDisplay toggles the play icon, not this text.
        mTvDuration.setVisibility(View.GONE);
    }

    @Override
    public void setupViews(Widget widget, boolean isChecked) {
        if (isChecked) {
            widget.getMediaItemCheckSelector();
        }

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The presenter is told first, then the buttons follow the file's type;
                // sAlbumFiles must already be set by bindData.
                getPresenter().onCurrentChanged(position);
                AlbumFile albumFile = sAlbumFiles.get(position);
                // Type 4 shows download only, type 3 hides both buttons and shows the folder icon,
                // and any other type shows both buttons.
                if(albumFile.getMediaType() == 4){
                    mBtnDownload.setVisibility(View.VISIBLE);
                    mBtnDelete.setVisibility(View.GONE);
                    mFolderImg.setVisibility(View.GONE);
                }
                else if(albumFile.getMediaType() == 3){
                    mBtnDownload.setVisibility(View.GONE);
                    mBtnDelete.setVisibility(View.GONE);
                    mFolderImg.setVisibility(View.VISIBLE);
                }
                else{
                    mBtnDownload.setVisibility(View.VISIBLE);
                    mBtnDelete.setVisibility(View.VISIBLE);
                    mFolderImg.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Written by bindData with an unchecked cast, so Data must be AlbumFile for the page
     * listener's lookups to work.
     */
    public static ArrayList<AlbumFile> sAlbumFiles;

    @Override
    public void bindData(List<Data> previews) {
        sAlbumFiles = (ArrayList<AlbumFile>) previews;
        // String paths and AlbumFile items go to the configured loader; any other type leaves the
        // image empty.
        PreviewAdapter<Data> adapter = new PreviewAdapter<Data>(getContext(), previews) {
            @Override
            protected void loadPreview(ImageView imageView, Data data, int position) {
                if (data instanceof String)
                    Album.getAlbumConfig().getAlbumLoader().load(imageView, (String) data);
                else if (data instanceof AlbumFile)
                    Album.getAlbumConfig().getAlbumLoader().load(imageView, (AlbumFile) data);
            }
        };

        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the pager's current item, not the adapter position.
                getPresenter().clickItem(mViewPager.getCurrentItem());
            }
        });

        adapter.setItemLongClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().longClickItem(mViewPager.getCurrentItem());
            }
        });
        // A fresh adapter replaces all existing pages on every call.
        mViewPager.setAdapter(adapter);
    }

    @Override
    public void setCurrentItem(int currentPosition) {
        mViewPager.setCurrentItem(currentPosition);
    }

    @Override
    public void setChecked(boolean isChecked) {
    }

    @Override
    public void setDurationDisplay(boolean isDisplay) {
        mPlayImg.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDuration(String durationFormat) {
        mTvDuration.setText(durationFormat);
    }

    @Override
    public void setCompleteText(String completeText) {
    }

    @Override
    public void setBottomDisplay(boolean isDisplay) {
        mLayoutBottom.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLayerDisplay(boolean isDisplay) {
        mLayoutLayer.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Compares by reference against the two buttons.
        if (v == mBtnDelete) {
            getPresenter().delete();
        } else if (v == mBtnDownload) {
            getPresenter().download();
        }
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu) {

    }

    @Override
    protected void onOptionsItemSelected(MenuItem item) {

    }

}
