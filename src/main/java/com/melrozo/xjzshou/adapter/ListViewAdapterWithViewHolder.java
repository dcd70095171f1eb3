/*
 * Binds the tutorial entries to course rows with view recycling: getView inflates a row only when
 * no view is offered for reuse, and keeps the row's two child views in a ViewHolder stored as its
 * tag. The html folder path and the language are fixed when the adapter is built, so a later
 * language change takes effect only in a new adapter.
 */
package com.melrozo.xjzshou.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterix.bean.ExampleBean;
import com.melrozo.xjzshou.R;

import java.util.ArrayList;

/**
 * List adapter over tutorial entries: each row shows the entry's title in the phone's language
 * (title for Chinese, titleEN otherwise) over its background picture, a path relative to the
 * unpacked html folder.
 */
public class ListViewAdapterWithViewHolder extends BaseAdapter {
    private Context context;
    private ArrayList<ExampleBean> mDatas;
    private String htmlPath;
    private boolean lanZH;

    public ListViewAdapterWithViewHolder(Context context, ArrayList<ExampleBean> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
        // The path is the external storage root, then "/", the package name and "/html/"; each
        // bean's background path is appended to it.
        htmlPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/html/";
        // Matching the language code "zh" alone covers every Chinese locale, whatever its region.
        lanZH = context.getResources().getConfiguration().locale.getLanguage().equals("zh");
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_list, parent, false);
            holder = new ViewHolder();
            holder.background = (ImageView) convertView.findViewById(R.id.course_background);
            holder.title = (TextView) convertView.findViewById(R.id.course_title);
            convertView.setTag(holder);
        } else {
            // A reused row finds its child views through the tag set when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        ExampleBean bean = mDatas.get(position);
        holder.title.setText(lanZH ? bean.getTitle() : bean.getTitleEN());
        // The picture is decoded from file on every getView; a missing or unreadable file makes
        // decodeFile return null, which clears the image.
        holder.background.setImageBitmap(BitmapFactory.decodeFile(htmlPath + bean.getBackground()));
        return convertView;
    }

    static class ViewHolder {
        ImageView background;
        TextView title;
    }
}
