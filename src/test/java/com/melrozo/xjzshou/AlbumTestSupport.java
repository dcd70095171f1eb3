/*
 * Fixtures and view walkers for Robolectric album tests. openAlbumTab first grants storage access
 * and writes picture and video files into the camera's photo folder. It then starts MainActivity
 * on the album tab and polls through TestSupport.waitFor until the grid shows one child per file.
 * rows and openPreview then read and tap that grid. jpeg makes real JPEG files with AWT on the
 * test JVM, while the videos get their length from ShadowMediaMetadataRetriever.
 */
package com.melrozo.xjzshou;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.melrozo.xjzshou.album.app.gallery.GalleryActivity_local;
import com.melrozo.xjzshou.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Helpers for the album tests: picture files, the sticky grid's rows, a tap on a text. */
public class AlbumTestSupport {

    /** A one-colour JPEG, dated "yyyy-MM-dd HH:mm". */
    public static File jpeg(File file, Color color, String date) throws Exception {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 100, 40);
        ImageIO.write(image, "jpg", file);
        // The date is parsed in the JVM's default time zone; Locale.US only fixes how the pattern
        // is read.
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date).getTime());
        return file;
    }

    /** The sticky grid as shown: a header's date, a cell's info text ("" for a photo). */
    public static List<String> rows(ViewGroup grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child wraps its cell as its first child; header cells keep their date
            // TextView in the tag, which is how they are told apart.
            View cell = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            if (cell.getTag() instanceof TextView) {
                out.add(((TextView) cell.getTag()).getText().toString());
            } else if (cell.findViewById(R.id.tv_sticky_info) != null) {
                // A photo cell yields "" because texts() skips text views with empty text.
                out.add(String.join("", TestSupport.texts(cell)));
            }
        }
        return out;
    }

    /**
     * The album tab of the main screen (as the camera page's "LocalAlbum" opens it) once it has read the
     * download folder, which holds the files given: photos (name.jpg) and 10 s videos (name.mp4), newest first.
     */
    public static MainActivity openAlbumTab(String... names) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "com.valterix.camera/photo");
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            if (names[i].endsWith(".jpg")) {
                // The day counts down from 9 as the index rises, so the first name gets the latest
                // date and is shown first.
                jpeg(file, Color.RED, "2024-05-0" + (9 - i) + " 10:00");
            } else {
                // The 2048 zero bytes are never decoded; the duration comes from the shadow
                // metadata, where 10000 ms is 10 s.
                Files.write(file.toPath(), new byte[2048]);
                file.setLastModified(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2024-05-0" + (9 - i)).getTime());
                ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 1)).setup().visible().get();
        RecyclerView grid = main.findViewById(R.id.album_tab_grid);
        // With no names the grid stays empty, so the wait ends once the empty view is visible
        // instead.
        TestSupport.waitFor(() -> grid.getChildCount() == names.length && (names.length > 0
                || main.findViewById(R.id.album_tab_empty_view).getVisibility() == View.VISIBLE));
        return main;
    }

    /** Taps the album tab's item and opens the preview it asks for. */
    public static GalleryActivity_local openPreview(MainActivity main, int position) {
        ((RecyclerView) main.findViewById(R.id.album_tab_grid)).getChildAt(position).performClick();
        // performClick only records the intent; getNextStartedActivity takes it, and the preview
        // activity is built from it here.
        return Robolectric.buildActivity(GalleryActivity_local.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
    }

    /** Clicks the shown view below root whose text is text. */
    public static void click(View root, String text) {
        // Unlike TestSupport.clickText, every matching view is clicked, visibility is not checked,
        // and finding no match passes silently.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
