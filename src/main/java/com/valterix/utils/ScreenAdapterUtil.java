/*
 * One version-branched check that reads cutout information either from the display or from the
 * decor view's window insets.
 */
package com.valterix.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Screen shape checks.
 */
public class ScreenAdapterUtil {

    /**
     * True when the screen has a display cutout (notch). Android reports cutouts from 9.0 on:
     * from 10 the display itself tells; on 9 only an attached window does. The decor view is only
     * peeked at, so this can be called before setContentView or window features are requested.
     */
    public static boolean hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= 29) {
            // getCutout answers without a window, so on these versions the result does not depend
            // on the activity's state.
            return activity.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            View decorView = activity.getWindow().peekDecorView();
            // getRootWindowInsets is null until the view is attached, so on Android 9 a call from
            // onCreate returns false even on a notched screen.
            WindowInsets insets = decorView == null ? null : decorView.getRootWindowInsets();
            return insets != null && insets.getDisplayCutout() != null;
        }
        return false;
    }
}
