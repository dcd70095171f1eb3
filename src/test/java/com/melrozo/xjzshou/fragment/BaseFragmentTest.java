/*
 * IndexActivity asks for location as soon as it is set up; setUp captures that request, and each
 * test feeds onRequestPermissionsResult by hand. If every permission is granted, a storage request
 * follows. Any denial, or an empty result as from an interrupted request, shows a guide dialog
 * whose cancel button finishes the activity. ScanActivity answered with an empty result finishes
 * too.
 */
package com.melrozo.xjzshou.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.activity.IndexActivity;
import com.melrozo.xjzshou.activity.scan.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/** Permission results reach IndexFragment's hooks through BaseFragment, inside a plain AppCompatActivity. */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    private IndexActivity index;
    private PermissionsRequest location;

    @Before
    public void setUp() {
        index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Right after setup the last request must be the location pair from
        // BaseFragment.PERMISSION_LOCATION.
        location = shadowOf(index).getLastRequestedPermission();
        assertArrayEquals(BaseFragment.PERMISSION_LOCATION, location.requestedPermissions);
    }

    @Test
    public void grantedGoesOnToTheNextPermission() {
        // One grant per requested permission; the next request must then be for both storage
        // permissions.
        index.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(index).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deniedShowsTheGuideAndItsCancelCloses() {
        // A single denial among the results is enough to show the guide instead of asking for
        // storage.
        index.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertFalse(index.isFinishing());
        TestSupport.clickText(guide.getWindow().getDecorView(), index.getString(R.string.cancel));
        assertTrue(index.isFinishing());
    }

    @Test
    public void anInterruptedRequestCountsAsDenied() {
        // Empty arrays are what an interrupted request delivers, and they are treated like a
        // denial.
        index.onRequestPermissionsResult(location.requestCode, new String[0], new int[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());// the guide, no storage request
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(scanner.isFinishing());
    }
}
