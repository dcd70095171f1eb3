/*
 * A title-less dialog that the user cannot cancel, with its layout set in the constructor;
 * setupViews tints its spinner and setMessage changes its text.
 */
package com.melrozo.xjzshou.album.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.api.widget.Widget;

/**
 * A dialog with a spinner and a message, shown while the album works.
 */
public class LoadingDialog extends AppCompatDialog {

    private ColorProgressBar mProgressBar;
    private TextView mTvMessage;

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, so this line comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.album_dialog_loading);
        setCancelable(false);
        mProgressBar = (ColorProgressBar) findViewById(R.id.album_loading_progress);
        mTvMessage = (TextView) findViewById(R.id.album_loading_message);
    }

    /**
     * The spinner takes the widget's checked colour.
     */
    public void setupViews(Widget widget) {
        // Reads the selector's colour for the checked state, falling back to 0 when the selector
        // has none.
        mProgressBar.setColorFilter(widget.getMediaItemCheckSelector().getColorForState(new int[]{android.R.attr.state_checked}, 0));
    }

    public void setMessage(int message) {
        mTvMessage.setText(message);
    }
}
