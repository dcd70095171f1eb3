/*
 * Feeds a sticky-header grid: the library groups neighbouring positions by getHeaderId and asks
 * getHeaderView for one header per group, while getView fills the cells. Select mode is read from
 * each file's disabled-checked flag, and getView rebuilds all click handling on every bind from
 * the check box's visibility, so a recycled cell acts as a selector or an opener according to the
 * file it now shows. The adapter keeps no selection of its own: check changes are reported to the
 * listener as the box and position, and the adapter itself only clears the checked flag of files
 * outside select mode.
 */
package com.melrozo.xjzshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.Album;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;
import com.melrozo.xjzshou.album.impl.OnLongClickListener;
import com.melrozo.xjzshou.album.util.AlbumUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Grid of album files under a sticky header per day ("yyyy-MM-dd"); files of one day must be next
 * to each other. A video shows its length, a time-lapse folder its frame count. While checking is
 * switched on (AlbumFile.isDisabledChecked false) every cell shows a check box and a tap toggles
 * it; otherwise a tap opens the file. A long press goes to the long-click listener (outside
 * select mode after checking the pressed file).
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private final LayoutInflater mInflater;
    private final List<AlbumFile> mAlbumFiles;
    private final OnItemClickListener mItemClickListener;
    private final OnCheckedClickListener mCheckedClickListener;
    private final OnLongClickListener mLongClickListener;
    /**
     * SimpleDateFormat is not thread-safe; here it is used only from getHeaderView.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * One calendar is shared by every getHeaderId call and reset on each.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    public StickyGridAdapter(Context context, List<AlbumFile> albumFiles, OnItemClickListener itemClickListener,
                             OnCheckedClickListener checkedClickListener, OnLongClickListener longClickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.mAlbumFiles = albumFiles;
        this.mItemClickListener = itemClickListener;
        this.mCheckedClickListener = checkedClickListener;
        this.mLongClickListener = longClickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid never asks for any position.
        return mAlbumFiles == null ? 0 : mAlbumFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlbumFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.album_item_sticky_grid, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.iv_sticky_image);
            holder.info = (TextView) convertView.findViewById(R.id.tv_sticky_info);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_sticky_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AlbumFile albumFile = mAlbumFiles.get(position);
        // The loader is called on every bind because the cell may be recycled from another file.
        Album.getAlbumConfig().getAlbumLoader().load(holder.image, albumFile);

        // Type 2 gets the play icon and a length, and type 3 the gallery icon and a count; any
        // other type hides the text.
        if (albumFile.getMediaType() == 2) {
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play, 0, 0, 0);
            // The duration is multiplied by 1000 before conversion, so 75 becomes 75000; the L
            // suffix keeps the product in long arithmetic.
            holder.info.setText(AlbumUtils.convertDuration(albumFile.getDuration() * 1000L));
        } else if (albumFile.getMediaType() == 3) {
            holder.info.setVisibility(View.VISIBLE);
            holder.info.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_gallery, 0, 0, 0);
            // This is the end index Timeslice also uses as its frame count.
            holder.info.setText(String.valueOf(albumFile.getTimelapse_end_index()));
        } else {
            holder.info.setVisibility(View.GONE);
        }

        if (albumFile.isDisabledChecked()) {
            // Leaving select mode unchecks the files as well as their boxes.
            albumFile.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The box is set after the branch above, so a file that has left select mode shows
        // unchecked, and a recycled cell takes on the new file's state.
        holder.checkBox.setChecked(albumFile.isChecked());

        // The listeners are created again on every bind, so position and holder always belong to
        // the file the cell shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is made from the box's visibility at tap time, which getView set from
                // the file's flag.
                if (holder.checkBox.getVisibility() == View.VISIBLE) {
                    // A tap on the cell toggles the box by hand and then reports it just like a
                    // direct click on the box.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    mCheckedClickListener.onCheckedClick(holder.checkBox, position);
                } else {
                    mItemClickListener.onItemClick(v, position);
                }
            }
        });
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled itself.
                mCheckedClickListener.onCheckedClick(holder.checkBox, position);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Outside select mode the pressed file is the first one checked.
                if (holder.checkBox.getVisibility() != View.VISIBLE) {
                    holder.checkBox.setChecked(true);
                    mCheckedClickListener.onCheckedClick(holder.checkBox, position);
                }
                // The long-click listener is called in both modes; in select mode the check state
                // is left as it was.
                mLongClickListener.onLongClick(v, position);
                // Consumed, so no tap follows the long press.
                return true;
            }
        });
        return convertView;
    }

    /**
     * One id per calendar day of the file's date.
     */
    @Override
    public long getHeaderId(int position) {
        // The id is year × 10000 + month × 100 + day, so every calendar day has its own id and ids
        // grow with the date; the month gets 1 added because Calendar counts months from 0. This
        // and the header text both use the default time zone, so a file's id and its header name
        // the same day.
        mCalendar.setTimeInMillis(mAlbumFiles.get(position).getAddDate());
        return mCalendar.get(Calendar.YEAR) * 10000L + (mCalendar.get(Calendar.MONTH) + 1) * 100L + mCalendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A header view is inflated only when none is offered for reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.album_item_sticky_header, parent, false);
        }
        ((TextView) convertView).setText(mDateFormat.format(new Date(mAlbumFiles.get(position).getAddDate())));
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView info;
        CheckBox checkBox;
    }
}
