/*
 * Pager view for local files, driving the same presenter calls as GalleryView but with a share
 * button in place of download. It has no folder icon and no static list, so page changes only
 * forward the index to the presenter, which computes title and state itself. The constructor looks
 * up the views, so the activity's layout must already be set. Each bindData call builds a new
 * adapter, which is how the pages are rebuilt after a deletion. setChecked and setCompleteText do
 * nothing.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.app.Activity;
import android.support.v4.view.ViewPager;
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

import java.util.List;

/**
 * <p>预览界面实现。</p>
 */
public class GalleryView_local<Data> extends Contract.GalleryView<Data> implements View.OnClickListener {

    private Activity mActivity;

    private ViewPager mViewPager;
    private RelativeLayout mLayoutBottom;
    private TextView mTvDuration;
    private FrameLayout mLayoutLayer;
    private Button mBtnShare;
    private Button mBtnDelete;
    private View mPlayImg;
    private TextView mTitle;

    @Override
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public GalleryView_local(Activity activity, Contract.GalleryPresenter presenter) {
        super(activity, presenter);
        this.mActivity = activity;

        this.mViewPager = (ViewPager) activity.findViewById(R.id.view_pager);
        this.mLayoutBottom = (RelativeLayout) activity.findViewById(R.id.layout_bottom);
        this.mTvDuration = (TextView) activity.findViewById(R.id.tv_duration);
        this.mLayoutLayer = (FrameLayout) activity.findViewById(R.id.layout_layer);
        this.mPlayImg = activity.findViewById(R.id.play_img);
        this.mBtnShare = (Button) activity.findViewById(R.id.btn_share);
        this.mBtnDelete = (Button) activity.findViewById(R.id.btn_delete);
        this.mTitle = (TextView) activity.findViewById(R.id.title_text);

        mBtnShare.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);

        // onClick acts only on delete and share, so a tap on the layer goes no further.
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
                // Forwards the raw index; clamping and per-file state are left to the presenter.
                getPresenter().onCurrentChanged(position);
            }
        });
    }

    @Override
    public void bindData(List<Data> previews) {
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
        // Replaces all existing pages, including any scroll state.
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
        // The play icon marks video pages; the presenter calls this with true only for type 2.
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
        // Compares by reference against the delete and share buttons.
        if (v == mBtnDelete) {
            getPresenter().delete();
        } else if (v == mBtnShare) {
            getPresenter().tryShare();
        }
    }

}
