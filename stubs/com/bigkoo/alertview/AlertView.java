// Small stand-in for the AlertView library, written from the project's calls: an alert dialog
// built in code with a title, a message, an optional extra view, and buttons.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {
    public enum Style {
        Alert
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout extContainer;
    private final OnItemClickListener onItemClickListener;

    /**
     * Buttons are numbered destructive items from 0, then others; cancel is -1. Any text or
     * array may be null. Up to two buttons sit in a row with cancel first; more are stacked with
     * cancel last. The dialog starts not cancelable by back or an outside touch.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        // The style argument is ignored because this stub has only Alert, while the library also
        // has an ActionSheet style with its own layout.
        this.context = context;
        this.onItemClickListener = onItemClickListener;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        root.setBackground(background);

        if (title != null) {
            TextView titleView = text(title, 18, Color.BLACK);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(titleView);
        }
        if (msg != null) {
            root.addView(text(msg, 15, Color.DKGRAY));
        }
        extContainer = new LinearLayout(context);
        extContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(extContainer);

        int count = (cancel != null ? 1 : 0) + (destructive != null ? destructive.length : 0)
                + (others != null ? others.length : 0);
        boolean inRow = count <= 2;
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(inRow ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (cancel != null && inRow) {
            addButton(buttons, inRow, cancel, Color.GRAY, -1);
        }
        int position = 0;
        if (destructive != null) {
            for (String item : destructive) {
                addButton(buttons, inRow, item, Color.RED, position++);
            }
        }
        if (others != null) {
            for (String item : others) {
                addButton(buttons, inRow, item, Color.rgb(0x00, 0x7A, 0xFF), position++);
            }
        }
        if (cancel != null && !inRow) {
            addButton(buttons, inRow, cancel, Color.GRAY, -1);
        }
        root.addView(buttons);

        // Built on a Dialog window, whereas the library adds its view to the activity's content
        // view and animates it in and out.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
    }

    private TextView text(String s, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(s);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(12), dp(16), dp(4));
        return view;
    }

    private void addButton(LinearLayout buttons, boolean inRow, String label, int color, final int position) {
        TextView button = text(label, 16, color);
        button.setPadding(dp(8), dp(14), dp(8), dp(14));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(AlertView.this, position);
                }
            }
        });
        LinearLayout.LayoutParams params = inRow
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttons.addView(button, params);
    }

    private int dp(float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Adds a view between the message and the buttons.
     */
    public void addExtView(View extView) {
        extContainer.addView(extView);
    }

    public void show() {
        dialog.show();
        dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Closes at once; this stand-in has no closing animation, so it is the same as dismiss.
     */
    public void dismissImmediately() {
        dialog.dismiss();
    }

    /**
     * Whether back and a touch outside close the dialog.
     */
    public void setCancelable(boolean isCancelable) {
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);
    }
}
