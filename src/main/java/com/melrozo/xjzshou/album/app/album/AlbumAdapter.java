/*
 * Feeds a RecyclerView from a list of AlbumFile items, choosing a row layout from each item's
 * media type (1 image, 2 video, 3 folder, anything else treated as an image). onCreateViewHolder
 * builds an ImageHolder, or a VideoHolder for both videos and folders, and shows or hides the
 * tinted checkbox according to the choice mode. onBindViewHolder hands the item at the same
 * position to the holder's setData. That method loads the thumbnail, the checkbox state and the
 * overlay, and for video and folder rows also the duration and size. Holders copy the adapter's
 * listeners when they are created and send row taps, checkbox taps and long presses back through
 * them with the adapter position.
 */
package com.melrozo.xjzshou.album.app.album;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterix.log.L;
import com.valterix.utils.FormatFileSizeUtil;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.Album;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;
import com.melrozo.xjzshou.album.util.AlbumUtils;

import java.util.List;

/**
 * 相册适配器
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType. Each is one higher than the media type it
     * stands for, so media type 1 maps to 2, 2 to 3 and 3 to 4.
     */
    private static final int TYPE_IMAGE = 2;  //图片类型
    private static final int TYPE_VIDEO = 3;   //视频类型
    private static final int TYPE_FOLDER = 4;   //文件夹

    private final LayoutInflater mInflater;
    private final boolean hasCamera;
    /**
     * Tint applied to both the checkbox button and its text when the choice mode is 1.
     */
    private final ColorStateList mSelector;


    /**
     * Read only in onCreateViewHolder, so a new value reaches only holders created afterwards;
     * value 1 shows the checkboxes.
     */
    public int mChoiceMode;
    /**
     * May be null, in which case getItemCount reports 0.
     */
    private List<AlbumFile> mAlbumFiles;

    /**
     * These three listeners are copied into each holder when it is built, so they must be set
     * before the RecyclerView creates its holders; setting them later does not reach holders that
     * already exist.
     */
    private OnItemClickListener mItemClickListener;
    private OnCheckedClickListener mCheckedClickListener;
    private View.OnLongClickListener mLongClickListener;

    public View.OnLongClickListener getLongClickListener() {
        return mLongClickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        mLongClickListener = longClickListener;
    }

    public AlbumAdapter(Context context, boolean hasCamera, int choiceMode, ColorStateList selector) {
        this.mInflater = LayoutInflater.from(context);
        this.hasCamera = hasCamera;
        this.mChoiceMode = choiceMode;
        this.mSelector = selector;
    }

    public int getChoiceMode() {
        return mChoiceMode;
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
    }

    /**
     * Only replaces the reference; no notify call is made here, so the caller must tell the
     * adapter that the data changed.
     */
    public void setAlbumFiles(List<AlbumFile> albumFiles) {
        this.mAlbumFiles = albumFiles;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setCheckedClickListener(OnCheckedClickListener checkedClickListener) {
        this.mCheckedClickListener = checkedClickListener;
    }

    /**
     * 获取数据数量
     */
    @Override
    public int getItemCount() {

        return mAlbumFiles != null ? mAlbumFiles.size() : 0;
    }

    /**
     * Null items and unknown media types fall back to TYPE_IMAGE, so no value from here reaches
     * the default branch in onCreateViewHolder. For example, an item with media type 3 yields 4
     * and gets the folder layout.
     */
    @Override
    public int getItemViewType(int position) {
        AlbumFile mAlbumFile = mAlbumFiles.get(position);
        if (mAlbumFile != null) {
            // 媒体类型：1 图片，2 视频，3 文件夹
            switch (mAlbumFile.getMediaType()) {
                case 1: {
                    return TYPE_IMAGE;
                }
                case 2: {
                    return TYPE_VIDEO;
                }
                case 3: {
                    return TYPE_FOLDER;
                }
            }
        }
        return TYPE_IMAGE;
    }

    /**
     * RecyclerView创建view
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        L.v("onCreateViewHolder!");
        RecyclerView.ViewHolder holder;


        // Choice mode 1 makes the checkbox visible and tinted, and any other mode hides it;
        // setData sets the visibility again from isDisabledChecked on every bind.
        switch (viewType) {
            case TYPE_IMAGE: {
                holder = new ImageHolder(mInflater.inflate(R.layout.album_item_content_image, parent, false), hasCamera, mItemClickListener, mCheckedClickListener, mLongClickListener);
                if (mChoiceMode == 1) {
                    ImageHolder image = (ImageHolder) holder;
                    image.mCheckBox.setVisibility(View.VISIBLE);
                    image.mCheckBox.setSupportButtonTintList(mSelector); // setTint
                    image.mCheckBox.setTextColor(mSelector); // change the text color
                } else {
                    ImageHolder image = (ImageHolder) holder;
                    image.mCheckBox.setVisibility(View.GONE);
                }
                break;
            }
            case TYPE_VIDEO: {
                holder = new VideoHolder(mInflater.inflate(R.layout.album_item_content_video, parent, false), hasCamera, mItemClickListener, mCheckedClickListener, mLongClickListener);
                if (mChoiceMode == 1) {
                    VideoHolder image = (VideoHolder) holder;
                    image.mCheckBox.setVisibility(View.VISIBLE);
                    image.mCheckBox.setSupportButtonTintList(mSelector); // setTint
                    image.mCheckBox.setTextColor(mSelector); // change the text color
                } else {
                    VideoHolder image = (VideoHolder) holder;
                    image.mCheckBox.setVisibility(View.GONE);
                }
                break;
            }
            case TYPE_FOLDER: {
                L.v("TYPE_folder!!");
                // Folders reuse VideoHolder with their own layout, so that layout must contain
                // every id VideoHolder looks up, including tv_duration and tv_size, or binding
                // fails.
                holder = new VideoHolder(mInflater.inflate(R.layout.album_item_content_folder, parent, false), hasCamera, mItemClickListener, mCheckedClickListener, mLongClickListener);
                if (mChoiceMode == 1) {
                    VideoHolder image = (VideoHolder) holder;
                    image.mCheckBox.setVisibility(View.VISIBLE);
                    image.mCheckBox.setSupportButtonTintList(mSelector); // setTint
                    image.mCheckBox.setTextColor(mSelector); // change the text color
                } else {
                    VideoHolder image = (VideoHolder) holder;
                    image.mCheckBox.setVisibility(View.GONE);
                }

                break;
            }
            default:
                throw new AssertionError("This should not be the case.");
        }
        return holder;
    }

    /**
     * 绑定数据
     */

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The view type is worked out again from the item rather than read from the holder; all
        // three types share setData through MediaViewHolder.
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_IMAGE:
            case TYPE_VIDEO:
            case TYPE_FOLDER: {
                L.v("设置：" + position);
                MediaViewHolder mediaViewHolder = (MediaViewHolder) viewHolder;
                // Positions map one-to-one onto the list, with no offset for a camera cell.
                int albumFileIndex = position;
                mediaViewHolder.setData(mAlbumFiles.get(albumFileIndex));
                break;
            }
            default:
                throw new AssertionError("This should not be the case.");
        }
    }

    /**
     * MediaViewHolder
     */
    private static abstract class MediaViewHolder extends RecyclerView.ViewHolder {

        public MediaViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called on every bind with the item at the holder's current position.
         */
        public abstract void setData(AlbumFile albumFile);
    }

    /**
     * ImageHolder
     */
    private static class ImageHolder extends MediaViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final OnItemClickListener mItemClickListener;
        private final OnCheckedClickListener mCheckedClickListener;
        private final View.OnLongClickListener mLongClickListener;

        private ImageView mIvImage;
        private AppCompatCheckBox mCheckBox;
        private FrameLayout mLayoutLayer;

        ImageHolder(View itemView, boolean hasCamera, OnItemClickListener itemClickListener, OnCheckedClickListener checkedClickListener, View.OnLongClickListener longClickListener) {
            super(itemView);

            this.mItemClickListener = itemClickListener;
            this.mCheckedClickListener = checkedClickListener;
            this.mLongClickListener = longClickListener;

            mIvImage = itemView.findViewById(R.id.iv_album_content_image);
            mCheckBox = itemView.findViewById(R.id.check_box);
            mLayoutLayer = itemView.findViewById(R.id.layout_layer);
            //设置监听器
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            // The holder itself handles taps on the row, the checkbox and the overlay; onClick
            // tells them apart by comparing the view it receives.
            mCheckBox.setOnClickListener(this);
            mLayoutLayer.setOnClickListener(this);
        }

        @Override
        public void setData(AlbumFile albumFile) {
            // A null item returns early and leaves the previous row's content on a recycled
            // holder.
            if (null == albumFile) return;
            //是否选择
            mCheckBox.setChecked(albumFile.isChecked());
            //加载图片
            Album.getAlbumConfig()
                    .getAlbumLoader()
                    .load(mIvImage, albumFile);
            //判断是否禁止选择
            if (albumFile.isDisabledChecked()) {
                // An item that cannot be checked loses its box and has its checked flag cleared on
                // the model itself, so a bind changes the data as well as the view.
                mCheckBox.setVisibility(View.GONE);
                mCheckBox.setChecked(false);
                albumFile.setChecked(false);

            } else {
                mCheckBox.setVisibility(View.VISIBLE);
            }
            //判断是否需要遮罩
            mLayoutLayer.setVisibility(albumFile.isDisable() ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onLongClick(View v) {
            // If the checkbox is hidden, a long press checks it and reports that to the checked
            // listener; either way the adapter's long-click listener runs next. Returning true
            // consumes the press, so Android does not also deliver a click. Both listeners are
            // called without a null check and must be set.
            int adapterPosition = getAdapterPosition();
            AppCompatCheckBox viewById = (AppCompatCheckBox) v.findViewById(R.id.check_box);
            if (viewById.getVisibility() != View.VISIBLE) {
                viewById.setChecked(true);
                mCheckedClickListener.onCheckedClick(mCheckBox, adapterPosition);
            }
            mLongClickListener.onLongClick(v);
            return true;
        }

        @Override
        public void onClick(View v) {
            // A row tap toggles a visible checkbox and reports the new state; with the box hidden
            // it reports an item click instead, which opens the preview.
            if (v == itemView) {
                AppCompatCheckBox viewById = (AppCompatCheckBox) v.findViewById(R.id.check_box);
                if (viewById.getVisibility() == View.VISIBLE) {
                    viewById.setChecked(!viewById.isChecked());
                    mCheckedClickListener.onCheckedClick(viewById, getAdapterPosition());
                } else {
                    //复选框不可见时，预览该图片
                    mItemClickListener.onItemClick(v, getAdapterPosition());
                }
            } else if (v == mCheckBox) {
                // A CheckBox toggles itself before its click listener runs, so the checked
                // listener sees the new state here.
                mCheckedClickListener.onCheckedClick(mCheckBox, getAdapterPosition());
            } else if (v == mLayoutLayer) {
                // The overlay is shown only for disabled items, and a tap on it is reported as an
                // item click.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }


    private static class VideoHolder extends MediaViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final OnItemClickListener mItemClickListener;
        private final OnCheckedClickListener mCheckedClickListener;
        private final View.OnLongClickListener mLongClickListener;

        private ImageView mIvImage;
        private TextView mTvDuration;
        private TextView mTvSize;
        private AppCompatCheckBox mCheckBox;
        private FrameLayout mLayoutLayer;

        VideoHolder(View itemView, boolean hasCamera, OnItemClickListener itemClickListener, OnCheckedClickListener checkedClickListener, View.OnLongClickListener longClickListener) {
            super(itemView);

            this.mItemClickListener = itemClickListener;
            this.mCheckedClickListener = checkedClickListener;
            this.mLongClickListener = longClickListener;


            mIvImage = (ImageView) itemView.findViewById(R.id.iv_album_content_image);
            mCheckBox = (AppCompatCheckBox) itemView.findViewById(R.id.check_box);
            mTvDuration = (TextView) itemView.findViewById(R.id.tv_duration);
            mTvSize = (TextView) itemView.findViewById(R.id.tv_size);
            mLayoutLayer = (FrameLayout) itemView.findViewById(R.id.layout_layer);
            //设置监听器
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            mCheckBox.setOnClickListener(this);
            mLayoutLayer.setOnClickListener(this);
        }

        @Override
        public void setData(AlbumFile albumFile) {
            // There is no null guard here, unlike ImageHolder, so the item must not be null.
            mCheckBox.setChecked(albumFile.isChecked());
            Album.getAlbumConfig()
                    .getAlbumLoader()
                    .load(mIvImage, albumFile);
            //判断是否禁止选择
            if (albumFile.isDisabledChecked()) {
                mCheckBox.setVisibility(View.GONE);
                mCheckBox.setChecked(false);
                albumFile.setChecked(false);

            } else {
                mCheckBox.setVisibility(View.VISIBLE);
            }

            L.v("net图片装置", " " + albumFile.getDuration());
            L.v("图片装置", " " + albumFile.getSize());
            // The 1000L factor makes the product a long; a duration of 90 becomes 90000 before
            // convertDuration formats it for display.
            Long aLong = albumFile.getDuration() * 1000L;
            L.v("图片装置", " " + AlbumUtils.convertDuration(aLong));
            L.v("getMediaType:" + albumFile.getMediaType());
            mTvDuration.setText(AlbumUtils.convertDuration(aLong));
            // Folders show getTimelapse_end_index followed by two spaces in place of a file size,
            // and hide the duration. Folders have their own view type, so a holder that hides the
            // duration is only ever rebound to folder items and never needs to show it again.
            if (albumFile.getMediaType() == 3) {
                L.v("设置文件夹的图片数量：" + albumFile.getTimelapse_end_index() + "F  ");
                mTvSize.setText(albumFile.getTimelapse_end_index() + "  ");
                //如果是文件夹的话，需要隐藏时间
                mTvDuration.setVisibility(View.GONE);
            } else {
                // Images and videos show their byte size formatted by FormatFileSizeUtil.
                mTvSize.setText(FormatFileSizeUtil.formatFileSize(albumFile.getSize()));
            }
            // The overlay covers disabled items and takes their taps through onClick.
            mLayoutLayer.setVisibility(albumFile.isDisable() ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onLongClick(View v) {
            L.v("长按得手了");
            // This follows the same long-press flow as ImageHolder: a hidden checkbox is checked
            // and reported, then the adapter's long-click listener runs and the press is consumed.
            int adapterPosition = getAdapterPosition();
            AppCompatCheckBox viewById = (AppCompatCheckBox) v.findViewById(R.id.check_box);
            if (viewById.getVisibility() != View.VISIBLE) {
                viewById.setChecked(true);
                mCheckedClickListener.onCheckedClick(mCheckBox, adapterPosition);
            }
            mLongClickListener.onLongClick(v);
            return true;
        }

        @Override
        public void onClick(View v) {
            if (v == itemView) {
                // The row's own checkbox is looked up from the tapped view, which is itemView in
                // this branch.
                AppCompatCheckBox viewById = (AppCompatCheckBox) v.findViewById(R.id.check_box);
                if (viewById.getVisibility() == View.VISIBLE) {
                    viewById.setChecked(!viewById.isChecked());
                    mCheckedClickListener.onCheckedClick(viewById, getAdapterPosition());
                } else {
                    //复选框不可见时，预览该图片
                    mItemClickListener.onItemClick(v, getAdapterPosition());
                }
            } else if (v == mCheckBox) {
                mCheckedClickListener.onCheckedClick(mCheckBox, getAdapterPosition());
            } else if (v == mLayoutLayer && mItemClickListener != null) {
                // Reached only when an item listener is set, unlike the matching branch in
                // ImageHolder.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }


    /**
     * ButtonViewHolder
     */
    private static class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final OnItemClickListener mItemClickListener;

        ButtonViewHolder(View itemView, OnItemClickListener itemClickListener) {
            super(itemView);
            this.mItemClickListener = itemClickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports every tap as position 0, whatever the holder's real position in the list.
            if (mItemClickListener != null && v == itemView) {
                mItemClickListener.onItemClick(v, 0);
            }
        }
    }

}
