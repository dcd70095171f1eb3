/*
 * Backs a ViewPager with one inflated ImageView per entry of the list given at construction.
 * instantiateItem inflates the page, adds it to the container, makes this adapter its tap and
 * long-press handler, and then calls loadPreview, so a subclass only has to fill in the picture.
 * The page view itself is the key object, which is why isViewFromObject compares identity. Taps
 * and long presses both reach the chosen listener as onClick calls, and are ignored while no
 * listener is set.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrozo.xjzshou.R;

import java.util.List;

/**
 * One full-screen picture per page; the subclass loads each page's picture. A tap and a long
 * press on a page go to the two listeners.
 */
public abstract class PreviewAdapter<Data> extends PagerAdapter implements View.OnClickListener, View.OnLongClickListener {

    private final LayoutInflater mInflater;
    /**
     * Held by reference, not copied; getCount treats null as zero pages.
     */
    private final List<Data> mPreviewList;
    private View.OnClickListener mItemClickListener;
    /**
     * Typed as an OnClickListener, so a long press reaches it through onClick.
     */
    private View.OnClickListener mItemLongClickListener;

    public PreviewAdapter(Context context, List<Data> previewList) {
        this.mInflater = LayoutInflater.from(context);
        this.mPreviewList = previewList;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(View.OnClickListener itemLongClickListener) {
        this.mItemLongClickListener = itemLongClickListener;
    }

    protected abstract void loadPreview(ImageView imageView, Data data, int position);

    @Override
    public int getCount() {
        return mPreviewList == null ? 0 : mPreviewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) mInflater.inflate(R.layout.album_item_preview, container, false);
        container.addView(imageView);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);
        loadPreview(imageView, mPreviewList.get(position), position);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) mItemClickListener.onClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        if (mItemLongClickListener != null) {
            mItemLongClickListener.onClick(v);
            // True marks the long press as handled; with no listener false is returned and the
            // event is not consumed.
            return true;
        }
        return false;
    }
}
