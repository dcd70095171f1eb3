/*
 * Builds an AlbumAdapter over four AlbumFiles with media types 0 to 3 in a four-column grid inside
 * a bare activity, then checks which views each row binds. Types 0 and 1 get no size text, type 2
 * gets duration and size, and type 3 gets a frame count with its duration hidden. It also checks
 * that a long click is reported consumed. A row created and bound directly, outside the
 * RecyclerView, must get the same text as the row in the list.
 */
package com.melrozo.xjzshou.album.app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.api.widget.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlbumAdapterTest {

    @Test
    public void mediaTypesMapToImageVideoAndFolderRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        ArrayList<AlbumFile> files = new ArrayList<>();
        // Every file gets the same duration, size and end index, so the only difference between
        // rows is the media type.
        for (int type = 0; type <= 3; type++) {
            AlbumFile file = new AlbumFile();
            file.setMediaType(type);
            file.setDuration(90);
            file.setSize(2048);
            file.setTimelapse_end_index(25);
            files.add(file);
        }
        AlbumAdapter adapter = new AlbumAdapter(activity, false, 1, Widget.newDarkBuilder(activity).build().getMediaItemCheckSelector());
        adapter.setAlbumFiles(files);
        adapter.setCheckedClickListener((box, position) -> files.get(position).setChecked(true));
        adapter.setLongClickListener(view -> false);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        // Idling the main looper lets the grid lay out its four children before they are read by
        // index.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertNull(grid.getChildAt(0).findViewById(R.id.tv_size));// unknown type: an image row
        assertNull(grid.getChildAt(1).findViewById(R.id.tv_size));// photo
        // Duration 90 is shown as 1 minute 30 seconds.
        assertEquals("01:30", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_duration)).getText().toString());
        // Size 2048 is shown as 2048 / 1024 = 2.00 KB.
        assertEquals("2.00 KB", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_size)).getText().toString());
        assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.tv_duration).getVisibility());// folder: its frame count
        // The type 3 row shows the end index 25 followed by two spaces in the size view.
        assertEquals("25  ", ((TextView) grid.getChildAt(3).findViewById(R.id.tv_size)).getText().toString());

        assertTrue(grid.getChildAt(1).performLongClick());// consumed: no tap follows on release
        RecyclerView.ViewHolder row = adapter.createViewHolder(grid, adapter.getItemViewType(2));
        adapter.bindViewHolder(row, 2);// bound outside the list, as to measure a row
        assertEquals("01:30", ((TextView) row.itemView.findViewById(R.id.tv_duration)).getText().toString());
    }
}
