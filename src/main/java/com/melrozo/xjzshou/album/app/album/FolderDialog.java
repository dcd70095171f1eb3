/*
 * Builds the whole view in the constructor: folder labels are computed once from the list passed
 * in and shown in a plain ListView with a single-choice layout, each row's check mark tinted with
 * the Widget's selector. A tap forwards the row's position to the caller's OnItemClickListener,
 * which indexes back into the same folder list.
 */
package com.melrozo.xjzshou.album.app.album;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.melrozo.xjzshou.album.AlbumFolder;
import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Dark list of the album's folders ("name (count)") with the current one ticked; a tap reports the
 * folder's position and closes the dialog.
 */
public class FolderDialog extends AppCompatDialog {

    public FolderDialog(Context context, final Widget widget, List<AlbumFolder> albumFolders, final OnItemClickListener itemClickListener) {
        super(context);
        // Must come before setContentView, which applies the window features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        List<String> names = new ArrayList<>();
        for (AlbumFolder folder : albumFolders) {
            // Example: a folder named Camera with 12 files shows as "Camera (12)".
            names.add(folder.getName() + " (" + folder.getAlbumFiles().size() + ")");
        }
        final ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because simple_list_item_single_choice has a CheckedTextView as
                // its root.
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.WHITE);
                // setCheckMarkTintList exists only from API 21; older devices keep the default
                // check mark colour.
                if (Build.VERSION.SDK_INT >= 21) {
                    view.setCheckMarkTintList(widget.getMediaItemCheckSelector());
                }
                return view;
            }
        });
        // Row 0 is ticked whenever the dialog is built.
        listView.setItemChecked(0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the index in albumFolders, since names was built in the
                // same order.
                itemClickListener.onItemClick(view, position);
                dismiss();
            }
        });
        setContentView(listView);
    }
}
