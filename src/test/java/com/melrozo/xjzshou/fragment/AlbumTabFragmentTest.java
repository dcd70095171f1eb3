/*
 * Opens MainActivity on its album tab over the given downloaded files through AlbumTestSupport,
 * then checks the grid, the empty view and the preview opened from it. With three files the grid's
 * only texts are the video's duration and size, so photo cells carry no text. The preview title
 * follows the ViewPager as "position / count".
 */
package com.melrozo.xjzshou.fragment;

import static com.melrozo.xjzshou.AlbumTestSupport.openAlbumTab;
import static com.melrozo.xjzshou.AlbumTestSupport.openPreview;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.album.app.gallery.GalleryActivity_local;
import com.melrozo.xjzshou.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The local album on the main screen's album tab. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTabFragmentTest {

    @Test
    public void showsTheDownloadedPhotosAndVideoAndPreviewsThem() throws Exception {
        MainActivity main = openAlbumTab("a.jpg", "b.jpg", "c.mp4");
        // Only c.mp4 contributes text; the two photos add none.
        assertEquals(Arrays.asList("00:10", "2.00 KB"), TestSupport.texts(main.findViewById(R.id.album_tab_grid)));
        assertEquals(View.GONE, main.findViewById(R.id.album_tab_empty_view).getVisibility());

        GalleryActivity_local preview = openPreview(main, 1);
        // Index 1 is shown 1-based, as 2 of 3.
        assertEquals("2 / 3", ((TextView) preview.findViewById(R.id.title_text)).getText().toString());
        ((ViewPager) preview.findViewById(R.id.view_pager)).setCurrentItem(0);
        assertEquals("1 / 3", ((TextView) preview.findViewById(R.id.title_text)).getText().toString());
        View bottom = preview.findViewById(R.id.layout_bottom);
        int shown = bottom.getVisibility();
        preview.clickItem(0);// a tap on a photo toggles the bars
        // The starting visibility is not fixed, so the tap is checked by comparison with it.
        assertEquals(shown == View.VISIBLE ? View.GONE : View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void anEmptyDownloadFolderShowsTheEmptyGrid() throws Exception {
        MainActivity main = openAlbumTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.album_tab_empty_view).getVisibility());
        // With no files the grid creates no children at all.
        assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.album_tab_grid)).getChildCount());
    }
}
