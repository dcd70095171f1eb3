/*
 * Shows a modal alert with a title, a single cancel button and an inflated progress form, all
 * built and displayed as soon as an instance is constructed. Callers then push a size value and a
 * percentage into the form. Those updates go through the form's view queue, so they run on the UI
 * thread. Pressing the button closes the alert before the caller's listener runs.
 */
package com.melrozo.xjzshou.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valterix.log.L;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;

public class DownloadProgressDialog {
    private AlertView alertView_progress = null;

    private ViewGroup extView;
    private TextView progress_text1;
    private TextView progress_text2;
    private ProgressBar progressBar;
    boolean isShowing = false;

    public DownloadProgressDialog(Context context, String title, final OnItemClickListener onItemClickListener) {
        init(context, title, onItemClickListener, context.getString(R.string.cancel));
    }

    public DownloadProgressDialog(Context context, String title, final OnItemClickListener onItemClickListener, String cancel) {
        init(context, title, onItemClickListener, cancel);
    }

    /**
     * Inflates the form, finds its two labels and the bar, then builds the alert and shows it at
     * once.
     */
    private void init(Context context, String title, final OnItemClickListener onItemClickListener, String cancel) {
        extView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.alertext_form_download_progress, null);
        progress_text1 = (TextView) extView.findViewById(R.id.text1);
        progress_text2 = (TextView) extView.findViewById(R.id.text2);
        progressBar = (ProgressBar) extView.findViewById(R.id.main_progress);

        alertView_progress = new AlertView(title, null, cancel, null, null, context, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Closes the alert before handing the same object and button position to the
                // caller's listener.
                alertView_progress.dismiss();
                onItemClickListener.onItemClick(o, position);
            }
        });
        alertView_progress.show();
        alertView_progress.addExtView(extView);
    }

    public void setSize(final int size) {
        L.v("###=progress");
        // Posting lets worker threads call this, since views may only be touched on the UI thread.
        extView.post(new Runnable() {
            @Override
            public void run() {
                progress_text1.setText(size + "");
            }
        });
    }

    public void setProgress(final int progress) {
        extView.post(new Runnable() {
            @Override
            public void run() {
                // The value is shown as a percentage, so 42 appears as "42%" and sets the bar to
                // 42.
                progress_text2.setText(progress + "%");
                progressBar.setProgress(progress);
            }
        });
    }

    public void dismiss() {
        alertView_progress.dismissImmediately();
    }

    public boolean isShowing() {
        // Asks the alert each time and stores the answer in the field.
        isShowing = alertView_progress.isShowing();
        return isShowing;
    }
}
