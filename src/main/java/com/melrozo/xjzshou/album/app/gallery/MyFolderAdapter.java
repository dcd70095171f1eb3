/*
 * Binds a list of AlbumFile entries into a RecyclerView, one thumbnail and one label per item,
 * using either the standard item layout or a one-line layout chosen at construction. Callers set
 * the click, long-click and touch listeners on the adapter. onCreateViewHolder passes their
 * current values into each new ViewHolder, which registers itself on the item view and forwards
 * events with its adapter position. onBindViewHolder hands the thumbnail path to the configured
 * album loader and fills the label from the file's id.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.Album;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;
import com.melrozo.xjzshou.album.impl.OnItemTouchListener;

import java.util.List;

public class MyFolderAdapter extends RecyclerView.Adapter<MyFolderAdapter.ViewHolder>{

    /**
     * Kept by reference, not copied: getItemCount reads its size on every call, so edits to this
     * list need the usual notify calls to reach the view.
     */
    private List<AlbumFile> albumFiles;
    private LayoutInflater mInflater;
    private boolean showId = true;
    private boolean oneLine = false;

    public MyFolderAdapter(Context context, List<AlbumFile> albumFiles) {
        this.mInflater=LayoutInflater.from(context);
        this.albumFiles=albumFiles;
    }

    public MyFolderAdapter(Context context, List<AlbumFile> albumFiles,boolean oneLine) {
        this.mInflater=LayoutInflater.from(context);
        this.albumFiles=albumFiles;
        this.oneLine=oneLine;
        // The one-line layout shows the trimmed numeric id instead of the full id, while the
        // two-argument constructor keeps the full id and the standard layout.
        showId=!oneLine;
    }

    private OnItemClickListener mItemClickListener;

    public void setItemClickListener(OnItemClickListener l) {
        mItemClickListener = l;
    }

    private View.OnLongClickListener mLongClickListener;

    public View.OnLongClickListener getLongClickListener(){
        return mLongClickListener;
    }

    public void setLongClickListener(View.OnLongClickListener l){
        mLongClickListener = l;
    }
    private OnCheckedClickListener mCheckedClickListener;
    public void setCheckedClickListener(OnCheckedClickListener l) {
        mCheckedClickListener = l;
    }
    private OnItemTouchListener mOnTouchListener;

    public void setTouchListener(OnItemTouchListener l){
        mOnTouchListener=l;
    }

    @Override
    public int getItemCount() {
        return albumFiles.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView=null;
        if (oneLine){
            itemView=mInflater.inflate(R.layout.item_folder_one_lline,
                    parent,false);
        }else{
            itemView = mInflater.inflate(R.layout.item_folder,
                    parent, false);
        }
        // Listeners are read here, once per holder, so setting them after holders exist does not
        // reach those holders; set them before the list is first laid out.
        ViewHolder viewHolder =new ViewHolder(itemView,
                mItemClickListener, mCheckedClickListener,mLongClickListener,mOnTouchListener);
        // Both layouts must contain these two ids, or the fields stay null and binding fails.
        viewHolder.mImg= (ImageView) itemView.findViewById(R.id.id_index_gallery_item_image);
        viewHolder.mTxt= (TextView) itemView.findViewById(R.id.id_index_gallery_item_text);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        L.v("设置："+position);

        int AdapterPosition=position;

        AlbumFile mAlbumFile=albumFiles.get(AdapterPosition);
        Album.getAlbumConfig().getAlbumLoader().load(holder.mImg, mAlbumFile.getThumbPath());
        // For example, an id of "ABCD0042" shows as "42" in one-line mode: substring(4) gives
        // "0042" and parseInt drops the leading zeros, so the id must be at least four characters
        // followed by decimal digits.
        if (showId){
            holder.mTxt.setText(mAlbumFile.getmID());
        }else{
            // one-line mode shows the numeric part of the id after its 4-character prefix
            holder.mTxt.setText(""+Integer.parseInt(mAlbumFile.getmID().substring(4)));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener {

        ImageView mImg;
        TextView mTxt;
        private final OnItemClickListener mItemClickListener;
        private final OnCheckedClickListener mCheckedClickListener;
        private final View.OnLongClickListener mLongClickListener;
        private final OnItemTouchListener mOnTouchListener;

        public ViewHolder(View itemView, OnItemClickListener mItemClickListener,
                          OnCheckedClickListener mCheckedClickListener,
                          View.OnLongClickListener longListener,
                          OnItemTouchListener onTouchListener) {
            super(itemView);

            // The holder registers itself for all three events and forwards each one to the
            // matching adapter listener, which must be non-null when the event arrives.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnTouchListener(this);

            this.mItemClickListener = mItemClickListener;
            this.mCheckedClickListener = mCheckedClickListener;
            this.mLongClickListener=longListener;

            this.mOnTouchListener=onTouchListener;
        }
        @Override
        public boolean onLongClick(View v) {
            mLongClickListener.onLongClick(v);
            // Returning false leaves the long press unconsumed, so the item's click can still fire
            // when the finger lifts.
            return false;
        }

        @Override
        public void onClick(View v) {
            L.v("点击了图片");
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
            // and listeners receive it unchanged.
            mItemClickListener.onItemClick(v,getAdapterPosition());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A true result consumes the event, so the view's own click and long-click handling
            // never sees it.
            return mOnTouchListener.OnItemTouch(v,event,getAdapterPosition());
        }

        public void setMTxt(){

        }
    }
}
