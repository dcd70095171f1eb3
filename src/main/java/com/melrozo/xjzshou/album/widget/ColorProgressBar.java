/*
 * A ProgressBar that can be built from XML and tints its indeterminate drawable with a single
 * colour.
 */
package com.melrozo.xjzshou.album.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning progress bar whose colour can be set.
 */
public class ColorProgressBar extends ProgressBar {

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorFilter(int color) {
        // SRC_IN keeps the drawable's shape and replaces its colour.
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
